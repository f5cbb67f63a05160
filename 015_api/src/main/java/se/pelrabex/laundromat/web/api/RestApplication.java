/*
 * Configures the Jersey application served under /ws/api/v1 by scanning this package and its
 * subpackages for resources and registering gzip encoding, JSON and multipart support.
 */
package se.pelrabex.laundromat.web.api;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.message.GZipEncoder;
import org.glassfish.jersey.server.ResourceConfig;

@ApplicationPath("/ws/api/v1")
public class RestApplication extends ResourceConfig {

    public RestApplication() {
        /*
         * Set our package to scan for annotations
         */
        this.packages("se.pelrabex.laundromat.web.api");
        this.register(new GZipEncoder());
        this.register(JacksonFeature.class);
        // Multipart support lets resources bind form-data parts to parameters.
        this.register(MultiPartFeature.class);
    }
}
