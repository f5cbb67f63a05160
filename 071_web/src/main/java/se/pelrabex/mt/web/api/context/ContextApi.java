/*
 * JSON endpoints under /contexts for USER and ADMIN callers to create, delete, fetch and list
 * model contexts. Each endpoint wraps its work in a lambda over ContextApiDbService, and that
 * lambda maps the service result to an HTTP status. Creating and deleting go through the storage
 * bean's callTx, while reading goes through call.
 */
package se.pelrabex.mt.web.api.context;

import java.net.URI;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import jakarta.annotation.Resource;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.EJB;
import jakarta.ejb.SessionContext;
import jakarta.ejb.Stateless;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.UriInfo;

import se.pelrabex.mt.web.beans.rest.ContextApiDbService;
import se.pelrabex.mt.web.beans.store.MTStorageLocal;
import se.pelrabex.mt.rest.JsonData;

@RolesAllowed({"USER", "ADMIN"})
@Path("/contexts")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Stateless
public class ContextApi {

    @Resource
    SessionContext sessionContext;
    @Context
    private ServletContext context;

    @EJB
    MTStorageLocal storage;

    @POST
    public Response createModelContext(JsonObject data, @Context UriInfo uriInfo) {
        return callTx((ContextApiDbService content) -> {
            // The body must hold a models array of numbers and a numeric repositoryId; a missing
            // field or a non-number element throws inside the lambda. Duplicate model ids collapse
            // because they are collected into a set.
            Set<Long> models = data.getJsonArray("models").getValuesAs(JsonNumber.class).
                stream().map(JsonNumber::longValue).collect(Collectors.toSet());
            JsonData ctx = content.createModelContext(data.getJsonNumber("repositoryId").longValue(), models);
            // A null context is answered with 400. Otherwise the new id is appended to the request
            // URI for the Location header, so a POST to .../contexts that creates id 12 gives
            // .../contexts/12, and the context is the body.
            if (ctx == null) {
                return Response.status(Response.Status.BAD_REQUEST).build();
            } else {
                long id = ctx.getLong("id");
                UriBuilder uriBuilder = UriBuilder.fromUri(uriInfo.getRequestUri());
                uriBuilder.path("{index}");
                URI location = uriBuilder.build(id);
                return Response.created(location).entity(ctx).build();
            }
        });
    }

    @DELETE
    @Path("{id}")
    public Response deleteModelContext(@PathParam("id") Long id) {
        return callTx((ContextApiDbService content) -> {
            // A true result gives 204 with no body; false gives 404.
            if (content.deleteModelContext(id)) {
                return Response.noContent().build();
            } else {
                return Response.status(Response.Status.NOT_FOUND).
                    build();
            }
        });
    }

    @GET
    @Path("{id}")
    public Response getModelContext(@PathParam("id") Long id) {
        return call((ContextApiDbService content) -> {
            JsonData ctx = content.getModelContext(id);
            // A null context means 404; otherwise the context is the 200 body.
            if (ctx == null) {
                return Response.status(Response.Status.NOT_FOUND).
                    build();
            }
            return Response.ok(ctx).build();
        });
    }

    @GET
    public Response getModelContexts(@DefaultValue("false") @QueryParam("templates") boolean templates) {
        return call((ContextApiDbService content) -> {
            JsonData result = content.getModelContexts();
            return Response.ok(result).build();
        });
    }

    // call and callTx differ only in which storage method they delegate to. Both pass the service
    // class along with the function, so the storage bean supplies the service instance.
    private <T> T call(Function<ContextApiDbService, T> func) {
        return storage.call(ContextApiDbService.class, func);
    }

    private <T> T callTx(Function<ContextApiDbService, T> func) {
        return storage.callTx(ContextApiDbService.class, func);
    }
}
