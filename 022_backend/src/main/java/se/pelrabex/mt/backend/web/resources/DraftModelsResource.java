/*
 * Creates a model in the draft repository, whose path alias matches "draft" in any letter case.
 * The body is validated in a fixed order and the first failure is returned. After that the draft
 * repository is obtained from RepositoryBean. The body is turned into an MtbModelDto whose single
 * title sits under that repository's default language. ModelBean.create receives this DTO, the
 * repository UUID and the optional permission-group header. The reply is 201, with a location
 * built from the request URI and the new model's UUID.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.Map;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.MtbBaseModelCreateDto;
import se.pelrabex.mt.backend.dto.MtbDraftCreateDto;
import se.pelrabex.mt.backend.dto.MtbModelDto;
import se.pelrabex.mt.backend.dto.MtbTitleDto;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.ModelBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.utils.Validator;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Same draft alias pattern as the draft versions resource; it only decides routing, and each
 * caller with one of these roles can reach it.
 */
@RolesAllowed({"admin", "user", "application"})
@Path("repositories/{repositoryAlias: (?i:DRAFT)}/models")
public class DraftModelsResource {

    // Performs the actual creation, including how group and owner are applied.
    @Inject
    private ModelBean modelBean;

    // Used only in validation, to allow an explicit owner for admin callers.
    @Inject
    private AccessBean accessBean;

    // Supplies the draft repository and, through it, the default language used for the title.
    @Inject
    private RepositoryBean repositoryBean;

    // The header UUID goes unchanged to ModelBean.create next to the body group copied in
    // copyCommonFields; this class checks neither value and does not choose between them.
    @Operation(
            operationId = "createDraftModel",
            summary = "Create a draft model",
            description = """
                    Create a model in the draft repository, which is created on first use. \
                    The `draft` path segment is case-insensitive. \
                    Use the separate repository-UUID endpoint to create a normal model. \
                    The request title is stored under the draft repository default language. \
                    The request body `group` and the `2c8-Permission-Group` header use customer-group UUIDs. \
                    If both are provided, the request body `group` takes precedence. \
                    Use the static All Users UUID `8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb` for the default group.""",
            tags = {"Models"},
            parameters = {
                    @Parameter(name = "repositoryAlias", in = ParameterIn.PATH, required = true,
                            description = "Draft repository alias. Use `draft`; matching is case-insensitive.",
                            schema = @Schema(type = "string", allowableValues = "draft"))
            },
            responses = {
                    @ApiResponse(responseCode = "201",
                            description = "Created. Request has been successfully created",
                            content = @Content(mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = MtbModelDto.class))),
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
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createDraftModel(
            @Parameter(
                    description = "Optional customer-group UUID used as permission-group selector when " +
                            "the request body does not provide `group`. Use the static All Users UUID " +
                            "`8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb` for the default group.",
                    schema = @Schema(type = "string", format = "uuid"))
            @HeaderParam("2c8-Permission-Group") UUID groupUuid,
            @RequestBody(
                    required = true,
                    description = "Draft model data to create. The title is stored under the draft repository default language.",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = MtbDraftCreateDto.class),
                            examples = @ExampleObject(name = "Example draft model", value = """
                                    {
                                      "title": "Draft model",
                                      "modelType": "GENERAL_MODEL"
                                    }
                                    """))
            )
            MtbDraftCreateDto dto,
            @Context final UriInfo uriInfo) {
        // Validation happens before the draft repository is touched, so a rejected request does
        // not reach getOrCreateLiteRepository.
        final RequestValidation validation = Validator.validateNotNull(dto)
                .and(prev -> validateCreate(dto));
        if (validation.failed()) {
            return validation.response();
        }
        // The same repository entity gives both the UUID for creation and the default language for
        // the title, so they always agree.
        final RepositoryEntity repository = this.repositoryBean.getOrCreateLiteRepository(true);
        final MtbModelDto createdModelDto = this.modelBean.create(
                toModelDto(dto, repository),
                UUID.fromString(repository.getUuid()),
                groupUuid);
        // The Location header is built from the request URI plus the UUID that ModelBean returned.
        return CreatedResponse.entity(createdModelDto)
                .uriInfo(uriInfo)
                .id(() -> createdModelDto.getUuid().toString())
                .build();
    }

    // Builds the model DTO from the draft body. Example: title "Draft model" with a repository
    // default language L gives titles = {L: {title: "Draft model", translated: as sent}}. The
    // draft repository must have a default language, because its UUID is read and parsed here.
    private MtbModelDto toModelDto(MtbDraftCreateDto dto, RepositoryEntity draftRepository) {
        final UUID defaultLanguageUuid = UUID.fromString(draftRepository.getDefaultLanguage().getUuid());
        final MtbTitleDto title = new MtbTitleDto();
        title.setTitle(dto.getTitle());
        title.setTranslated(dto.getTranslated());

        final MtbModelDto modelDto = new MtbModelDto();
        // Map.of holds exactly one entry, so a draft model always starts with a title in one
        // language only.
        modelDto.setTitles(Map.of(defaultLanguageUuid, title));
        copyCommonFields(dto, modelDto);
        return modelDto;
    }

    // Copies the create fields shared with normal model creation, one to one. A field added to
    // MtbBaseModelCreateDto reaches ModelBean only if it is also copied here.
    private void copyCommonFields(MtbBaseModelCreateDto source, MtbModelDto target) {
        target.setModelType(source.getModelType());
        target.setAlternativeId(source.getAlternativeId());
        target.setPrefix(source.getPrefix());
        target.setPrefixLocked(source.getPrefixLocked());
        target.setDocuments(source.getDocuments());
        target.setOwner(source.getOwner());
        target.setGroup(source.getGroup());
        target.setNotify(source.getNotify());
        target.setOwnerRead(source.getOwnerRead());
        target.setOwnerWrite(source.getOwnerWrite());
        target.setGroupRead(source.getGroupRead());
        target.setGroupWrite(source.getGroupWrite());
        target.setAllRead(source.getAllRead());
        target.setAllWrite(source.getAllWrite());
        target.setSubscribers(source.getSubscribers());
    }

    // Order matters because the first failure is returned. The checks run as: model type present
    // and not blank, then owner allowed only for admin callers, then title present, then the
    // shared restrictions.
    private RequestValidation validateCreate(MtbDraftCreateDto dto) {
        // Example: "modelType": "   " is provided and not null but is blank, so it is rejected as
        // required.
        if (!dto.getModelType().isValueProvided() || dto.getModelType().isExplicitNull() ||
                dto.getModelType().getValue().isBlank()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                    "Model type is required");
        }
        // Any provided owner value from a caller without admin access is rejected before the other
        // owner checks run.
        if (dto.getOwner().isValueProvided() && !this.accessBean.isAdminAccess()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                    "Explicitly setting an owner is only allowed with admin access.");
        }
        // Title is required for drafts; only translated being present is not enough.
        if (dto.getTitle().isNotProvided()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                    "Title is mandatory but missing.");
        }
        return validateCommonPropertyRestrictions(dto);
    }

    // Rejects explicit nulls and malformed document references; fields that are left out pass
    // these checks.
    private RequestValidation validateCommonPropertyRestrictions(MtbDraftCreateDto dto) {
        // An explicit null for title or translated is rejected, even though leaving translated out
        // is allowed.
        if (dto.getTitle().isExplicitNull() || dto.getTranslated().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                    "Title or translated cannot be null.");
        }
        if (dto.getTitle().isNotProvided() && dto.getTranslated().isNotProvided()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                    "Some property must be set for the title.");
        }
        if (dto.getDocuments().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                    "Documents cannot be null.");
        }
        // Each document entry must be non-null and have both id and source. For example,
        // [{"id":"k1"}] fails because source is missing, and an empty list passes.
        if (dto.getDocuments().isValueProvided() &&
                dto.getDocuments().getValue().stream()
                        .anyMatch(mtbDocumentIdDto -> mtbDocumentIdDto == null ||
                                mtbDocumentIdDto.getId() == null || mtbDocumentIdDto.getSource() == null)) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                    "Id and source must be set for documents.");
        }
        // Leaving owner out is fine, but an explicit null owner is rejected.
        if (dto.getOwner().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                    "Owner is not allowed to be null.");
        }
        if (dto.getModelType().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                    "Model type cannot be null");
        }
        // prefixLocked may be left out but not sent as null.
        if (dto.getPrefixLocked().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                    "PrefixLocked cannot be null");
        }
        // notify follows the same rule: left out is fine, explicit null is rejected.
        if (dto.getNotify().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(),
                    "Notify cannot be null");
        }
        return RequestValidation.ok();
    }
}
