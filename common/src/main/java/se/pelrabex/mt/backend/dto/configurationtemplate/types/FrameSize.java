/*
 * Holds one frame size for one object type. The type travels as an XML attribute, and height,
 * width and canchange travel as child elements. The type goes through the ObjectType serializer
 * and deserializer, so its written form depends on the output format.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * One frame size: the object type as the type attribute, and height, width and canchange as child
 * values.
 */
public class FrameSize {

    /**
     * In XML the value is the token, for example type="businessobject". In any other format it is
     * the constant name, BUSINESS_OBJECT.
     */
    @JacksonXmlProperty(localName = "type", isAttribute = true)
    @JsonDeserialize(using = ObjectTypeDeserializer.class)
    @JsonSerialize(using = ObjectTypeSerializer.class)
    private ObjectType type;

    private Integer height;

    private Integer width;

    /**
     * Renames the property to canchange, so the camel-case field name never appears in the output.
     */
    @JsonProperty("canchange")
    private Boolean canChange;

    /**
     * Repeating the serializer on the accessors keeps the custom form whichever member Jackson
     * picks for the property.
     */
    @JsonSerialize(using = ObjectTypeSerializer.class)
    public ObjectType getType() {
        return type;
    }

    @JsonDeserialize(using = ObjectTypeDeserializer.class)
    @JsonSerialize(using = ObjectTypeSerializer.class)
    public void setType(ObjectType type) {
        this.type = type;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Boolean getCanChange() {
        return canChange;
    }

    public void setCanChange(Boolean canChange) {
        this.canChange = canChange;
    }
}
