/*
 * Reads model JSON with GET requests, singly by id or as a list. Expand, context and paging values
 * are added as query parameters only when they are not null.
 */
package se.pelrabex.mt.rest.impl.endpoint.http;

import se.pelrabex.mt.rest.impl.endpoint.JsonData;
import se.pelrabex.mt.rest.impl.endpoint.ModelEndpoint;

class HttpModelEndpoint implements ModelEndpoint {

    private final RestConnection rest;

    public HttpModelEndpoint(RestConnection rest) {
        this.rest = rest;
    }

    @Override
    public JsonData getModel(long repositoryId, long id, String expand, Long context) {
        // Repository 1, id 6 and expand "x" give .../repositories/1/models/6?expand=x.
        return rest.get(rest.getBuilder()
                .path("repositories", repositoryId)
                .path("models", id)
                .param("expand", expand)
                .param("context", context)
        );
    }

    @Override
    public JsonData getModels(long repositoryId, String expand, Long context, Integer startAt, Integer maxResults) {
        // startAt and maxResults page the list. Because null arguments are skipped, passing all
        // nulls requests a plain .../models URL.
        return rest.get(rest.getBuilder()
                .path("repositories", repositoryId)
                .path("models")
                .param("expand", expand)
                .param("context", context)
                .param("startAt", startAt)
                .param("maxResults", maxResults));
    }

}
