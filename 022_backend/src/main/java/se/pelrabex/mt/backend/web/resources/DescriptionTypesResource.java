/*
 * Serves the REST endpoints for description types that belong to one repository. The two reads
 * build a resource path from the path UUIDs and pass it to the query framework's QueryBean,
 * together with the field selection, paging, sorting and filter parameters. The create, update and
 * delete endpoints first ask AccessBean whether the caller may use the repository and answer 403
 * if not. Only after that do they delegate to DescriptionTypeBean, and create also runs the two
 * private validators before anything is stored. The constructor tells the AbstractApiResource base
 * which entity attributes this resource exposes, under which names and with which result
 * transformations. LanguageBean is reached through a lazy accessor, so the sortLanguage hook
 * registered in the constructor can still get it when the field was not injected.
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
import jakarta.enterprise.inject.spi.CDI;
import jakarta.inject.Inject;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.util.Map;
import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.dto.MtbDescriptionTypeDto;
import se.pelrabex.mt.backend.dto.MtbDescriptionTypeTitleDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.DescriptionTypeBean;
import se.pelrabex.mt.backend.ejb.beans.LanguageBean;
import se.pelrabex.mt.backend.utils.DtoUtils;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity_;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntryEntity_;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeLanguageEntity_;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity_;
import se.pelrabex.mt.backend.web.utils.IconUrlHelper;
import se.pelrabex.mt.backend.web.utils.Transforms;
import se.pelrabex.mt.backend.web.utils.Validator;
import se.pelrabex.web.java.rest.ApiErrorResponse;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

/** Resource for description type.
 * 
 * This resource contains endpoints specific to the description type resource.
 * 
 */

@ApiNode("description-types")
@Path("repositories/{repositoryId}/description-types")
@RolesAllowed({"admin", "user", "application"})
public final class DescriptionTypesResource extends AbstractApiResource<DescriptionTypeEntity> {
    // Relation from a description type to its owning repository. It is handed to the base
    // constructor as the parent relation, next to the {repositoryId} segment of the resource path.
    private static final SingularAttribute<DescriptionTypeEntity, ?> parentRelationAttribute = DescriptionTypeEntity_.repositoryEntity;

    // One instance serves both as the identifier given to the base constructor and as the first
    // attribute registered in the constructor. Both places therefore share a single uuid
    // definition, marked mandatory.
    private static final ResourceSingularAttribute<DescriptionTypeEntity, String> descriptionTypeUuidAttribute = AttributeFactory.create(DescriptionTypeEntity_.uuid)
            .withMandatory(true).build();

    // Filled in by JAX-RS for the current request and passed unchanged to QueryBean by both read
    // endpoints.
    @Context
    private SecurityContext securityContext;

    // The current servlet request, passed to QueryBean alongside the security context by both
    // reads.
    @Inject
    private HttpServletRequest httpRequest;

    // Runs both read endpoints; none of the write endpoints use it.
    @Inject 
    private QueryBean queryBean;

    // Does the actual create, update and delete work, but only after this class has passed its
    // access check and, for create and update, its validation.
    @Inject
    private DescriptionTypeBean descriptionTypeBean;

    // Guards every write: each of the three write endpoints calls isAllowedAccessTo with the
    // repository UUID before doing anything else.
    @Inject
    private AccessBean accessBean;

    // Not final and never read directly by the query hook. languageBean() fills it from the CDI
    // container when it is still null, so code should go through that accessor.
    @Inject
    private LanguageBean languageBean;

    // Registers the exposed attributes once per instance. The base class receives the entity type,
    // the identifier and the parent relation first, because Java requires super to run before any
    // addAttribute call.
    public DescriptionTypesResource() {
        super(DescriptionTypeEntity.class, descriptionTypeUuidAttribute, parentRelationAttribute);

        addAttribute(descriptionTypeUuidAttribute);
        // Exposes the languages collection, joined back through
        // DescriptionTypeLanguageEntity_.descriptionTypeEntity, under the name titles. Each
        // language row contributes title, summary, refinement, translated and the uuid of its
        // language entity. The collected rows go through Transforms::transformLanguages before
        // they reach the response, so renaming or dropping one of these nested attributes also
        // changes what that transform receives.
        addAttribute(AttributeFactory.create(DescriptionTypeEntity_.languages, DescriptionTypeLanguageEntity_.descriptionTypeEntity)
                .withResultTransformation(Transforms::transformLanguages)
                .withName("titles")
                .withAttributes(
                        AttributeFactory.create(DescriptionTypeLanguageEntity_.title).build(),
                        AttributeFactory.create(DescriptionTypeLanguageEntity_.summary).build(),
                        AttributeFactory.create(DescriptionTypeLanguageEntity_.refinement).build(),
                        AttributeFactory.create(DescriptionTypeLanguageEntity_.translated).build(),
                        AttributeFactory.create(DescriptionTypeLanguageEntity_.languageEntity)
                            .withAttributes(
                                AttributeFactory.create(LanguageEntity_.uuid).build()
                            ).build()
                ).build());
        // Handles the sortLanguage query parameter by passing its raw values and the data builder
        // to LocalizedTitleSortSupport.configure; the restrictions argument is ignored. The lambda
        // runs later, whenever the parameter is processed. It calls languageBean() rather than
        // reading the field, so a missing injection is covered by the CDI lookup.
        addCustomQueryParam("sortLanguage", (values, restrictions, dataBuilder) ->
                LocalizedTitleSortSupport.configure(values, dataBuilder, languageBean()));        
        // The data type and the input type below are returned as stored, with no renaming and no
        // result transformation.
        addAttribute(AttributeFactory.create(DescriptionTypeEntity_.dataType).build());
        addAttribute(AttributeFactory.create(DescriptionTypeEntity_.inputType).build());                        
        // A null icon stays null, so a description type without an icon has no URL in its result.
        // Any other value is turned into a string with toString and then into a public URL by
        // IconUrlHelper.
        addAttribute(AttributeFactory.create(DescriptionTypeEntity_.icon)
                .withResultTransformation(iconValue -> iconValue == null
                        ? null
                        : IconUrlHelper.toPublicIconUrl(iconValue.toString()))
                .build());

        // Exposes the entries collection, joined back through
        // DescriptionTypeEntryEntity_.descriptionTypeEntity, under the name connectedTo. Each
        // entry shows its objectType renamed to type, its position and its hidden flag.
        addAttribute(AttributeFactory.create(DescriptionTypeEntity_.entries, DescriptionTypeEntryEntity_.descriptionTypeEntity)
                .withName("connectedTo")
                .withAttributes(
                        AttributeFactory.create(DescriptionTypeEntryEntity_.objectType)
                                .withName("type").build(),
                        AttributeFactory.create(DescriptionTypeEntryEntity_.position).build(),
                        AttributeFactory.create(DescriptionTypeEntryEntity_.hidden).build()
                ).build());
    }

    // Lists the description types of one repository. The sortLanguage parameter in the annotation
    // only documents the API; it is not bound as a method argument and is handled by the custom
    // query parameter registered in the constructor.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "getDescriptionTypes",
        tags = "Description types",
        summary = "List description types",
        description = "Retrieve all description types for a repository.",
        parameters = @Parameter(name = "sortLanguage",
            in = ParameterIn.QUERY,
            description = "Language UUID used when sortBy=titles.title. Defaults to the repository default language.",
            schema = @Schema(type = "string", format = "uuid")),
        responses = {
            @ApiResponse(
                    responseCode = "200",
                    description = "A list of resource objects is returned.",
                    content = @Content(
                            schema = @Schema(ref = "#/components/schemas/DescriptionTypePage"),
                            mediaType = MediaType.APPLICATION_JSON,
                            examples = @ExampleObject("""
                                {
                                    "startAt": 0,
                                    "maxResults": 10,
                                    "total": 1,
                                    "data": [
                                        {
                                            "uuid": "b636bd50-40b2-4d47-89d6-a7b4b1e849bf",
                                            "titles": {
                                                "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                                    "title": "Description"
                                                }
                                            },
                                            "dataType": "se.pelrabex.rich.text",
                                            "inputType": "rich-text-editor",
                                            "icon": "/api/v1/icons/document_notebook.png?size=16",
                                            "connectedTo": []
                                        }
                                    ]
                                }
                            """)
                    )
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "Bad Request. Something is wrong with the request provided, see response message for details."
            ),
            @ApiResponse(
                    responseCode = "401",
                    description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
            ),
            @ApiResponse(
                    responseCode = "403",
                    description = "Forbidden. You are not allowed to access the resource, or some part of" +
                            " the resource. See the response message for details."
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "An internal server error occurred. Please check the server logs or contact Acme" +
                            " Support if you are using a hosted service."
            )
        }
    )
    public Response getDescriptionTypes(
            @Parameter(description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("repositoryId") final UUID repositoryUuid,
            @BeanParam final AttributeSelectionParameters selectionParameters,
            @BeanParam final ResourceListParameters listParameters,
            @Context final UriInfo uriInfo) {

        // Builds the collection path from the repository UUID; for repository
        // 5bda3e9f-ff66-45df-8c58-33a70df059df it becomes
        // repositories/5bda3e9f-ff66-45df-8c58-33a70df059df/description-types. An absent
        // projection or field list is passed as null, the projection being converted to its enum
        // constant name. The paging, sorting and filter values go through unchanged.
        return queryBean.getResources(
                "repositories/%s/description-types".formatted(repositoryUuid),
                selectionParameters.getProjection().map(Enum::name).orElse(null),
                selectionParameters.getFields().orElse(null),
            
                listParameters.getStartAt(),
                listParameters.getMaxResults(),
                listParameters.getSortBy(),
                listParameters.getAscending(),
                listParameters.getFilter(),
                listParameters.getFilterFields(),
                uriInfo,
                this.securityContext,
                this.httpRequest
        );
    }


    // Fetches one description type. The path carries both UUIDs, and only field selection applies;
    // there are no paging or sorting parameters.
    @GET
    @Path("{descriptionTypeId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "getDescriptionType",
            tags = "Description types",
            summary = "Get a description type",
            description = "Retrieve a specific description type for a repository",
            responses = {
           @ApiResponse(
                    responseCode = "200",
                    description = "A resource object is returned.",
                    content = @Content(
                            schema = @Schema(ref = "#/components/schemas/DescriptionTypeView"),
                            mediaType = MediaType.APPLICATION_JSON,
                            examples = @ExampleObject("""
                                {
                                    "uuid": "b636bd50-40b2-4d47-89d6-a7b4b1e849bf",
                                    "titles": {
                                        "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                            "title": "Description"
                                        }
                                    },
                                    "dataType": "se.pelrabex.rich.text",
                                    "inputType": "rich-text-editor",
                                    "icon": "/api/v1/icons/document_notebook.png?size=16",
                                    "connectedTo": []
                                }
                            """)
                    )
            ),
            @ApiResponse(
                    responseCode = "400",
                    description = "Bad Request. Something is wrong with the request provided, see response message for details."
            ),
            @ApiResponse(
                    responseCode = "401",
                    description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
            ),
            @ApiResponse(
                    responseCode = "403",
                    description = "Forbidden. You are not allowed to access the resource, or some part of" +
                            " the resource. See the response message for details."
            ),
            @ApiResponse(
                     responseCode = "404",
                     description = "Resource not found"
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "An internal server error occurred. Please check the server logs or contact Acme" +
                            " Support if you are using a hosted service."
            )
    }
    )
    public Response getDescriptionType(
        @Parameter(description = "The UUID of the repository.",
                example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                schema = @Schema(type = "string", format = "uuid")
        )
        @PathParam("repositoryId") final UUID repositoryUuid,
        @Parameter(description = "The UUID of the field (called a description type in the API).",
                example = "fada8022-a780-42c9-8209-ddba8b89c25a",
                schema = @Schema(type = "string", format = "uuid")
        )
        @PathParam("descriptionTypeId") final UUID descriptionTypeUuid,
        @BeanParam final AttributeSelectionParameters selectionParameters,
        @Context final UriInfo uriInfo) {
         // Same call pattern as the list endpoint, but the path ends with the description type
         // UUID, and getSingleResource is given no list parameters.
         return queryBean.getSingleResource(
                "repositories/%s/description-types/%s".formatted(repositoryUuid, descriptionTypeUuid),
                selectionParameters.getProjection().map(Enum::name).orElse(null),
                selectionParameters.getFields().orElse(null),
                uriInfo,
                this.securityContext,
                this.httpRequest
        );
    }

    // Creates a description type in the repository from a full DTO and answers 201 with the
    // created DTO as its entity.
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "createDescriptionType",
            tags = "Description types",
            summary = "Create a description type",
            description = "Create description type for a repository",
            requestBody = @RequestBody( required = true,
                    description = "MtbDescriptionTypeDto object",
                    content = @Content( mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = MtbDescriptionTypeDto.class),
                            examples = { @ExampleObject(name = "Default", value = """
                            {
                                "titles" : {
                                    "lang1-uuid" : {
                                        "title": "example title"
                                        }
                                    },
                                "dataType" : "se.pelrabex.rich.text",
                                "inputType" : "rich-text-editor",
                                "connectedTo": [
                                    {
                                    "type": "MODEL",
                                    "position": 2,
                                    "hidden": ""
                                    }
                                ]
                            }
                """)}
                    )
            ),
            responses = {@ApiResponse(responseCode = "201",
                            description = "Created. Request has been successfully created",
                            content = @Content(
                                    schema = @Schema(implementation = MtbDescriptionTypeDto.class),
                                    mediaType = MediaType.APPLICATION_JSON,
                                           examples = {
                                          @ExampleObject( name = "description type",
                                                          value = """
                            {
                                                 "startAt": 0,
                                                 "maxResults": 10,
                                                 "total": 1,
                                                 "data": [
                                                     {
                                                         "uuid": "b636bd50-40b2-4d47-89d6-a7b4b1e849bf",
                                                         "descriptionType": "bd896b28-e40f-48bb-af24-5228c9fc6a1c",
                                                         "content": {
                                                             "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                                                 "text": "||"
                                                             }
                                                         }
                                                     }
                                                 ]
                                             }
                """)
                            }
                            )
    ),
            @ApiResponse(
                    responseCode = "400",
                    description = "Bad Request. Something is wrong with the request provided, see response message for details."
            ),
    @ApiResponse(
            responseCode = "401",
            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
    ),
            @ApiResponse(
                    responseCode = "403",
                    description = "Forbidden. You are not allowed to access the resource, or some part of" +
                            " the resource. See the response message for details."
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Resource not found"
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "An internal server error occurred. Please check the server logs or contact Acme" +
                            " Support if you are using a hosted service."
            )
    })
    public Response createDescriptionType(
            final MtbDescriptionTypeDto dto,
            @Parameter(description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("repositoryId") final UUID repositoryUuid,
            @Context final UriInfo uriInfo) {

        // The access check comes before validation, so a caller without access to the repository
        // gets 403 even when the body is malformed.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }

        // The chained lambdas ignore the previous result and validate the same dto again. The null
        // check comes first, so both private validators only see a non-null body when the chain
        // reaches them.
        RequestValidation validation = Validator.validateNotNull(dto)
                .and( prev -> validatePropertiesNotNull(dto))
                .and( prev -> validateTitlesRefinement(dto));

        // On failure the response stored in the validation, for example a 400 carrying the
        // validator's message, is returned as is, and the bean is never called.
        if (validation.failed()) {
            return validation.response();
        }

        // The bean receives the validated DTO and the repository UUID and returns the stored form,
        // whose uuid is used for the created id below.
        final var createdDescriptionTypeDto = descriptionTypeBean.create(dto, repositoryUuid);

        // Builds the 201 response from the created DTO and the request URI info. The id is given
        // as a supplier built from the created DTO's getUuid.
        return CreatedResponse.entity(createdDescriptionTypeDto)
                .uriInfo(uriInfo)
                .id(DtoUtils.idSupplier(createdDescriptionTypeDto, MtbDescriptionTypeDto::getUuid))
                .build();

    }

    // Updates one description type and answers 200 with no body.
    @PATCH
    @Path("{descriptionTypeId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(operationId = "updateDescriptionType",
            tags = "Description types",
            summary = "Update a description type",
            description = "Update a specific description type for a repository",
            requestBody = @RequestBody( required = true,
                    description = "MtbDescriptionTypeDto object",
                    content = @Content(mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = MtbDescriptionTypeDto.class),
                            examples = { @ExampleObject(name = "Update titles", value = """
                            {
                                                         "titles": {
                                                             "b636bd50-40b2-4d47-89d6-a7b4b1e849bf": {
                                                                 "title": "example updated title"
                                                             }
                                                         }
                                                     }
                """),
                                    @ExampleObject(name = "Update object type connection", value = """
                            {
                                "connectedTo": [
                                    {
                                        "type": "MODEL",
                                        "position": 2,
                                        "hidden": ""
                                    }
                                ]
                            }
                """)}
                    )
    ),
    responses   = { @ApiResponse(
            responseCode = "200",
            description = "A resource object is returned."
    ),
            @ApiResponse(
                    responseCode = "400",
                    description = "Bad Request. Something is wrong with the request provided, see response message for details."
            ),
            @ApiResponse(
                    responseCode = "401",
                    description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
            ),
            @ApiResponse(
                    responseCode = "403",
                    description = "Forbidden. You are not allowed to access the resource, or some part of" +
                            " the resource. See the response message for details."
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Resource not found"
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "An internal server error occurred. Please check the server logs or contact Acme" +
                            " Support if you are using a hosted service."
            )
    })
    public Response updateDescriptionType (
            final MtbDescriptionTypeDto dto,
            @Parameter(description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("repositoryId") final UUID repositoryUuid,
            @Parameter(description = "The UUID of the field (called a description type in the API).",
                    example = "fada8022-a780-42c9-8209-ddba8b89c25a",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("descriptionTypeId") final UUID descriptionTypeUuid
    ) {
        // Same repository access check as on create, again before the body is looked at.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }

        // Unlike create, this only rejects a missing body. A DTO carrying just titles, or just
        // connectedTo as in the examples, passes here, and none of its properties are checked in
        // this class.
        RequestValidation validation = Validator.validateNotNull(dto);

        if (validation.failed()) {
            return validation.response();
        }

        // The DTO comes first, then the repository UUID, then the description type UUID. The
        // delete call below uses a different order.
        descriptionTypeBean.update(dto, repositoryUuid, descriptionTypeUuid);

        // Only success gets this far; no updated representation is returned.
        return Response.ok().build();
    }

    // Deletes one description type and answers 204 with no body.
    @DELETE
    @Path("{descriptionTypeId}")
    @Operation(operationId = "deleteDescriptionType",
            tags = "Description types",
            summary = "Delete a description type",
            description = "Delete a specific description type for a repository",
            responses = { @ApiResponse(
                    responseCode = "400",
                    description = "Bad Request. Something is wrong with the request provided, see response message for details."
            ),
            @ApiResponse(
                    responseCode = "401",
                    description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
            ),
            @ApiResponse(
                    responseCode = "403",
                    description = "Forbidden. You are not allowed to access the resource, or some part of" +
                            " the resource. See the response message for details."
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Resource not found"
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "An internal server error occurred. Please check the server logs or contact Acme" +
                            " Support if you are using a hosted service."
            ),
            @ApiResponse(
                        responseCode = "204",
                        description = "No Content. Server successfully processed the request but returned no content."
            )
    }
    )
    public Response deleteDescriptionType(
            @Parameter(description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("repositoryId") final UUID repositoryUuid,
            @Parameter(description = "The UUID of the field (called a description type in the API).",
                    example = "fada8022-a780-42c9-8209-ddba8b89c25a",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("descriptionTypeId") final UUID descriptionTypeUuid
    ) {
        // Same repository access check as the other writes; there is no body to validate.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }

        // The description type UUID comes before the repository UUID here, the reverse of the
        // order used for update.
        descriptionTypeBean.delete(descriptionTypeUuid, repositoryUuid);

        // A plain 204 is built directly instead of going through a response helper.
        return Response.status(Response.Status.NO_CONTENT).build();
    }



    // Checks the required properties of a create request in a fixed order: titles, data type,
    // input type, then entries. It returns the first failure found, so a body missing several
    // values is told only about the earliest one.
    private RequestValidation validatePropertiesNotNull(MtbDescriptionTypeDto dto) {
        // A titles map fails if any value lacks a provided, non-blank title. The || order means
        // getValue is read only after the null and not-provided checks pass. An empty map passes
        // this test, because anyMatch on no values is false. For example, titles {} with dataType
        // "" gets past this line and fails on the data type check, and validateTitlesRefinement
        // deals with the empty map.
        if (dto.getTitles() == null || dto.getTitles().values().stream().anyMatch( t-> t == null || t.getTitle() == null || t.getTitle().isExplicitNullOrNotProvided() || t.getTitle().getValue().isBlank())) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Titles cannot be null or empty");
        }
        // A data type made only of whitespace counts as empty, because isBlank is used rather than
        // isEmpty.
        if (dto.getDataType() == null || dto.getDataType().isBlank()) {
        return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Data type cannot be null or empty");
        }
        // Input type follows the same rule: null, empty or whitespace-only is rejected.
        if (dto.getInputType() == null || dto.getInputType().isBlank()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Input type cannot be null or empty");
        }
        // A create request must list at least one entry; both a null list and an empty list get a
        // 400.
        if (dto.getEntries() == null || dto.getEntries().isEmpty()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Entries cannot be null or empty");
        }
        // Reached only when all four checks pass.
        return RequestValidation.ok();
    }

    // Checks each language's refinement on create. An IllegalArgumentException while its value is
    // read is reported as a 400 naming that language's key.
    private RequestValidation validateTitlesRefinement(MtbDescriptionTypeDto dto) {
        // Rejects the empty titles map that validatePropertiesNotNull lets through. It repeats the
        // null check because this method reads the titles map directly and does not rely on the
        // other validator having run.
        if (dto.getTitles() == null || dto.getTitles().isEmpty()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Titles cannot be null or empty");
        }

        // Walks every language entry and stops at the first invalid refinement. Entries after it
        // are not examined.
        for (Map.Entry<UUID, MtbDescriptionTypeTitleDto> entry : dto.getTitles().entrySet()) {
            MtbDescriptionTypeTitleDto titleDto = entry.getValue();
            InputField<String> refinement = titleDto.getRefinement();

            // An absent, explicit-null or blank refinement is accepted, so only a refinement that
            // was actually supplied is checked further.
            if (!refinement.isExplicitNullOrNotProvided() && !refinement.getValue().isBlank()) {
                try {
                    // An IllegalArgumentException here is reported as an invalid refinement
                    refinement.getValue();
                } catch (IllegalArgumentException e) {
                    // The message includes the map key, that is the language UUID, so the client
                    // can tell which title was rejected.
                    return RequestValidation.failed(
                            Response.Status.BAD_REQUEST.getStatusCode(),
                            "Invalid refinement format for language " + entry.getKey()
                    );
                }
            }
        }
        // Every supplied refinement was read without an IllegalArgumentException, or none was
        // supplied.
        return RequestValidation.ok();
    }

    // Returns the LanguageBean, falling back to a lookup in the current CDI container when
    // injection left the field null.
    private LanguageBean languageBean() {
        if (languageBean == null) {
            // The result is stored in the field, so later calls on this instance reuse it instead
            // of repeating the container lookup.
            languageBean = CDI.current().select(LanguageBean.class).get();
        }
        return languageBean;
    }
}
