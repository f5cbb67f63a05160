/*
 * Serves stored color schemes as a read-only JSON REST resource with one list endpoint and one
 * single-item endpoint. The constructor builds the attribute model once per instance. It decides
 * which ColorSchemeEntity fields may appear in a result and under which JSON keys, and it converts
 * the stored scheme data into a structured DTO. Neither GET handler queries anything itself. Each
 * one unpacks the request's selection and list parameters into plain values and passes them, with
 * the injected security context and servlet request, to the shared QueryBean. The handler then
 * returns that Response as it is. The large @Operation blocks are OpenAPI documentation with
 * example payloads and have no effect on the data returned at runtime.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.dto.MtbColorSchemeDataDto;
import se.pelrabex.mt.backend.web.db.entities.ColorSchemeEntity;
import se.pelrabex.mt.backend.web.db.entities.ColorSchemeEntity_;

import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static se.pelrabex.jpaqueryframework.ejb.AttributeFactory.create;
import static se.pelrabex.mt.backend.web.utils.Transforms.xmlToDto;

@ApiNode("color-schemes")
@Path("/color-schemes")
@RolesAllowed({"admin", "user", "application"})
public class ColorSchemesResource extends AbstractApiResource<ColorSchemeEntity> {

    // Key attribute of this resource. It has to be static because the constructor passes it to
    // super(...), and an argument to a superclass constructor cannot refer to an instance field.
    // It is built once and shared, so the identical object serves as the key given to the
    // superclass and as the entry registered in the attribute list. withMandatory(true) marks it
    // as mandatory in the framework's attribute model.
    private static final ResourceSingularAttribute<ColorSchemeEntity, String> uuidAttribute =
                                create(ColorSchemeEntity_.uuid).withMandatory(true).build();

    // Injected by JAX-RS for the current request. This class never reads it and only forwards it
    // to both QueryBean calls as the caller's security context.
    @Context
    private SecurityContext securityContext;

    // CDI-injected servlet request. Like the security context, it is only forwarded to QueryBean
    // and nothing is read from it here.
    @Inject
    private HttpServletRequest httpRequest;

    // Shared query service that receives every paging, sorting, filter and selection input from
    // both endpoints. Its Response is returned directly, so status codes and body shape are
    // decided there, not in this class.
    @Inject
    private QueryBean queryBean;

    // Each addAttribute call wraps one JPA metamodel attribute of ColorSchemeEntity in a
    // ResourceSingularAttribute. Where needed, it adds a public name or an output transformation
    // through the builder before build().
    public ColorSchemesResource() {
        // Gives the superclass the entity class and the static uuidAttribute as the key attribute
        // of this resource.
        super(ColorSchemeEntity.class, uuidAttribute);
        // Registers the same uuid attribute object for output as well. It has no withName call,
        // and the examples show it under the key "uuid".
        addAttribute(uuidAttribute);
        // title is exposed under its metamodel name with no mandatory flag and no transformation,
        // so the stored value is returned as it is.
        addAttribute(create(ColorSchemeEntity_.title).build());
        // withName("default") publishes the defaultColorScheme field under the JSON key "default",
        // as in the examples ("default": false). Changing this name changes the key that clients
        // receive.
        addAttribute(create(ColorSchemeEntity_.defaultColorScheme).withName("default").build());
        // schemeData is exposed under the key "content" and passed through xmlToDto with
        // MtbColorSchemeDataDto.class before output. As a result, JSON clients receive a nested
        // object rather than the stored string; in the examples that is the object holding
        // "symbol", "border", "relation-stroke" and "plugin-friendly". This line calls
        // AttributeFactory.create by its full name, which is the same method as the statically
        // imported create used above.
        addAttribute(AttributeFactory.create(ColorSchemeEntity_.schemeData)
                .withResultTransformation(xmlString -> xmlToDto(xmlString, MtbColorSchemeDataDto.class))
                .withName("content")
                .build());
    }

    // List endpoint, GET on the class path, returning one page of color schemes. The @Operation
    // block names the operation getColorSchemes and points the 200 response at the ColorSchemePage
    // schema. It embeds an example page with the startAt, maxResults, total and data envelope and
    // lists the 400, 401, 403 and 500 responses. None of these annotations runs at request time.
    // The colon-separated style strings in the example are sample text and are not parsed anywhere
    // in this class.
    @GET
    @Produces(APPLICATION_JSON)
    @Operation(operationId = "getColorSchemes",
            tags = "Color schemes",
            summary = "List color schemes",
            description = "Retrieve all color schemes",
            responses = {
                @ApiResponse(
                    responseCode = "200",
                    description = "A list of resource objects is returned.",
                    content = @Content(
                            schema = @Schema(ref = "#/components/schemas/ColorSchemePage"),
                            mediaType = APPLICATION_JSON,
                            examples =
                                    @ExampleObject(value = """
                                        {
                                            "startAt": 0,
                                            "maxResults": 10,
                                            "total": 1,
                                            "data": [
                                                {
                                                    "uuid": "0260e58f-0dae-4126-b3ee-11a1228231c0",
                                                    "title": "CS_01",
                                                    "default": false,
                                                    "content": {
                                                        "symbol": null,
                                                        "border": [
                                                            {
                                                                "key": "INDIVIDUAL_UNISEX",
                                                                "style": "009292:1.0:1:1:1.0:0.0:"
                                                            },
                                                            {
                                                                "key": "ORGANISATION_ORGANISATION",
                                                                "style": "efb70f:1.0:1:1:1.0:0.0:"
                                                            },
                                                            {
                                                                "key": "PROCESS_PROCESS",
                                                                "style": "cecabf:1.0:1:1:1.0:0.0:"
                                                            },
                                                            {
                                                                "key": "JOIN_JOIN",
                                                                "style": "49adb8:1.0:1:1:1.0:0.0:"
                                                            },
                                                            {
                                                                "key": "FORUM_FORUM",
                                                                "style": "cecabf:1.0:1:1:1.0:0.0:"
                                                            },
                                                            {
                                                                "key": "ROLE_ROLE",
                                                                "style": "bc5e00:1.0:1:1:1.0:0.0:"
                                                            },
                                                            {
                                                                "key": "POSSIBILITY_POSSIBILITY",
                                                                "style": "8f2f23:1.0:1:1:1.0:0.0:"
                                                            }
                                                        ],
                                                        "relation-stroke": [
                                                            {
                                                                "key": "RACI_ACCOUNTABLE",
                                                                "style": "d25949:null"
                                                            },
                                                            {
                                                                "key": "TRIGGER",
                                                                "style": "787876:null"
                                                            },
                                                            {
                                                                "key": "MANY_TO_MANY",
                                                                "style": "787876:null"
                                                            },
                                                            {
                                                                "key": "IS_USED_BY",
                                                                "style": "ff9326:null"
                                                            },
                                                            {
                                                                "key": "CAN_PLAY",
                                                                "style": "ff9326:null"
                                                            },
                                                            {
                                                                "key": "HANDLES",
                                                                "style": "787876:null"
                                                            }
                                                        ],
                                                        "plugin-friendly": true
                                                    }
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
                        description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."
                ),
                @ApiResponse(
                        responseCode = "500",
                        description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
                )
            }
    )
    public Response getColorSchemes(@BeanParam AttributeSelectionParameters selectionParameters,
                                    @BeanParam ResourceListParameters listParameters,
                                    @Context UriInfo uriInfo) {
        // Turns the two bean parameters into plain arguments for getResources. A missing
        // projection or field list becomes null. A present projection is sent as the name of its
        // enum constant, so the constant DEFAULT is sent as "DEFAULT". startAt, maxResults,
        // sortBy, ascending, filter and filterFields are passed on unchecked, which means any
        // defaults or validation for them come from ResourceListParameters or QueryBean. UriInfo,
        // the security context and the servlet request travel with them.
        return queryBean.getResources("color-schemes", selectionParameters.getProjection().map(Enum::name).orElse(null),
                selectionParameters.getFields().orElse(null), listParameters.getStartAt(),
                listParameters.getMaxResults(), listParameters.getSortBy(), listParameters.getAscending(),
                listParameters.getFilter(), listParameters.getFilterFields(), uriInfo, securityContext, httpRequest);
    }

    // Single-item endpoint, GET /color-schemes/{colorSchemeId}. The id is bound as a plain String,
    // so any text in that path segment reaches the handler. The "uuid" format in @Parameter only
    // documents the value and does not validate it. The 404 listed in the annotations is
    // documentation only and is not produced by code in this class.
    @GET
    @Path("{colorSchemeId}")
    @Produces(APPLICATION_JSON)
    @Operation(operationId = "getColorScheme",
            tags = "Color schemes",
            summary = "Get a color scheme",
            description = "Retrieve a specific color scheme",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A resource object is returned.",
                            content = @Content(
                                    schema = @Schema(ref = "#/components/schemas/ColorSchemeView"),
                                    mediaType = APPLICATION_JSON,
                                    examples = @ExampleObject(value = """
                                        {
                                            "uuid": "0260e58f-0dae-4126-b3ee-11a1228231c0",
                                            "title": "CS_01",
                                            "default": false,
                                            "content": {
                                                "symbol": null,
                                                "border": [
                                                    {
                                                        "key": "INDIVIDUAL_UNISEX",
                                                        "style": "009292:1.0:1:1:1.0:0.0:"
                                                    },
                                                    {
                                                        "key": "ORGANISATION_ORGANISATION",
                                                        "style": "efb70f:1.0:1:1:1.0:0.0:"
                                                    },
                                                    {
                                                        "key": "PROCESS_PROCESS",
                                                        "style": "cecabf:1.0:1:1:1.0:0.0:"
                                                    },
                                                    {
                                                        "key": "APPLICATION_COLLABORATION_APPLICATION_COLLABORATION",
                                                        "style": "787876:1.0:1:1:1.0:0.0:"
                                                    },
                                                    {
                                                        "key": "WEAKNESS_WEAKNESS",
                                                        "style": "8f2f23:1.0:1:1:1.0:0.0:"
                                                    },
                                                    {
                                                        "key": "INDIVIDUAL_MAN",
                                                        "style": "009292:1.0:1:1:1.0:0.0:"
                                                    },
                                                    {
                                                        "key": "RISK_RISK",
                                                        "style": "8f2f23:1.0:1:1:1.0:0.0:"
                                                    },
                                                    {
                                                        "key": "LOCATION_LOCATION",
                                                        "style": "007981:1.0:1:1:1.0:0.0:"
                                                    },
                                                    {
                                                        "key": "ACTIVITY_ACTIVITY",
                                                        "style": "5db2bd:1.0:1:1:1.0:0.0:"
                                                    },
                                                    {
                                                        "key": "ADAPTATION_ADAPTATION",
                                                        "style": "787876:1.0:1:1:1.0:0.0:"
                                                    },
                                                    {
                                                        "key": "ARCHIVE_ARCHIVE",
                                                        "style": "cecabf:1.0:1:1:1.0:0.0:"
                                                    },
                                                    {
                                                        "key": "REQUIREMENT_REQUIREMENT",
                                                        "style": "efb70f:1.0:1:1:1.0:0.0:"
                                                    },
                                                    {
                                                        "key": "INDICATOR_GAUGE",
                                                        "style": "78787c:1.0:1:1:1.0:0.0:"
                                                    },
                                                    {
                                                        "key": "APPLICATION_COMPONENT_APPLICATION_COMPONENT",
                                                        "style": "787876:1.0:1:1:1.0:0.0:"
                                                    },
                                                    {
                                                        "key": "INTERESTED_PARTY_INTERESTED_PARTY",
                                                        "style": "ff9326:1.0:1:1:1.0:0.0:"
                                                    },
                                                    {
                                                        "key": "DECISION_AND",
                                                        "style": "49adb8:1.0:1:1:1.0:0.0:"
                                                    },
                                                    {
                                                        "key": "APPLICATION_APPLICATION",
                                                        "style": "787876:1.0:1:1:1.0:0.0:"
                                                    }
                                                ],
                                                "relation-stroke": [
                                                    {
                                                        "key": "RACI_ACCOUNTABLE",
                                                        "style": "d25949:null"
                                                    },
                                                    {
                                                        "key": "BPMN_ASSOCIATION",
                                                        "style": "787876:null"
                                                    },
                                                    {
                                                        "key": "BPMN_MESSAGE_FLOW",
                                                        "style": "787876:null"
                                                    },
                                                    {
                                                        "key": "RACI_RESPONSIBLE",
                                                        "style": "2cadb2:null"
                                                    },
                                                    {
                                                        "key": "BELONGS_TO",
                                                        "style": "787876:null"
                                                    },
                                                    {
                                                        "key": "IS_A_PART_OF",
                                                        "style": "d25949:null"
                                                    },
                                                    {
                                                        "key": "REQUIRES",
                                                        "style": "ff9326:null"
                                                    },
                                                    {
                                                        "key": "DEFINES",
                                                        "style": "787876:null"
                                                    },
                                                    {
                                                        "key": "IS_SITUATED_AT",
                                                        "style": "787876:null"
                                                    },
                                                    {
                                                        "key": "ONE_TO_ONE",
                                                        "style": "787876:null"
                                                    },
                                                    {
                                                        "key": "IS_A_KIND_OF",
                                                        "style": "787876:null"
                                                    },
                                                    {
                                                        "key": "IS_EMPOWERED",
                                                        "style": "d25949:null"
                                                    },
                                                    {
                                                        "key": "IS_USED_BY",
                                                        "style": "ff9326:null"
                                                    },
                                                    {
                                                        "key": "CAN_PLAY",
                                                        "style": "ff9326:null"
                                                    },
                                                    {
                                                        "key": "HANDLES",
                                                        "style": "787876:null"
                                                    }
                                                ],
                                                "plugin-friendly": true
                                            }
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
    public Response getColorScheme(@Parameter(
            description = "The UUID of the color scheme.",
            example = "d46070f8-4e55-4c4b-bd61-8e6b5b45e94b",
            schema = @Schema(type = "string", format = "uuid")
    ) @PathParam("colorSchemeId") String colorSchemeUuid,
                                   @BeanParam AttributeSelectionParameters selectionParameters,
                                   @Context UriInfo uriInfo) {
        // Builds the resource path by appending the raw id to the node name. For example, the id
        // 0260e58f-0dae-4126-b3ee-11a1228231c0 gives
        // "color-schemes/0260e58f-0dae-4126-b3ee-11a1228231c0". Unlike the list call, this one
        // sends no paging, sorting or filter values, only the projection name or null, the field
        // selection or null, and the request context.
        return queryBean.getSingleResource("color-schemes/%s".formatted(colorSchemeUuid),
                selectionParameters.getProjection().map(Enum::name).orElse(null),
                selectionParameters.getFields().orElse(null), uriInfo, securityContext, httpRequest);
    }
}
