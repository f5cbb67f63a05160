package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

/**
 * ObjectTypesType class for objecttypes (can be used in many elements).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ObjectTypesType {

  /**
   * No wrapper, so each objecttype is a repeated child element. Each item goes through
   * ObjectTypeDeserializer, so XML and JSON accept different spellings.
   */
  @JacksonXmlElementWrapper(useWrapping = false)
  @JsonDeserialize(contentUsing = ObjectTypeDeserializer.class)
  @JsonSerialize(contentUsing = ObjectTypeSerializer.class)
  private List<ObjectType> objecttype;
  /**
   * An optional attribute. When unset it stays null, and NON_NULL leaves it out of the output.
   */
  @JacksonXmlProperty(isAttribute = true, localName = "inclusive")
  private Boolean inclusive;
  /**
   * The attribute is spelled "modeltype" here but "model-type" in OverrideButtonsListType. Each
   * spelling must stay as it is for existing documents.
   */
  @JacksonXmlProperty(isAttribute = true, localName = "modeltype")
  @JsonDeserialize(using = ModelTypeDeserializer.class)
  @JsonSerialize(using = ModelTypeSerializer.class)
  private ModelType modelType;

  /**
   * Get the list of object types.
   */
  @JsonSerialize(contentUsing = ObjectTypeSerializer.class)
  public List<ObjectType> getObjecttype() {
    return this.objecttype;
  }

  /**
   * Set the list of object types.
   * @param v The list of objecttypes
   */
  @JsonDeserialize(contentUsing = ObjectTypeDeserializer.class)
  @JsonSerialize(contentUsing = ObjectTypeSerializer.class)
  public void setObjecttype(List<ObjectType> v) {
    this.objecttype = v;
  }

  /**
   * Get the inclusive value (optional).
   */
  public Boolean getInclusive() {
    return this.inclusive;
  }

  /**
   * Set the inclusive value (optional).
   * @param v The inclusive value
   */
  public void setInclusive(Boolean v) {
    this.inclusive = v;
  }

  /**
   * Get the model type.
   * @return The model type
   */
  @JsonSerialize(using = ModelTypeSerializer.class)
  public ModelType getModelType() {
    return this.modelType;
  }

  /**
   * Set the model type.
   * @param v The model type
   */
  @JsonDeserialize(using = ModelTypeDeserializer.class)
  @JsonSerialize(using = ModelTypeSerializer.class)
  public void setModelType(ModelType v) {
    this.modelType = v;
  }
}
