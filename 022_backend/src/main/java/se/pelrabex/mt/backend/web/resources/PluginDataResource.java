/*
 * Serves REST endpoints for plugin data items that belong to a repository. It lists them, fetches
 * one, reads an item's binary or text content, and creates, partially updates and deletes items.
 * The two JSON reads build a path string from the URL ids and hand it, with the selection and
 * paging parameters, to the query bean, which returns the finished Response. The content reads and
 * the three writes instead check repository access through the access bean first and then call the
 * plugin data bean. Every write follows one order: access check, body validation where there is a
 * body, bean call, then IllegalArgumentException becomes 400 and any other exception becomes a
 * logged 500.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.persistence.metamodel.Attribute;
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

import java.util.UUID;
import java.util.logging.Logger;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.dto.MtbPluginDataDto;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.PluginDataBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.utils.DtoUtils;
import se.pelrabex.mt.backend.web.db.entities.PluginDataEntity;
import se.pelrabex.mt.backend.web.db.entities.PluginDataEntity_;
import se.pelrabex.mt.backend.web.db.entities.PluginRelationEntity_;
import se.pelrabex.mt.backend.web.utils.PluginDataValidator;
import se.pelrabex.mt.backend.web.utils.Transforms;
import se.pelrabex.web.java.rest.ApiErrorResponse;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Binds the class under the repository path. The class-level role list admits only the three
 * listed roles to every method here. Methods that call the access bean further restrict callers
 * for each repository; the two JSON read methods make no such call in this class.
 */
@ApiNode("plugin-data")
@Path("repositories/{repositoryId}/plugin-data")
@RolesAllowed({"admin", "user", "application"})
public class PluginDataResource extends AbstractApiResource<PluginDataEntity> {

    // Link from a plugin data row to the repository that owns it. It is used only as the parent
    // relation argument to the superclass constructor.
    private static final SingularAttribute<PluginDataEntity, ?> parentRelationAttribute = PluginDataEntity_.repositoryEntity;
    // Identifier attribute, built once with the mandatory flag set and shared by all instances
    // because it is static. The constructor uses this same object twice, as the id handed to the
    // superclass and as the first registered attribute, so a change here affects both roles.
    private final static ResourceSingularAttribute<PluginDataEntity, String> uuidAttribute = AttributeFactory.create(PluginDataEntity_.uuid)
            .withMandatory(true)
            .build();

    // Injected by JAX-RS. It is used only as an argument to the query bean on the two JSON reads,
    // alongside the servlet request.
    @Context
    private SecurityContext securityContext;
    // Current servlet request. It is used only as the last argument of both query bean calls.
    @Inject
    private HttpServletRequest httpRequest;
    // Produces the complete responses for the list and single-item reads from a path string plus
    // selection, paging, sort and filter values.
    @Inject
    private QueryBean queryBean;
    // Used only by getTextContent, which calls validateAndGetRepository and does not keep the
    // returned repository.
    @Inject
    private RepositoryBean repositoryBean;
    // Looks up, creates, updates and deletes plugin data. The lookup takes the item UUID first and
    // the repository UUID second, while the write calls take the repository UUID first, so watch
    // argument order when editing calls.
    @Inject
    private PluginDataBean pluginDataBean;
    // Answers per repository UUID whether the current caller may continue. A false answer becomes
    // a 403 before any plugin data is read or written.
    @Inject
    private AccessBean accessBean;
    // Gets one severe entry for each unexpected exception in a write method. The entry holds only
    // the exception message.
    @Inject
    private Logger logger;
    // Request URI context injected by JAX-RS. getContent and getTextContent read it to build the
    // not-found message. The other handlers that need URI data declare a parameter with the same
    // name, which hides this field inside those methods.
    @Context
    private UriInfo uriInfo;


    // Declares the entity class, its identifier and its parent relation, then registers the
    // attributes this resource exposes, in the order below. Binary and text content are
    // deliberately left out, so the JSON views never carry them.
    public PluginDataResource() {
        // The cast to the raw Attribute type lets the wildcard-typed static field be passed as the
        // superclass's parent relation parameter.
        super(PluginDataEntity.class, uuidAttribute, (Attribute) parentRelationAttribute);

        // NOTE that content fields are not included here. Use content resource methods to
        // retrieve content.
        addAttribute(uuidAttribute);
        // Plugin, key and root are plain scalar attributes with default settings. The list example
        // shows them as top-level JSON fields next to uuid.
        addAttribute(AttributeFactory.create(PluginDataEntity_.plugin).build());
        addAttribute(AttributeFactory.create(PluginDataEntity_.key).build());
        addAttribute(AttributeFactory.create(PluginDataEntity_.root).build());
        // The relations attribute goes from this entity's children collection to relation rows
        // through their parentEntity side. It is exposed under the name relations, and its raw
        // result passes through Transforms::transformRelations. Each relation contributes the
        // child entity's plugin, plus the strong flag, relation type and position. In the
        // single-item example the output is grouped under relation-type keys, and each key holds
        // entries with uuid, strong and position.
        addAttribute(
                AttributeFactory.create(
                                PluginDataEntity_.children,
                                PluginRelationEntity_.parentEntity)
                        .withName("relations")
                        .withResultTransformation(Transforms::transformRelations)
                        .withAttributes(
                                AttributeFactory.create(PluginRelationEntity_.childEntity)
                                        .withAttributes(
                                                AttributeFactory.create(
                                                                PluginDataEntity_.plugin)
                                                        .build()
                                        ).build(),
                                AttributeFactory.create(PluginRelationEntity_.strong).build(),
                                AttributeFactory.create(PluginRelationEntity_.relationType).build(),
                                AttributeFactory.create(PluginRelationEntity_.position).build()
                        )
                        .build()
        );
    }

    // Lists the plugin data of one repository, page by page. Here repositoryUuid is a String
    // rather than a UUID, so the value is inserted into the path exactly as received, with no
    // conversion. For an id r1 the path becomes repositories/r1/plugin-data.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "getPluginDataList",
            tags = {"Plugin data"},
            summary = "List plugin data",
            description = "Retrieve a list of all plugin data for a repository",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "A list of resource objects is returned.",
                            content = @Content(
                                    schema = @Schema(ref = "#/components/schemas/PluginDataPage"),
                                    mediaType = MediaType.APPLICATION_JSON,
                                    examples = @ExampleObject(value = """
                                        {
                                            "startAt": 0,
                                            "maxResults": 10,
                                            "total": 1,
                                            "data": [
                                                {
                                                    "uuid": "c9e42b01-1ab1-4017-a056-732457c1c1e3",
                                                    "plugin": "c46db74c-0604-43fe-8a4b-07e567bcd175",
                                                    "key": "settings",
                                                    "root": true,
                                                    "relations": []
                                                }
                                            ]
                                        }
                                    """)
                            )
                    ),
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."
                    ),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
                    ),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
                    ),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact Example Vendor Support if you are using a hosted service."
                    )
            }
    )
    public Response getPluginDatas(
            @Parameter(
                    description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("repositoryId") String repositoryUuid,
            @BeanParam AttributeSelectionParameters selectionParameters,
            @BeanParam ResourceListParameters listParameters,
            @Context UriInfo uriInfo
    ) {
        // Absent optional selections become null: a projection enum is passed by its name, and
        // fields pass through as given. Start, max results, sort, direction and filter values go
        // through unchanged. The Response the query bean returns is passed straight back without
        // changes.
        return queryBean.getResources(
                "repositories/%s/plugin-data".formatted(repositoryUuid),
                selectionParameters.getProjection().map(Enum::name).orElse(null),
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

    // Returns one plugin data item as JSON. Both ids are bound as UUID, so a value that cannot be
    // converted fails in JAX-RS before this method runs. Because UUID text is canonical lowercase,
    // the path handed on always has the form repositories/<uuid>/plugin-data/<uuid>.
    @GET
    @Path("{pluginDataId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "getPluginData",
            tags = {"Plugin data"},
            summary = "Get plugin data",
            description = "Retrieve a specific plugin data for a repository",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "A resource object is returned.",
                            content = @Content(
                                    schema = @Schema(
                                            ref = "#/components/schemas/PluginDataView"
                                    ),
                                    mediaType = MediaType.APPLICATION_JSON,
                                    examples = @ExampleObject(value = """
                                        {
                                            "uuid": "c9e42b01-1ab1-4017-a056-732457c1c1e3",
                                            "plugin": "c46db74c-0604-43fe-8a4b-07e567bcd175",
                                            "key": "mt.docs",
                                            "root": true,
                                            "relations": [
                                                {
                                                    "test-relation": [
                                                        {
                                                            "uuid": "19cb5362-246b-4e71-bf5f-1668ee14dfd4",
                                                            "strong": false,
                                                            "position": 1
                                                        }
                                                    ],
                                                    "custom-relation": [
                                                        {
                                                            "uuid": "93e42c60-8419-11e3-baa7-0800200c9a66",
                                                            "strong": true,
                                                            "position": 1
                                                        }
                                                    ]
                                                }
                                            ]
                                        }
                                    """)
                            )
                    ),
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."
                    ),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
                    ),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
                    ),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact Example Vendor Support if you are using a hosted service."
                    )
            }
    )
    public Response getPluginData(
            @Parameter(
                    description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("repositoryId")
            UUID repositoryUuid,
            @Parameter(
                    description = "The UUID of the plugin data.",
                    example = "9edfd181-1ff4-4d05-871f-7bc3cbda5e34",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("pluginDataId") UUID pluginDataUuid,
            @BeanParam AttributeSelectionParameters selectionParameters,
            @Context UriInfo uriInfo
    ) {
        // Only projection and fields are forwarded, with no paging, sort or filter values. Absent
        // optionals become null, as in the list call.
        return queryBean.getSingleResource(
                "repositories/%s/plugin-data/%s".formatted(repositoryUuid, pluginDataUuid),
                selectionParameters.getProjection().map(Enum::name).orElse(null),
                selectionParameters.getFields().orElse(null),
                uriInfo,
                securityContext,
                httpRequest
        );
    }

    // Content and text content are retrieved with their own resource methods.
    @Path("{pluginDataId}/content")
    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Operation(
            operationId = "getPluginDataContent",
            tags = {"Plugin data"},
            summary = "Get plugin data binary content",
            description = "Retrieve the binary content for a specific plugin data in a repository",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "A resource object is returned.",
                            content = @Content(
                                    mediaType = MediaType.APPLICATION_OCTET_STREAM,
                                    schema = @Schema(type = "string", format = "binary")
                            )
                    ),
                    @ApiResponse(responseCode = "204",
                            description = "No Content. Server successfully processed the request but returned no content."),
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."
                    ),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
                    ),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
                    ),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact Example Vendor Support if you are using a hosted service."
                    )
            }
    )
    public Response getContent(
            @Parameter(
                    description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("repositoryId")
            UUID repositoryUuid,
            @Parameter(
                    description = "The UUID of the plugin data.",
                    example = "9edfd181-1ff4-4d05-871f-7bc3cbda5e34",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("pluginDataId") UUID pluginDataUuid
    ) {
        // Returns the raw bytes that the JSON views leave out. The access check comes before the
        // lookup, so a caller without access gets 403 whether or not the item exists.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }

        // The lookup is scoped to the repository from the path, with the item UUID passed first. A
        // null result is answered with 404.
        PluginDataEntity pluginData =
                pluginDataBean.getPluginDataByUuid(pluginDataUuid, repositoryUuid);
        if (pluginData == null) {
            // The not-found body holds the full request URI, read from the injected field rather
            // than from a parameter.
            return ApiErrorResponse.notFound(uriInfo.getRequestUri().toString());
        }

        // Null content gives 204 rather than 404, because the item was found but holds no bytes. A
        // non-null array is cloned, so the response writes a copy and does not share the entity's
        // array. An empty array still gives 200 with an empty body.
        byte[] content = pluginData.getContent();
        return content != null
                ? Response.ok(content.clone()).build()
                : Response.noContent().build();
    }

    // Returns an item's text content as plain text. It follows the same access check, scoped
    // lookup, 404 and 204 rules as getContent.
    @Path("{pluginDataId}/text-content")
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Operation(
            operationId = "getPluginDataTextContent",
            tags = {"Plugin data"},
            summary = "Get plugin data text content",
            description = "Retrieve the text content for a specific plugin data in a repository",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "A resource object is returned.",
                            content = @Content(
                                    mediaType = MediaType.TEXT_PLAIN,
                                    schema = @Schema(type = "string")
                            )
                    ),
                    @ApiResponse(responseCode = "204",
                            description = "No Content. Server successfully processed the request but returned no content."),
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."
                    ),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
                    ),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
                    ),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact Example Vendor Support if you are using a hosted service."
                    )
            }
    )
    public Response getTextContent(
            @Parameter(
                    description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("repositoryId")
            UUID repositoryUuid,
            @Parameter(
                    description = "The UUID of the plugin data.",
                    example = "9edfd181-1ff4-4d05-871f-7bc3cbda5e34",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("pluginDataId") UUID pluginDataUuid
    ) {
        // The repository lookup runs before the access check. Its result is discarded, so only the
        // call's own effects matter here. getContent makes no such call before its access check.
        repositoryBean.validateAndGetRepository(repositoryUuid);
        // This check runs only after the repository lookup above has returned.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }

        // Same repository-scoped lookup as in getContent, with the item UUID first and the
        // repository UUID second.
        PluginDataEntity pluginData =
                pluginDataBean.getPluginDataByUuid(pluginDataUuid, repositoryUuid);
        if (pluginData == null) {
            return ApiErrorResponse.notFound(uriInfo.getRequestUri().toString());
        }

        // Only a null text gives 204. An empty string is not null, so it gives 200 with an empty
        // plain-text body.
        String text = pluginData.getTextContent();
        return text != null ? Response.ok(text).build() : Response.noContent().build();
    }

    /*
        POST
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "createPluginData",
            tags = {"Plugin data"},
            summary = "Create plugin data",
            description = "Creates a new plugin data associated with a specific repository.",
            requestBody = @RequestBody(
                    description = "plugin data to create",
                    required = true,
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = MtbPluginDataDto.class),
                            examples = {
                                    @ExampleObject(
                                            name = "minimal",
                                            value = """
                                                 {
                                                     "plugin": "c46db74c-0604-43fe-8a4b-07e567bcd175",
                                                     "key": "mt.docs",
                                                     "root": true
                                                 }
                                                """
                                    ),
                                    @ExampleObject(
                                            name = "With additional properties",
                                            value = """
                                                {
                                                    "plugin": "c46db74c-0604-43fe-8a4b-07e567bcd175",
                                                    "key": "mt.docs",
                                                    "content": "SGVsbG8gd29ybGQh",
                                                    "textContent": "<?xml version=\\"1.0\\" ?><entity><annotated><field-value name=\\"yQueryGrouping\\"></field-value><field-value name=\\"xList\\" value=\\"38d32154-011d-4216-bdbf-54d2ba5f2171\\"></field-value><field-value name=\\"yList\\" value=\\"beddff7f-2e39-4858-99d1-3829ed0b25fb\\"></field-value><field-value name=\\"hideEmpty\\" value=\\"true\\"></field-value><field-value name=\\"uuid\\" value=\\"89dd34f3-85ba-4870-a0ea-349682b74094\\"></field-value><field-value name=\\"xQueryGrouping\\" value=\\"MODEL\\"></field-value></annotated><custom><titles><title value=\\"Responsibility matrix\\" language=\\"b030a9f8-a89c-41c4-a972-0da5763c4d95\\"></title></titles><relations><relation type=\\"RELATIONS\\" icon-en_GB=\\"A\\" icon=\\"A\\" default-icon=\\"false\\" edgeType=\\"RACI_ACCOUNTABLE\\"></relation><relation type=\\"RELATIONS\\" icon-en_GB=\\"R\\" icon=\\"R\\" default-icon=\\"false\\" edgeType=\\"RACI_RESPONSIBLE\\"></relation><relation type=\\"RELATIONS\\" icon-en_GB=\\"C\\" icon=\\"C\\" default-icon=\\"false\\" edgeType=\\"RACI_CONSULTANT\\"></relation><relation type=\\"RELATIONS\\" icon-en_GB=\\"I\\" icon=\\"I\\" default-icon=\\"false\\" edgeType=\\"RACI_INFORMED\\"></relation></relations><xColors><color>#FABB00</color><color>#C9D34C</color><color>#FFDD00</color><color>rgb(220, 50, 0)</color><color>rgb(112, 103, 135)</color></xColors><yColors></yColors></custom></entity>",
                                                    "root": true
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
                                    schema = @Schema(implementation = MtbPluginDataDto.class),
                                    mediaType = MediaType.APPLICATION_JSON,
                                    examples = {
                                            @ExampleObject(
                                                    value = """
                                                            {
                                                                 "uuid": "c9e42b01-1ab1-4017-a056-732457c1c1e3",
                                                                 "plugin": "c46db74c-0604-43fe-8a4b-07e567bcd175",
                                                                 "key": "mt.docs",
                                                                 "content": "SGVsbG8gd29ybGQh",
                                                                 "textContent": "<?xml version=\\"1.0\\" ?><entity><annotated><field-value name=\\"yQueryGrouping\\"></field-value><field-value name=\\"xList\\" value=\\"38d32154-011d-4216-bdbf-54d2ba5f2171\\"></field-value><field-value name=\\"yList\\" value=\\"beddff7f-2e39-4858-99d1-3829ed0b25fb\\"></field-value><field-value name=\\"hideEmpty\\" value=\\"true\\"></field-value><field-value name=\\"uuid\\" value=\\"89dd34f3-85ba-4870-a0ea-349682b74094\\"></field-value><field-value name=\\"xQueryGrouping\\" value=\\"MODEL\\"></field-value></annotated><custom><titles><title value=\\"Responsibility matrix\\" language=\\"b030a9f8-a89c-41c4-a972-0da5763c4d95\\"></title></titles><relations><relation type=\\"RELATIONS\\" icon-en_GB=\\"A\\" icon=\\"A\\" default-icon=\\"false\\" edgeType=\\"RACI_ACCOUNTABLE\\"></relation><relation type=\\"RELATIONS\\" icon-en_GB=\\"R\\" icon=\\"R\\" default-icon=\\"false\\" edgeType=\\"RACI_RESPONSIBLE\\"></relation><relation type=\\"RELATIONS\\" icon-en_GB=\\"C\\" icon=\\"C\\" default-icon=\\"false\\" edgeType=\\"RACI_CONSULTANT\\"></relation><relation type=\\"RELATIONS\\" icon-en_GB=\\"I\\" icon=\\"I\\" default-icon=\\"false\\" edgeType=\\"RACI_INFORMED\\"></relation></relations><xColors><color>#FABB00</color><color>#C9D34C</color><color>#FFDD00</color><color>rgb(220, 50, 0)</color><color>rgb(112, 103, 135)</color></xColors><yColors></yColors></custom></entity>",
                                                                 "root": true
                                                             }
                                                        """
                                            )
                                    }
                            )
                    ),
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."
                    ),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
                    ),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
                    ),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact Example Vendor Support if you are using a hosted service.")
            }
    )
    public Response createPluginData(
            @Parameter(
                    description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("repositoryId") UUID repositoryUuid,
            @Context UriInfo uriInfo,
            MtbPluginDataDto dto) {

        // Creates an item in a repository from a JSON DTO and answers with the created DTO. The
        // access check runs before validation, so a caller without access gets 403 even when the
        // body is malformed.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }

        // The create validator returns a result object rather than throwing. On failure its
        // ready-made response is returned unchanged, and the bean is never called.
        RequestValidation validation = PluginDataValidator.validateCreatePluginData(dto);
        if (validation.failed()) {
            return validation.response();
        }

        // Everything that touches storage sits inside this try, so any bean failure becomes a
        // response instead of escaping the method.
        try {
            // What goes back to the client is the DTO the bean returns, not the request DTO.
            MtbPluginDataDto createdDto = pluginDataBean.createPluginData(repositoryUuid, dto);
            // CreatedResponse is given the request URI and a supplier that reads the UUID from the
            // created DTO, which identifies the new item. The annotation documents the result as
            // 201 with the DTO as its body.
            return CreatedResponse.entity(createdDto)
                    .uriInfo(uriInfo)
                    .id(DtoUtils.idSupplier(createdDto, MtbPluginDataDto::getUuid))
                    .build();
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the bean is treated as a client error, and its
            // message is returned in the 400 body. This catch must come before the general one,
            // because Java rejects a catch that can never be reached after a catch of its
            // supertype.
            return ApiErrorResponse.badRequest(e.getMessage());
        } catch (Exception e) {
            // Any other exception is logged with its message only, without the stack trace, and
            // the caller gets a generic 500 with no detail.
            logger.severe("Error creating pluginData: " + e.getMessage());
            return ApiErrorResponse.internalServerError();
        }
    }

    /*
        PATCH
     */
    @PATCH
    @Path("{pluginDataId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "updatePluginData",
            tags = {"Plugin data"},
            summary = "Update an existing plugin data partially",
            description = "Applies a partial update to an existing plugin data. " +
                    "Only fields provided in the request body will be updated.",
            requestBody = @RequestBody(
                    description = "Plugin data fields to update.",
                    required = true,
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = MtbPluginDataDto.class),
                            examples = {
                                    @ExampleObject(
                                            name = "Default",
                                            value = """
                                                        {
                                                              "content": "SGVsbG8gd29ybGQh",
                                                              "textContent": "<?xml version=\\"1.0\\" ?><entity><annotated><field-value name=\\"yQueryGrouping\\"></field-value><field-value name=\\"xList\\" value=\\"38d32154-011d-4216-bdbf-54d2ba5f2171\\"></field-value><field-value name=\\"yList\\" value=\\"beddff7f-2e39-4858-99d1-3829ed0b25fb\\"></field-value><field-value name=\\"hideEmpty\\" value=\\"true\\"></field-value><field-value name=\\"uuid\\" value=\\"89dd34f3-85ba-4870-a0ea-349682b74094\\"></field-value><field-value name=\\"xQueryGrouping\\" value=\\"MODEL\\"></field-value></annotated><custom><titles><title value=\\"Responsibility matrix\\" language=\\"b030a9f8-a89c-41c4-a972-0da5763c4d95\\"></title></titles><relations><relation type=\\"RELATIONS\\" icon-en_GB=\\"A\\" icon=\\"A\\" default-icon=\\"false\\" edgeType=\\"RACI_ACCOUNTABLE\\"></relation><relation type=\\"RELATIONS\\" icon-en_GB=\\"R\\" icon=\\"R\\" default-icon=\\"false\\" edgeType=\\"RACI_RESPONSIBLE\\"></relation><relation type=\\"RELATIONS\\" icon-en_GB=\\"C\\" icon=\\"C\\" default-icon=\\"false\\" edgeType=\\"RACI_CONSULTANT\\"></relation><relation type=\\"RELATIONS\\" icon-en_GB=\\"I\\" icon=\\"I\\" default-icon=\\"false\\" edgeType=\\"RACI_INFORMED\\"></relation></relations><xColors><color>#FABB00</color><color>#C9D34C</color><color>#FFDD00</color><color>rgb(220, 50, 0)</color><color>rgb(112, 103, 135)</color></xColors><yColors></yColors></custom></entity>"
                                                          }
                                                """
                                    ),
                                    @ExampleObject(
                                            name = "Update only content",
                                            value = """
                                                {
                                                    "content": "SGVsbG8gd29ybGQh"
                                                }
                                                """
                                    ),
                                    @ExampleObject(
                                            name = "update only text content",
                                            value = """
                                                {
                                                    "textContent": "<?xml version=\\"1.0\\" ?><entity><annotated><field-value name=\\"yQueryGrouping\\"></field-value><field-value name=\\"xList\\" value=\\"38d32154-011d-4216-bdbf-54d2ba5f2171\\"></field-value><field-value name=\\"yList\\" value=\\"beddff7f-2e39-4858-99d1-3829ed0b25fb\\"></field-value><field-value name=\\"hideEmpty\\" value=\\"true\\"></field-value><field-value name=\\"uuid\\" value=\\"89dd34f3-85ba-4870-a0ea-349682b74094\\"></field-value><field-value name=\\"xQueryGrouping\\" value=\\"MODEL\\"></field-value></annotated><custom><titles><title value=\\"Responsibility matrix\\" language=\\"b030a9f8-a89c-41c4-a972-0da5763c4d95\\"></title></titles><relations><relation type=\\"RELATIONS\\" icon-en_GB=\\"A\\" icon=\\"A\\" default-icon=\\"false\\" edgeType=\\"RACI_ACCOUNTABLE\\"></relation><relation type=\\"RELATIONS\\" icon-en_GB=\\"R\\" icon=\\"R\\" default-icon=\\"false\\" edgeType=\\"RACI_RESPONSIBLE\\"></relation><relation type=\\"RELATIONS\\" icon-en_GB=\\"C\\" icon=\\"C\\" default-icon=\\"false\\" edgeType=\\"RACI_CONSULTANT\\"></relation><relation type=\\"RELATIONS\\" icon-en_GB=\\"I\\" icon=\\"I\\" default-icon=\\"false\\" edgeType=\\"RACI_INFORMED\\"></relation></relations><xColors><color>#FABB00</color><color>#C9D34C</color><color>#FFDD00</color><color>rgb(220, 50, 0)</color><color>rgb(112, 103, 135)</color></xColors><yColors></yColors></custom></entity>"
                                                }
                                                """
                                    )
                            }
                    )
            ),
            responses = {
                    @ApiResponse(responseCode = "200", description = "A resource object is returned."),
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."
                    ),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
                    ),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
                    ),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact Example Vendor Support if you are using a hosted service.")
            }
    )
    public Response updatePluginData(
            @Parameter(
                    description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(
                    description = "The UUID of the plugin data.",
                    example = "e5cbac72-b6b4-4193-a421-a61033e474b3",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("pluginDataId") UUID pluginDataUuid,
            MtbPluginDataDto dto
    ) {
        // Partially updates one item. According to the operation description, only the fields
        // present in the body change. The order matches create: access check, validation with the
        // update rules, then a bean call with the repository UUID, the item UUID and the DTO.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }

        // The update validator is separate from the create validator, so a body valid for one need
        // not be valid for the other. A failed result is returned as is.
        RequestValidation validation = PluginDataValidator.validateUpdatePluginData(dto);
        if (validation.failed()) {
            return validation.response();
        }

        // As in create, the try covers only the bean call, so validation failures above never
        // reach these catch blocks.
        try {
            // Unlike create, the bean result is not used. This method does no lookup, so a missing
            // item is reported only through whatever the bean throws.
            pluginDataBean.updatePluginData(repositoryUuid, pluginDataUuid, dto);
            // Success gives 200 with no body, so a client must read the item again to see the
            // stored values.
            return Response.ok().build();
        } catch (IllegalArgumentException e) {
            // Bean argument errors become 400 with the exception message as the body. The ordering
            // rule for the catches is the same as in create.
            return ApiErrorResponse.badRequest(e.getMessage());
        } catch (Exception e) {
            // Other failures are logged with their message only and answered with a generic 500.
            logger.severe("Error updating pluginData: " + e.getMessage());
            return ApiErrorResponse.internalServerError();
        }
    }


    /*
        DELETE
     */
    @DELETE
    @Path("{pluginDataId}")
    @Operation(
            operationId = "deletePluginData",
            tags = {"Plugin data"},
            summary = "Delete plugin data",
            description = "Deletes a specific plugin data from a repository.",
            responses = {
                    @ApiResponse(
                            responseCode = "204",
                            description = "No Content. Server successfully processed the request but returned no content."
                    ),
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."
                    ),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."
                    ),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
                    ),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact Example Vendor Support if you are using a hosted service.")
            }
    )
    public Response deletePluginData(
            @Parameter(
                    description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(
                    description = "The UUID of the plugin data.",
                    example = "e5cbac72-b6b4-4193-a421-a61033e474b3",
                    schema = @Schema(type = "string", format = "uuid")
            )
            @PathParam("pluginDataId") UUID pluginDataUuid
    ) {
        // Deletes one item after the access check. There is no body, so there is no validation
        // step, and success gives 204.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }
        // The try covers only the bean call, so a 403 from the access check above is never logged.
        try {
            // Repository UUID first, item UUID second. This method does no lookup of its own, so a
            // missing item becomes 400 or 500 depending on the exception type the bean throws.
            pluginDataBean.deletePluginData(repositoryUuid, pluginDataUuid);
            return Response.noContent().build();
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the bean becomes 400 with its message. It must stay
            // above the general catch, as in create.
            return ApiErrorResponse.badRequest(e.getMessage());
        } catch (Exception e) {
            // Any other exception is logged with its message only and answered with a generic 500.
            logger.severe("Error deleting pluginData: " + e.getMessage());
            return ApiErrorResponse.internalServerError();
        }
    }
}
