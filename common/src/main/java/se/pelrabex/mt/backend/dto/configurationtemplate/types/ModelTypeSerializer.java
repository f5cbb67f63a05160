package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import java.io.IOException;

/**
 * Writes a model type as its lowercase value (for example processmodel) in XML and as the
 * constant name (PROCESS_MODEL) in any other format, the forms ModelTypeDeserializer reads back.
 */
public class ModelTypeSerializer extends JsonSerializer<ModelType> {

    @Override
    public void serialize(ModelType value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        if (gen instanceof ToXmlGenerator) {
            gen.writeString(value.toValue());
        } else {
            gen.writeString(value.toApiValue());
        }
    }
}
