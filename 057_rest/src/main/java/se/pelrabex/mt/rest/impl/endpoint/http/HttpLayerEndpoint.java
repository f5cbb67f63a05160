/*
 * Reads layer JSON for a repository, either one layer by id or the whole list, with GET requests.
 */
package se.pelrabex.mt.rest.impl.endpoint.http;

import se.pelrabex.mt.rest.impl.endpoint.JsonData;
import se.pelrabex.mt.rest.impl.endpoint.LayerEndpoint;

class HttpLayerEndpoint implements LayerEndpoint {

    private final RestConnection rest;

    public HttpLayerEndpoint(RestConnection rest) {
        this.rest = rest;
    }

    @Override
    public JsonData getLayer(long repositoryId, long id) {
        // Repository 4 and id 9 give .../repositories/4/layers/9.
        return rest.get(rest.getBuilder().path("repositories", repositoryId).path("layers", id));
    }

    @Override
    public JsonData getLayers(long repositoryId) {
        return rest.get(rest.getBuilder().path("repositories", repositoryId).path("layers"));
    }
}
