/*
 * Reads a repository's objects over REST, one by id or a page of all of them. The optional expand,
 * context, startAt and maxResults query parameters are left out when null.
 */
package se.pelrabex.mt.datasources.rest;

import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.ObjectApiService;

public class ObjectApiClient implements ObjectApiService {
    private final RestConnection rest;

    public ObjectApiClient(RestConnection rest) {
        this.rest = rest;
    }

    @Override
    public JsonData getObject(long repositoryId, long id, String expand, Long context) {
        // For example, repository 2, id 8, a null expand and context 5 request
        // repositories/2/objects/8?context=5.
        return rest.get(
                rest.getBuilder()
                        .path("repositories", repositoryId)
                        .path("objects", id)
                        .param("expand", expand)
                        .param("context", context));
    }

    @Override
    public JsonData getObjects(long repositoryId, String expand, Long context, Integer startAt, Integer maxResults) {
        return rest.get(
                rest.getBuilder()
                        .path("repositories", repositoryId)
                        .path("objects")
                        .param("expand", expand)
                        .param("context", context)
                        .param("startAt", startAt)
                        .param("maxResults", maxResults));
    }
}
