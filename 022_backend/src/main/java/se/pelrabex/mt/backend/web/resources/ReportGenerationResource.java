/*
 * Runs report generation for one model in a repository as an asynchronous job with three
 * endpoints. A POST creates a job record, hands the work to ReportGenerationBean and returns 202
 * with a Location URL built from the job UUID. A GET on that URL reports the job's stored status.
 * A GET on its download subpath returns the generated file once the status is SUCCESS. All three
 * first run the same validateAccess check on the repository and model UUIDs and return the same
 * 403 text if it fails. Job status and file path are always read through ReportJobStatusBean,
 * keyed by the job UUID together with the repository and model UUIDs from the path.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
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
import jakarta.ws.rs.core.UriInfo;

import java.io.File;
import java.net.URI;
import java.util.UUID;

import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.ModelBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.ejb.beans.reports.ReportGenerationBean;
import se.pelrabex.mt.backend.ejb.beans.reports.ReportJobStatusBean;
import se.pelrabex.mt.backend.web.db.entities.ReportJobEntity;
import se.pelrabex.reportgenerator.api.ExportFormat;
import se.pelrabex.reportgenerator.api.ReportProfiles;
import se.pelrabex.reportgenerator.api.StyleProfile;

/**
 * The repository and model UUIDs in this path are bound as UUIDs by every method, and each method
 * passes them to validateAccess.
 */
@Path("repositories/{repositoryId}/models/{modelId}/report")
@Stateless
public class ReportGenerationResource {

    /**
     * Stores and reads job records, and is the only place this class gets a job's status and file
     * path from.
     */
    @Inject private ReportJobStatusBean statusBean;
    /**
     * Does the actual generation; this class only calls its async entry point.
     */
    @Inject private ReportGenerationBean generationBean;
    @Inject private AccessBean accessBean;
    @Inject private RepositoryBean repositoryBean;
    @Inject private ModelBean modelBean;


    /**
     * Returns 202 once the job record exists, whether or not generation later succeeds.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "startReportGeneration",
               tags = {"Reports"},
               summary = "Trigger async report generation",
               description = "Instantly commits a tracking record to the database and offloads the intensive compiling tasks to a background container thread pool.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "202",
                         description = "A tracking job was created. Poll Location for its status; acceptance does not guarantee successful generation.",
                         headers = { @Header(name = "Location", description = "Absolute URL for polling this report job.", schema = @Schema(type = "string", format = "uri")) },
                         content = @Content(mediaType = "application/json",
                                            schema = @Schema(ref = "#/components/schemas/ReportJobAccepted"),
                                            examples = @ExampleObject("{\"jobUuid\":\"603055e8-4734-461e-bf42-d4456afe7bb7\"}"))),
            @ApiResponse(responseCode = "401",
                         description = "Unauthorized access credentials."),
            @ApiResponse(responseCode = "403",
                         description = "Access denied. The resource returns an unquoted text message labeled application/json; read it as text rather than assuming a JSON object.",
                         content = @Content(mediaType = "application/json",
                                            schema = @Schema(type = "string", format = "binary")))
    })
    public Response generateReport(
            @Parameter(description = "The unique tracking identifier for the repository", required = true)
            @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(description = "The unique tracking identifier for the model", required = true)
            @PathParam("modelId") UUID modelUuid,
            @Parameter(description = "The target language translation unique identifier", required = true)
            @QueryParam("languageUuid") UUID languageUuid,
            @Parameter(description = "The physical rendering layout format structure")
            @QueryParam("format") @DefaultValue("PDF") ExportFormat format,
            @Parameter(description = "The UUID of the logo used in the report")
            @QueryParam("logo") UUID imageUuid,
            @Parameter(description = "The presentation design profile mapping to a predefined stylesheet (.css) file")
            @QueryParam("styleProfile") @DefaultValue("DEFAULT") StyleProfile styleProfile,
            @Context UriInfo uriInfo) {

        // Access is checked before the job record is created, so a refused caller leaves no record
        // behind. The 403 body is plain text, even though its declared type is JSON.
        if (!validateAccess(repositoryUuid, modelUuid)) {
            return Response.status(Response.Status.FORBIDDEN)
                           .entity("Access to repository with id %s is not permitted.".formatted(repositoryUuid))
                           .type(MediaType.APPLICATION_JSON)
                           .build();
        }

        // The job record is created before the async call, so a client that polls the returned
        // Location right away finds a job instead of getting a 404.
        String jobUuid = statusBean.createJob(repositoryUuid, modelUuid, languageUuid, format);

        // Only an exception thrown while starting the async call is caught here. Failures inside
        // the background work are not seen by this method.
        try {
            generationBean.generateReportAsync(jobUuid, languageUuid, format, ReportProfiles.DEFAULT, styleProfile, repositoryUuid, modelUuid, imageUuid);
        } catch (Exception e) {
            // If the start fails, the job is marked FAILED and the method still returns 202. The
            // client learns of the failure only by polling.
            statusBean.updateStatusByUuid(jobUuid, ReportJobEntity.Status.FAILED);
        }

        // The absolute path excludes the query string, so the job UUID is appended to
        // .../models/{modelId}/report. This produces the URL that getStatus is mapped to.
        URI location = uriInfo.getAbsolutePathBuilder().path(jobUuid).build();
        // The JSON body is assembled by concatenation, for example
        // {"jobUuid":"603055e8-4734-461e-bf42-d4456afe7bb7"}.
        return Response.accepted()
                       .location(location)
                       .entity("{\"jobUuid\":\"" + jobUuid + "\"}")
                       .type(MediaType.APPLICATION_JSON)
                       .build();
    }

    // --- 2. GET /{ReportJobId} - Check Status Polling (UUID Keyed) ---
    @GET
    @Path("{ReportJobId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "getReportGenerationStatus",
               summary = "Poll report generation status",
               tags = {"Reports"},
               description = "Poll the URL returned in the start operation's Location header. Status is PENDING, PROCESSING, SUCCESS or FAILED. A completed file may subsequently be unavailable.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                         description = "Current job status.",
                         content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                            schema = @Schema(ref = "#/components/schemas/ReportJobStatus"),
                                            examples = @ExampleObject("{\"status\":\"PROCESSING\"}"))),
            @ApiResponse(responseCode = "403",
                         description = "Access denied. The resource returns an unquoted text message labeled application/json; read it as text rather than assuming a JSON object.",
                         content = @Content(mediaType = "application/json",
                                            schema = @Schema(type = "string", format = "binary"))),
            @ApiResponse(responseCode = "404",
                         description = "No report job was found. No response body.",
                         content = {})
    })
    public Response getStatus(
            @Parameter(description = "The unique tracking identifier for the repository", required = true)
            @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(description = "The unique tracking identifier for the model", required = true)
            @PathParam("modelId") UUID modelUuid,
            @PathParam("ReportJobId") String jobUuid) {

        // Same check as in generateReport, so a caller who may not read the model cannot poll its
        // jobs.
        if (!validateAccess(repositoryUuid, modelUuid)) {
            return Response.status(Response.Status.FORBIDDEN)
                           .entity("Access to repository with id %s is not permitted.".formatted(repositoryUuid))
                           .type(MediaType.APPLICATION_JSON)
                           .build();
        }

        // The lookup gets the job UUID together with the path's repository and model UUIDs.
        ReportJobEntity.Status status = statusBean.getJobStatus(jobUuid, repositoryUuid, modelUuid);
        // A null status gives a 404 with no body.
        if (status == null) return Response.status(Response.Status.NOT_FOUND).build();
        // The body is built by concatenation from the enum name, for example
        // {"status":"PROCESSING"}. Its content type comes from the method's @Produces.
        return Response.ok("{\"status\":\"" + status.name() + "\"}").build();
    }

    // --- 3. GET /{ReportJobId}/download - Retrieve Physical File Binary ---
    @GET
    @Path("{ReportJobId}/download")
    @Operation(operationId = "downloadReport",
               summary = "Download the completed report file",
               tags = {"Reports"},
               description = "Download the generated file after the job reaches SUCCESS. The response is the file itself, not a JSON envelope. Content type follows the file extension: PDF, HTML, plain text for Markdown, or binary for other extensions.")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200",
                         description = "Generated report file, returned as an attachment.",
                         headers = {
                                 @Header(name = "Content-Disposition", description = "Attachment with filename report_<job UUID>< file extension>.", schema = @Schema(type = "string")),
                                 @Header(name = "Content-Length", description = "File size in bytes.", schema = @Schema(type = "integer", format = "int64", minimum = "0"))
                         },
                         content = {
                                 @Content(mediaType = "application/pdf", schema = @Schema(type = "string", format = "binary")),
                                 @Content(mediaType = MediaType.TEXT_HTML, schema = @Schema(type = "string", format = "binary")),
                                 @Content(mediaType = MediaType.TEXT_PLAIN, schema = @Schema(type = "string", format = "binary")),
                                 @Content(mediaType = MediaType.APPLICATION_OCTET_STREAM, schema = @Schema(type = "string", format = "binary"))
                         }),
            @ApiResponse(responseCode = "400",
                         description = "The job exists but its status is not SUCCESS. The body contains JSON text; this branch does not explicitly set its media type.",
                         content = @Content(mediaType = "*/*",
                                            schema = @Schema(ref = "#/components/schemas/ReportDownloadError"),
                                            examples = @ExampleObject("{\"error\":\"Report execution status is PROCESSING\"}"))),
            @ApiResponse(responseCode = "403",
                         description = "Access denied. The resource returns an unquoted text message labeled application/json; read it as text rather than assuming a JSON object.",
                         content = @Content(mediaType = "application/json",
                                            schema = @Schema(type = "string", format = "binary"))),
            @ApiResponse(responseCode = "404",
                         description = "The job, file path or generated file was not found. No response body.",
                         content = {})
    })
    public Response downloadReport(
            @Parameter(description = "The unique tracking identifier for the repository", required = true)
            @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(description = "The unique tracking identifier for the model", required = true)
            @PathParam("modelId") UUID modelUuid,
            @PathParam("ReportJobId") String jobUuid) {

        // Access is checked before any job or file lookup, so a refused caller gets 403 even when
        // the job exists.
        if (!validateAccess(repositoryUuid, modelUuid)) {
            return Response.status(Response.Status.FORBIDDEN)
                           .entity("Access to repository with id %s is not permitted.".formatted(repositoryUuid))
                           .type(MediaType.APPLICATION_JSON)
                           .build();
        }

        // Uses the same keyed lookup as getStatus, so both endpoints see the same job status.
        ReportJobEntity.Status status = statusBean.getJobStatus(jobUuid, repositoryUuid, modelUuid);
        if (status == null) return Response.status(Response.Status.NOT_FOUND).build();
        // Any status other than SUCCESS, for example PENDING, gives a 400 with {"error":"Report
        // execution status is PENDING"}. This method has no @Produces and the branch sets no type.
        if (status != ReportJobEntity.Status.SUCCESS) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("{\"error\":\"Report execution status is " + status.name() + "\"}").build();
        }

        // The file path is read only after the status check has passed; a null path gives a 404.
        String filePath = statusBean.getJobFilePath(jobUuid, repositoryUuid, modelUuid);
        if (filePath == null) return Response.status(Response.Status.NOT_FOUND).build();

        // A SUCCESS job whose file is no longer on disk still gets a 404, which is why the status
        // endpoint alone does not guarantee a download.
        File file = new File(filePath);
        if (!file.exists()) return Response.status(Response.Status.NOT_FOUND).build();

        // The type comes from a case-sensitive suffix check on the full path, so "x.pdf" gives
        // application/pdf but "x.PDF" falls back to application/octet-stream.
        String mediaType = "application/octet-stream";
        if (filePath.endsWith(".pdf")) mediaType = "application/pdf";
        else if (filePath.endsWith(".html")) mediaType = "text/html";
        else if (filePath.endsWith(".md")) mediaType = "text/plain";

        // The extension is taken from the last dot in the file name and keeps the dot, for example
        // "out.tar.gz" gives ".gz". A name with no dot gives "".
        String extension = file.getName().contains(".") ?
                file.getName().substring(file.getName().lastIndexOf(".")) : "";

        // The stored file name is not sent to the client. The attachment is named
        // report_<jobUuid><extension>, for example
        // report_603055e8-4734-461e-bf42-d4456afe7bb7.pdf. Content-Length is the file's current
        // size in bytes.
        return Response.ok(file, mediaType)
                .header("Content-Disposition", "attachment; filename=\"report_" + jobUuid + extension + "\"")
                .header("Content-Length", String.valueOf(file.length()))
                .build();
    }

    /**
     * Both lookups run before either access check. The repository UUID is passed to the model
     * lookup as well as to the repository lookup.
     */
    private boolean validateAccess(UUID repositoryUud, UUID modelUuid) {
        // The numeric id is needed because the model readability check takes internal ids, not
        // UUIDs.
        Long repoID = repositoryBean.validateAndGetRepository(repositoryUud).getId();
        Long modelId = modelBean.validateAndGetModel(modelUuid, repositoryUud).getId();

        // Both checks must pass. Because && short-circuits, model readability is checked only
        // after repository access has been granted.
        return accessBean.isAllowedAccessTo(repositoryUud) && accessBean.isModelReadable(repoID, modelId);
    }
}
