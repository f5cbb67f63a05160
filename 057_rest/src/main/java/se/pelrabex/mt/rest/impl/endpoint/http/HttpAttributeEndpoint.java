/*
 * Reads attribute JSON for a repository with GET requests through the shared RestConnection,
 * returning the parsed body.
 */
package se.pelrabex.mt.rest.impl.endpoint.http;

import se.pelrabex.mt.rest.impl.endpoint.AttributeEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;

class HttpAttributeEndpoint implements AttributeEndpoint {

    private final RestConnection rest;

    public HttpAttributeEndpoint(RestConnection rest) {
        this.rest = rest;
    }

    @Override
    public JsonData getAttribute(long repositoryId, long id) {
        // For repository 3 and id 8 the builder yields .../api/v1/repositories/3/attributes/8.
        return rest.get(rest.getBuilder().path("repositories", repositoryId).path("attributes", id));
    }

    @Override
    public JsonData getAttributes(long repositoryId) {
        return rest.get(rest.getBuilder().path("repositories", repositoryId).path("attributes"));
    }
}
