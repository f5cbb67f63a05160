/*
 * Reads the layers of a repository over REST as JSON, one by id from
 * repositories/{id}/layers/{layerId} or all of them from repositories/{id}/layers.
 */
package se.pelrabex.mt.datasources.rest;

import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.LayerApiService;

public class LayerApiClient implements LayerApiService {
    private final RestConnection rest;

    public LayerApiClient(RestConnection rest) {
        this.rest = rest;
    }

    @Override
    public JsonData getLayer(long repositoryId, long id) {
        return rest.get(
                rest.getBuilder()
                        .path("repositories", repositoryId)
                        .path("layers", id));
    }

    @Override
    public JsonData getLayers(long repositoryId) {
        return rest.get(
                rest.getBuilder()
                        .path("repositories", repositoryId)
                        .path("layers"));
    }
}
