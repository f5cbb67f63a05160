/*
 * Manages model contexts on the server. Creation posts a JSON body holding the repository id and
 * model ids to the contexts collection. Lookup and deletion address a context by its id through
 * the shared RestConnection.
 */
package se.pelrabex.mt.rest.impl.endpoint.http;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Set;

import se.pelrabex.mt.rest.impl.endpoint.ContextEndpoint;
import se.pelrabex.mt.rest.impl.endpoint.JsonData;

class HttpContextEndpoint implements ContextEndpoint {

    private final RestConnection rest;

    public HttpContextEndpoint(RestConnection rest) {
        this.rest = rest;
    }
    
    @Override
    public JsonData createModelContext(long repoId, Set<Long> models) {
        JsonData data = new JsonData();
        data.put("repositoryId", repoId);
        // The set is copied into an ArrayList before being stored, so the list order follows the
        // set's iteration order.
        data.put("models", new ArrayList<>(models));
        return rest.post(rest.getBuilder().path("contexts"), data);
    }

    @Override
    public boolean deleteModelContext(long contextId) {
        try {
            // True is returned only when the DELETE call has come back without throwing.
            rest.delete(rest.getBuilder().path("contexts", contextId));
            return true;
        }
        catch (RestException ex) {
            if (ex.getCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return false;
            }
            throw ex;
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
