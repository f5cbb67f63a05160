/*
 * Pairs an object type with a relation type for one swimlane relation, and both are read as XML
 * attributes.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * SwimlaneRelationType class for element swimlanerelation in swimlane.
 */
public class SwimlaneRelationType {

  /**
   * Read through ObjectTypeDeserializer, so XML may give 'businessobject' or 'BUSINESS_OBJECT',
   * while other input accepts only the enum name. In both cases the text is trimmed and case does
   * not matter.
   */
  @JacksonXmlProperty(isAttribute = true, localName = "objecttype")
  @JsonDeserialize(using = ObjectTypeDeserializer.class)
  @JsonSerialize(using = ObjectTypeSerializer.class)
  private ObjectType objectType;
  /**
   * Parsed by RelationType.fromValue, which matches values such as 'supports' regardless of case.
   * Unknown text throws IllegalArgumentException.
   */
  @JacksonXmlProperty(isAttribute = true, localName = "relationtype")
  private RelationType relationType;

  @JsonSerialize(using = ObjectTypeSerializer.class)
  public ObjectType getObjectType() {
    return this.objectType;
  }

  @JsonDeserialize(using = ObjectTypeDeserializer.class)
  @JsonSerialize(using = ObjectTypeSerializer.class)
  public void setObjectType(ObjectType v) {
    this.objectType = v;
  }

  public RelationType getRelationType() {
    return this.relationType;
  }

  public void setRelationType(RelationType v) {
    this.relationType = v;
  }
}
