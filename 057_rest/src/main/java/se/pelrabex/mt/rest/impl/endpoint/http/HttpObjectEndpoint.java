/*
 * Reads object JSON with GET requests, singly by id or as a list. Expand, context and paging
 * values are sent as query parameters only when they are not null.
 */
package se.pelrabex.mt.rest.impl.endpoint.http;

import se.pelrabex.mt.rest.impl.endpoint.JsonData;
import se.pelrabex.mt.rest.impl.endpoint.ObjectEndpoint;

class HttpObjectEndpoint implements ObjectEndpoint {

    private final RestConnection rest;

    public HttpObjectEndpoint(RestConnection rest) {
        this.rest = rest;
    }

    @Override
    public JsonData getObject(long repositoryId, long id, String expand, Long context) {
        // Repository 2, id 5 and context 7 give .../repositories/2/objects/5?context=7.
        return rest.get(rest.getBuilder()
                .path("repositories", repositoryId)
                .path("objects", id)
                .param("expand", expand)
                .param("context", context)
        );
    }

    @Override
    public JsonData getObjects(long repositoryId, String expand, Long context, Integer startAt, Integer maxResults) {
        // Null arguments are left out of the query, so all nulls give a plain .../objects URL with
        // no query string.
        return rest.get(rest.getBuilder()
                .path("repositories", repositoryId)
                .path("objects")
                .param("expand", expand)
                .param("context", context)
                .param("startAt", startAt)
                .param("maxResults", maxResults)
        );
    }
}
