package se.pelrabex.mt.web.api.attribute;

import java.util.function.Function;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import se.pelrabex.ejb.pojos.SimpleErrorMessage;
import se.pelrabex.ejb.rest.AttributeApiDbService;
import se.pelrabex.ejb.store.MTStorageLocal;
import se.pelrabex.mt.rest.JsonData;

@RolesAllowed(value = {"user"})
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
        if (uriInfo.getPathParameters().containsKey("repositoryId")) {
            long repositoryId = Long.parseLong(uriInfo.getPathParameters().getFirst("repositoryId"));
            return call((AttributeApiDbService service) -> {
                JsonData attribute = service.getAttribute(repositoryId, id);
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
                JsonData attributes = service.getAttributes(repositoryId);
                return Response.ok(attributes).build();
            });
        }
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

    private <T> T call(Function<AttributeApiDbService, T> func) {
        return (T) storage.call(AttributeApiDbService.class, func);
    }
}
