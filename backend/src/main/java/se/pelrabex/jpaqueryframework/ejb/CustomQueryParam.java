package se.pelrabex.jpaqueryframework.ejb;

import jakarta.ws.rs.core.MultivaluedMap;

import java.util.List;

import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Handles a query parameter that is not a plain attribute restriction. It is called for every
 * request, with an empty list when the parameter is absent, and may add attribute restrictions or
 * change the query.
 */
@FunctionalInterface
public interface CustomQueryParam {

    RequestValidation apply(List<String> values,
                            MultivaluedMap<ResourceSingleAttribute<?, ?>, String> restrictions,
                            QueryDataBuilder dataBuilder);
}
