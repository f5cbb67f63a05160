/*
 * Jersey application under /api/v1 that scans the web package for resources and providers. It
 * disables MOXy so that Jackson alone handles JSON, then registers the object mapper resolver, the
 * mapping-error handler, the duplicate-field filter and the OpenAPI endpoint.
 */
package se.pelrabex.mt.backend.web;

import io.swagger.v3.jaxrs2.integration.resources.OpenApiResource;

import jakarta.ws.rs.ApplicationPath;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;

import se.pelrabex.mt.backend.JsonMappingExceptionHandler;

@ApplicationPath("/api/v1")
public class MTBackendApplication extends ResourceConfig {

    private static final Logger LOG = Logger.getLogger(MTBackendApplication.class.getName());

    public MTBackendApplication() {
        LOG.info("Loaded " + this.getClass().getSimpleName());

        packages("se.pelrabex.mt.backend.web");

        Map<String, Object> properties = new HashMap<>();
        // With MOXy off, JacksonFeature is the only JSON provider in play.
        properties.put("jersey.config.server.disableMoxyJson", true);
        setProperties(properties);

        // Jackson JSON support
        register(JacksonFeature.class);

        // Register a custom ContextResolver for ObjectMapper
        register(CustomObjectMapperProvider.class);

        // Provides JSON-friendly error messages for JSON mapping exceptions
        register(JsonMappingExceptionHandler.class);

        register(DuplicateFieldResponseFilter.class);

        // The OpenAPI endpoint is built from the configuration supplied by DocumentationOpenApi.
        register(new OpenApiResource().openApiConfiguration(DocumentationOpenApi.configuration()));
    }
}
