/*
 * Fetches a repository's documents over REST: one by uuid, a page of all documents, or their
 * usages. Optional arguments that are null drop out of the query string, because RestBuilder.param
 * returns the builder unchanged for null.
 */
package se.pelrabex.mt.datasources.rest;

import se.pelrabex.mt.rest.DocumentApiService;
import se.pelrabex.mt.rest.JsonData;

public class DocumentApiClient implements DocumentApiService {
    private final RestConnection rest;

    public DocumentApiClient(RestConnection rest) {
        this.rest = rest;
    }

    @Override
    public JsonData getDocument(long repositoryId, String uuid, String expand, Long context) {
        // For repository 4, uuid "abc", expand "x" and a null context this requests
        // repositories/4/documents/abc?expand=x.
        return rest.get(
                rest.getBuilder()
                        .path("repositories", repositoryId)
                        .path("documents")
                        .path(uuid)
                        .param("expand", expand)
                        .param("context", context));
    }

    @Override
    public JsonData getDocuments(long repositoryId, String expand, Long context, Integer startAt, Integer maxResults) {
        // startAt and maxResults are passed on as given; a null value leaves that parameter out.
        return rest.get(
                rest.getBuilder()
                        .path("repositories", repositoryId)
                        .path("documents")
                        .param("expand", expand)
                        .param("context", context)
                        .param("startAt", startAt)
                        .param("maxResults", maxResults));
    }

    @Override
    public JsonData getDocumentUsages(long repositoryId, Long context) {
        // "usages" is a fixed segment, placed where getDocument puts a uuid.
        return rest.get(
                rest.getBuilder()
                        .path("repositories", repositoryId)
                        .path("documents")
                        .path("usages")
                        .param("context", context));
    }
}
