package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * RelationTypeAttribute: For all relationtypes which uses a type attribute.
 */
public class RelationTypeAttribute {

  /**
   * Read from the "type" attribute through RelationType.fromValue, so an unknown token fails the
   * parse.
   */
  @JacksonXmlProperty(isAttribute = true, localName = "type")
  private RelationType type;

  public RelationType getType() {
    return this.type;
  }

  public void setType(RelationType v) {
    this.type = v;
  }
}
