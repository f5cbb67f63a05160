/*
 * Fetches one image of a repository by uuid over REST, as JSON from
 * repositories/{id}/images/{uuid}.
 */
package se.pelrabex.mt.datasources.rest;

import se.pelrabex.mt.rest.ImageApiService;
import se.pelrabex.mt.rest.JsonData;

public class ImageApiClient implements ImageApiService {
    private final RestConnection rest;

    public ImageApiClient(RestConnection rest) {
        this.rest = rest;
    }

    @Override
    public JsonData getImage(long repositoryId, String uuid) {
        return rest.get(
                rest.getBuilder()
                        .path("repositories", repositoryId)
                        .path("images")
                        .path(uuid));
    }
}
