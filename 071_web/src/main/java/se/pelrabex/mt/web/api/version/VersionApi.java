/*
 * Serves GET /version as JSON by wrapping the shared StoreService.SERVER_VERSION in a Version for
 * the response body.
 */
package se.pelrabex.mt.web.api.version;

import jakarta.ejb.Stateless;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import se.pelrabex.mt.server.ServerVersion;
import se.pelrabex.mt.server.StoreService;

@Path("/version")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Stateless
public class VersionApi {

	@GET
	public Response getVersion(){
		ServerVersion version = StoreService.SERVER_VERSION;
		// Always answers 200 OK, with the three parts copied at request time.
		return Response.ok(new Version(version)).build();
	}
}
