/*
 * Jackson reader for a single ModelType that takes the current token's text and chooses the parse
 * rule by input format.
 */
package se.pelrabex.mt.backend.dto.configurationtemplate.types;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.dataformat.xml.deser.FromXmlParser;

import java.io.IOException;

public class ModelTypeDeserializer extends JsonDeserializer<ModelType> {

    @Override
    public ModelType deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        // If the token has no string value, value is null here, and both parse methods reject that
        // with IllegalArgumentException.
        String value = p.getValueAsString();
        // XML also accepts the lowercase model values; other formats only the enum names
        if (p instanceof FromXmlParser) {
            return ModelType.fromXmlValue(value);
        }
        return ModelType.fromValue(value);
    }
}
