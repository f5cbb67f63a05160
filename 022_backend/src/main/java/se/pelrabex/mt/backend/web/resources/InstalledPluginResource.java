/*
 * Exposes installed plugins as a JSON REST resource under installed-plugins, with list,
 * single-get, create, patch and delete operations. The constructor registers the entity attributes
 * that callers can select, including the repository and user associations reduced to identifier
 * values. Both read handlers pass the query to the shared QueryBean and return its Response
 * unchanged. The three write handlers are limited to the admin role, and each follows the same
 * sequence: local checks on the body or path, then checks in InstalledPluginsBean, and the bean
 * performs the change only when neither stage has reported a failure. The local validation helpers
 * return null on success and a RequestValidation carrying a 400 status and message on the first
 * rule that fails.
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
import java.util.Set;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.dto.MtbInstalledPluginDto;
import se.pelrabex.mt.backend.dto.MtbPluginApiVersionDto;
import se.pelrabex.mt.backend.dto.MtbPluginVersionDto;
import se.pelrabex.mt.backend.ejb.beans.InstalledPluginsBean;
import se.pelrabex.mt.backend.web.db.entities.InstalledPluginEntity;
import se.pelrabex.mt.backend.web.db.entities.InstalledPluginEntity_;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity_;
import se.pelrabex.mt.backend.web.db.entities.UserEntity_;
import se.pelrabex.mt.backend.web.utils.Transforms;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

import static jakarta.ws.rs.core.Response.Status.BAD_REQUEST;

/**
 * The same literal is passed to QueryBean by the list handler and is used as the prefix of the
 * single-resource path, so the resource path, this node name and those strings are kept identical.
 */
@Path("installed-plugins")
@ApiNode("installed-plugins")
public class InstalledPluginResource
        extends AbstractApiResource<InstalledPluginEntity> {

    /**
     * The identifier attribute maps the entity's pluginId to the external name "id" and is marked
     * mandatory. It is static, so the one instance is both handed to the superclass constructor
     * and registered among the selectable attributes. For example, an entity whose pluginId is "1"
     * appears as "id": "1" in the documented responses.
     */
    private static final ResourceSingularAttribute<InstalledPluginEntity, String> idAttribute =
            AttributeFactory.create(InstalledPluginEntity_.pluginId)
                    .withMandatory(true)
                    .withName("id")
                    .build();

    /**
     * Filled in by JAX-RS from the current request and passed unchanged to QueryBean by both read
     * handlers.
     */
    @Context
    private SecurityContext securityContext;

    /**
     * Both GET handlers return this bean's Response directly, so the status codes and bodies of
     * reads come from it and not from this class.
     */
    @Inject
    private QueryBean queryBean;

    /**
     * The current servlet request, forwarded to QueryBean together with the security context on
     * every read.
     */
    @Inject
    private HttpServletRequest httpRequest;

    /**
     * Provides the plugin-specific second validation stage and the create, update and delete
     * operations used by the write handlers.
     */
    @Inject
    private InstalledPluginsBean installedPluginsBean;

    public InstalledPluginResource() {
        // The entity class and the identifier attribute go to the superclass. The same attribute
        // is then also added below, so it appears among the selectable fields.
        super(
                InstalledPluginEntity.class, idAttribute);

        // The registration order matches the field order in the documented example payloads: id
        // first, then the scalar fields, then the two associations.
        addAttribute(idAttribute);
        // The scalar attributes are registered with default settings under their metamodel names.
        // The documented responses show them as strings, booleans or null, for example version
        // "1.2", autoUpgrade false and logo null.
        addAttribute(AttributeFactory.create(InstalledPluginEntity_.version).build());
        addAttribute(AttributeFactory.create(InstalledPluginEntity_.minApiVersion).build());
        addAttribute(AttributeFactory.create(InstalledPluginEntity_.maxApiVersionExclusive).build());
        addAttribute(AttributeFactory.create(InstalledPluginEntity_.autoUpgrade).build());
        addAttribute(AttributeFactory.create(InstalledPluginEntity_.logo).build());
        addAttribute(AttributeFactory.create(InstalledPluginEntity_.targetVersion).build());
        // The repositories association is joined through RepositoryEntity_.installedPluginEntities
        // on the repository side, and only the nested uuid is selected. The result transformation
        // hands the nested rows to Transforms.collectAttributeValues with the key "uuid". The
        // documented response shows the outcome as a plain array of UUID strings, or as null for a
        // plugin without repositories.
        addAttribute(AttributeFactory.create(InstalledPluginEntity_.repositories,
                        RepositoryEntity_.installedPluginEntities)
                .withAttributes(new ResourceAttribute[]{AttributeFactory.create(RepositoryEntity_.uuid).build()})
                .withResultTransformation(
                        users -> Transforms.collectAttributeValues(users, "uuid"))
                .build());
        // The users association is built the same way. It selects only userId from each linked
        // user, and the result transformation collects the "userId" values. The example responses
        // show users as null when no user is attached.
        addAttribute(AttributeFactory.create(InstalledPluginEntity_.users,
                        UserEntity_.installedPluginEntities)
                .withAttributes(new ResourceAttribute[]{AttributeFactory.create(UserEntity_.userId).build()})
                .withResultTransformation(
                        users -> Transforms.collectAttributeValues(users, "userId"))
                .build());
    }

    /**
     * The list handler carries no role restriction, unlike the write handlers. Paging, sorting and
     * filtering come from ResourceListParameters, and the documented page wraps the data array in
     * startAt, maxResults and total.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "getInstalledPlugins",
            tags = "Installed plugins",
            summary = "List installed plugins",
            description = "Retrieve all installed plugins",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A list of resource objects is returned.",
                            content = @Content(
                                    schema = @Schema(ref = "#/components/schemas/InstalledPluginPage"),
                                    mediaType = MediaType.APPLICATION_JSON,
                                    examples = @ExampleObject(
                                            """
                                            {
                                                      "startAt": 0,
                                                      "maxResults": 10,
                                                      "total": 2,
                                                      "data": [
                                                          {
                                                              "id": "785ebf24-861e-41d9-937f-c7e61b05c0c3",
                                                              "version": "1.2",
                                                              "minApiVersion": "1",
                                                              "maxApiVersionExclusive": "2",
                                                              "autoUpgrade": false,
                                                              "logo": null,
                                                              "targetVersion": null,
                                                              "repositories": null,
                                                              "users": null
                                                          },
                                                          {
                                                              "id": "1",
                                                              "version": "1.0.0.2",
                                                              "minApiVersion": "2.1",
                                                              "maxApiVersionExclusive": "4.3",
                                                              "autoUpgrade": false,
                                                              "logo": null,
                                                              "targetVersion": null,
                                                              "repositories": [
                                                                  "603055e8-4734-461e-bf42-d4456afe7bb7"
                                                              ],
                                                              "users": null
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
    public Response getInstalledPlugins(
            @BeanParam
            final AttributeSelectionParameters selectionParameters,
            @BeanParam
            final ResourceListParameters listParameters,
            @Context
            final UriInfo uriInfo
    ) {
        // Projection is optional. When it is present, its enum constant's name is passed, so a
        // constant X becomes the string "X"; otherwise null is passed. Fields become null in the
        // same way when they are absent. startAt, maxResults, sortBy, ascending, filter and
        // filterFields pass through untouched, so any defaults or limits on them are applied by
        // the parameter bean or by QueryBean, not here.
        return queryBean.getResources(
                "installed-plugins",
                selectionParameters.getProjection().map(s -> s.name()).orElse(null),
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

    /**
     * The path segment has no pattern here, unlike on PATCH and DELETE. Identifiers containing
     * characters outside letters, digits and hyphen therefore still reach QueryBean on reads.
     */
    @GET
    @Path("/{pluginId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "getInstalledPlugin",
            tags = "Installed plugins",
            summary = "Get an installed plugin",
            description = "Retrieve a specified installed plugins",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A list of resource objects is returned.",
                            content = @Content(
                                    schema = @Schema(ref = "#/components/schemas/InstalledPluginView"),
                                    mediaType = MediaType.APPLICATION_JSON,
                                    examples = @ExampleObject(
                                            """
                                            {
                                                 "id": "1",
                                                 "version": "1.0.0.2",
                                                 "minApiVersion": "2.1",
                                                 "maxApiVersionExclusive": "4.3",
                                                 "autoUpgrade": false,
                                                 "logo": null,
                                                 "targetVersion": null,
                                                 "repositories": [
                                                     "603055e8-4734-461e-bf42-d4456afe7bb7"
                                                 ],
                                                 "users": null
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
    public Response getInstalledPlugin(
            @Parameter(
                    description = "The installed plugin identifier, for example `stratsys`.",
                    example = "stratsys",
                    schema = @Schema(type = "string")
            )
            @PathParam("pluginId")
            final String pluginId,
            @BeanParam
            final AttributeSelectionParameters selectionParameters,
            @Context
            final UriInfo uriInfo
    ) {
        // The resource path is built by plain string formatting, so pluginId "abc-1" gives
        // "installed-plugins/abc-1" and the value is inserted exactly as received, without
        // encoding. Enum::name performs the same projection conversion as the lambda in the list
        // handler.
        return queryBean.getSingleResource(
                "installed-plugins/%s".formatted(pluginId),
                selectionParameters.getProjection().map(Enum::name).orElse(null),
                selectionParameters.getFields().orElse(null),
                uriInfo,
                securityContext,
                httpRequest
        );
    }

    /**
     * Create is limited to the admin role. The body's id, data and repositories properties are
     * wrappers that can tell a provided value apart from an explicit null or an absent property,
     * and the validators below rely on that distinction.
     */
    @POST
    @RolesAllowed("admin")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "createInstalledPlugin",
            tags = "Installed plugins",
            summary = "Create an installed plugin",
            description = "Create an installed plugin",
            requestBody = @RequestBody(
                    required = true,
                    description = "The request body to create an installed plugin",
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            examples = {
                                    @ExampleObject(
                                            name = "Minimal",
                                            value = """
                                                    {
                                                        "id": "1",
                                                        "version": {
                                                            "first": 1,
                                                            "second": 0,
                                                            "third": 0,
                                                            "fourth": 2
                                                        },
                                                        "minApiVersion": {
                                                            "major": 2,
                                                            "minor": 1
                                                        },
                                                        "maxApiVersionExclusive": {
                                                            "major": 4,
                                                            "minor": 3
                                                        },
                                                        "data": "SGVsbG8=",
                                                        "autoUpgrade": false,
                                                        "logo": "sample_logo.png",
                                                        "targetVersion":  "1.0",
                                                        "repositories": [
                                                            "603055e8-4734-461e-bf42-d4456afe7bb7"
                                                        ]
                                                    }
                                                    """
                                    ),
                                    @ExampleObject(
                                            name = "With additional properties",
                                            value = """
                                                            {
                                                                                 "id": "b093d9ef-5d12-4ddd-a83a-85fa2c42317c",
                                                                                 "version": {
                                                                                     "first": 1,
                                                                                     "second": 0,
                                                                                     "third": 0,
                                                                                     "fourth": 2
                                                                                 },
                                                                                 "minApiVersion": {
                                                                                     "major": 2,
                                                                                     "minor": 1
                                                                                 },
                                                                                 "maxApiVersionExclusive": {
                                                                                     "major": 4,
                                                                                     "minor": 3
                                                                                 },
                                                                                 "autoUpgrade": false,
                                                                                 "logo": "sample_logo.png",
                                                                                 "targetVersion": "1.0",
                                                                                 "data": "SGVsbG8=",
                                                                                 "repositories": [
                                                                                     "603055e8-4734-461e-bf42-d4456afe7bb7"
                                                                                 ],
                                                                                 "clientCompatible": false,
                                                                                 "serverCompatible": true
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
                                    schema = @Schema(implementation = MtbInstalledPluginDto.class),
                                    mediaType = MediaType.APPLICATION_JSON,
                                    examples = @ExampleObject(
                                            """
                                            {
                                                "id": "1",
                                                "version": {
                                                    "first": 1,
                                                    "second": 0,
                                                    "third": 0,
                                                    "fourth": 2
                                                },
                                                "minApiVersion": {
                                                    "major": 2,
                                                    "minor": 1
                                                },
                                                "maxApiVersionExclusive": {
                                                    "major": 4,
                                                    "minor": 3
                                                },
                                                "data": "SGVsbG8=",
                                                "autoUpgrade": false,
                                                "logo": null,
                                                "targetVersion": null,
                                                "installedUsers": [],
                                                "repositories": [
                                                    "603055e8-4734-461e-bf42-d4456afe7bb7"
                                                ],
                                                "clientCompatible": true,
                                                "serverCompatible": false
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
    public Response createInstalledPlugin(
            @RequestBody
            MtbInstalledPluginDto mtbInstalledPluginDto,
            @Context
            UriInfo uriInfo
    ) {
        // Nothing is created unless validation passes. A failure's response is returned unchanged,
        // so the caller receives the status and message built by whichever stage rejected the
        // request.
        final var validation = validateCreateInstalledPluginRequest(mtbInstalledPluginDto);
        if (validation.failed()) {
            return validation.response();
        }

        // The DTO returned by the bean serves as the response body and as the source of the new
        // resource's id.
        final var installedPluginDto = installedPluginsBean.createInstalledPlugin(mtbInstalledPluginDto);

        // CreatedResponse builds the reply from the entity, the request's UriInfo and an id
        // supplier. The supplier reads the id from the DTO the bean returned rather than from the
        // request body, so the id reported is the one the bean produced.
        return CreatedResponse
                .entity(installedPluginDto)
                .uriInfo(uriInfo)
                .id(() -> installedPluginDto.getId().getValue())
                .build();
    }

    /**
     * This is a two-stage check. The local shape checks run first, and the bean is consulted only
     * when they return null. The bean's checks can therefore assume a non-null body with a
     * well-formed id, data present, non-blank repositories and a valid version.
     */
    public RequestValidation validateCreateInstalledPluginRequest(MtbInstalledPluginDto mtbInstalledPluginDto) {
        RequestValidation commonValidation = validateCommonPropertiesForCreateInstalledPlugin(mtbInstalledPluginDto);
        if (commonValidation != null) return commonValidation;
        return installedPluginsBean.validateCreateInstalledPluginRequest(mtbInstalledPluginDto);
    }

    /**
     * The checks run in a fixed order and stop at the first failure. A body missing both id and
     * data, for example, reports only the id problem.
     */
    private RequestValidation validateCommonPropertiesForCreateInstalledPlugin(MtbInstalledPluginDto mtbInstalledPluginDto) {
        // Every later check calls getters on the DTO, so a null body has to be rejected before
        // anything else.
        if (mtbInstalledPluginDto == null) {
            return RequestValidation.failed(BAD_REQUEST, "The request body is missing.");
        }
        // An absent id and an explicit null id are both rejected. A provided value must then be
        // non-blank and match the pattern: "my-plugin-2" passes, while "my_plugin" (underscore)
        // and "a b" (space) fail. PATCH and DELETE use the same character class in their path
        // patterns.
        if (mtbInstalledPluginDto.getId().isExplicitNullOrNotProvided()) {
            return RequestValidation.failed(BAD_REQUEST, "The pluginId property is required.");
        } else if (mtbInstalledPluginDto.getId().isValueProvided()) {
            String idVal = mtbInstalledPluginDto.getId().getValue();
            if (idVal == null || idVal.isBlank() || !idVal.matches("[a-zA-Z0-9\\-]+")) {
                return RequestValidation.failed(BAD_REQUEST, "The pluginId must match pattern [a-zA-Z0-9-]+.");
            }
        }
        // Data is checked only for presence; its content is not inspected at this stage.
        if (mtbInstalledPluginDto.getData().isExplicitNullOrNotProvided()) {
            return RequestValidation.failed(BAD_REQUEST, "The data property is required.");
        }
        // An absent property, an explicit null and an empty set all fail with the same message.
        // Because || short-circuits, isEmpty is evaluated only when the left side is false.
        if (mtbInstalledPluginDto.getRepositories().isExplicitNullOrNotProvided() || mtbInstalledPluginDto.getRepositories().getValue().isEmpty()) {
            return RequestValidation.failed(BAD_REQUEST, "The repositories property is required and has to contain at least one repository.");
        } else {
            // An entry made only of whitespace counts as blank, so {"603055e8-...", "  "} is
            // rejected. Entries are not checked here for UUID format or for whether they exist.
            List<String> emptyRepoList = mtbInstalledPluginDto.getRepositories().getValue().stream()
                    .filter(String::isBlank)
                    .toList();

            if (!emptyRepoList.isEmpty()) {
                return RequestValidation.failed(BAD_REQUEST, "The repositories property cannot contain empty or blank repository UUIDs.");
            }
        }
        // The version checks run last. Their result, which is null when every version rule holds,
        // becomes the result of the whole common check.
        return validateVersions(mtbInstalledPluginDto);

    }

    /**
     * The plugin version requires first ≥ 1 and second ≥ 0, while third and fourth are optional
     * but must be ≥ 0 when given. For example, {1,0} and {1,0,0,2} pass, while {0,5} and {1,0,-1}
     * fail. The API version bounds are optional, but each one that is present must be well formed,
     * and together they must form a non-empty range.
     */
    private static RequestValidation validateVersions(MtbInstalledPluginDto mtbInstalledPluginDto) {
        // The null check on getVersion comes first, so none of the getter calls after it can run
        // against a null version.
        if (mtbInstalledPluginDto.getVersion() == null ||
                mtbInstalledPluginDto.getVersion().getFirst() == null ||
                mtbInstalledPluginDto.getVersion().getFirst() < 1) {
            return RequestValidation.failed(BAD_REQUEST, "First digit of plugin version is required and has to be greater than zero.");
        }
        // This point is reached only with a non-null version whose first component is at least 1.
        // A missing second component fails just as a negative one does.
        if (mtbInstalledPluginDto.getVersion().getSecond() == null ||
                mtbInstalledPluginDto.getVersion().getSecond() < 0) {
            return RequestValidation.failed(BAD_REQUEST, "Second digit of plugin version is required and has to be greater than or equal to zero.");
        }
        // Third and fourth may be null, which leaves a two- or three-part version. Only a given
        // negative value fails.
        if (mtbInstalledPluginDto.getVersion().getThird() != null &&
                mtbInstalledPluginDto.getVersion().getThird() < 0) {
            return RequestValidation.failed(BAD_REQUEST, "Third digit of plugin version has to be greater than or equal to zero.");
        }
        if (mtbInstalledPluginDto.getVersion().getFourth() != null &&
                mtbInstalledPluginDto.getVersion().getFourth() < 0) {
            return RequestValidation.failed(BAD_REQUEST, "Fourth digit of plugin version has to be greater than or equal to zero.");
        }

        // minApiVersion may be omitted entirely. When it is present, major must be ≥ 1 and minor ≥
        // 0: {major 2, minor 1} passes, while {major 0, minor 3} and {major 2} with no minor fail.
        MtbPluginApiVersionDto minApiVersion = mtbInstalledPluginDto.getMinApiVersion();
        if (minApiVersion != null &&
                (minApiVersion.getMinor() == null || minApiVersion.getMinor() < 0 ||
                        minApiVersion.getMajor() == null || minApiVersion.getMajor() < 1)) {
            return RequestValidation.failed(BAD_REQUEST, "The major and minor properties of minApiVersion is required. " +
                    "The major property has to be greater than zero. The minor property has to be greater than or equal to zero.");
        }

        // The exclusive upper bound follows the same presence and range rules as the lower bound
        // and reports its own message.
        MtbPluginApiVersionDto maxApiVersionExclusive = mtbInstalledPluginDto.getMaxApiVersionExclusive();
        if (maxApiVersionExclusive != null &&
                (maxApiVersionExclusive.getMinor() == null || maxApiVersionExclusive.getMinor() < 0 ||
                        maxApiVersionExclusive.getMajor() == null || maxApiVersionExclusive.getMajor() < 1)) {
            return RequestValidation.failed(BAD_REQUEST, "The major and minor properties of maxApiVersionExclusive is required. " +
                    "The major property has to be greater than zero. The minor property has to be greater than or equal to zero.");
        }

        // The two bounds are compared only when both are given. A single bound on its own is
        // accepted once it has passed the checks above.
        if (minApiVersion != null && maxApiVersionExclusive != null) {
            // These unboxing assignments cannot meet a null, because the two checks above already
            // rejected any null major or minor.
            final int minMajor = minApiVersion.getMajor();
            final int minMinor = minApiVersion.getMinor();
            final int maxMajor = maxApiVersionExclusive.getMajor();
            final int maxMinor = maxApiVersionExclusive.getMinor();
            // Major is compared first and minor only on a tie. Because the upper bound is
            // exclusive, equal versions fail. Traces: min 2.1 with max 4.3 passes because 4 > 2;
            // min 2.1 with max 2.1 fails because the majors are equal and 1 ≤ 1; min 3.0 with max
            // 2.9 fails because 2 < 3; min 2.5 with max 3.0 passes even though its minor is lower.
            if (maxMajor < minMajor || (maxMajor == minMajor && maxMinor <= minMinor)) {
                return RequestValidation.failed(BAD_REQUEST, "maxApiVersionExclusive must be greater than minApiVersion.");
            }
        }
        // Returning null tells the caller that every version rule held.
        return null;
    }

    /**
     * PATCH is limited to admins. Because of the path pattern, ids with characters outside
     * letters, digits and hyphen do not match this route at all and never reach the validation
     * below. Every body property is optional here.
     */
    @PATCH
    @RolesAllowed("admin")
    @Path("/{pluginId :[a-zA-Z0-9\\-]+}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "updateInstalledPlugin",
            tags = "Installed plugins",
            summary = "Update an installed plugin",
            description = "Update an installed plugin",
            requestBody = @RequestBody(
                    required = true,
                    description = "The request body to update an installed plugin.",
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            examples = @ExampleObject(
                                    name = "Default",
                                    value =
                                            """
                                                    {
                                                        "version": {
                                                            "first": 2,
                                                            "second": 0,
                                                            "third": 2,
                                                            "fourth": 2
                                                        },
                                                        "autoUpgrade": false,
                                                        "repositories": [
                                                            "603055e8-4734-461e-bf42-d4456afe7bb7"
                                                        ]
                                                    }
                                            """
                            )
                    )
            ),
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "A list of resource objects is returned."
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
    public Response patchInstalledPlugin(
            @RequestBody
            MtbInstalledPluginDto mtbInstalledPluginDto,
            @Parameter(
                    description = "The installed plugin identifier, for example `stratsys`.",
                    schema = @Schema(type = "string")
            )
            @PathParam("pluginId")
            final String pluginId
    ) {
        // Both validation stages run before any update, and a failure's response is returned
        // unchanged.
        RequestValidation validation = validateUpdateInstalledPluginRequest(mtbInstalledPluginDto, pluginId);
        if (validation.failed()) {
            return validation.response();
        }

        // The update runs only after the local checks and the bean's checks against the path id
        // have passed.
        installedPluginsBean.updateInstalledPlugin(mtbInstalledPluginDto);

        // Success is reported as 200 with no body.
        return Response.ok().build();
    }

    /**
     * This follows the same two-stage shape as create: the local checks first, then the bean's
     * checks, which also receive the path id.
     */
    private RequestValidation validateUpdateInstalledPluginRequest(MtbInstalledPluginDto mtbInstalledPluginDto, String pluginId) {
        RequestValidation commonValidation = validateCommonPropertiesForPatchInstalledPlugin(mtbInstalledPluginDto, pluginId);
        if (commonValidation != null) return commonValidation;
        return installedPluginsBean.validateUpdateInstalledPluginRequest(mtbInstalledPluginDto, pluginId);
    }

    /**
     * Unlike create, this does not require id, data or repositories. Only the properties present
     * in the body are checked, along with the path id.
     */
    private RequestValidation validateCommonPropertiesForPatchInstalledPlugin(MtbInstalledPluginDto mtbInstalledPluginDto, String pluginId) {
        if (mtbInstalledPluginDto == null) {
            return RequestValidation.failed(BAD_REQUEST, "The request body is missing.");
        }
        // Null, empty and whitespace-only path ids are rejected here before any body property is
        // looked at.
        if (pluginId == null || pluginId.isBlank() || pluginId.isEmpty()) {
            return RequestValidation.failed(BAD_REQUEST, "The pluginId path parameter cannot be empty.");
        }
        // The version is checked before repositories, so a body in which both are invalid reports
        // only the version problem.
        RequestValidation apiVersionValidation = validateApiVersionForPatch(mtbInstalledPluginDto);
        if (apiVersionValidation != null) return apiVersionValidation;
        // Repositories are checked only when the wrapper reports a provided value. Otherwise they
        // are not examined at this stage.
        if (mtbInstalledPluginDto.getRepositories().isValueProvided()) {
            Set<String> repositories = mtbInstalledPluginDto.getRepositories().getValue();
            // An empty set is rejected, so a patch cannot clear every repository by sending an
            // empty array.
            if (repositories.isEmpty()) {
                return RequestValidation.failed(BAD_REQUEST, "The repositories property has to contain at least one repository.");
            }
            // The blank-entry rule is the same as on create: an entry of only whitespace fails.
            List<String> emptyRepoList = repositories.stream()
                    .filter(String::isBlank)
                    .toList();
            if (!emptyRepoList.isEmpty()) {
                return RequestValidation.failed(BAD_REQUEST, "The repositories property cannot contain empty or blank repository UUIDs.");
            }
        }
        // Returning null means the local checks passed, and the bean's checks run next.
        return null;
    }

    /**
     * Only the plugin version is checked, and only when the DTO reports it as provided.
     * minApiVersion and maxApiVersionExclusive are not examined on patch.
     */
    private static RequestValidation validateApiVersionForPatch(MtbInstalledPluginDto mtbInstalledPluginDto) {
        if (mtbInstalledPluginDto.isVersionProvided()) {
            MtbPluginVersionDto versionDto = mtbInstalledPluginDto.getVersion();
            // The rules match create: first ≥ 1 and second ≥ 0, reported together in one message.
            // The documented example {first 2, second 0, third 2, fourth 2} passes, while {first
            // 0, second 1} fails.
            if (versionDto.getFirst() == null || versionDto.getFirst() < 1 || versionDto.getSecond() == null ||
                    versionDto.getSecond() < 0) {
                return RequestValidation.failed(BAD_REQUEST, "The first and second properties of version is required. " +
                        "The first property has to be greater than zero. The second property has to be greater than or equal to zero.");
            }
            // Third and fourth remain optional. A negative value in either one fails with a shared
            // message.
            if ((versionDto.getThird() != null && versionDto.getThird() < 0) ||
                    (versionDto.getFourth() != null && versionDto.getFourth() < 0)) {
                return RequestValidation.failed(BAD_REQUEST, "The third and fourth property of version has to be greater than or equal to zero.");
            }
        }
        return null;
    }

    /**
     * Delete is limited to admins and uses the same path pattern as PATCH, so ids with other
     * characters do not match this route.
     */
    @DELETE
    @RolesAllowed("admin")
    @Path("/{pluginId :[a-zA-Z0-9\\-]+}")
    @Operation(
            operationId = "deleteInstalledPlugin",
            tags = "Installed plugins",
            summary = "Delete an installed plugin",
            description = "Delete an installed plugin",
            responses = {
                    @ApiResponse(
                            responseCode = "204",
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
                            responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
                    )
            }
    )
    public Response deleteInstalledPlugin(
            @Parameter(
                    description = "The installed plugin identifier, for example `stratsys`.",
                    example = "stratsys",
                    schema = @Schema(type = "string")
            )
            @PathParam("pluginId")
            final String pluginId,
            @Context
            UriInfo uriInfo
    ) {
        // The plugin is deleted only after both the local check and the bean's check have passed.
        // A failure's response is returned unchanged.
        RequestValidation validation = validateDeleteInstalledPluginRequest(pluginId);
        if (validation.failed()) {
            return validation.response();
        }

        // Deletion is keyed only by the path id; this handler reads no body.
        installedPluginsBean.deleteInstalledPlugin(pluginId);

        // Success is reported as 204 with no content.
        return Response.noContent().build();
    }

    private RequestValidation validateDeleteInstalledPluginRequest(String pluginId) {
        // Null and whitespace-only ids are rejected locally. Any further rules on the id are left
        // to the bean.
        if (pluginId == null || pluginId.isBlank()) {
            return RequestValidation.failed(BAD_REQUEST, "The pluginId path parameter is invalid.");
        }
        // The bean's result becomes the handler's validation result. This stage runs only after
        // the local check has passed.
        return installedPluginsBean.validateDeleteInstalledPluginRequest(pluginId);
    }
}
