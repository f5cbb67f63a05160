/*
 * Serves the document endpoints of one repository: it lists document sources, lists the document
 * keys in a source, and resolves chosen keys to document metadata. Every handler follows the same
 * order. It looks up the repository, then picks a language from that repository, then checks the
 * caller's access to the repository, and only then calls DocumentBean. DocumentBean always
 * receives the repository id, the id of the repository's default workspace and the chosen language
 * id. The resolve path also turns each returned Document into a DTO and logs any requested keys
 * that came back without a match.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.mt.backend.dto.documents.MtbDocumentDto;
import se.pelrabex.mt.backend.dto.documents.MtbDocumentIdDto;
import se.pelrabex.mt.backend.dto.documents.MtbResolveDocumentDto;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.ejb.beans.documents.DocumentBean;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.utils.IconUrlHelper;
import se.pelrabex.web.java.rest.ApiErrorResponse;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * The roles listed here only let a caller reach the class; each handler still checks access to the
 * specific repository through AccessBean and answers 403 when that check fails.
 */
@RolesAllowed({"admin", "user", "application"})
@Path("repositories/{repositoryId}/documents")
public class DocumentsResource {

    // Finds and validates the repository named in the path; used only by validateRepository.
    @Inject
    private RepositoryBean repositoryBean;

    // Supplies sources, document keys and resolved documents.
    @Inject
    private DocumentBean documentBean;

    // Decides per repository whether the current caller may read it.
    @Inject
    private AccessBean accessBean;

    // Returns the source identifiers that DocumentBean reports for the repository's default
    // workspace. The optional language query parameter picks one of the repository's languages;
    // when it is left out, the repository's default language is used.
    @Operation(
            operationId = "getDocumentSources",
            summary = "List document sources available in a repository",
            tags = {"Documents"},
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "An array of strings is returned.",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "#/components/schemas/DocumentSources"))),
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. " +
                                    "Please check the server logs or contact 2c8 Support if you are using a hosted service."),

            }
    )
    @GET
    @Path("/sources")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDocumentSources(
            @Parameter(description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid"))
            @PathParam("repositoryId") UUID repositoryUuid,
            @QueryParam("language") UUID languageUuid) {
        // The language step reads the RepositoryEntity stored by the repository step, so the two
        // steps must run in this order. orThrow runs before the access check, so validation
        // failures are raised even for callers who would be refused access.
        final RequestValidation validation = validateRepository(repositoryUuid)
                .and(prev -> validateLanguage(prev.entity(RepositoryEntity.class), languageUuid))
                .orThrow();
        // The access check needs only the path UUID, yet it runs after validation, so a repository
        // that does not exist is reported by the repository lookup rather than as 403.
        if (!this.accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }
        // Both entities are read back from the validation result by their type; each step stored
        // exactly one of them.
        final RepositoryEntity repo = validation.entity(RepositoryEntity.class);
        final LanguageEntity lang = validation.entity(LanguageEntity.class);

        // The workspace is never taken from the request; it is always the repository's default
        // workspace.
        return Response.ok(this.documentBean.getSources(
                repo.getId(), repo.getDefaultWorkspace().getId(), lang.getId())).build();
    }

    // Lists the document keys of one source. sourceId is passed to DocumentBean unchanged, with no
    // check in this class that the source exists in the repository.
    @Operation(
            operationId = "listDocumentKeys",
            summary = "List document keys from a document source",
            tags = {"Documents"},
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "An array of strings is returned.",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "#/components/schemas/DocumentKeys"))),
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404",
                            description = "Resource not found"),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. " +
                                    "Please check the server logs or contact 2c8 Support if you are using a hosted service."),

            }
    )
    @GET
    @Path("sources/{sourceId}/documents")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDocuments(
            @Parameter(description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid"))
            @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(description = "The document source identifier.",
                    example = "mt.documents",
                    schema = @Schema(type = "string", format = "string"))
            @PathParam("sourceId") String sourceId,
            @QueryParam("language") UUID languageUuid) {
        final RequestValidation validation = validateRepository(repositoryUuid)
                .and(prev -> validateLanguage(prev.entity(RepositoryEntity.class), languageUuid))
                .orThrow();
        if (!this.accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }
        final RepositoryEntity repo = validation.entity(RepositoryEntity.class);
        final LanguageEntity lang = validation.entity(LanguageEntity.class);
        // Same scope as the sources endpoint: the repository's default workspace and the language
        // chosen by validateLanguage.
        return Response.ok(this.documentBean.getDocumentIDs(
                repo.getId(), repo.getDefaultWorkspace().getId(), lang.getId(), sourceId)).build();
    }

    // Resolves the keys given in the request body to document DTOs. In this endpoint the language
    // comes from the body rather than a query parameter, and null still means the repository
    // default.
    @Operation(
            operationId = "resolveDocuments",
            summary = "Resolve document keys to document metadata",
            tags = {"Documents"},
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "A list of resource objects is returned.",
                            content = @Content(mediaType = "application/json",
                                    schema = @Schema(ref = "#/components/schemas/ResolvedDocuments"))),
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404",
                            description = "Resource not found"),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. " +
                                    "Please check the server logs or contact 2c8 Support if you are using a hosted service."),

            }
    )
    @POST
    @Path("/sources/{sourceId}/documents/resolve")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDocumentsByKeys(
            @Parameter(description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid"))
            @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(description = "The document source identifier.",
                    example = "mt.documents",
                    schema = @Schema(type = "string", format = "string"))
            @PathParam("sourceId") String sourceId, MtbResolveDocumentDto dto) {
        final RequestValidation validation = validateRepository(repositoryUuid)
                .and(prev -> validateLanguage(prev.entity(RepositoryEntity.class), dto.getLanguage()))
                .orThrow();
        if (!this.accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }
        final RepositoryEntity repo = validation.entity(RepositoryEntity.class);
        final LanguageEntity lang = validation.entity(LanguageEntity.class);
        // The requested keys go to DocumentBean as given, duplicates included.
        final List<Document> resultFromBean = this.documentBean.getDocuments(
                repo.getId(), repo.getDefaultWorkspace().getId(),
                lang.getId(), sourceId, dto.getDocumentKeys());
        // Collecting into a Set drops the result order, and DTOs that are equal to each other
        // appear only once.
        final Set<MtbDocumentDto> documents = resultFromBean.stream()
                .map(this::createDtoFromDocument)
                .collect(Collectors.toSet());
        // Missing keys are only logged; the response is still 200 and holds just the documents
        // that were found.
        checkDocumentResults(documents, dto.getDocumentKeys());
        return Response.ok(documents).build();
    }

    // Builds the response DTO for one Document. A missing document id becomes null. The link is
    // the string form of the document's LINK-column metadata, or null when there is none. Every
    // other metadata type declared by the document's source, except the four excluded ids, becomes
    // one entry of column type id, type id and string value. The icon becomes a public URL through
    // IconUrlHelper, and null is passed when there is no icon.
    private MtbDocumentDto createDtoFromDocument(Document document) {
        final String documentId = document.getID().orElse(null);
        final String link = document.getMetaData(MetaDataType.ColumnType.LINK)
                .map(MetaData::stringPresentation)
                .orElse(null);
        final List<MtbDocumentDto.MetaData> data = new ArrayList<>();
        // The DTO carries source, icon, title and link in its own fields, so these type ids are
        // left out of the generic metadata list.
        final List<String> excludedMetaData = List.of("mt.source", "mt.icon", "mt.title", "mt.link");
        // Iterates the types declared by the source, not the values the document holds; types for
        // which the document has no value are dropped by the isPresent filter.
        document.getSource().getMetaDataTypes().stream()
                .filter(type -> !excludedMetaData.contains(type.getID()))
                .map(document::getMetaData)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .forEach(metaData -> {
                    // If stringPresentation throws, the error is logged and the entry is still
                    // added with a null value, so one bad value does not fail the whole request.
                    String dataString = null;
                    try {
                        dataString = metaData.stringPresentation();
                    } catch (Exception e) {
                        Logger.getLogger(DocumentsResource.class.getName())
                                .log(Level.SEVERE, "Exception while  getting meta data for a document.", e);
                    }
                    data.add(new MtbDocumentDto.MetaData(
                            metaData.getType().getColumnType().getId(),
                            metaData.getType().getID(),
                            dataString));
                });
        // The id DTO pairs the source's id with the document id, which may be null.
        return new MtbDocumentDto(
                new MtbDocumentIdDto(document.getSource().getID(), documentId), link,
                document.getTitle(),
                IconUrlHelper.toPublicIconUrl(document.getIcon() != null ? document.getIcon().toString() : null),
                data);
    }

    // Works out which requested keys got no result, by removing each returned document id from a
    // copy of the request list. List.remove deletes only the first equal element, so with
    // requested [a, b, a] and results {a} the keys left are [b, a], and both are logged.
    private void checkDocumentResults(Set<MtbDocumentDto> results, List<String> requestedKeys) {
        List<String> missingKeys = new ArrayList<>(requestedKeys);
        results.forEach(document -> missingKeys.remove(document.getDocumentId().getId()));
        if (!missingKeys.isEmpty()) {
            Logger.getLogger(DocumentsResource.class.getName())
                    .log(Level.SEVERE, "Could not get documents with keys: " + missingKeys);
        }
    }

    // validateAndGetRepository does the lookup and checks; this method always wraps its result as
    // an ok validation, so a failure can only come from that bean call.
    private RequestValidation validateRepository(UUID repositoryUuid) {
        final RepositoryEntity repo = this.repositoryBean.validateAndGetRepository(repositoryUuid);
        return RequestValidation.ok(repo);
    }

    // Picks the language to use. With a null UUID it returns the repository's default language, or
    // 400 "No language specified" when there is no default. With a UUID it returns the repository
    // language whose stored UUID string equals languageUuid.toString(), or 404 when none matches.
    // Languages of other repositories are never accepted.
    private RequestValidation validateLanguage(RepositoryEntity repo, UUID languageUuid) {
        if (languageUuid == null) {
            if (repo.getDefaultLanguage() == null) {
                return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                        "No language specified");
            }
            // Example: a request with no language on a repository whose default is set gets that
            // default, and no match against the language list takes place.
            return RequestValidation.ok(repo.getDefaultLanguage());
        } else
            return repo.getLanguages().stream()
                    .filter(l -> l.getUuid().equals(languageUuid.toString()))
                    .findAny()
                    .map(RequestValidation::ok)
                    .orElse(RequestValidation.failed(Response.Status.NOT_FOUND.getStatusCode(),
                            "Language not found: " + languageUuid));
    }
}
