/*
 * Answers GET /images/{uuid} with the JSON of one image in a repository, for the USER and ADMIN
 * roles. The repositoryId comes from the request's path parameters and the uuid from this
 * resource's template. Both are passed to ImageApiDbService.getImage inside a function that is
 * handed to the storage bean. A null result becomes a 404 whose error entity is built from the
 * uuid, and any other result becomes a 200.
 */
package se.pelrabex.mt.web.api.image;

import jakarta.annotation.security.DeclareRoles;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.function.Function;

import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.web.beans.pojos.SimpleErrorMessage;
import se.pelrabex.mt.web.beans.rest.ImageApiDbService;
import se.pelrabex.mt.web.beans.store.MTStorageLocal;

@Path("/images")
@Stateless
@DeclareRoles({"USER", "ADMIN"})
@RolesAllowed({"USER", "ADMIN"})
public class ImageApi {

    @EJB
    MTStorageLocal storage;

    @GET
    @Path("{uuid}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getImage(@Context UriInfo uriInfo,
            @PathParam("uuid") String uuid) {

        // When repositoryId is absent, the method returns a bare 500 with no body and, unlike
        // DocumentTypeApi, writes no log entry.
        if (uriInfo.getPathParameters().containsKey("repositoryId")) {
            // A non-numeric repositoryId throws NumberFormatException here, before the storage
            // bean is called.
            long repositoryId = Long.parseLong(
                    uriInfo.getPathParameters().getFirst("repositoryId")
            );
            return call(service -> {
                JsonData layer = service
                        .getImage(repositoryId, uuid);
                // A null result means no image matched this repository and uuid; the message
                // template and the uuid are passed to SimpleErrorMessage.
                if (layer == null) {
                    return Response
                            .status(Response.Status.NOT_FOUND)
                            .entity(new SimpleErrorMessage("Image not found: %s", uuid))
                            .build();
                }
                return Response.ok(layer).build();
            });
        }
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

    private <T> T call(Function<ImageApiDbService, T> func) {
        return storage.call(ImageApiDbService.class, func);
    }
}
