/*
 * Fetches one image's JSON by repository id and uuid with a GET through the shared RestConnection.
 */
package se.pelrabex.mt.rest.impl.endpoint.http;

import se.pelrabex.mt.rest.impl.endpoint.ImageEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;

public class HttpImageEndpoint implements ImageEndpoint {

    private final RestConnection rest;

    public HttpImageEndpoint(RestConnection rest) {
        this.rest = rest;
    }

    @Override
    public JsonData getImage(long repositoryId, String uuid) {
        // Repository 2 and uuid "x" give .../repositories/2/images/x.
        return rest.get(rest.getBuilder()
                .path("repositories", repositoryId)
                .path("images")
                .path(uuid));
    }

}
