/*
 * Exposes REST endpoints for the plugin data attached to one symbol inside one repository, under
 * repositories/{repositoryId}/symbols/{symbolId}/plugin-data. The constructor registers which
 * PluginDataEntity attributes a read can return and how some of them are renamed or transformed.
 * The two GET methods do no work of their own: they rebuild the request path as a string and pass
 * it to QueryBean together with the field selection, paging, sorting and filter parameters. POST,
 * PATCH and DELETE all follow one fixed order: a repository access check through AccessBean, then
 * DTO validation where there is a body, then the change through PluginDataBean, then a response
 * built from fixed statuses or from the DTO the bean returns.
 */
package se.pelrabex.mt.backend.web.resources;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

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

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.dto.MtbPluginDataDto;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.PluginDataBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.ejb.beans.SymbolBean;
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
 * The role restriction sits at class level, so it covers every method here, reads included. The
 * write methods add a per-repository check through accessBean on top of it; neither check replaces
 * the other.
 */
@ApiNode("plugin-data")
@Path("repositories/{repositoryId}/symbols/{symbolId}/plugin-data")
@RolesAllowed({"admin", "user", "application"})
public class SymbolPluginDataResource extends AbstractApiResource<PluginDataEntity> {

    // Links a plugin data row to its symbol and is handed to the superclass as the parent
    // relation. Its value type is a wildcard, which is why the constructor has to cast it to the
    // raw Attribute.
    private static final SingularAttribute<PluginDataEntity, ?> parentRelationAttribute = PluginDataEntity_.symbolEntity;
    private static final XmlMapper xmlMapper = new XmlMapper();
    // Injected per request by JAX-RS. Both GET methods pass it to queryBean, and neither GET
    // method calls accessBean itself.
    @Context
    private SecurityContext securityContext;
    @Context
    private UriInfo uriInfo;
    // Handles both reads. It receives the rebuilt path plus all selection and list values and
    // builds the whole Response, so the GET methods return its result unchanged.
    @Inject
    private QueryBean queryBean;
    @Inject
    private RepositoryBean repositoryBean;
    @Inject
    private SymbolBean symbolBean;
    // Carries out create, update and delete. This class only checks repository access and
    // validates the DTO before each call, then passes the repository, symbol and plugin data ids
    // on exactly as bound from the path.
    @Inject
    private PluginDataBean pluginDataBean;
    // The servlet request behind the current call. On reads it is forwarded to queryBean together
    // with the security context.
    @Inject
    private HttpServletRequest httpRequest;
    // Decides per repository whether the caller may write. It is only ever asked about the
    // repository id, never about the symbol or the plugin data id.
    @Inject
    private AccessBean accessBean;
    // Because it is static, it is built once at class load and is already set when the constructor
    // passes it to super and to addAttribute. It serves both as the identifier attribute of the
    // resource and as one of its selectable fields, and it is the only attribute here built with
    // withMandatory(true).
    private static final ResourceSingularAttribute<PluginDataEntity, String> uuidAttribute = AttributeFactory.create(PluginDataEntity_.uuid).withMandatory(true).build();

    // Every instance registers the same attribute set, and that set decides what the list and
    // single reads can return. A field that is added to the entity does not appear in responses
    // until it is registered here.
    public SymbolPluginDataResource() {
        // The raw cast is needed because the parent attribute is typed with a wildcard. It is
        // sound only because its declared type ties it to PluginDataEntity, the same entity class
        // passed as the first argument.
        super(PluginDataEntity.class, uuidAttribute, (Attribute) parentRelationAttribute);
        // The uuid attribute is registered as a returnable field in addition to serving as the
        // identifier given to super, so it can appear in response bodies as in the examples.
        addAttribute(uuidAttribute);
        // plugin, key and root are registered without a name or a result transformation, so they
        // are returned as read from the entity.
        addAttribute(AttributeFactory.create(PluginDataEntity_.plugin).build());
        addAttribute(AttributeFactory.create(PluginDataEntity_.key).build());
        addAttribute(AttributeFactory.create(PluginDataEntity_.root).build());
        // The children collection is joined back through PluginRelationEntity_.parentEntity and
        // exposed under the name relations. Each relation carries the child's plugin together with
        // strong, relationType and position, and the whole result goes through
        // Transforms.transformRelations before output. A new relation field only shows up once it
        // is added to withAttributes here.
        addAttribute(
                AttributeFactory.create(PluginDataEntity_.children, PluginRelationEntity_.parentEntity)
                        .withResultTransformation(Transforms::transformRelations)
                        .withName("relations")
                        .withAttributes(
                                AttributeFactory.create(PluginRelationEntity_.childEntity).withAttributes(AttributeFactory.create(PluginDataEntity_.plugin).build()).build(),
                                AttributeFactory.create(PluginRelationEntity_.strong).build(),
                                AttributeFactory.create(PluginRelationEntity_.relationType).build(),
                                AttributeFactory.create(PluginRelationEntity_.position).build()
                        )
                        .build());
        // content passes through Transforms.base64Encode before output, so clients receive it as a
        // base64 string, which is the form the examples show for both reads and writes.
        addAttribute(AttributeFactory.create(PluginDataEntity_.content).withResultTransformation(Transforms::base64Encode).build());
        // textContent has no transformation, so text such as the XML in the examples comes back as
        // the entity holds it.
        addAttribute(AttributeFactory.create(PluginDataEntity_.textContent).build());

    }

    // Lists the plugin data of one symbol. Field selection comes from
    // AttributeSelectionParameters, and paging, sorting and filtering come from
    // ResourceListParameters. Both path ids are bound as String, so they are never parsed as UUIDs
    // here and reach the query path exactly as sent.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "getSymbolPluginDataList",
            tags = {"Plugin data"},
            summary = "List symbol plugin data",
            description = """
                    Retrieve all symbol plugin data list for a repository""",
            responses = {
                    @ApiResponse(responseCode = "200", description = "A list of resource objects is returned.", content = @Content(mediaType = "application/json", examples = @ExampleObject("""
                                {
                                     "startAt": 0,
                                     "maxResults": 10,
                                     "total": 1,
                                     "data": [
                                         {
                                             "uuid": "3b3b576f-986f-43d8-af19-ea76efa57eb9",
                                             "plugin": "c46db74c-0604-43fe-8a4b-07e567bcd175",
                                             "key": "mt.docs",
                                             "root": true,
                                             "relations": [
                                                 {}
                                             ],
                                             "content": "SGVsbG8gd29ybGQh",
                                             "textContent": "<?xml version=\\"1.0\\" ?><entity><annotated><field-value name=\\"yQueryGrouping\\"></field-value><field-value name=\\"xList\\" value=\\"38d32154-011d-4216-bdbf-54d2ba5f2171\\"></field-value><field-value name=\\"yList\\" value=\\"beddff7f-2e39-4858-99d1-3829ed0b25fb\\"></field-value><field-value name=\\"hideEmpty\\" value=\\"true\\"></field-value><field-value name=\\"uuid\\" value=\\"89dd34f3-85ba-4870-a0ea-349682b74094\\"></field-value><field-value name=\\"xQueryGrouping\\" value=\\"MODEL\\"></field-value></annotated><custom><titles><title value=\\"Responsibility matrix\\" language=\\"b030a9f8-a89c-41c4-a972-0da5763c4d95\\"></title></titles><relations><relation type=\\"RELATIONS\\" icon-en_GB=\\"A\\" icon=\\"A\\" default-icon=\\"false\\" edgeType=\\"RACI_ACCOUNTABLE\\"></relation><relation type=\\"RELATIONS\\" icon-en_GB=\\"R\\" icon=\\"R\\" default-icon=\\"false\\" edgeType=\\"RACI_RESPONSIBLE\\"></relation><relation type=\\"RELATIONS\\" icon-en_GB=\\"C\\" icon=\\"C\\" default-icon=\\"false\\" edgeType=\\"RACI_CONSULTANT\\"></relation><relation type=\\"RELATIONS\\" icon-en_GB=\\"I\\" icon=\\"I\\" default-icon=\\"false\\" edgeType=\\"RACI_INFORMED\\"></relation></relations><xColors><color>#FABB00</color><color>#C9D34C</color><color>#FFDD00</color><color>rgb(220, 50, 0)</color><color>rgb(112, 103, 135)</color></xColors><yColors></yColors></custom></entity>"
                                         }
                                     ]
                                 }
                            """), schema = @Schema(ref = "#/components/schemas/AttachedPluginDataPage"))),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service.")
            }
    )
    public Response getPluginDatas(
            @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid"))
            @PathParam("repositoryId")
            String repositoryUuid,
            @Parameter(description = "The UUID of the symbol.",
                    schema = @Schema(type = "string", format = "uuid"))
            @PathParam("symbolId")
            String symbolUuid,
            @BeanParam AttributeSelectionParameters selectionParameters,
            @BeanParam ResourceListParameters listParameters,
            @Context UriInfo uriInfo) {
        // The string repeats the class @Path template with the ids filled in: repositoryId r1 and
        // symbolId s1 give repositories/r1/symbols/s1/plugin-data. An absent projection becomes
        // null rather than an enum name, an absent field list becomes null, and the six list
        // values are passed on without any check in this method.
        return queryBean.getResources(
                "repositories/%s/symbols/%s/plugin-data".formatted(repositoryUuid, symbolUuid),
                selectionParameters.getProjection().map(Enum::name).orElse(null),
                selectionParameters.getFields().orElse(null),
                listParameters.getStartAt(), listParameters.getMaxResults(),
                listParameters.getSortBy(), listParameters.getAscending(),
                listParameters.getFilter(), listParameters.getFilterFields(),
                uriInfo, securityContext, httpRequest);
    }

    // Returns one plugin data item. repositoryId and pluginDataId are bound as UUID, so a value
    // JAX-RS cannot convert stops the request with a 404 before the method runs. symbolId stays a
    // String and is used as sent.
    @GET
    @Path("{pluginDataId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "getSymbolPluginData",
            tags = {"Plugin data"},
            summary = "Get plugin data",
            description = """
                    Retrieve a specific plugin data for a repository""",
            responses = {
                    @ApiResponse(responseCode = "200", description = "A resource object is returned.", content = @Content(mediaType = "application/json", examples = @ExampleObject("""
                                {
                                    "uuid": "3b3b576f-986f-43d8-af19-ea76efa57eb9",
                                    "plugin": "c46db74c-0604-43fe-8a4b-07e567bcd175",
                                    "key": "mt.docs",
                                    "root": true,
                                    "relations": [
                                        {}
                                    ],
                                    "content": "SGVsbG8gd29ybGQh",
                                    "textContent": "<?xml version=\\"1.0\\" ?><entity><annotated><field-value name=\\"yQueryGrouping\\"></field-value><field-value name=\\"xList\\" value=\\"38d32154-011d-4216-bdbf-54d2ba5f2171\\"></field-value><field-value name=\\"yList\\" value=\\"beddff7f-2e39-4858-99d1-3829ed0b25fb\\"></field-value><field-value name=\\"hideEmpty\\" value=\\"true\\"></field-value><field-value name=\\"uuid\\" value=\\"89dd34f3-85ba-4870-a0ea-349682b74094\\"></field-value><field-value name=\\"xQueryGrouping\\" value=\\"MODEL\\"></field-value></annotated><custom><titles><title value=\\"Responsibility matrix\\" language=\\"b030a9f8-a89c-41c4-a972-0da5763c4d95\\"></title></titles><relations><relation type=\\"RELATIONS\\" icon-en_GB=\\"A\\" icon=\\"A\\" default-icon=\\"false\\" edgeType=\\"RACI_ACCOUNTABLE\\"></relation><relation type=\\"RELATIONS\\" icon-en_GB=\\"R\\" icon=\\"R\\" default-icon=\\"false\\" edgeType=\\"RACI_RESPONSIBLE\\"></relation><relation type=\\"RELATIONS\\" icon-en_GB=\\"C\\" icon=\\"C\\" default-icon=\\"false\\" edgeType=\\"RACI_CONSULTANT\\"></relation><relation type=\\"RELATIONS\\" icon-en_GB=\\"I\\" icon=\\"I\\" default-icon=\\"false\\" edgeType=\\"RACI_INFORMED\\"></relation></relations><xColors><color>#FABB00</color><color>#C9D34C</color><color>#FFDD00</color><color>rgb(220, 50, 0)</color><color>rgb(112, 103, 135)</color></xColors><yColors></yColors></custom></entity>"
                                }
                            """), schema = @Schema(ref = "#/components/schemas/AttachedPluginDataView"))),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service.")
            }
    )
    public Response getPluginData(
            @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid"))
            @PathParam("repositoryId")
            UUID repositoryUuid,
            @Parameter(description = "The UUID of the symbol.",
                    schema = @Schema(type = "string", format = "uuid"))
            @PathParam("symbolId")
            String symbolUuid,
            @Parameter(description = "The UUID of the plugin data.", example = "9edfd181-1ff4-4d05-871f-7bc3cbda5e34",
                    schema = @Schema(type = "string", format = "uuid"))
            @PathParam("pluginDataId")
            UUID pluginDataUuid,
            @BeanParam AttributeSelectionParameters selectionParameters,
            @Context UriInfo uriInfo) {
        // Formatting a UUID uses its canonical lowercase text, so a repositoryId sent in uppercase
        // hex appears lowercased in this path, while the String symbolId keeps its original case.
        // As in the list call, an absent projection or field list becomes null.
        return queryBean.getSingleResource(
                "repositories/%s/symbols/%s/plugin-data/%s".formatted(repositoryUuid, symbolUuid, pluginDataUuid),
                selectionParameters.getProjection().map(Enum::name).orElse(null),
                selectionParameters.getFields().orElse(null),
                uriInfo, securityContext, httpRequest);
    }

    // Creates plugin data on a symbol from the JSON body. The response carries the DTO that the
    // bean returns rather than the request DTO, so the uuid used for the created id comes from the
    // stored record and not from the client.
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "createSymbolPluginData",
            tags = {"Plugin data"},
            summary = "Create plugin data for a symbol",
            description = """
                    Create a specific plugin data for a symbol in a repository""",
            responses = {
                    @ApiResponse(
                            responseCode = "201",
                            description = "Created. Request has been successfully created",
                            content = @Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    examples = @ExampleObject(value = """
                                            {
                                                 "uuid": "3b3b576f-986f-43d8-af19-ea76efa57eb9",
                                                 "plugin": "c46db74c-0604-43fe-8a4b-07e567bcd175",
                                                 "key": "mt.docs",
                                                 "content": "SGVsbG8gd29ybGQh",
                                                 "textContent": "<?xml version=\\"1.0\\" ?><entity><annotated><field-value name=\\"yQueryGrouping\\"></field-value><field-value name=\\"xList\\" value=\\"38d32154-011d-4216-bdbf-54d2ba5f2171\\"></field-value><field-value name=\\"yList\\" value=\\"beddff7f-2e39-4858-99d1-3829ed0b25fb\\"></field-value><field-value name=\\"hideEmpty\\" value=\\"true\\"></field-value><field-value name=\\"uuid\\" value=\\"89dd34f3-85ba-4870-a0ea-349682b74094\\"></field-value><field-value name=\\"xQueryGrouping\\" value=\\"MODEL\\"></field-value></annotated><custom><titles><title value=\\"Responsibility matrix\\" language=\\"b030a9f8-a89c-41c4-a972-0da5763c4d95\\"></title></titles><relations><relation type=\\"RELATIONS\\" icon-en_GB=\\"A\\" icon=\\"A\\" default-icon=\\"false\\" edgeType=\\"RACI_ACCOUNTABLE\\"></relation><relation type=\\"RELATIONS\\" icon-en_GB=\\"R\\" icon=\\"R\\" default-icon=\\"false\\" edgeType=\\"RACI_RESPONSIBLE\\"></relation><relation type=\\"RELATIONS\\" icon-en_GB=\\"C\\" icon=\\"C\\" default-icon=\\"false\\" edgeType=\\"RACI_CONSULTANT\\"></relation><relation type=\\"RELATIONS\\" icon-en_GB=\\"I\\" icon=\\"I\\" default-icon=\\"false\\" edgeType=\\"RACI_INFORMED\\"></relation></relations><xColors><color>#FABB00</color><color>#C9D34C</color><color>#FFDD00</color><color>rgb(220, 50, 0)</color><color>rgb(112, 103, 135)</color></xColors><yColors></yColors></custom></entity>",
                                                 "root": true
                                             }
                                            """),
                                    schema = @Schema(implementation = MtbPluginDataDto.class)
                            )
                    ),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service.")
            }
    )
    public Response createSymbolPluginData(
            @RequestBody(
                    required = true,
                    description = "Plugin data",
                    content = @Content(
                            schema = @Schema(implementation = MtbPluginDataDto.class),
                            mediaType = MediaType.APPLICATION_JSON,
                            examples = @ExampleObject(
                                    value = """
                                            {
                                                "plugin" : "b99b8cc4-cedb-486d-96b3-98ad34fc0408",
                                                "key" : "query",
                                                "root" : true,
                                                "content": "binary data",
                                                "textContent": "TEXT"
                                            }
                                            """)
                    )
            )
            MtbPluginDataDto dto,
            @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid"))
            @PathParam("repositoryId")
            UUID repositoryUuid,
            @Parameter(description = "The UUID of the symbol.", example = "674820b3-3317-4786-86f4-f8a8ea660a1a",
                    schema = @Schema(type = "string", format = "uuid"))
            @PathParam("symbolId") UUID symbolUuid,
            @Context UriInfo uriInfo) {

        // Access is checked before validation, so a caller without access to the repository gets
        // 403 and learns nothing about what is wrong with the body. Only the repository id is
        // checked here.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }

        // Validation looks at the body alone and runs before any write, so a failing DTO never
        // reaches pluginDataBean. The create rules are kept separate from the update rules used by
        // the PATCH method.
        RequestValidation validation = PluginDataValidator.validateCreatePluginData(dto);
        if (validation.failed()) {
            // The validation result builds its own error response, which is returned without
            // change.
            return validation.response();
        }

        // No exception handling here: whatever the bean throws propagates out of this method, and
        // no created response is built.
        MtbPluginDataDto responseDto = pluginDataBean.createSymbolPluginData(repositoryUuid, symbolUuid, dto);

        // The id for the created response is read from the returned DTO through
        // DtoUtils.idSupplier with getUuid, and the request's uriInfo is handed to the same
        // builder along with it.
        return CreatedResponse.entity(responseDto)
                .uriInfo(uriInfo)
                .id(DtoUtils.idSupplier(responseDto, MtbPluginDataDto::getUuid))
                .build();

    }

    // Updates one plugin data item. It has no @Produces and answers 200 with an empty body, so a
    // client has to GET the item to see the stored result. The body is documented through the
    // requestBody of the Operation rather than on the parameter.
    @PATCH
    @Path("{pluginDataId}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "updateSymbolPluginData",
            tags = {"Plugin data"},
            summary = "Update plugin data for a symbol",
            description = """
                    Update a specific plugin data for a symbol in a repository""",
            requestBody = @RequestBody(
                    required = true,
                    description = "Plugin data",
                    content = @Content(
                            schema = @Schema(implementation = MtbPluginDataDto.class),
                            mediaType = MediaType.APPLICATION_JSON,
                            examples = {
                                    @ExampleObject(
                                            name = "Update content only",
                                            value = """
                                                        {
                                                            "content": "SGVsbG8gd29ybGQh"
                                                        }
                                                """
                                    ),
                                    @ExampleObject(
                                            name = "Update textContent only",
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
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service.")
            }
    )
    public Response updateSymbolPluginData(
            MtbPluginDataDto dto,
            @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid"))
            @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(description = "The UUID of the symbol.", example = "674820b3-3317-4786-86f4-f8a8ea660a1a",
                    schema = @Schema(type = "string", format = "uuid"))
            @PathParam("symbolId") UUID symbolUuid,
            @Parameter(description = "The UUID of the plugin data.", example = "9edfd181-1ff4-4d05-871f-7bc3cbda5e34",
                    schema = @Schema(type = "string", format = "uuid"))
            @PathParam("pluginDataId") UUID pluginDataUuid) {

        // Same order as create: repository access first, then validation, then the write. symbolId
        // and pluginDataId are not checked here and go straight to the bean.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }

        // Uses the update rule set, which is separate from the create rules. The documented
        // examples send only content or only textContent.
        RequestValidation validation = PluginDataValidator.validateUpdatePluginData(dto);
        // A failed check returns the validation response and skips the write.
        if (validation.failed()) {
            return validation.response();
        }

        // Nothing from this call is used for the response. An exception from the bean propagates,
        // and the 200 below is never reached.
        pluginDataBean.updateSymbolPluginData(repositoryUuid, symbolUuid, pluginDataUuid, dto);
        // 200 with no entity, which matches the response list documenting no body for success.
        return Response.ok().build();
    }

    // Deletes one plugin data item. Because there is no request body there is no validation step,
    // only the repository access check.
    @DELETE
    @Path("{pluginDataId}")
    @Operation(
            operationId = "deleteSymbolPluginData",
            tags = {"Plugin data"},
            summary = "Delete plugin data for a symbol",
            description = """
                    Delete a specific plugin data for a symbol in a repository""",
            responses = {
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service.")
            }
    )
    public Response deleteSymbolPluginData(
            @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid"))
            @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(description = "The UUID of the symbol.", example = "674820b3-3317-4786-86f4-f8a8ea660a1a",
                    schema = @Schema(type = "string", format = "uuid"))
            @PathParam("symbolId") UUID symbolUuid,
            @Parameter(description = "The UUID of the plugin data.", example = "9edfd181-1ff4-4d05-871f-7bc3cbda5e34",
                    schema = @Schema(type = "string", format = "uuid"))
            @PathParam("pluginDataId") UUID pluginDataUuid) {
        // Checked before the bean is called, so nothing is deleted for a repository the caller may
        // not access. The symbol and plugin data ids are not checked here.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }
        // The three ids are passed as bound from the path, and the bean alone decides what is
        // removed.
        pluginDataBean.deleteSymbolPluginData(repositoryUuid, symbolUuid, pluginDataUuid);
        // The status is fixed at 204 No Content once the bean call returns. If the bean throws,
        // the exception propagates instead of this response being sent.
        return Response.status(Response.Status.NO_CONTENT).build();
    }
}
