/*
 * Reads a repository's attribute definitions over REST as JSON, one by id or all at once. For
 * example, repository 5 and id 12 request repositories/5/attributes/12 under the server API root.
 */
package se.pelrabex.mt.datasources.rest;

import se.pelrabex.mt.rest.AttributeApiService;
import se.pelrabex.mt.rest.JsonData;

public class AttributeApiClient implements AttributeApiService {
    private final RestConnection rest;

    public AttributeApiClient(RestConnection rest) {
        this.rest = rest;
    }

    @Override
    public JsonData getAttribute(long repositoryId, long id) {
        return rest.get(
                rest.getBuilder()
                        .path("repositories", repositoryId)
                        .path("attributes", id));
    }

    @Override
    public JsonData getAttributes(long repositoryId) {
        return rest.get(
                rest.getBuilder()
                        .path("repositories", repositoryId)
                        .path("attributes"));
    }
}
