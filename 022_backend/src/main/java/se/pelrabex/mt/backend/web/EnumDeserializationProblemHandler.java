/*
 * A Jackson problem handler that turns an unreadable string for an enum target, and any unknown
 * JSON property, into an IllegalArgumentException carrying a short message.
 */
package se.pelrabex.mt.backend.web;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;

import java.io.IOException;

public class EnumDeserializationProblemHandler extends DeserializationProblemHandler {

    @Override
    public Object handleWeirdStringValue(DeserializationContext ctxt, Class<?> targetType, String valueToConvert,
            String failureMsg) throws IOException {
        if (targetType.isEnum()) {
            throw new IllegalArgumentException("Invalid value: " + valueToConvert);
        }

        // Non-enum targets fall back to Jackson's default handling, which reports its own error.
        return super.handleWeirdStringValue(ctxt, targetType, valueToConvert, failureMsg);
    }

    @Override
    public boolean handleUnknownProperty(DeserializationContext ctxt, JsonParser p, JsonDeserializer<?> deserializer,
            Object beanOrClass, String propertyName) {
        String message = "The field '%s' is not allowed in the request body.".formatted(propertyName);
        // Always throws, so unknown properties are never silently skipped, and the boolean return
        // is never reached.
        throw new IllegalArgumentException(message);
    }
}
