/*
 * Exposes the injected StoreMetrics as JSON at /metrics. A GET returns a snapshot and can clear
 * the metrics in the same request, while a DELETE clears them without returning any data.
 */
package se.pelrabex.mt.web.api.metrics;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;
import jakarta.json.JsonObject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import se.pelrabex.mt.web.beans.store.monitor.StoreMetrics;

@Path("/metrics")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Stateless
public class MetricsApi {

    @Inject
    private StoreMetrics metrics;

    @GET
    public Response getMetrics(
            @DefaultValue("false") @QueryParam("clear") String clear) {
        // The snapshot is taken before any clearing, so a GET with clear=true still returns the
        // values gathered up to that call.
        JsonObject data = metrics.toJSON();
        // Only the exact text "true" clears the metrics, while "TRUE", "1" or the default "false"
        // leave them untouched.
        if ("true".equals(clear)) {
            metrics.clear();
        }
        return Response.ok(data).build();
    }

    @DELETE
    public Response reset() {
        metrics.clear();
        return Response.noContent().build();
    }
}
