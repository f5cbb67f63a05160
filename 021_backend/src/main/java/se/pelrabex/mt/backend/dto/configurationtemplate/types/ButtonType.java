/*
 * One button definition read from three XML attributes: the edge relation type, the output object
 * type and a reverse flag. All three are nullable wrappers, so an attribute missing from the input
 * stays null rather than taking a default.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class ButtonType {

    @JacksonXmlProperty(isAttribute = true, localName = "edge-type")
    private RelationType edgeType;

    /**
     * output-type goes through the ObjectType serializer pair, declared on the field, getter and
     * setter alike, so each Jackson access path converts it the same way.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "output-type")
    @JsonDeserialize(using = ObjectTypeDeserializer.class)
    @JsonSerialize(using = ObjectTypeSerializer.class)
    private ObjectType outputType;

    @JacksonXmlProperty(isAttribute = true, localName = "reverse")
    private Boolean reverse;

    public RelationType getEdgeType() {
        return edgeType;
    }

    public void setEdgeType(RelationType edgeType) {
        this.edgeType = edgeType;
    }

    @JsonSerialize(using = ObjectTypeSerializer.class)
    public ObjectType getOutputType() {
        return outputType;
    }

    @JsonDeserialize(using = ObjectTypeDeserializer.class)
    @JsonSerialize(using = ObjectTypeSerializer.class)
    public void setOutputType(ObjectType outputType) {
        this.outputType = outputType;
    }

    public Boolean getReverse() {
        return reverse;
    }

    public void setReverse(Boolean reverse) {
        this.reverse = reverse;
    }
}
