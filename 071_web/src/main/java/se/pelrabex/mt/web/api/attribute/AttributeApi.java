/*
 * Read-only JSON endpoints under /attributes for USER and ADMIN callers. Each method takes the
 * repositoryId from the matched path parameters. It then passes a lambda with the
 * AttributeApiDbService class to the storage bean's call and returns the Response the lambda
 * builds from the service result.
 */
package se.pelrabex.mt.web.api.attribute;

import java.util.function.Function;

import jakarta.annotation.Resource;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.EJB;
import jakarta.ejb.SessionContext;
import jakarta.ejb.Stateless;
import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import se.pelrabex.mt.web.beans.pojos.SimpleErrorMessage;
import se.pelrabex.mt.web.beans.rest.AttributeApiDbService;
import se.pelrabex.mt.web.beans.store.MTStorageLocal;
import se.pelrabex.mt.rest.JsonData;

@RolesAllowed({"USER", "ADMIN"})
@Path("/attributes")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Stateless
public class AttributeApi {

    @Resource
    SessionContext sessionContext;
    @Context
    private ServletContext context;

    @EJB
    MTStorageLocal storage;

    @GET
    @Path("{id}")
    public Response getAttribute(@Context UriInfo uriInfo, @PathParam("id") Long id) {
        // repositoryId is not in this class's own path template, so it is present only when the
        // matched URI carries it; without it the reply is a bare 500. A non-numeric value makes
        // parseLong throw NumberFormatException.
        if (uriInfo.getPathParameters().containsKey("repositoryId")) {
            long repositoryId = Long.parseLong(uriInfo.getPathParameters().getFirst("repositoryId"));
            return call((AttributeApiDbService service) -> {
                JsonData attribute = service.getAttribute(repositoryId, id);
                // A null from the service becomes 404 with a SimpleErrorMessage carrying the
                // requested id.
                if (attribute == null) {
                    return Response.status(Response.Status.NOT_FOUND).
                        entity(new SimpleErrorMessage("Attribute not found: %s", id)).build();
                }
                return Response.ok(attribute).build();
            });
        }
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

    @GET
    public Response getAttributes(@Context UriInfo uriInfo) {
        if (uriInfo.getPathParameters().containsKey("repositoryId")) {
            long repositoryId = Long.parseLong(uriInfo.getPathParameters().getFirst("repositoryId"));
            return call((AttributeApiDbService service) -> {
                // The service result is returned as the 200 body without further checks.
                JsonData attributes = service.getAttributes(repositoryId);
                return Response.ok(attributes).build();
            });
        }
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

    private <T> T call(Function<AttributeApiDbService, T> func) {
        return storage.call(AttributeApiDbService.class, func);
    }
}
