/*
 * Reads models over REST, singly or in pages, and sets the users in each workflow role of a model.
 * Null optional arguments drop out of the query string. Workflow state changes are not offered and
 * throw.
 */
package se.pelrabex.mt.datasources.rest;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.rest.ModelApiService;

public class ModelApiClient implements ModelApiService {
    private final RestConnection rest;

    public ModelApiClient(RestConnection rest) {
        this.rest = rest;
    }

    @Override
    public JsonData getModel(long repositoryId, long id, String expand, Long context) {
        return rest.get(
                rest.getBuilder()
                        .path("repositories", repositoryId)
                        .path("models", id)
                        .param("expand", expand)
                        .param("context", context));
    }

    @Override
    public JsonData getModels(long repositoryId, String expand, Long context, Integer startAt, Integer maxResults) {
        return rest.get(
                rest.getBuilder()
                        .path("repositories", repositoryId)
                        .path("models")
                        .param("expand", expand)
                        .param("context", context)
                        .param("startAt", startAt)
                        .param("maxResults", maxResults));
    }

    /**
     * Sends, for each role, the users that hold it: {"maintainers": [...], "reviewers": [...],
     * "approvers": [...]}.
     */
    @Override
    public void setWorkflowRoles(long modelId, Map<String, Collection<String>> userToRoles) {
        // The incoming map is keyed by user and holds each user's roles; here it is turned around
        // into one list of users per role. For example {"u1": ["MAINTAINER", "REVIEWER"], "u2":
        // ["APPROVER"]} gives {"maintainers": ["u1"], "reviewers": ["u1"], "approvers": ["u2"]}.
        JsonData data = new JsonData();
        // Only these three role names are read. Any other value in a user's collection is ignored,
        // and a role that nobody holds is still sent as an empty list.
        for (String role : Arrays.asList("MAINTAINER", "REVIEWER", "APPROVER")) {
            data.put(role.toLowerCase() + "s", userToRoles.entrySet().stream()
                    .filter(e -> e.getValue().contains(role))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList()));
        }
        // The path has no repository part; it is models/{modelId}/workflow, sent with PUT.
        rest.put(rest.getBuilder().path("models", modelId).path("workflow"), data);
    }

    /**
     * The REST API has no call for workflow state changes; clients change the state through the
     * store.
     */
    @Override
    public void updateWorkflowState(long repositoryID, long modelID, String newState, String message,
            Date modelLastModified, Map<Long, Date> objectIDsToLastModified, boolean notify) {
        throw new UnsupportedOperationException("No REST call for workflow state changes");
    }
}
