/*
 * Creates, reads, lists and deletes model contexts through the contexts resource of the REST API.
 * Creation posts the repository id with the chosen model ids, and deletion reports whether the
 * context existed.
 */
package se.pelrabex.mt.datasources.rest;

import java.util.ArrayList;
import java.util.Set;

import se.pelrabex.mt.rest.ContextApiService;
import se.pelrabex.mt.rest.JsonData;

public class ContextApiClient implements ContextApiService {
    private final RestConnection rest;

    public ContextApiClient(RestConnection rest) {
        this.rest = rest;
    }

    @Override
    public JsonData createModelContext(long repoId, Set<Long> models) {
        JsonData data = new JsonData();
        data.put("repositoryId", repoId);
        // The set is copied into a list so the ids go out as an array, e.g. repoId 3 and models
        // {7, 9} give {"repositoryId": 3, "models": [7, 9]}.
        data.put("models", new ArrayList<>(models));
        return rest.post(rest.getBuilder().path("contexts"), data);
    }

    @Override
    public boolean deleteModelContext(long contextId) {
        try {
            rest.delete(rest.getBuilder().path("contexts", contextId));
            return true;
        } catch (RestException ex) {
            // A 404 means there was no such context and becomes false; any other status is
            // rethrown. This works because RestConnection.delete lets RestException out unwrapped.
            if (ex.getCode() == 404) {
                return false;
            } else {
                throw ex;
            }
        }
    }

    @Override
    public JsonData getModelContext(long contextId) {
        return rest.get(rest.getBuilder().path("contexts", contextId));
    }

    @Override
    public JsonData getModelContexts() {
        return rest.get(rest.getBuilder().path("contexts"));
    }
}
