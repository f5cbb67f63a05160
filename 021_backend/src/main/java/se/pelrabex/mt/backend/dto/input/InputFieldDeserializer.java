/*
 * A Jackson deserializer that turns a JSON property into an InputField. A JSON null becomes
 * ExplicitNull; any other value is read as the contained type and wrapped as Provided. Jackson
 * calls createContextual for each property so the deserializer learns that type. Jackson does not
 * call a deserializer for a property missing from the JSON, so that field keeps whatever value the
 * object already holds.
 */
package se.pelrabex.mt.backend.dto.input;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class InputFieldDeserializer<T> extends StdDeserializer<InputField<T>> implements ContextualDeserializer {

    private JavaType valueType;

    /**
     * Jackson instantiates this constructor; valueType stays null until createContextual returns a
     * typed copy.
     */
    public InputFieldDeserializer() {
        super(InputField.class);
    }

    public InputFieldDeserializer(JavaType valueType) {
        super(InputField.class);
        this.valueType = valueType;
    }

    @Override
    public InputField<T> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        JsonNode node = p.getCodec().readTree(p);

        if (node.isNull()) {
            return InputField.explicitNull();
        }

        if (valueType == null) {
            throw new JsonMappingException(p, "ValueType not initialized. Ensure createContextual was called.");
        }

        // Reads the already-parsed tree again as T, so nested objects and lists bind normally.
        T value = ctxt.readTreeAsValue(node, valueType);
        return InputField.provided(value);
    }

    /**
     * Jackson may take this path for a null token instead of calling deserialize, so both paths
     * return ExplicitNull.
     */
    @Override
    public InputField<T> getNullValue(DeserializationContext ctxt) throws JsonMappingException {
        return InputField.explicitNull();
    }

    @Override
    public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
        JavaType wrapperType = property.getType(); // Type of InputField<T>
        // For InputField<Foo> this gives Foo. A raw InputField has no contained type, which leaves
        // valueType null, and deserialize then throws.
        JavaType valueType = wrapperType.containedType(0); // Extract type T from InputField<T>
        return new InputFieldDeserializer<>(valueType);
    }
}
