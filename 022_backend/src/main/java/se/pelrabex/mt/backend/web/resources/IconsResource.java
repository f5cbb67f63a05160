/*
 * Serves PNG icons on four GET routes under "icons": a generic route keyed by file name and three
 * rendered routes for symbols, models and edges. Each handler runs the same two steps in order.
 * First, validateIconParameters checks that the name is not blank and the size is positive, and
 * orThrow is called on that result. Then iconResponse asks the injected IconBean for the image and
 * wraps it in a 200 response of type image/png. The routes differ only in the icon type they pass
 * (null, "symbol", "model" or "edge") and in whether collection and style are forwarded, which
 * only the generic route does.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import se.pelrabex.mt.backend.ejb.beans.IconBean;
import se.pelrabex.web.java.rest.RequestValidation;

import static se.pelrabex.web.java.rest.RequestValidation.failed;
import static se.pelrabex.web.java.rest.RequestValidation.ok;

@Path("icons")
@RolesAllowed({"admin", "user", "application"})
public class IconsResource {
    // Produces the PNG content for every route; iconResponse is its only caller.
    @Inject
    private IconBean iconBean;

    // Generic route. The {iconName} template has no regex, so by JAX-RS default it matches a
    // single segment such as "earth2.png" and never a name containing a slash. Size and
    // showUnknownIcon fall back to 48 and false through @DefaultValue, while collection and style
    // are null when omitted. A size that is not an integer is rejected by JAX-RS before the method
    // runs. The long description and parameter schemas only shape the OpenAPI document; the
    // runtime checks all live in validateIconParameters.
    @GET
    @Produces("image/png")
    @Operation(operationId = "getGenericIcon",
            tags = "Icons",
            summary = "Get a generic icon",
            description = """
                    Returns an icon image using the following scheme:
                    - `/api/v1/icons/{name}` for generic icons
                    - `/api/v1/icons/{name}?size=24` to request a different output size
                    - `/api/v1/icons/{name}?collection=o&style=<opaque-token>` for legacy O-collection styling

                    Examples:
                    - `/api/v1/icons/earth2.png`
                    - `/api/v1/icons/nav_down.png?size=24&collection=o&style=s_...`

                    `collection=o` and `collection=i` request the O/I icon collections.
                    `style` is an opaque server-generated token used to preserve legacy icon rendering metadata.
                    `size` defaults to `48` when omitted.

                    `showUnknownIcon=false` (default) returns `404 Not Found` for missing icons.
                    `showUnknownIcon=true` returns a missing-icon placeholder instead.
                    """,
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "PNG image returned",
                            content = @Content(
                                    mediaType = "image/png",
                                    schema = @Schema(type = "string", format = "binary")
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
    @Path("{iconName}")
    public Response getGenericIcon(@Parameter(description = "The icon file name.",
                                              example = "earth2.png",
                                              schema = @Schema(type = "string")) @PathParam("iconName") final String iconName,
                                   @Parameter(description = "The requested output size in pixels. Defaults to 48 when omitted.",
                                              example = "24",
                                              in = ParameterIn.QUERY,
                                              schema = @Schema(type = "integer", minimum = "1")) @QueryParam("size") @DefaultValue("48") final int size,
                                   @Parameter(description = "When true, missing icons return a missing-icon placeholder instead of `404 Not Found`.",
                                              example = "false",
                                              in = ParameterIn.QUERY,
                                              schema = @Schema(type = "boolean")) @QueryParam("showUnknownIcon") @DefaultValue("false") final boolean showUnknownIcon,
                                   @Parameter(description = "Optional themed collection selector for generic icons. Allowed values: `o`, `i`.",
                                              example = "o",
                                              in = ParameterIn.QUERY,
                                              schema = @Schema(type = "string", allowableValues = {"o", "i"})) @QueryParam("collection") final String collection,
                                   @Parameter(description = "Opaque server-generated token that preserves legacy rendering metadata for collection icons.",
                                              example = "s_...",
                                              in = ParameterIn.QUERY,
                                              schema = @Schema(type = "string")) @QueryParam("style") final String style) {
        // Validation runs before any icon lookup, and orThrow is invoked on its result first.
        // Example: size=0 with name "earth2.png" produces the failure "invalid icon size : 0".
        validateIconParameters(size, iconName).orThrow();
        // A null icon type marks the generic route. Collection and style are passed exactly as
        // received, and the o/i values listed in the schema are not enforced in this class.
        return iconResponse(iconName, size, showUnknownIcon, null, collection, style);
    }

    // Symbol route. The template regex .* lets the name span slashes and be empty:
    // /icons/symbol/a/b yields "a/b", and a path ending in symbol/ yields "", which
    // validateIconParameters rejects as blank. /icons/symbol with no further segment is a single
    // segment and matches the generic route with the name "symbol".
    @GET
    @Produces("image/png")
    @Operation(operationId = "getRenderedSymbolIcon",
            tags = "Icons",
            summary = "Get a rendered symbol icon",
            description = """
                    Returns a rendered symbol icon.

                    Examples:
                    - `/api/v1/icons/symbol/PROCESS`
                    - `/api/v1/icons/symbol/ROLE`
                    - `/api/v1/icons/symbol/OR`
                    - `/api/v1/icons/symbol/PROCESS?size=24`

                    The built-in names are documented on the `iconName` parameter schema.
                    Unrecognized names follow the missing-icon behavior below.
                    `size` defaults to `48` when omitted.
                    `showUnknownIcon=false` (default) returns `404 Not Found` for missing icons.
                    `showUnknownIcon=true` returns a missing-icon placeholder instead.
                    """,
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "PNG image returned",
                            content = @Content(
                                    mediaType = "image/png",
                                    schema = @Schema(type = "string", format = "binary")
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
    @Path("symbol/{iconName: .*}")
    public Response getRenderedSymbolIcon(@Parameter(description = "The requested output size in pixels. Defaults to 48 when omitted.",
                                                     example = "24",
                                                     in = ParameterIn.QUERY,
                                                     schema = @Schema(type = "integer", minimum = "1")) @QueryParam("size") @DefaultValue("48") final int size,
                                          @Parameter(description = "The rendered symbol name.",
                                                     example = "PROCESS",
                                                     schema = @Schema(ref = "#/components/schemas/RenderedSymbolName")) @PathParam("iconName") final String iconName,
                                          @Parameter(description = "When true, missing icons return a missing-icon placeholder instead of `404 Not Found`.",
                                                     example = "false",
                                                     in = ParameterIn.QUERY,
                                                     schema = @Schema(type = "boolean")) @QueryParam("showUnknownIcon") @DefaultValue("false") final boolean showUnknownIcon) {
        // Same checks as the generic route, so an empty or whitespace-only name fails with
        // "Invalid icon name : " followed by that name.
        validateIconParameters(size, iconName).orThrow();
        // The icon type "symbol" selects this family in IconBean. Collection and style are always
        // null for rendered icons, since this handler reads neither query value.
        return iconResponse(iconName, size, showUnknownIcon, "symbol", null, null);
    }

    // Model route, matched like the symbol route: the .* template accepts slashes and an empty
    // name, and size and showUnknownIcon take the same defaults of 48 and false. The schema
    // reference for the name lists built-in values only in the OpenAPI output; this handler
    // accepts any non-blank name and leaves its lookup to IconBean.
    @GET
    @Produces("image/png")
    @Operation(operationId = "getRenderedModelIcon",
            tags = "Icons",
            summary = "Get a rendered model icon",
            description = """
                    Returns a rendered model icon.

                    Examples:
                    - `/api/v1/icons/model/PROCESS_MODEL`
                    - `/api/v1/icons/model/APPLICATION_MODEL`
                    - `/api/v1/icons/model/PROCESS_MODEL?size=24`

                    The built-in names are documented on the `iconName` parameter schema.
                    Unrecognized names follow the missing-icon behavior below.
                    `size` defaults to `48` when omitted.

                    `showUnknownIcon=false` (default) returns `404 Not Found` for missing icons.
                    `showUnknownIcon=true` returns a missing-icon placeholder instead.
                    """,
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "PNG image returned",
                            content = @Content(
                                    mediaType = "image/png",
                                    schema = @Schema(type = "string", format = "binary")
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
    @Path("model/{iconName: .*}")
    public Response getRenderedModelIcon(@Parameter(description = "The requested output size in pixels. Defaults to 48 when omitted.",
                                                    example = "24",
                                                    in = ParameterIn.QUERY,
                                                    schema = @Schema(type = "integer", minimum = "1")) @QueryParam("size") @DefaultValue("48") final int size,
                                         @Parameter(description = "The rendered model name.",
                                                    example = "PROCESS_MODEL",
                                                    schema = @Schema(ref = "#/components/schemas/RenderedModelName")) @PathParam("iconName") final String iconName,
                                         @Parameter(description = "When true, missing icons return a missing-icon placeholder instead of `404 Not Found`.",
                                                    example = "false",
                                                    in = ParameterIn.QUERY,
                                                    schema = @Schema(type = "boolean")) @QueryParam("showUnknownIcon") @DefaultValue("false") final boolean showUnknownIcon) {
        // Validated before the lookup; e.g. size=-3 returns the failure "invalid icon size : -3".
        validateIconParameters(size, iconName).orThrow();
        // Passes "model" as the icon type, with no collection or style.
        return iconResponse(iconName, size, showUnknownIcon, "model", null, null);
    }

    // Edge route, with the same template, defaults and validation as the symbol and model routes.
    // For example, /icons/edge/FLOW?size=24 reaches iconResponse with name "FLOW", size 24 and
    // showUnknownIcon false.
    @GET
    @Produces("image/png")
    @Operation(operationId = "getRenderedEdgeIcon",
            tags = "Icons",
            summary = "Get a rendered edge icon",
            description = """
                    Returns a rendered edge icon.

                    Examples:
                    - `/api/v1/icons/edge/FLOW`
                    - `/api/v1/icons/edge/CONSISTS_OF`
                    - `/api/v1/icons/edge/FLOW?size=24`

                    The built-in names are documented on the `iconName` parameter schema.
                    Unrecognized names follow the missing-icon behavior below.
                    `size` defaults to `48` when omitted.

                    `showUnknownIcon=false` (default) returns `404 Not Found` for missing icons.
                    `showUnknownIcon=true` returns a missing-icon placeholder instead.
                    """,
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "PNG image returned",
                            content = @Content(
                                    mediaType = "image/png",
                                    schema = @Schema(type = "string", format = "binary")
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
    @Path("edge/{iconName: .*}")
    public Response getRenderedEdgeIcon(@Parameter(description = "The requested output size in pixels. Defaults to 48 when omitted.",
                                                   example = "24",
                                                   in = ParameterIn.QUERY,
                                                   schema = @Schema(type = "integer", minimum = "1")) @QueryParam("size") @DefaultValue("48") final int size,
                                        @Parameter(description = "The rendered edge name.",
                                                   example = "FLOW",
                                                   schema = @Schema(ref = "#/components/schemas/RenderedEdgeName")) @PathParam("iconName") final String iconName,
                                        @Parameter(description = "When true, missing icons return a missing-icon placeholder instead of `404 Not Found`.",
                                                   example = "false",
                                                   in = ParameterIn.QUERY,
                                                   schema = @Schema(type = "boolean")) @QueryParam("showUnknownIcon") @DefaultValue("false") final boolean showUnknownIcon) {
        // The name is checked before the size, so a request with a blank name and size 0 reports
        // only the name.
        validateIconParameters(size, iconName).orThrow();
        // Passes "edge" as the icon type; the three rendered routes differ only in this string.
        return iconResponse(iconName, size, showUnknownIcon, "edge", null, null);
    }

    // Shared by all four handlers. The name is checked first, then the size; the first failure is
    // returned, and ok() only when both pass. Any positive int size is accepted, so 1 and 48 pass
    // while 0 fails. Each failure carries BAD_REQUEST and a message that includes the rejected
    // value.
    private RequestValidation validateIconParameters(final int size, final String name) {
        // The null test comes first so isBlank is never called on null; isBlank rejects "" and
        // names made only of whitespace, such as "  ".
        if (name == null || name.isBlank()) {
            return failed(Response.Status.BAD_REQUEST, "Invalid icon name : " + name);
        }

        // Zero and negative sizes fail; the schema minimum of 1 states the same bound, but only
        // this check enforces it at runtime.
        if (size <= 0) {
            return failed(Response.Status.BAD_REQUEST, "invalid icon size : " + size);
        }

        return ok();
    }

    // Builds the HTTP response for every route. It does no validation itself and relies on each
    // caller having run validateIconParameters first.
    private Response iconResponse(final String iconName, final int size, final boolean showUnknownIcon,
                                  final String iconType, final String collection, final String style) {
        // The bean's return value becomes the response entity with status 200, and the content
        // type is set explicitly to image/png, matching @Produces. This class has no missing-icon
        // branch; showUnknownIcon only travels on to IconBean.
        return Response.ok(iconBean.getPNGIcon(iconName, size, showUnknownIcon, iconType, collection, style))
                .type("image/png")
                .build();
    }
}
