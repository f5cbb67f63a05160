package se.pelrabex.mt.backend.web;

import com.fasterxml.jackson.databind.JavaType;

import io.swagger.v3.core.converter.AnnotatedType;
import io.swagger.v3.core.converter.ModelConverter;
import io.swagger.v3.core.converter.ModelConverterContext;
import io.swagger.v3.core.util.Json;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;

import java.util.Arrays;
import java.util.Iterator;

import se.pelrabex.mt.backend.dto.configurationtemplate.types.ObjectType;

/**
 * Documents ObjectType as a string schema of its constant names, the form the REST API reads and
 * writes. Other types go to the next converter.
 */
public class ObjectTypeEnumNameSchemaConverter implements ModelConverter {

    @Override
    public Schema resolve(AnnotatedType type, ModelConverterContext context, Iterator<ModelConverter> chain) {
        JavaType javaType = Json.mapper().constructType(type.getType());
        if (javaType != null && ObjectType.class.equals(javaType.getRawClass())) {
            StringSchema schema = new StringSchema();
            schema.setEnum(Arrays.stream(ObjectType.values()).map(Enum::name).toList());
            return schema;
        }
        return chain.hasNext() ? chain.next().resolve(type, context, chain) : null;
    }
}
