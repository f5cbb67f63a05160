/*
 * Describes one swimlane: its object type, read from an attribute, and the swimlane relations
 * listed beneath it as repeated child elements.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

/**
 * SwimlaneType class for element swimlane.
 */
public class SwimlaneType {

  /**
   * Each relation is a separate swimlanerelation element directly inside the swimlane, because
   * without wrapping there is no enclosing list element.
   */
  @JacksonXmlElementWrapper(useWrapping = false)
  @JacksonXmlProperty(localName = "swimlanerelation")
  private List<SwimlaneRelationType> swimlaneRelation;
  /**
   * Uses the same attribute name and conversion as SwimlaneRelationType. In XML, 'component' maps
   * to APPLICATION_COMPONENT through its XML value, and 'APPLICATION_COMPONENT' also works through
   * the enum-name fallback.
   */
  @JacksonXmlProperty(isAttribute = true, localName = "objecttype")
  @JsonDeserialize(using = ObjectTypeDeserializer.class)
  @JsonSerialize(using = ObjectTypeSerializer.class)
  private ObjectType objectType;

  public List<SwimlaneRelationType> getSwimlaneRelation() {
    return this.swimlaneRelation;
  }

  public void setSwimlaneRelation(List<SwimlaneRelationType> v) {
    this.swimlaneRelation = v;
  }

  @JsonSerialize(using = ObjectTypeSerializer.class)
  public ObjectType getObjectType() {
    return this.objectType;
  }

  @JsonDeserialize(using = ObjectTypeDeserializer.class)
  @JsonSerialize(using = ObjectTypeSerializer.class)
  public void setObjectType(ObjectType v) {
    this.objectType = v;
  }
}
