/*
 * Serves the document roots of one repository over REST: listing, fetching one, creating,
 * partially updating and deleting them, all below repositories/{repositoryId}/document-roots.
 * Document roots are stored as VariableEntity rows. The constructor registers which entity
 * attributes a caller can select, how titles and history paths are transformed, a restriction that
 * keeps only rows of type mtDocumentRoot, and a sortLanguage query parameter. The two GET methods
 * pass a resource path, the selection and paging parameters, and the request context to QueryBean.
 * The write methods first require admin access and then delegate to DocumentRootBean; create
 * checks every property of the body, while update only checks that a body is present.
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

import java.util.List;
import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.QueryDataBuilder;
import se.pelrabex.jpaqueryframework.ejb.QueryRestriction;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.dto.MtbDocumentRootDto;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.DocumentRootBean;
import se.pelrabex.mt.backend.ejb.beans.LanguageBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.utils.DtoUtils;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity_;
import se.pelrabex.mt.backend.web.db.entities.VariableEntity;
import se.pelrabex.mt.backend.web.db.entities.VariableEntity_;
import se.pelrabex.mt.backend.web.db.entities.VariableLanguageEntity_;
import se.pelrabex.mt.backend.web.utils.Transforms;
import se.pelrabex.mt.backend.web.utils.Validator;
import se.pelrabex.web.java.rest.ApiErrorResponse;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Every method here first needs one of the three container roles. The POST, PATCH and DELETE
 * methods then narrow access further with their own admin check through AccessBean.
 */
@ApiNode(value = "document-roots")
@Path("repositories/{repositoryId}/document-roots")
@RolesAllowed({"admin", "user", "application"})
public final class DocumentRootsResource extends AbstractApiResource<VariableEntity> {

    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    private static final String MT_DOCUMENT_ROOT = "mtDocumentRoot";

    // This field is static, like variableUUIDAttribute, because the constructor passes it to
    // super(). Instance fields cannot be read before the superclass constructor has returned. The
    // repository relation is handed over as the parent relation, matching the
    // repositories/{repositoryId} prefix of the path.
    private static final SingularAttribute<VariableEntity, ?> parentRelationAttribute = VariableEntity_.repository;
    // This attribute is the identifier given to the superclass, and the constructor also registers
    // it as a selectable attribute. It is built with the mandatory flag turned off.
    private static final ResourceSingularAttribute<VariableEntity, String> variableUUIDAttribute =
            AttributeFactory.create(VariableEntity_.uuid)
                    .withMandatory(false)
                    .build();

    // -------------------------------------------------------------------------
    // Attributes/Inject
    // -------------------------------------------------------------------------

    private final ResourceSingularAttribute<VariableEntity, String> typeAttribute =
            AttributeFactory.create(VariableEntity_.type).build();

    // JAX-RS supplies this per-request security context. Both GET methods forward it, together
    // with httpRequest, to QueryBean.
    @Context
    private SecurityContext securityContext;

    @Inject
    private HttpServletRequest httpRequest;

    @Inject
    private QueryBean queryBean;

    @Inject
    private DocumentRootBean documentRootBean;

    @Inject
    private RepositoryBean repositoryBean;

    // Each write method consults this bean before doing anything else, so a caller without admin
    // access gets 403 before the body is validated.
    @Inject
    private AccessBean accessBean;

    // This field can be null when the instance was not injected. Read it through languageBean()
    // instead of using the field directly.
    @Inject
    private LanguageBean languageBean;

    // -------------------------------------------------------------------------
    // Constructors and initialization
    // -------------------------------------------------------------------------

    public DocumentRootsResource() {
            // super() must come first. It receives the entity class, the identifier attribute and
            // the parent relation, all taken from static fields because no instance state exists
            // yet.
            super(VariableEntity.class, variableUUIDAttribute, parentRelationAttribute);

            // Registering the identifier as an attribute as well makes uuid appear as a field of
            // each returned object, as in the example responses.
            addAttribute(variableUUIDAttribute);

            // This joins the variable's language rows through their variable relation and exposes
            // them under the name "titles". Each row carries its uuid, its title and the language
            // uuid. The language entity is kept nested (flatten false) rather than merged into the
            // row. Transforms.transformLanguages then reshapes the result; the documented examples
            // show a map from language UUID to an object holding the title.
            addAttribute(AttributeFactory.create(VariableEntity_.languages, VariableLanguageEntity_.variable)
                    .withResultTransformation(Transforms::transformLanguages)
                    .withName("titles")
                    .withAttributes(AttributeFactory.create(VariableLanguageEntity_.uuid).build(),
                            AttributeFactory.create(VariableLanguageEntity_.title).build(),
                            AttributeFactory.create(VariableLanguageEntity_.languageEntity).withFlatten(false)
                                    .withAttributes(AttributeFactory.create(LanguageEntity_.uuid).build())
                                    .build())
                    .build());

            // typeAttribute is an instance field, and its initializer runs after super() returns
            // but before this constructor body continues, so it is already built here. The same
            // object is reused by applyDocumentRootTypeFilter.
            addAttribute(typeAttribute);
            addAttribute(AttributeFactory.create(VariableEntity_.key).build());
            addAttribute(AttributeFactory.create(VariableEntity_.value).build());
            addAttribute(AttributeFactory.create(VariableEntity_.lastModified).build());
            addAttribute(AttributeFactory.create(VariableEntity_.historyEdited).build());

            // The stored history path is passed through Transforms.transformSeparatedString with
            // ":" as the separator before it is returned.
            addAttribute(AttributeFactory.create(VariableEntity_.historyPath)
                    .withResultTransformation(historyPath -> Transforms.transformSeparatedString(historyPath, ":"))
                    .build());

            // Every query built from this configuration goes through applyDocumentRootTypeFilter,
            // which keeps VariableEntity rows of other types out of the results.
            addRestrictionModifier(this::applyDocumentRootTypeFilter);
            // The restrictions argument is ignored; only the raw values and the data builder reach
            // LocalizedTitleSortSupport. The bean is fetched through languageBean() each time the
            // parameter is handled, not captured once, so the lookup runs only when the parameter
            // is used. The operation description says the value is a language UUID used when
            // sortBy=titles.title, falling back to the repository default language.
            addCustomQueryParam("sortLanguage",
                    (values, restrictions, dataBuilder) -> LocalizedTitleSortSupport.configure(
                            values,
                            dataBuilder,
                            languageBean()));

        }

    // -------------------------------------------------------------------------
    // API Methods
    // -------------------------------------------------------------------------

    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Operation(operationId = "getDocumentRoots", tags = "Document roots", summary = "List document roots" , description = "Retrieve all document roots." ,
            parameters = {
                    @Parameter(name = "sortLanguage", in = ParameterIn.QUERY,
                            description = "Language UUID used when sortBy=titles.title. Defaults to the repository default language.",
                            schema = @Schema(type = "string", format = "uuid"))
            },
            responses = {
                    @ApiResponse(responseCode = "200", description = "A list of resource objects is returned.",
                            content = @Content(schema = @Schema(ref = "#/components/schemas/DocumentRootPage"), mediaType = MediaType.APPLICATION_JSON,
                                    examples = @ExampleObject(name = "document roots", value = """
                                            {
                                                "startAt": 0,
                                                "maxResults": 10,
                                                "total": 1,
                                                "data": [
                                                    {
                                                        "uuid": "d9b7308e-702c-44e0-af89-d536285bef7d",
                                                        "titles": {
                                                            "03b21698-31ff-4b09-b5f0-f0220d5d1ed5": {
                                                                "title": "Title 01"
                                                            }
                                                        },
                                                        "type": "mtDocumentRoot",
                                                        "key": "key1",
                                                        "value": "value1",
                                                        "lastModified": "2026-02-20T05:59:55Z",
                                                        "historyEdited": true,
                                                        "historyPath": null
                                                    }
                                                ]
                                            }
                                            """
                                    )
                            )
                    ),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Vendor Support if you are using a hosted service.")
            })
    public Response getDocumentRoots(@Parameter(description = "The UUID of the repository.",
                                             example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                                             schema = @Schema(type = "string", format = "uuid"))
                                     @PathParam("repositoryId") UUID repositoryUuid,
                               @BeanParam AttributeSelectionParameters selectionParameters,
                               @BeanParam ResourceListParameters listParameters,
                               @Context UriInfo uriInfo) {

        // The path follows this class's @Path template with the repository filled in; for example,
        // repository 5bda3e9f-ff66-45df-8c58-33a70df059df gives
        // "repositories/5bda3e9f-ff66-45df-8c58-33a70df059df/document-roots". An absent projection
        // or field list is passed as null rather than as an empty value. Paging, sorting and
        // filtering values go through unchanged.
        return queryBean.getResources("repositories/%s/document-roots".formatted(repositoryUuid),
                selectionParameters.getProjection().map(Enum::name).orElse(null),
                selectionParameters.getFields().orElse(null),
                listParameters.getStartAt(),
                listParameters.getMaxResults(),
                listParameters.getSortBy(),
                listParameters.getAscending(),
                listParameters.getFilter(),
                listParameters.getFilterFields(),
                uriInfo, securityContext, httpRequest);
    }

    // This restriction modifier always succeeds. It never rejects a request; it only narrows the
    // query.
    private RequestValidation applyDocumentRootTypeFilter(QueryDataBuilder dataBuilder) {

        // The restriction is added to the restrictions already present, so any caller filters
        // still apply. The resulting condition is type IN ("mtDocumentRoot").
        dataBuilder.getQueryData().getRestrictions().add(QueryRestriction.in(typeAttribute, List.of(MT_DOCUMENT_ROOT)));

        return RequestValidation.ok();
    }

    // The API documentation lists 404 for this endpoint, but this method does no lookup of its
    // own. Whatever status comes back is the one produced by QueryBean.getSingleResource.
    @GET
    @Path("{documentRootId}")
    @Produces({MediaType.APPLICATION_JSON})
    @Operation(operationId = "getDocumentRoot", tags = "Document roots",
            summary = "Get a document root", description = "Retrieve a document root for a repository",
            responses = {
            @ApiResponse(responseCode = "200", description = "A resource object is returned.",
                    content = @Content(schema = @Schema(ref = "#/components/schemas/DocumentRootView"), mediaType = MediaType.APPLICATION_JSON,
                            examples = @ExampleObject(name = "document root", value = """
                                            {
                                                "uuid": "d9b7308e-702c-44e0-af89-d536285bef7d",
                                                "titles": {
                                                    "03b21698-31ff-4b09-b5f0-f0220d5d1ed5": {
                                                        "title": "Title 01"
                                                    }
                                                },
                                                "type": "mtDocumentRoot",
                                                "key": "key1",
                                                "value": "value1",
                                                "lastModified": "2026-02-20T05:59:55Z",
                                                "historyEdited": true,
                                                "historyPath": null
                                            }
                                            """
                            )
                    )
            ),
            @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
            @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
            @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
            @ApiResponse(responseCode = "404", description = "Resource not found"),
            @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Vendor Support if you are using a hosted service.")
    })
    public Response getDocumentRoot(@Parameter(description = "The UUID of the repository.",
                                             example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                                             schema = @Schema(type = "string", format = "uuid"))
                                     @PathParam("repositoryId") UUID repositoryUuid,
                               @Parameter(description = "The UUID of the document root.",
                                             example = "d9c3efdd-a3ff-4b6f-b74a-2cf4a6a038d1",
                                             schema = @Schema(type = "string", format = "uuid"))
                               @PathParam("documentRootId") UUID documentRootId,
                               @BeanParam AttributeSelectionParameters selectionParameters,
                               @Context UriInfo uriInfo) {

        // The path is built from both UUIDs, for example
        // "repositories/<repo>/document-roots/<root>". No paging or filter parameters are passed
        // for a single resource.
        return queryBean.getSingleResource("repositories/%s/document-roots/%s".formatted(repositoryUuid, documentRootId),
                selectionParameters.getProjection().map(Enum::name).orElse(null),
                selectionParameters.getFields().orElse(null),
                uriInfo, securityContext, httpRequest);
    }

    // Creation needs the full set of properties: non-blank titles, key and value. The type is not
    // read from the body.
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "CreateDocumentRoot", tags = "Document roots", summary = "Create a document root", description = "Create a document root",
            responses = {
                    @ApiResponse(responseCode = "201", description = "Created. Request has been successfully created",
                            content = @Content(schema = @Schema(implementation = MtbDocumentRootDto.class), mediaType = MediaType.APPLICATION_JSON,
                                    examples = @ExampleObject(name = "document root", value = """
                                            {
                                                "uuid": "d9b7308e-702c-44e0-af89-d536285bef7d",
                                                "titles": {
                                                    "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                                        "title": "Title 01"
                                                    }
                                                },
                                                "type": "mtDocumentRoot",
                                                "key": "key1",
                                                "value": "value1",
                                                "lastModified": "2026-02-20T05:59:55Z",
                                                "historyEdited": true
                                            }
                                            """
                                    )
                            )
                    ),
                    @ApiResponse(responseCode = "201", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MtbDocumentRootDto.class))),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Vendor Support if you are using a hosted service.")
            })
    public Response createDocumentRoot(@RequestBody(required = true, description = "MtbDocumentRootDto object",
                                    content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MtbDocumentRootDto.class),
                                            examples = @ExampleObject(name = "document root", value = """
                            {
                                "titles" : {
                                    "lang1-uuid" : {
                                        "title": "example title"
                                        }
                                    },
                                "key" : "key1",
                                "value" : "value1"
                            }
                            """
                                            )
                                    )
                            ) MtbDocumentRootDto documentRootDto,
                            @Parameter(description = "The UUID of the repository.",
                                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                                    schema = @Schema(type = "string", format = "uuid"))
                                    @PathParam("repositoryId") UUID repositoryUuid,
                            @Context UriInfo uriInfo) {
        // The access check comes before validation, so a non-admin caller gets 403 even when the
        // body is malformed.
        if (!accessBean.isAdminAccess()) {
            return ApiErrorResponse.forbidden();
        }

        // The property check is chained as a lambda after the null check.
        // validatePropertiesNotNull calls dto.getTitles() without testing dto itself, so it
        // depends on the null check running first.
        var validation = Validator.validateNotNull(documentRootDto)
                .and(prev -> validatePropertiesNotNull(documentRootDto));

        // On failure the response carries the status and message of the first failing check, for
        // example 400 with "Key cannot be null or empty".
        if (validation.failed()) {
            return validation.response();
        }


        // DocumentRootBean.create receives the validated DTO and the repository UUID from the
        // path. Its returned DTO, not the request body, is what the client sees.
        MtbDocumentRootDto createdDocumentRootDto = documentRootBean.create(documentRootDto, repositoryUuid);

        // The created response is built from the returned DTO. Its id comes from that DTO's UUID
        // through DtoUtils.idSupplier, resolved against the request URI info.
        return CreatedResponse.entity(createdDocumentRootDto)
                .uriInfo(uriInfo)
                .id(DtoUtils.idSupplier(createdDocumentRootDto, MtbDocumentRootDto::getUuid))
                .build();
    }

    // This partial update does not produce any JSON, so unlike create it declares only @Consumes.
    @PATCH
    @Path("{documentRootId}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Operation(operationId = "updateDocumentRoot", tags = "Document roots", summary = "Partially update a document root", description = "Update part of a document root.",
            responses = {
                    @ApiResponse(responseCode = "200", description = "A success message."),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Vendor Support if you are using a hosted service.")
            })
    public Response updateDocumentRoot(@Parameter(description = "The UUID of the repository.",
                                             example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                                             schema = @Schema(type = "string", format = "uuid"))
                                     @PathParam("repositoryId") UUID repositoryUuid,
                                       @Parameter(description = "The UUID of the document root.",
                                               example = "d9c3efdd-a3ff-4b6f-b74a-2cf4a6a038d1",
                                               schema = @Schema(type = "string", format = "uuid"))
                                       @PathParam("documentRootId") UUID documentRootId,
                                       @RequestBody(required = true, description = "MtbDocumentRoot object",
                                       content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MtbDocumentRootDto.class),
                                                examples = @ExampleObject(name = "document root", value = """
                            {
                               "value": "New value"
                            }
                               """
                                                )
                                        )
                               ) MtbDocumentRootDto documentRootDto) {
        // Updates need the same admin access as create and delete.
        if (!accessBean.isAdminAccess()) {
            return ApiErrorResponse.forbidden();
        }

        // Only a missing body is rejected here. Partial bodies such as {"value": "New value"} must
        // pass, so validatePropertiesNotNull is deliberately not applied.
        var validation = Validator.validateNotNull(documentRootDto);

        if (validation.failed()) {
            return validation.response();
        }

        // The argument order here is document root first, then repository, which differs from
        // DocumentRootBean.create. Any outcome other than a normal return is left to
        // DocumentRootBean.update.
        documentRootBean.update(documentRootId, repositoryUuid, documentRootDto);

        // A successful update answers 200 with an empty body; the updated resource is not echoed
        // back.
        return Response.ok().build();
    }

    @DELETE
    @Path("{documentRootId}")
    @Operation(operationId = "deleteDocumentRoot", tags = "Document roots", summary = "Delete a document root", description = "Delete the document root with the provided uuid.",
            responses = {
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Vendor Support if you are using a hosted service.")
            })
    public Response deleteDocumentRoot(@Parameter(description = "The UUID of the repository.",
                                             example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                                             schema = @Schema(type = "string", format = "uuid"))
                                     @PathParam("repositoryId") UUID repositoryUuid,
                                       @Parameter(description = "The UUID of the document root.",
                                               example = "d9c3efdd-a3ff-4b6f-b74a-2cf4a6a038d1",
                                               schema = @Schema(type = "string", format = "uuid"))
                                       @PathParam("documentRootId") UUID documentRootId) {
        // Deletion needs admin access, as create and update do.
        if (!accessBean.isAdminAccess()) {
            return ApiErrorResponse.forbidden();
        }

        // The bean receives the document root UUID first and the repository UUID second, matching
        // the update call.
        documentRootBean.delete(documentRootId, repositoryUuid);

        // A successful delete answers 204 No Content.
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    // The checks run in a fixed order: titles, then key, then value. Only the first failure is
    // reported, so a body missing both key and value gets the key message only.
    private RequestValidation validatePropertiesNotNull(MtbDocumentRootDto dto) {
        // The check fails when the titles map is null, or when any entry is null, has a title that
        // is explicitly null or not provided, or has a blank title value such as "  ". An empty
        // map passes, because anyMatch over an empty stream is false. isExplicitNullOrNotProvided
        // is tested before getValue(), so getValue() is only reached for a provided, non-null
        // title.
        if (dto.getTitles() == null || dto.getTitles().values().stream().anyMatch(t -> t == null || t.getTitle().isExplicitNullOrNotProvided() || t.getTitle().getValue().isBlank())) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Titles cannot be null or empty");
        } else if (dto.getKey() == null || dto.getKey().isBlank()) {
            // isBlank treats whitespace-only text as empty, so a key of "   " is rejected with 400
            // just like a missing key.
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Key cannot be null or empty");
        } else if (dto.getValue() == null || dto.getValue().isBlank()) {
            // Value follows the same rule as key: null or whitespace-only gives 400.
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Value cannot be null or empty");
        } else {
            // Reached only when titles, key and value have all passed.
            return RequestValidation.ok();
        }
    }

    // Looks the bean up through CDI when it has not been injected.
    private LanguageBean languageBean() {
        // The looked-up bean is stored in the field, so the CDI lookup runs at most once per
        // instance while it returns a bean. Later calls, including later sortLanguage requests,
        // reuse it.
        if (languageBean == null) {
            // CDI.current() resolves the container of the running application. select(...).get()
            // fails if no LanguageBean can be resolved.
            languageBean = CDI.current().select(LanguageBean.class).get();
        }

        // An injected bean is returned without any lookup.
        return languageBean;
    }

}
