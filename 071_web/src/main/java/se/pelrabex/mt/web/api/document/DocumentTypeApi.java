/*
 * Serves GET requests on /document-types as JSON for the USER and ADMIN roles, returning the
 * document types of one repository. The handler reads the repositoryId path parameter and passes a
 * function to the storage bean along with the DocumentTypeApiDbService class. That function asks
 * the service for the repository's types and wraps them in a 200 response.
 */
package se.pelrabex.mt.web.api.document;

import jakarta.annotation.security.DeclareRoles;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.web.beans.rest.DocumentTypeApiDbService;
import se.pelrabex.mt.web.beans.store.MTStorageLocal;

@Path("/document-types")
@Stateless
@DeclareRoles({"USER", "ADMIN"})
@RolesAllowed({"USER", "ADMIN"})
public class DocumentTypeApi {

    private static final Logger LOG = Logger
            .getLogger(DocumentTypeApi.class.getName());

    @EJB
    MTStorageLocal storage;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDocumentTypes(@Context UriInfo uriInfo) {
        // Without a repositoryId path parameter there is no repository to query, so the request is
        // logged and answered with a bare 500.
        if (uriInfo.getPathParameters().containsKey("repositoryId")) {
            // A non-numeric value such as "abc" makes parseLong throw NumberFormatException before
            // any service call, while "42" becomes 42L.
            long repositoryId = Long.parseLong(
                    uriInfo.getPathParameters().getFirst("repositoryId")
            );
            return call(service -> {
                JsonData documentTypes = service.getDocumentTypes(repositoryId);
                return Response.ok(documentTypes).build();
            });

        }
        LOG.log(Level.INFO, "repositoryId path parameter is not found.");
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }

    // The generic T is whatever the function returns, so the lambda in getDocumentTypes makes this
    // return a Response.
    private <T> T call(Function<DocumentTypeApiDbService, T> func) {
        return storage.call(DocumentTypeApiDbService.class, func);
    }
}
