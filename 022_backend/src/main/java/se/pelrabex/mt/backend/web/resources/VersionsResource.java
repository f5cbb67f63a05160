/*
 * Answers a GET on /versions with a JSON object holding two version strings. The backend's own
 * version is read from a properties file on the classpath, and the database version comes from the
 * injected VersionBean. Anonymous callers are allowed as well as the authenticated roles.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.backend.ejb.beans.VersionBean;

@Path("/versions")
@RolesAllowed({"admin", "user", "config", "application", "anonymous"})
public class VersionsResource {
    
    private static final Logger LOG = Logger.getLogger(VersionsResource.class.getName());

    @Inject
    private VersionBean versionBean;

    @GET
    @Produces("application/json")
    @Operation(operationId = "getVersions",
            tags = {"Versions"},
            summary = "Get versions",
            description = "Get the versions of the MT backend REST API "
                    + "and the underlying database.",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "A JSON object with the "
                                    + "versions as properties.",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "#/components/schemas/VersionsResponse"))),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs "
                                    + "or contact Examplesoft Support if you are "
                                    + "using a hosted service.")
            }
    )
    public Response getVersions() {

        // Builds {"mtBackendVersion": ..., "dbVersion": ...}. The properties file is read again on
        // each request, since nothing is cached.
        return Response.ok(Json.createObjectBuilder()
                .add("mtBackendVersion", getMtBackendVersion())
                .add("dbVersion", versionBean.getDbVersion())
                .build()
        ).build();
    }

    // Public and static, so it can be called without an instance. Any failure is logged as a
    // warning and returned as "Unknown". For example, when the file is missing,
    // getResourceAsStream returns null and the load call throws.
    public static String getMtBackendVersion() {
        try (InputStream in = VersionsResource.class.getResourceAsStream("/mvn.properties")) {
            Properties props = new Properties();
            props.load(in);
            // Gives null, not "Unknown", when the file loads but has no "revision" key.
            return props.getProperty("revision");
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "Failed to read MT-Backend version info.", t);
            return "Unknown";
        }
    }
}
