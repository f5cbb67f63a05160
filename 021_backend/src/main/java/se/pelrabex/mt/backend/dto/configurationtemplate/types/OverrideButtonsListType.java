/*
 * Holds a list of attachments together with a model type that is carried as an XML attribute,
 * mapped to and from XML by Jackson.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

/**
 * OverrideButtonsListType class for the override-buttons-list element, part of the quick draw override.
 */
public class OverrideButtonsListType {

  /**
   * Without wrapping, each attachment is a repeated sibling element rather than a child of an
   * enclosing list element.
   */
  @JacksonXmlElementWrapper(useWrapping = false)
  private List<AttachmentType> attachment;

  /**
   * Written as the hyphenated model-type attribute, unlike the modeltype attribute in
   * ObjectTypesType. The custom deserializer and serializer appear on the field, the getter and
   * the setter alike, so the property keeps the same conversion whichever member Jackson binds.
   */
  @JacksonXmlProperty(isAttribute = true, localName = "model-type")
  @JsonDeserialize(using = ModelTypeDeserializer.class)
  @JsonSerialize(using = ModelTypeSerializer.class)
  private ModelType modelType;

  public List<AttachmentType> getAttachment() {
    return this.attachment;
  }

  public void setAttachment(List<AttachmentType> v) {
    this.attachment = v;
  }

  @JsonSerialize(using = ModelTypeSerializer.class)
  public ModelType getModelType() {
    return this.modelType;
  }

  @JsonDeserialize(using = ModelTypeDeserializer.class)
  @JsonSerialize(using = ModelTypeSerializer.class)
  public void setModelType(ModelType v) {
    this.modelType = v;
  }
}
