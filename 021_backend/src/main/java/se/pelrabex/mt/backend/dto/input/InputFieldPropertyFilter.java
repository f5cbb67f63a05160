/*
 * A property filter that skips InputField properties that are NotProvided or Unmapped, so they are
 * absent from the output rather than written as null. Every other property is written normally.
 */
package se.pelrabex.mt.backend.dto.input;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.PropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;

public class InputFieldPropertyFilter extends SimpleBeanPropertyFilter {

    public static final String INPUT_FIELD_FILTER_NAME = "inputFieldFilter";

    @Override
    public void serializeAsField(Object pojo, JsonGenerator gen, SerializerProvider provider, PropertyWriter writer) throws Exception {
        // Only bean property writers expose the value for inspection; any other writer is always
        // written.
        if (writer instanceof BeanPropertyWriter bpw) {
            Object value = bpw.get(pojo);
            if (value instanceof InputField<?> f && (f.isNotProvided() || f.isUnmapped())) {
                return;
            }
        }
        writer.serializeAsField(pojo, gen, provider);
    }
}
