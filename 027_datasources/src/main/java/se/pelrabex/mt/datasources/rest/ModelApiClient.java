package se.pelrabex.mt.datasources.rest;

import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.ModelApiService;

public class ModelApiClient implements ModelApiService {
    private final RestConnection rest;

    public ModelApiClient(RestConnection rest) {
        this.rest = rest;
    }

    @Override
    public JsonData getModel(long repositoryId, long id, String expand, Long context) {
        // expand and context are optional query parameters and are omitted when null.
        return rest.get(
                rest.getBuilder()
                        .path("repositories", repositoryId)
                        .path("models", id)
                        .param("expand", expand)
                        .param("context", context));
    }

    @Override
    public JsonData getModels(long repositoryId, String expand, Long context, Integer startAt, Integer maxResults) {
        // expand and context filter the result, and startAt and maxResults page it. Each one is
        // omitted from the query when null.
        return rest.get(
                rest.getBuilder()
                        .path("repositories", repositoryId)
                        .path("models")
                        .param("expand", expand)
                        .param("context", context)
                        .param("startAt", startAt)
                        .param("maxResults", maxResults));
    }
}
