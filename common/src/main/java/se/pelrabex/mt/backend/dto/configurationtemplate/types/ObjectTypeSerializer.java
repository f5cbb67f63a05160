package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import java.io.IOException;

/**
 * Writes an object type as its XML token (for example businessobject) in XML and as the constant
 * name (BUSINESS_OBJECT) in any other format, the forms ObjectTypeDeserializer reads back.
 */
public class ObjectTypeSerializer extends JsonSerializer<ObjectType> {

    @Override
    public void serialize(ObjectType value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        if (gen instanceof ToXmlGenerator) {
            gen.writeString(value.toXmlValue());
        } else {
            gen.writeString(value.toApiValue());
        }
    }
}
