/*
 * Describes, for one source object type, the button lists on four sides; the source type is an XML
 * attribute, and null fields are left out when written.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AttachmentType {

    /**
     * source-type is read and written only through the ObjectType serializer pair, repeated on the
     * field, getter and setter so all three agree.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "source-type")
    @JsonDeserialize(using = ObjectTypeDeserializer.class)
    @JsonSerialize(using = ObjectTypeSerializer.class)
    private ObjectType sourceType;

    /**
     * Each side maps to a child element named after the field; a side missing from the input stays
     * null.
     */
    private ButtonListType top;
    private ButtonListType left;
    private ButtonListType bottom;
    private ButtonListType right;

    @JsonSerialize(using = ObjectTypeSerializer.class)
    public ObjectType getSourceType() {
        return sourceType;
    }

    @JsonDeserialize(using = ObjectTypeDeserializer.class)
    @JsonSerialize(using = ObjectTypeSerializer.class)
    public void setSourceType(ObjectType sourceType) {
        this.sourceType = sourceType;
    }

    public ButtonListType getTop() {
        return top;
    }

    public void setTop(ButtonListType top) {
        this.top = top;
    }

    public ButtonListType getLeft() {
        return left;
    }

    public void setLeft(ButtonListType left) {
        this.left = left;
    }

    public ButtonListType getBottom() {
        return bottom;
    }

    public void setBottom(ButtonListType bottom) {
        this.bottom = bottom;
    }

    public ButtonListType getRight() {
        return right;
    }

    public void setRight(ButtonListType right) {
        this.right = right;
    }
}
