package se.pelrabex.mt.web.api.context;

import java.net.URI;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import se.pelrabex.ejb.rest.ContextApiDbService;
import se.pelrabex.ejb.store.MTStorageLocal;
import se.pelrabex.mt.rest.JsonData;

@RolesAllowed(value = {"user"})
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
            Set<Long> models = data.getJsonArray("models").getValuesAs(JsonNumber.class).
                stream().map(JsonNumber::longValue).collect(Collectors.toSet());
            JsonData ctx = content.createModelContext(models);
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

    private <T> T call(Function<ContextApiDbService, T> func) {
        return (T) storage.call(ContextApiDbService.class, func);
    }

    private <T> T callTx(Function<ContextApiDbService, T> func) {
        return (T) storage.callTx(ContextApiDbService.class, func);
    }
}
