package se.pelrabex.laundromat.web.api;

import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;

/**
 * JSON support of the laundromat API: enables Jersey's Jackson provider.
 */
public class JacksonFeature implements Feature {

    @Override
    public boolean configure(FeatureContext context) {
        context.register(org.glassfish.jersey.jackson.JacksonFeature.class);
        return true;
    }
}
