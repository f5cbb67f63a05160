/*
 * Serves the REST endpoints for the models of one repository. Listing and fetching hand a resource
 * path built from the URL to the shared QueryBean. Create, update and delete first validate the
 * incoming MtbModelDto here and then pass the work to ModelBean. The constructor registers the
 * attribute names the query framework may return, a simple projection, a language filter alias and
 * a sortLanguage handler, and it links chart and swimlane child resources through an attribute
 * mapping. Create runs its own model-type, owner, title and language checks before the property
 * rules it shares with update, and the first failing check becomes a 400 response.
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
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import se.pelrabex.jpaqueryframework.ejb.AbstractCompoundApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.Projection;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.jpaqueryframework.ejb.restrictions.SecurityRestriction;
import se.pelrabex.mt.backend.dto.MtbModelDto;
import se.pelrabex.mt.backend.dto.MtbTitleDto;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.LanguageBean;
import se.pelrabex.mt.backend.ejb.beans.ModelBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.utils.DtoUtils;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.utils.Validator;
import se.pelrabex.web.java.rest.ApiErrorResponse;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * The repositoryId template matches only exactly 36 characters drawn from hex digits and hyphens,
 * so a request with any other repository segment matches none of these paths. The pattern does not
 * check where the hyphens sit, so getModels, which keeps the id as a String, can receive a segment
 * that UUID parsing would reject. Every method needs one of the three listed roles.
 */
@ApiNode("models")
@Path("repositories/{repositoryId:[0-9a-fA-F\\-]{36}}/models")
@RolesAllowed({"admin", "user", "application"})
public final class ModelsResource extends AbstractCompoundApiResource  {

    // A single ChartModelsResource shared by every instance of this class. It is passed to the
    // base constructor and registered again as a child below, so both uses refer to the same
    // object.
    private static final ChartModelsResource chartModelsResource = new ChartModelsResource();
    
    // Registers metadata with the base class in this order: attribute names, the SIMPLE
    // projection, the language alias, the sortLanguage handler, then the two child resources with
    // their mapping. Nothing here reads the injected fields, because field injection happens only
    // after the constructor returns.
    public ModelsResource() {
        super(chartModelsResource);
        // Each name added here is one the query framework may select or return for a model. The
        // list holds the same 28 names as the keys of attributesMap below, so an added attribute
        // belongs in both places.
        this.addAttribute("uuid");
        this.addAttribute("titles");
        this.addAttribute("modelType");
        this.addAttribute("alternativeId");
        this.addAttribute("workflowState");
        this.addAttribute("parentVersion");
        this.addAttribute("version");
        this.addAttribute("versionLocked");
        this.addAttribute("prefix");
        this.addAttribute("prefixLocked");
        this.addAttribute("documents");
        this.addAttribute("owner");
        this.addAttribute("group");
        this.addAttribute("ownerRead");
        this.addAttribute("ownerWrite");
        this.addAttribute("groupRead");
        this.addAttribute("groupWrite");
        this.addAttribute("allRead");
        this.addAttribute("allWrite");
        this.addAttribute("notify");
        this.addAttribute("locked");
        this.addAttribute("lockedBy");
        this.addAttribute("created");
        this.addAttribute("createdBy");
        this.addAttribute("lastModified");
        this.addAttribute("lastModifiedBy");
        this.addAttribute("historyEdited");
        this.addAttribute("historyPath");
        
        // Selecting the SIMPLE projection narrows each returned model to uuid and modelType
        // instead of all 28 registered attributes.
        this.addProjection(Projection.SIMPLE, "uuid", "modelType");
        // Lets clients filter on the plain name language. The framework resolves it to the nested
        // path from each title to its language entity's uuid.
        this.addQueryAlias("language", "titles.languageEntity.uuid");
        // The handler passes the raw sortLanguage values and the query data builder to
        // LocalizedTitleSortSupport, together with a LanguageBean. It calls languageBean() only
        // when a query runs, because the injected field is still unset at construction time, when
        // this lambda is created.
        this.addCustomQueryParam("sortLanguage", (values, restrictions, dataBuilder) ->
                LocalizedTitleSortSupport.configure(values, dataBuilder, languageBean()));
        // Pairs each attribute name with its counterpart for the child resources. Every pair is
        // identical except group, which is paired with _group, so that one attribute goes by a
        // different name on the chart and swimlane children.
        final var attributesMap = Map.<String, String>ofEntries(
                Map.entry("uuid", "uuid"),
                Map.entry("titles", "titles"),
                Map.entry("modelType", "modelType"),
                Map.entry("alternativeId", "alternativeId"),
                Map.entry("workflowState", "workflowState"),
                Map.entry("parentVersion", "parentVersion"),
                Map.entry("version", "version"),
                Map.entry("versionLocked", "versionLocked"),
                Map.entry("prefix", "prefix"),
                Map.entry("prefixLocked", "prefixLocked"),
                Map.entry("documents", "documents"),
                Map.entry("owner", "owner"),
                Map.entry("group", "_group"),
                Map.entry("ownerRead", "ownerRead"),
                Map.entry("ownerWrite", "ownerWrite"),
                Map.entry("groupRead", "groupRead"),
                Map.entry("groupWrite", "groupWrite"),
                Map.entry("allRead", "allRead"),
                Map.entry("allWrite", "allWrite"),
                Map.entry("notify", "notify"),
                Map.entry("locked", "locked"),
                Map.entry("lockedBy", "lockedBy"),
                Map.entry("created", "created"),
                Map.entry("createdBy", "createdBy"),
                Map.entry("lastModified", "lastModified"),
                Map.entry("lastModifiedBy", "lastModifiedBy"),
                Map.entry("historyEdited", "historyEdited"),
                Map.entry("historyPath", "historyPath")
        );
        // The chart child reuses the static instance that was also passed to the base constructor.
        this.addChildResource(chartModelsResource, attributesMap);
        // A new SwimlaneModelsResource is created for each ModelsResource, and it gets the same
        // attribute mapping as the chart child.
        this.addChildResource(new SwimlaneModelsResource(), attributesMap);
    }
    
    // Set by JAX-RS for the request and passed unchanged to QueryBean by both read endpoints.
    @Context
    private SecurityContext securityContext;
    
    // Passed along with the security context to QueryBean on reads. The write endpoints do not use
    // it.
    @Inject
    private HttpServletRequest httpRequest;
    
    // Performs the listing and single-model reads. This class only builds the resource path and
    // forwards the selection and list parameters.
    @Inject
    private QueryBean queryBean;
    
    // Performs create, update, delete and the delete permission check, each only after the request
    // checks in this class have passed.
    @Inject
    private ModelBean modelBean;
    
    // Read only in validateCreate, to decide whether the body may name an owner.
    @Inject
    private AccessBean accessBean;
    
    // Used by validateCreate to load the repository's languages for the title-language check.
    @Inject
    private RepositoryBean repositoryBean;
    
    // Can still be null when the sortLanguage handler runs, so read it through languageBean(),
    // which falls back to a CDI lookup.
    @Inject
    private LanguageBean languageBean;
    
    // Lists the repository's models. It hands QueryBean a resource path such as
    // repositories/<id>/models plus paging, sorting, filter and field selection taken from the two
    // bean parameters. The sortLanguage query parameter documented below is not a method argument;
    // it goes to the custom parameter handler registered in the constructor.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
        operationId = "getModels",
        tags = { "Models"},
        summary = "List models",
        description = "Retrieve all models for a repository",
        parameters = @Parameter(
            name = "sortLanguage",
            in = ParameterIn.QUERY,
            description = "Language UUID used when sortBy=titles.title. Defaults to the repository default language.",
            schema = @Schema(type = "string", format = "uuid")
        ),
        responses = {
            @ApiResponse(
                responseCode = "200", 
                description = "A list of resource objects is returned.",
                content = @Content(
                        schema = @Schema(ref = "#/components/schemas/ModelPage"),
                        mediaType = MediaType.APPLICATION_JSON,
                        examples = @ExampleObject(
                            """
                            {
                                "startAt": 0,
                                "maxResults": 10,
                                "total": 12,
                                "data": [
                                    {
                                        "uuid": "c022603a-4d79-4b5e-a82e-ce1f2916b2c0",
                                        "titles": {
                                            "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                                "title": "m1"
                                            }
                                        },
                                        "modelType": "GENERAL_MODEL",
                                        "alternativeId": null,
                                        "workflowState": "EDITABLE",
                                        "parentVersion": null,
                                        "version": 0,
                                        "versionLocked": false,
                                        "prefix": null,
                                        "prefixLocked": false,
                                        "documents": [],
                                        "owner": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                        "group": "8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb",
                                        "ownerRead": true,
                                        "ownerWrite": true,
                                        "groupRead": true,
                                        "groupWrite": true,
                                        "allRead": true,
                                        "allWrite": false,
                                        "notify": false,
                                        "locked": "2026-02-11T09:09:06Z",
                                        "lockedBy": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                        "created": "2026-02-11T09:02:32Z",
                                        "createdBy": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                        "lastModified": "2026-02-11T09:03:24Z",
                                        "lastModifiedBy": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                        "historyEdited": true,
                                        "historyPath": null
                                    },
                                    {
                                        "uuid": "e034ed1a-c3ec-4309-b60a-f87c452683fd",
                                        "titles": {
                                            "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                                "title": "n1"
                                            }
                                        },
                                        "modelType": "GENERAL_MODEL",
                                        "alternativeId": null,
                                        "workflowState": "EDITABLE",
                                        "parentVersion": null,
                                        "version": 0,
                                        "versionLocked": false,
                                        "prefix": null,
                                        "prefixLocked": false,
                                        "documents": [],
                                        "owner": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                        "group": "8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb",
                                        "ownerRead": true,
                                        "ownerWrite": true,
                                        "groupRead": true,
                                        "groupWrite": true,
                                        "allRead": true,
                                        "allWrite": false,
                                        "notify": false,
                                        "locked": "2026-02-12T12:26:42Z",
                                        "lockedBy": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                        "created": "2026-02-11T09:02:37Z",
                                        "createdBy": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                        "lastModified": "2026-02-11T09:04:16Z",
                                        "lastModifiedBy": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                        "historyEdited": true,
                                        "historyPath": null
                                    }
                                ]
                            }
                            """
                        )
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
                description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
            ),
            @ApiResponse(
                responseCode = "500", 
                description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
            )
        }
    )
    public Response getModels(
        @Parameter(
            description = "The UUID of the repository.", 
            example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
            schema = @Schema(type = "string", format = "uuid")
        )
        @PathParam("repositoryId") 
        final String repositoryUuid,
        @BeanParam 
        final AttributeSelectionParameters selectionParameters,
        @BeanParam 
        final ResourceListParameters listParameters,
        @Context 
        final UriInfo uriInfo
    ) {
        // The repository id goes into the path text exactly as received, because this method takes
        // it as a String. A missing projection or field list is passed as null, and QueryBean then
        // decides what to return.
        return queryBean.getResources(
                "repositories/%s/models".formatted(repositoryUuid), 
                selectionParameters.getProjection().map(Projection::name).orElse(null),
                selectionParameters.getFields().orElse(null), 
                listParameters.getStartAt(), 
                listParameters.getMaxResults(), 
                listParameters.getSortBy(), 
                listParameters.getAscending(), 
                listParameters.getFilter(),
                listParameters.getFilterFields(),
                uriInfo, 
                securityContext, 
                httpRequest
        );
    }
    
    // Returns the injected LanguageBean. If the field is still null, it looks a bean up through
    // CDI.current() and stores it in the field, so later calls on this instance skip the lookup.
    private LanguageBean languageBean() {
        if (languageBean == null) {
            // CDI.current() needs a running CDI container, and without one this lookup throws an
            // exception.
            languageBean = CDI.current().select(LanguageBean.class).get();
        }
        return languageBean;
    }
    
    // Fetches one model by giving QueryBean the path repositories/<repo>/models/<model>. Both ids
    // are converted to UUID before the method runs, so a segment that UUID.fromString rejects
    // never reaches it. UUID.toString writes lowercase, so an uppercase path segment such as C022…
    // appears as c022… in the resource path.
    @GET
    @Path("{modelId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
        operationId = "getModel",
        tags = { "Models"},
        summary = "Get a model",
        description = "Retrieve a specific model for a repository",
        responses = {
            @ApiResponse(
                responseCode = "200", 
                description = "A resource object is returned.",
                content = @Content(
                    schema = @Schema(ref = "#/components/schemas/ModelView"),
                    mediaType = MediaType.APPLICATION_JSON,
                    examples = @ExampleObject(
                        """
                                {
                                     "uuid": "c022603a-4d79-4b5e-a82e-ce1f2916b2c0",
                                     "titles": {
                                         "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                             "title": "m1"
                                         }
                                     },
                                     "modelType": "GENERAL_MODEL",
                                     "alternativeId": null,
                                     "workflowState": "EDITABLE",
                                     "parentVersion": null,
                                     "version": 0,
                                     "versionLocked": false,
                                     "prefix": null,
                                     "prefixLocked": false,
                                     "documents": [],
                                     "owner": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                     "group": "8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb",
                                     "ownerRead": true,
                                     "ownerWrite": true,
                                     "groupRead": true,
                                     "groupWrite": true,
                                     "allRead": true,
                                     "allWrite": false,
                                     "notify": false,
                                     "locked": "2026-02-11T09:09:06Z",
                                     "lockedBy": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                     "created": "2026-02-11T09:02:32Z",
                                     "createdBy": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                     "lastModified": "2026-02-11T09:03:24Z",
                                     "lastModifiedBy": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                     "historyEdited": true,
                                     "historyPath": [
                                                "c022603a-4d79-4b5e-a82e-ce1f2916b2c0", "e034ed1a-c3ec-4309-b60a-f87c452683fd"
                                            ]
                                 }
                        """
                    )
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
                description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
            ),
            @ApiResponse(
                responseCode = "404", 
                description = "Resource not found"
            ),
            @ApiResponse(
                responseCode = "500", 
                description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
            )
        }
    )
    public Response getModel(
        @Parameter(
            description = "The UUID of the repository.", 
            example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
            schema = @Schema(type = "string", format = "uuid")
        )
        @PathParam("repositoryId")
        final UUID repositoryUuid,
        @Parameter(
            description = "The UUID of the model.", 
            example = "60aaa77a-378d-4bec-be12-b8e16b37efec",
            schema = @Schema(type = "string", format = "uuid"))
        @PathParam("modelId")
        final UUID modelUuid,
        @BeanParam 
        final AttributeSelectionParameters selectionParameters,
        @Context 
        final UriInfo uriInfo
    ) {
        // Whether the model exists and whether the caller may see it are decided inside QueryBean.
        // This method adds no existence or access check of its own.
        return queryBean.getSingleResource(
            "repositories/%s/models/%s".formatted(repositoryUuid, modelUuid), 
            selectionParameters.getProjection().map(Projection::name).orElse(null),
            selectionParameters.getFields().orElse(null),
            uriInfo, 
            securityContext, 
            httpRequest
        );
    } 
    
    // Validates the body, creates the model in the repository, and answers 201 with the created
    // DTO and an id read from its uuid. groupUuid comes from the permission-group header and is
    // null when the header is absent; it is passed to ModelBean unchanged along with the body.
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
        operationId = "createModel",
        tags = {"Models"},
        summary = "Create a model",
        description = """
            Create a model. The `group` field and the `2c8-Permission-Group` header use customer-group UUIDs. \
            If both are provided, the request body `group` takes precedence. Use the static All Users UUID \
            `8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb` for the default group.""",
        requestBody = @RequestBody(
            required = true,
            description = "Models",
            content = @Content(
                    mediaType = MediaType.APPLICATION_JSON,         
                    schema = @Schema(implementation = MtbModelDto.class),
                    examples = {
                        @ExampleObject(
                            name = "Minimal",
                            value="""
                                    {
                                           "titles": {
                                               "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                                   "title": "m1"
                                               }
                                           },
                                           "modelType": "GENERAL_MODEL"
                                       }
                            """
                       ),
                        @ExampleObject(
                            name = "With additional properties",
                            value = """
                                    {
                                        "titles": {
                                            "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                                "title": "m1"
                                            }
                                        },
                                        "modelType": "GENERAL_MODEL",
                                        "alternativeId": "alt_text",
                                        "prefix": "prefix_01",
                                        "prefixLocked": false,
                                        "documents": [
                                            {
                                                "source": "7d8f85e4-88b3-4818-82f0-92b3c51a59c1",
                                                "id": "9e7fb3fc-bf2b-435f-89aa-e3ea95cd297c"
                                            }
                                        ],
                                        "owner": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                        "group": "e033ad6f-e1da-423e-bbcc-f389a5481f7c",
                                        "notify": false
                                    }
                                    """
                        )
                    }
            )
        ),
        responses = {
            @ApiResponse(
                responseCode = "201", 
                description = "Created. Request has been successfully created",
                content = @Content(
                    schema = @Schema(implementation = MtbModelDto.class),
                    mediaType = MediaType.APPLICATION_JSON,
                    examples = @ExampleObject(
                        value = """
                                {
                                    "uuid": "c95b1199-014d-426e-8e43-46739346faac",
                                    "titles": {
                                        "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                            "title": "m1",
                                            "translated": false
                                        }
                                    },
                                    "modelType": "GENERAL_MODEL",
                                    "alternativeId": null,
                                    "prefix": null,
                                    "prefixLocked": false,
                                    "documents": [],
                                    "owner": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                    "group": "8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb",
                                    "ownerRead": true,
                                    "ownerWrite": true,
                                    "groupRead": true,
                                    "groupWrite": true,
                                    "allRead": true,
                                    "allWrite": false,
                                    "notify": false,
                                    "subscribers": []
                                }
                                """
                    )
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
                description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
            ),
            @ApiResponse(
                responseCode = "404", 
                description = "Resource not found"
            ),
            @ApiResponse(
                responseCode = "500", 
                description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
            )            
        }
    )
    public Response createModel(
        @Parameter(
            description = "The UUID of the repository.", 
            example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
            schema = @Schema(type = "string", format = "uuid")
        )
        @PathParam("repositoryId")         
        final UUID repositoryUuid,
        @Parameter(
            description = """
                Optional customer-group UUID used as permission-group selector when the request body does not provide `group`. \
                Use the static All Users UUID `8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb` for the default group.""",
            schema = @Schema(type = "string", format = "uuid"))
        @HeaderParam("2c8-Permission-Group") 
        final UUID groupUuid,
        final MtbModelDto dto,
        @Context 
        final UriInfo uriInfo
    ) {
       // validateCreate reads the DTO's fields, so it sits in a lambda chained after the null
       // check instead of being called while the chain is built.
       final RequestValidation validation = Validator.validateNotNull(dto)
            .and(prev -> validateCreate(dto, repositoryUuid));
       // A failed check ends the request with that check's own response. ModelBean is not called,
       // so nothing is created.
       if (validation.failed()) {
           return validation.response();
       }
        // Reached only with a body that passed both the create-only checks and the shared property
        // rules.
        final MtbModelDto createdModelDto = modelBean.create(dto, repositoryUuid, groupUuid);
        // CreatedResponse builds the 201 answer from the created DTO, the request's URI info and
        // an id supplier that reads the new model's uuid.
        return CreatedResponse.entity(createdModelDto)
                .uriInfo(uriInfo)
                .id(DtoUtils.idSupplier(createdModelDto, MtbModelDto::getUuid))
                .build(); 
    }
    
    // Applies a partial update. The body has to pass only the shared property rules, then
    // ModelBean updates the model named by the two path ids, and a successful call answers 200
    // with no entity.
    @PATCH
    @Path("{modelId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(
        operationId = "updateModel",
        tags = {"Models"},
        summary = "Update a model",
        description = """
            Update a model. The `group` field uses a customer-group UUID as permission-group \
            selector. Use the static All Users UUID `8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb` for the default group. \
            Changing `group` also resets the six stored permission flags from that permission-group template.""",
        requestBody = @RequestBody(
            required = true,
            description = "Models",
            content = @Content(
                mediaType = MediaType.APPLICATION_JSON,  
                schema = @Schema(implementation = MtbModelDto.class),
                examples = {
                    @ExampleObject(
                        name="Default",
                        value="""
                                {
                                     "titles": {
                                         "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                             "title": "m11"
                                         }
                                     },
                                     "modelType": "PROCESS_MODEL",
                                     "alternativeId": null,
                                     "prefix": null,
                                     "prefixLocked": false,
                                     "documents": [],
                                     "owner": "454f032c-2b91-482f-834f-abe08bbb8d52",
                                     "group": "8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb",
                                     "notify": false
                                 }
                                """
                    ),
                    @ExampleObject(
                        name="Update titles",
                        value="""
                                {
                                "titles": {
                                        "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                            "title": "New title"
                                        }
                                    }
                                }
                                """
                    ),
                    @ExampleObject(
                        name= "Update model type",
                        value = """
                                {
                                   "modelType": "INTERESTED_PARTY_MODEL"
                                }
                                """
                    ),
                    @ExampleObject(
                        name= "Update reference id",
                        value = """
                                {
                                     "alternativeId": "alt_id_1"
                                 }
                                """
                    ),
                    @ExampleObject(
                        name = "Update prefix",
                        value = """
                                {
                                      "prefix": "new prefix"
                                  }
                                """
                    ),
                    @ExampleObject(
                        name = "Update prefix",
                        value = """
                                {
                                      "prefix": "new prefix"
                                  }
                                """
                    ),
                    @ExampleObject(
                        name = "Update prefix locked",
                        value = """
                                {
                                      "prefixLocked": true
                                  }
                                """
                    ),
                    @ExampleObject(
                        name = "Update documents",
                        value = """
                                {
                                       "documents": [
                                                                  {
                                                                      "source" : "source",
                                                                      "id" : "source_id"
                                                                  }
                                                              ]
                                  }
                                """
                    ),
                    @ExampleObject(
                        name = "Update owner",
                        value = """
                                {
                                      "owner": "454f032c-2b91-482f-834f-abe08bbb8d52"
                                  }
                                """
                    ),
                    @ExampleObject(
                        name = "Update group",
                        value = """
                                {
                                      "group": "b710b349-673b-4608-9abb-27afd634dbab"
                                  }
                                """
                    )
                }
            )  
        ),
        responses = {
            @ApiResponse(
                responseCode = "200", 
                description = "No Content. Server successfully processed the request but returned no content."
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
                description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
            ),
            @ApiResponse(
                responseCode = "404", 
                description = "Resource not found"
            ),
            @ApiResponse(
                responseCode = "500", 
                description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
            )            
        }
    )
    public Response updateModel(
        @Parameter(
            description = "The UUID of the repository.", 
            example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
            schema = @Schema(type = "string", format = "uuid")
        )
        @PathParam("repositoryId") 
        final UUID repositoryUuid,
        @Parameter(
            description = "The UUID of the model.", 
            example = "60aaa77a-378d-4bec-be12-b8e16b37efec",
            schema = @Schema(type = "string", format = "uuid"))
        @PathParam("modelId") 
        final UUID modelUuid,
        final MtbModelDto dto
    ) {
        // Update skips every create-only rule. A body may therefore leave out model type and
        // titles, and it may carry an owner without the admin check that create makes.
        final RequestValidation validation = Validator.validateNotNull(dto)
            .and(prev -> validateUpdate(dto));
       if (validation.failed()) {
           return validation.response();
       } 
        // Runs only after validation has passed. Both path ids are passed so ModelBean can locate
        // the model within this repository.
        modelBean.update(modelUuid, repositoryUuid, dto);
        // Response.ok() without an entity gives status 200 with an empty body.
        return Response.ok().build();
    }

    // Deletes one model after ModelBean has been asked whether the caller may. It answers 403 when
    // deleteForbidden is true and 204 otherwise.
    @DELETE
    @Path("{modelId}")
    @Operation(
        operationId = "deleteModel",
        tags = {"Models"},
        summary = "Delete a model",
        description = "Delete a model",
        responses = {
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
                description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
            ),
            @ApiResponse(
                responseCode = "404", 
                description = "Resource not found"
            ),
            @ApiResponse(
                responseCode = "500", 
                description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
            ),
            @ApiResponse(
                responseCode = "204", 
                description = "No Content. Server successfully processed the request but returned no content."
            )
        }        
    )
    public Response deleteModel(
        @Parameter(
            description = "The UUID of the repository.", 
            example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
            schema = @Schema(type = "string", format = "uuid")
        )
        @PathParam("repositoryId") 
        final UUID repositoryUuid,
        @Parameter(
            description = "The UUID of the model.", 
            example = "6ceb4f10-ff66-46ab-9d69-22b81ef169e0",
            schema = @Schema(type = "string", format = "uuid"))
        @PathParam("modelId") 
        final UUID modelId
    ) {
        // The permission check comes before delete, so a refused request leaves the model
        // untouched.
        if (modelBean.deleteForbidden(modelId, repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }
        modelBean.delete(modelId, repositoryUuid);
        return Response.status(Status.NO_CONTENT).build();
    }

    // Read restrictions for this resource come from whichever resource the base class reports as
    // main. The constructor passes the shared chart resource to the base constructor.
    @Override
    public SecurityRestriction getSecurityRestrictions(final String userId, final List<String> groups) {
        return getMainResource().getSecurityRestrictions(userId, groups);
    }

    // Security joins come from the same main resource, so joins and restrictions share one source.
    @Override
    public List<ResourceAttribute<?, ?>> getSecurityJoins(final boolean useGroups) {
        return getMainResource().getSecurityJoins(useGroups);
    }
    
//  Errors to catch in a request when creating a model
    private RequestValidation validateCreate(final MtbModelDto dto, final UUID repositoryUuid) {
        // Checks run in a fixed order and the first failure is returned. For example, a body that
        // lacks both model type and titles reports only the missing model type. The model type
        // must be present, not null and not blank, so a value made only of spaces fails here.
        if (!dto.getModelType().isValueProvided() || dto.getModelType().isExplicitNull() || dto.getModelType().getValue().isBlank()) {
            return RequestValidation.failed(
                    Status.BAD_REQUEST.getStatusCode(),
                    "Model type is required"
            );
        }
        // The repository's languages are loaded before any title check, but only the language
        // check further down reads them.
        final Collection<LanguageEntity> languages = repositoryBean.getRepository(repositoryUuid)
                .get()
                .getLanguages();
        // An owner in the body is refused with 400, not 403, unless AccessBean reports admin
        // access. A body without an owner field passes this check.
        if (dto.getOwner().isValueProvided() && !accessBean.isAdminAccess()) {
            return RequestValidation.failed(
                    Status.BAD_REQUEST.getStatusCode(),
                    "Explicitly setting an owner is only allowed with admin access."
            );
        }
        // Titles are required on create, so a missing or empty map fails here.
        // commonPropertyRestrictions, by contrast, accepts a missing map.
        final Map<UUID, MtbTitleDto> titles = dto.getTitles();
        if (titles == null || titles.isEmpty()) {
            return RequestValidation.failed(
                    Status.BAD_REQUEST.getStatusCode(),
                    "Titles is mandatory but missing."
            );
        }
        // Each non-null title must have its title text provided, so an entry that carries only
        // translated fails here even though it would pass the shared rules. Null entries are
        // skipped by this test and rejected later by commonPropertyRestrictions.
        if (titles.values().stream().anyMatch(title -> title != null && title.getTitle().isNotProvided())) {
            return RequestValidation.failed(
                    Status.BAD_REQUEST.getStatusCode(),
                    "Title is mandatory but missing."
            );
        }
        // Every title key must be one of the repository's language UUIDs, compared as UUID values
        // after each stored language uuid string is parsed. For example, if the repository's
        // languages are A and B, keys A, or A and B, pass, while keys A and C fail because C is
        // not a repository language.
        if (!languages.stream().map(l -> UUID.fromString(l.getUuid())).collect(Collectors.toSet()).containsAll(titles.keySet())) {
            return RequestValidation.failed(
                    Status.BAD_REQUEST.getStatusCode(),
                    "Language does not exist in repository."
            );
        }
        // Once the create-only checks pass, the body must still satisfy the rules shared with
        // update.
        return commonPropertyRestrictions(dto);
    }
    
    // Rules for both create and update bodies. A field left out of the body passes every rule
    // here, an explicit null is refused for each field checked below, and the first failing rule
    // decides the message.
    private RequestValidation commonPropertyRestrictions(final MtbModelDto dto) {
       final Map<UUID, MtbTitleDto> titles = dto.getTitles();
        // A missing titles map is allowed here, so an update that leaves out titles skips both
        // title rules.
        if (titles != null) {
            // Rejects a null entry, and an entry whose title or translated is explicitly null, for
            // example a title value of {"title": null}.
            if (titles.values()
                    .stream()
                    .anyMatch(title -> 
                            title == null 
                            || title.getTitle().isExplicitNull() 
                            || title.getTranslated().isExplicitNull())) {
                return RequestValidation.failed(
                        Status.BAD_REQUEST.getStatusCode(), 
                "Title or translated cannot be null.");
            }
            // Each entry must set at least one of title and translated, so an empty object {} as a
            // title value fails here.
            if (titles.values()
                    .stream()
                    .anyMatch(title -> 
                            title == null 
                            || (title.getTitle().isNotProvided() && title.getTranslated().isNotProvided()))) {
                return RequestValidation.failed(
                        Status.BAD_REQUEST.getStatusCode(), 
                "Some property must be set for the title.");
            }
        }  
        // Documents may be left out but not sent as null.
        if (dto.getDocuments().isExplicitNull()) {
            return RequestValidation.failed(
                    Status.BAD_REQUEST.getStatusCode(), 
            "Documents cannot be null.");
        }
        // When documents are sent, each element must be non-null with both id and source set. An
        // element such as {"id": "x"} without a source fails. An empty list passes.
        if (dto.getDocuments().isValueProvided() 
                && dto.getDocuments().getValue().stream().anyMatch(doc -> doc == null || doc.getId() == null || doc.getSource() == null)) 
            {
            return RequestValidation.failed(
                    Status.BAD_REQUEST.getStatusCode(), 
            "Id and source must be set for documents.");
        }
        // Owner may be left out but not sent as null. On create, validateCreate has already
        // limited a provided owner to admin callers.
        if (dto.getOwner().isExplicitNull()) {
            return RequestValidation.failed(
                    Status.BAD_REQUEST.getStatusCode(), 
            "Owner is not allowed to be null.");
        }
        // On update this is the only model type rule, so leaving the field out passes. On create,
        // validateCreate has already required a non-blank value.
        if (dto.getModelType().isExplicitNull()) {
            return RequestValidation.failed(
                    Status.BAD_REQUEST.getStatusCode(), 
            "Model type cannot be null");
        }
        // prefixLocked may be left out but not set to null.
        if (dto.getPrefixLocked().isExplicitNull()) {
            return RequestValidation.failed(
                    Status.BAD_REQUEST.getStatusCode(), 
            "PrefixLocked cannot be null");
        }
        // Notify may be left out but not set to null.
        if (dto.getNotify().isExplicitNull()) {
            return RequestValidation.failed(
                    Status.BAD_REQUEST.getStatusCode(), 
            "Notify cannot be null");
        }
        
        // The alternative ID is trimmed, and what remains must be one or more non-whitespace
        // characters. For example, " abc " passes because it trims to abc, while "a b", an empty
        // string or a string of only spaces fails.
        if (dto.getAlternativeId().isValueProvided() && !dto.getAlternativeId().getValue().trim().matches("\\S+")) {
            return RequestValidation.failed(
                    Status.BAD_REQUEST.getStatusCode(), 
            "Alternative ID can not have white spaces.");
        }

        // Reached only when every shared rule has passed.
        return RequestValidation.ok();
    }
    
//    Errors to catch in a request when updating a model
    private RequestValidation validateUpdate(final MtbModelDto dto) {
        // Update bodies get only the shared property rules. None of the create-only checks on
        // model type, owner, titles or repository languages apply.
        return commonPropertyRestrictions(dto);
    }
}
