/*
 * Binds one element carrying two XML attributes: an object type converted through the ObjectType
 * serializer pair, and an alternative symbol kind parsed by AltObjectType.fromValue.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class AltSymbolType {

    /**
     * The custom serializer and deserializer are declared on the field and again on the getter and
     * setter, so every access path Jackson picks uses the same ObjectType conversion.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "objecttype")
    @JsonDeserialize(using = ObjectTypeDeserializer.class)
    @JsonSerialize(using = ObjectTypeSerializer.class)
    private ObjectType objectType;

    @JacksonXmlProperty(isAttribute = true, localName = "altsymbol")
    private AltObjectType altSymbol;

    @JsonSerialize(using = ObjectTypeSerializer.class)
    public ObjectType getObjectType() {
        return objectType;
    }

    @JsonDeserialize(using = ObjectTypeDeserializer.class)
    @JsonSerialize(using = ObjectTypeSerializer.class)
    public void setObjectType(ObjectType objectType) {
        this.objectType = objectType;
    }

    public AltObjectType getAltSymbol() {
        return altSymbol;
    }

    public void setAltSymbol(AltObjectType altSymbol) {
        this.altSymbol = altSymbol;
    }
}
