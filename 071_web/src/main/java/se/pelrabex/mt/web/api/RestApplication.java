/*
 * Configures the Jersey application served under /ws/api/v2. Resource classes are found by
 * scanning se.pelrabex.mt.web.api and its subpackages. The registrations add gzip encoding,
 * Jackson JSON mapping, multipart bodies and the cross-origin filter.
 */
package se.pelrabex.mt.web.api;

import jakarta.ws.rs.ApplicationPath;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.message.GZipEncoder;
import org.glassfish.jersey.server.ResourceConfig;

import se.pelrabex.mt.web.CrossOriginResourceSharingFilter;

/**
 * The Jax-rs application class that sets the path for this web services.
 */
@ApplicationPath("/ws/api/v2")
public class RestApplication extends ResourceConfig {

    public RestApplication() {
        packages("se.pelrabex.mt.web.api");

        register(new GZipEncoder());
        register(JacksonFeature.class);
        register(MultiPartFeature.class);
        register(CrossOriginResourceSharingFilter.class);
    }
}
