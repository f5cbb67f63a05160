/*
 * Reads repository JSON and a repository's languages with GET requests through the shared
 * RestConnection.
 */
package se.pelrabex.mt.rest.impl.endpoint.http;

import se.pelrabex.mt.rest.impl.endpoint.JsonData;
import se.pelrabex.mt.rest.impl.endpoint.RepositoryEndpoint;

class HttpRespositoryEndpoint implements RepositoryEndpoint {

    private final RestConnection rest;

    public HttpRespositoryEndpoint(RestConnection rest) {
        this.rest = rest;
    }

    @Override
    public JsonData getLanguages(long repositoryId) {
        return rest.get(rest.getBuilder().path("repositories", repositoryId).path("languages"));
    }

    @Override
    public JsonData getRepository(long repositoryId) {
        // The repository itself is the bare .../repositories/{id} path, with no further segment.
        return rest.get(rest.getBuilder().path("repositories", repositoryId));
    }
}
