package se.pelrabex.mt.web.v1;

import jakarta.ws.rs.ApplicationPath;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * The Jax-rs application of the first web services, which the client calls beside the store
 * servlet.
 */
@ApplicationPath("/ws/api/v1")
public class RestApplication extends ResourceConfig {

    public RestApplication() {
        packages("se.pelrabex.mt.web.v1");

        register(JacksonFeature.class);
    }
}
