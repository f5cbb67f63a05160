package se.pelrabex.mt.backend.web;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.Provider;

import se.pelrabex.mt.backend.dto.input.InputFieldPropertyFilter;

/**
 * The Jackson mapper of the REST API: ISO dates, the input field filter that leaves out fields that
 * were not provided, short errors for bad enum values and unknown fields, and rejection of
 * duplicate fields.
 */
@Provider
public class CustomObjectMapperProvider implements ContextResolver<ObjectMapper> {

    private final ObjectMapper mapper;

    public CustomObjectMapperProvider() {
        mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        mapper.enable(JsonParser.Feature.STRICT_DUPLICATE_DETECTION);
        mapper.addHandler(new EnumDeserializationProblemHandler());
        mapper.setFilterProvider(new SimpleFilterProvider()
                .addFilter(InputFieldPropertyFilter.INPUT_FIELD_FILTER_NAME, new InputFieldPropertyFilter()));
    }

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return mapper;
    }
}
