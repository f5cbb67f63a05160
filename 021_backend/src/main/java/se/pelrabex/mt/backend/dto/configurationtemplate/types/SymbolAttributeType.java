/*
 * Holds one symbol's width, height and change flag for Jackson to read and write as JSON or XML.
 * The object type travels as an XML attribute and is converted by a dedicated serializer and
 * deserializer pair. The wrapper types Integer and Boolean let a missing value stay null rather
 * than default to zero or false.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class SymbolAttributeType {
    private Integer width;
    private Integer height;
    /**
     * The JSON and XML key is the all-lowercase "canchange"; the other fields keep their own
     * names.
     */
    @JsonProperty("canchange")
    private Boolean canChange;
    /**
     * In XML this is the attribute type="..." on the element, not a child element. The same
     * serializer annotations are repeated on the accessors so whichever member Jackson binds, the
     * custom conversion is used.
     */
    @JacksonXmlProperty(localName = "type", isAttribute = true)
    @JsonDeserialize(using = ObjectTypeDeserializer.class)
    @JsonSerialize(using = ObjectTypeSerializer.class)
    private ObjectType type;

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Boolean getCanChange() {
        return canChange;
    }

    public void setCanChange(Boolean canChange) {
        this.canChange = canChange;
    }

    @JsonSerialize(using = ObjectTypeSerializer.class)
    public ObjectType getType() {
        return type;
    }

    @JsonDeserialize(using = ObjectTypeDeserializer.class)
    @JsonSerialize(using = ObjectTypeSerializer.class)
    public void setType(ObjectType type) {
        this.type = type;
    }
}
