package se.pelrabex.mt.web.v1;

import jakarta.ws.rs.ApplicationPath;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.message.GZipEncoder;
import org.glassfish.jersey.server.ResourceConfig;

import se.pelrabex.mt.web.CrossOriginResourceSharingFilter;

/**
 * The Jax-rs application of the first web services, which the client calls beside the store
 * servlet: the user sync, and the resources of the REST API (repositories, models, objects,
 * documents, contexts...) that the client's REST connections root at /ws/api/v1.
 */
@ApplicationPath("/ws/api/v1")
public class RestApplication extends ResourceConfig {

    public RestApplication() {
        packages("se.pelrabex.mt.web.v1", "se.pelrabex.mt.web.api");

        register(new GZipEncoder());
        register(JacksonFeature.class);
        register(MultiPartFeature.class);
        register(CrossOriginResourceSharingFilter.class);
    }
}
