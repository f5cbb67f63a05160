/*
 * One source entry: an objecttype attribute naming the source object type, plus repeated to
 * elements, each a ToList, placed directly under this element because wrapping is off.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

public class FromList {

    @JacksonXmlElementWrapper(useWrapping = false)
    private List<ToList> to;

    /**
     * The attribute is converted only through the ObjectType serializer pair, declared on the
     * field, getter and setter so all access paths agree; if the attribute is absent, the field
     * stays null.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "objecttype")
    @JsonDeserialize(using = ObjectTypeDeserializer.class)
    @JsonSerialize(using = ObjectTypeSerializer.class)
    private ObjectType objecttype;

    public List<ToList> getTo() {
        return to;
    }

    public void setTo(List<ToList> to) {
        this.to = to;
    }

    @JsonSerialize(using = ObjectTypeSerializer.class)
    public ObjectType getObjecttype() {
        return objecttype;
    }

    @JsonDeserialize(using = ObjectTypeDeserializer.class)
    @JsonSerialize(using = ObjectTypeSerializer.class)
    public void setObjecttype(ObjectType objecttype) {
        this.objecttype = objecttype;
    }
}
