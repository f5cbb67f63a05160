/*
 * Reads document JSON with GET requests, addressing documents by a uuid string rather than a
 * numeric id. Optional expand, context and paging values become query parameters only when they
 * are not null.
 */
package se.pelrabex.mt.rest.impl.endpoint.http;

import se.pelrabex.mt.rest.impl.endpoint.DocumentEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;

class HttpDocumentEndpoint implements DocumentEndpoint {

    private final RestConnection rest;

    public HttpDocumentEndpoint(RestConnection rest) {
        this.rest = rest;
    }

    @Override
    public JsonData getDocument(long repositoryId, String uuid, String expand, Long context) {
        // The uuid is appended as a plain segment, so uuid "ab" with context 5 in repository 1
        // gives .../repositories/1/documents/ab?context=5.
        return rest.get(rest.getBuilder()
                .path("repositories", repositoryId)
                .path("documents")
                .path(uuid)
                .param("expand", expand)
                .param("context", context)
        );
    }

    @Override
    public JsonData getDocuments(long repositoryId, String expand, Long context, Integer startAt, Integer maxResults) {
        // When all optional arguments are null, the query string is left off entirely.
        return rest.get(rest.getBuilder()
                .path("repositories", repositoryId)
                .path("documents")
                .param("expand", expand)
                .param("context", context)
                .param("startAt", startAt)
                .param("maxResults", maxResults)
        );
    }

    @Override
    public JsonData getDocumentUsages(long repositoryId, Long context) {
        // "usages" sits as a literal segment in the same place a uuid takes in getDocument.
        return rest.get(rest.getBuilder()
                .path("repositories", repositoryId)
                .path("documents")
                .path("usages")
                .param("context", context));
    }

}
