/*
 * Exposes one model's canvas (its vertices, edges and related layout data) over REST, on a path
 * scoped to one repository and one model. The read endpoint passes both UUIDs to the injected
 * CanvasBean and returns the DTO it builds as JSON. The partial-update endpoint first runs the
 * body through a not-null check and then validatePatch. validatePatch answers 400 on the first
 * structural problem or forbidden field it finds, and only a body that clears every check is
 * handed to the bean. Both endpoints route any EJBException through EjbExceptionUtils before
 * letting it propagate. The class holds no state beyond the injected bean.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ejb.EJBException;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.MtbCanvasDto;
import se.pelrabex.mt.backend.dto.MtbEdgeDto;
import se.pelrabex.mt.backend.dto.MtbLabelDto;
import se.pelrabex.mt.backend.dto.MtbVertexDto;
import se.pelrabex.mt.backend.ejb.beans.CanvasBean;
import se.pelrabex.mt.backend.utils.EjbExceptionUtils;
import se.pelrabex.mt.backend.web.utils.Validator;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Both endpoints share this template, so every request names a repository and a model. JAX-RS
 * converts the {repositoryId} and {modelId} segments to the UUID parameters, and a segment that
 * cannot be converted fails before either method body runs.
 */
@Path("repositories/{repositoryId}/models/{modelId}/canvas")
public class CanvasResource {
    /**
     * Container-injected bean that every read and write is delegated to. This class only checks
     * input and turns results into responses; it does no lookup of its own.
     */
    @Inject
    private CanvasBean canvasBean;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "getCanvas",
            tags = "Canvas",
            summary = "Get the canvas for a model",
            description = "Retrieve the canvas for a model.",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "A resource object is returned.",
                            content = @Content(
                                    schema = @Schema(
                                            implementation = MtbCanvasDto.class
                                    ),
                                    mediaType = MediaType.APPLICATION_JSON,
                                    examples = @ExampleObject(
                                            name = "SingleVertexSingleEdge",
                                            summary = "Example canvas with one vertex and one edge",
                                            value = """
                                                    {
                                                      "workflowState": "EDITABLE",
                                                      "vertices": [
                                                        {
                                                          "uuid": "baa2e42e-0b41-408d-a987-c5f93166cac4",
                                                          "x": 209,
                                                          "y": 296,
                                                          "width": 18,
                                                          "height": 18,
                                                          "zOrder": 0,
                                                          "accessLevel": "WRITE",
                                                          "versionLocked": false,
                                                          "sizeRatio": 1.5,
                                                          "lockProportions": false,
                                                          "labels": {
                                                            "728dedf3-a9d9-4c10-b05f-bc6e998e7342": {
                                                              "title": "Need to be creative",
                                                              "rawTitle": "Need to be creative",
                                                              "x": 191,
                                                              "y": 317,
                                                              "width": 54,
                                                              "height": 28,
                                                              "translated": false
                                                            },
                                                            "edca87aa-4f92-459b-bb6f-a0136149e7c0": {
                                                              "title": "Need to be creative",
                                                              "rawTitle": "Need to be creative",
                                                              "x": 191,
                                                              "y": 317,
                                                              "width": 54,
                                                              "height": 28
                                                            }
                                                          },
                                                          "centerLabel": false,
                                                          "labelTextFont": "Arial",
                                                          "labelTextSize": 11,
                                                          "labelTextStyle": "PLAIN",
                                                          "labelTextColor": "#2F5410",
                                                          "manualLabelColor": false,
                                                          "showLabel": true,
                                                          "image": "/api/v1/icons/factory.png?size=48",
                                                          "border": null,
                                                          "color": null,
                                                          "manualColor": false,
                                                          "locked": false,
                                                          "layer": null,
                                                          "holder": false,
                                                          "owningDataObject": true,
                                                          "breakdowns": ["cd0c6b2e-6c62-4c45-809c-d43cb4f2b151", "fdc105cf-ab42-49cf-9f48-0a7310a37a9f"],
                                                          "hasInformation": false,
                                                          "hasDocument": false,
                                                          "symbol": "f2d2ee19-1582-4399-ab55-49b8c9ae1197",
                                                          "objectType": "BUSINESS_OBJECT",
                                                          "prefix": null,
                                                          "alternativeSymbol": null,
                                                          "properties": null
                                                        }
                                                      ],
                                                      "edges": [
                                                        {
                                                          "uuid": "83091817-805f-4b1d-bf95-d87f94a89f4f",
                                                          "breakdowns": ["cd0c6b2e-6c62-4c45-809c-d43cb4f2b151", "fdc105cf-ab42-49cf-9f48-0a7310a37a9f"],
                                                          "labels": {
                                                            "728dedf3-a9d9-4c10-b05f-bc6e998e7342": {
                                                              "title": "",
                                                              "rawTitle": "",
                                                              "x": 227,
                                                              "y": 305,
                                                              "width": 40,
                                                              "height": 20,
                                                              "translated": false
                                                            },
                                                            "edca87aa-4f92-459b-bb6f-a0136149e7c0": {
                                                              "title": "",
                                                              "rawTitle": "",
                                                              "x": 227,
                                                              "y": 305,
                                                              "width": 40,
                                                              "height": 20
                                                            }
                                                          },
                                                          "points": [
                                                            { "x": 227, "y": 305 },
                                                            { "x": 267, "y": 305 }
                                                          ],
                                                          "edgeType": "FLOW",
                                                          "router": "se.pelrabex.mt.router.def.router",
                                                          "hideArrow": false,
                                                          "labelTextFont": "Arial",
                                                          "labelTextSize": 11,
                                                          "labelTextStyle": "PLAIN",
                                                          "labelTextColor": "#000000",
                                                          "manualLabelColor": false,
                                                          "stroke": {
                                                            "dashPattern": [1.5,4.5],
                                                            "width": 1.75,
                                                            "color": {
                                                              "space": "SRGB",
                                                              "red": 251,
                                                              "green": 144,
                                                              "blue": 10,
                                                              "hexRepresentation": "#FB900A"
                                                            }
                                                          },
                                                          "toVertex": "9be93a23-d344-4e36-b025-0123d77e8b11",
                                                          "fromVertex": "baa2e42e-0b41-408d-a987-c5f93166cac4",
                                                          "rotateLabel": false
                                                        }
                                                      ],
                                                      "layerZOrder": [
                                                        "2b56b27e-d2b3-4c2f-928a-2331fff28d6b",
                                                        "79f3610c-d2a1-49cc-97f0-55940f939e5f"
                                                      ],
                                                      "swimlaneSettings": null
                                                    }
                                                    """
                                    )
                            )
                    ),
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404",
                            description = "Resource not found"),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.")
            }
    )
    public Response getCanvas(@Parameter(description = "The UUID of the repository.",
                                         example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                                         schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
                              @Parameter(description = "The UUID of the model.",
                                         example = "60aaa77a-378d-4bec-be12-b8e16b37efec",
                                         schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") UUID modelUuid) {
        // The bean call is the only step here that can fail. Its result is passed to Response.ok
        // without a null check.
        try {
            MtbCanvasDto canvasDto = canvasBean.getCanvas(repositoryUuid, modelUuid);
            // The DTO becomes the response entity and is serialised as JSON, as declared by
            // @Produces. Nothing is filtered or reshaped between the bean and the client.
            return Response.ok(canvasDto)
                    .build();
        } catch (EJBException e) {
            // EJBException wraps what was thrown inside the bean. rethrowKnownCause gets the first
            // chance to throw something else for the causes it handles. The order matters because
            // the next line only runs if that helper returns normally.
            EjbExceptionUtils.rethrowKnownCause(e);
            // Reached when the helper returned without throwing, so an unrecognised cause leaves
            // as the original EJBException, for whatever handling sits above this resource.
            throw e;
        }
    }

    /**
     * Applies a partial update to the canvas and returns an empty 200 on success. The body reuses
     * MtbCanvasDto, and validatePatch separates absent fields, explicit nulls and provided values
     * to decide what a patch may touch. As a result, the schema in the annotation lists more
     * fields than the endpoint actually accepts.
     */
    @PATCH
    @Consumes(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "updateCanvas",
            tags = "Canvas",
            summary = "Partially update the canvas for a model",
            description = "Update vertices and edges on the canvas for a model.",
            requestBody = @RequestBody(
                    required = true,
                    description = """
                            Canvas patch payload.
                            Only fields documented as writable for PATCH /canvas are accepted.
                            """,
                    content = @Content(
                            mediaType = MediaType.APPLICATION_JSON,
                            schema = @Schema(implementation = MtbCanvasDto.class),
                            examples = {
                                    @ExampleObject(
                                            name = "MoveVertex",
                                            summary = "Move a single vertex",
                                            value = """
                                                    {
                                                      "vertices": [
                                                        {
                                                          "uuid": "baa2e42e-0b41-408d-a987-c5f93166cac4",
                                                          "x": 240,
                                                          "y": 312,
                                                          "width": 18,
                                                          "height": 18,
                                                          "zOrder": 0,
                                                          "breakdowns": ["cd0c6b2e-6c62-4c45-809c-d43cb4f2b151"]
                                                        }
                                                      ]
                                                    }
                                                    """
                                    ),
                                    @ExampleObject(
                                            name = "UpdateEdgePoints",
                                            summary = "Update edge routing points",
                                            value = """
                                                    {
                                                      "edges": [
                                                        {
                                                          "uuid": "83091817-805f-4b1d-bf95-d87f94a89f4f",
                                                          "labels": {
                                                            "728dedf3-a9d9-4c10-b05f-bc6e998e7342": {
                                                              "x": 226,
                                                              "y": 302,
                                                              "width": 40,
                                                              "height": 20
                                                            },
                                                            "edca87aa-4f92-459b-bb6f-a0136149e7c0": {
                                                              "x": 226,
                                                              "y": 302,
                                                              "width": 40,
                                                              "height": 20
                                                            }
                                                          },
                                                          "points": [
                                                            { "x": 220, "y": 300 },
                                                            { "x": 260, "y": 300 }
                                                          ],
                                                          "breakdowns": ["cd0c6b2e-6c62-4c45-809c-d43cb4f2b151"]
                                                        }
                                                      ]
                                                    }
                                                    """
                                    )
                            }
                    )
            ),
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "A resource object is returned."),
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404",
                            description = "Resource not found"),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.")
            }
    )
    public Response updateCanvas(
            @Parameter(description = "The UUID of the repository.",
                    example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(description = "The UUID of the model.",
                    example = "60aaa77a-378d-4bec-be12-b8e16b37efec",
                    schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") UUID modelUuid,
            MtbCanvasDto canvasDto
    ) {
        // The not-null check comes first because validatePatch dereferences canvasDto straight
        // away. The lambda ignores its argument and reads canvasDto from the enclosing scope, so
        // it relies on and() calling it only after the not-null check has passed.
        RequestValidation validation = Validator.<MtbCanvasDto>validateNotNull(canvasDto)
                .and(prev -> validatePatch(canvasDto));
        // A failed validation already carries its status and message, so that response is returned
        // as it is and the bean is never called. A body that fails any check therefore changes
        // nothing.
        if (validation.failed()) {
            return validation.response();
        }
        // Only a body that passed every check reaches the bean. The same rethrow pattern as
        // getCanvas follows, so bean-side failures surface the same way for reads and writes.
        try {
            canvasBean.updateCanvas(repositoryUuid, modelUuid, canvasDto);
            // Success carries no entity, so a client that wants the resulting canvas has to issue
            // a GET afterwards.
            return Response.ok()
                    .build();
        } catch (EJBException e) {
            EjbExceptionUtils.rethrowKnownCause(e);
            throw e;
        }
    }

    /**
     * Returns the first failure it finds, or ok. Top-level checks run first, then each vertex in
     * list order, then each edge, so only the earliest of several problems is reported. For
     * example, a body with a vertex missing its uuid and an edge with an empty label map gets
     * "Vertex uuid is mandatory.". Reordering the checks changes which message clients see. Fields
     * that no check names, such as coordinates, sizes and zOrder, pass through unchecked.
     */
    private RequestValidation validatePatch(MtbCanvasDto canvasDto) {
        // An explicitly null list is refused, while an absent list just means vertices are not
        // part of this patch. The edge check below makes the same split.
        if (canvasDto.getVertices().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertices cannot be null.");
        }
        if (canvasDto.getEdges().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Edges cannot be null.");
        }
        // A patch must touch at least one of the three sections. An empty body {} fails here,
        // while a body with only swimlaneSettings passes and skips both loops. swimlaneSettings is
        // tested only for absence, so an explicit null for it is not rejected by this method.
        if (canvasDto.getVertices().isNotProvided() &&
                canvasDto.getEdges().isNotProvided() &&
                canvasDto.getSwimlaneSettings().isNotProvided()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST,
                    "Either vertices, edges, or swimlaneSettings must be provided.");
        }

        // Each vertex entry must be non-null, carry a uuid that is unique in this request, and
        // leave out every field that the checks below refuse.
        if (canvasDto.getVertices().isValueProvided()) {
            // Holds only the uuids seen so far in this request. It is never compared with stored
            // vertices, so an unknown uuid is not caught here.
            Set<UUID> vertexUuids = new HashSet<>();
            for (MtbVertexDto vertexDto : canvasDto.getVertices().getValue()) {
                // A null element in the list is refused before any getter is called on it.
                if (vertexDto == null) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex entry cannot be null.");
                }
                if (vertexDto.getUuid() == null) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex uuid is mandatory.");
                }
                // Set.add returns false for a uuid already present, so the repeated entry fails.
                // For [A, B, A], A and B are added and the third entry yields "Vertex uuid A is
                // duplicated.". This runs after the uuid null check, so null never reaches the
                // set.
                if (!vertexUuids.add(vertexDto.getUuid())) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Vertex uuid %s is duplicated.".formatted(vertexDto.getUuid()));
                }
                // This check compares the getter's result with null directly, unlike the presence
                // methods used by the neighbouring checks. Any non-null result is refused.
                if (vertexDto.getAccessLevel() != null) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Vertex accessLevel cannot be set via the canvas endpoint.");
                }
                // Most read-only fields from here on use isExplicitNullOrProvided, which refuses
                // both a value and an explicit null. The only accepted state for these fields is
                // leaving them out entirely.
                if (vertexDto.getVersionLocked().isExplicitNullOrProvided()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Vertex versionLocked cannot be set via the canvas endpoint.");
                }
                if (vertexDto.getDescriptions().isExplicitNullOrProvided()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Vertex descriptions cannot be set via the canvas endpoint.");
                }
                // Labels may be left out or sent with values, but not nulled. When they are sent,
                // each label is inspected below.
                if (vertexDto.getLabels().isExplicitNull()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex labels cannot be null.");
                }
                if (vertexDto.getLabels().isValueProvided()) {
                    for (MtbLabelDto label : vertexDto.getLabels().getValue().values()) {
                        // Within a vertex label only position and size may be sent: any title,
                        // rawTitle or translated, even a null one, is refused. A null label value
                        // in the map is skipped rather than refused, and the map keys are not
                        // examined.
                        if (label != null && (label.getTitle().isExplicitNullOrProvided() ||
                                label.getRawTitle().isExplicitNullOrProvided() ||
                                label.getTranslated().isExplicitNullOrProvided())) {
                            return RequestValidation.failed(Response.Status.BAD_REQUEST,
                                    "Vertex label titles cannot be updated via the canvas endpoint.");
                        }
                    }
                }
                // The manual colour flags are refused. color itself is never checked, so a patch
                // may send a colour even though manualColor may not be sent.
                if (vertexDto.getManualLabelColor().isExplicitNullOrProvided()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Vertex manualLabelColor cannot be set via the canvas endpoint.");
                }
                if (vertexDto.getManualColor().isExplicitNullOrProvided()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Vertex manualColor cannot be set via the canvas endpoint.");
                }
                // Breakdowns are writable: the list may be sent or left out, and only an explicit
                // null is refused. The MoveVertex example sends one.
                if (vertexDto.getBreakdowns().isExplicitNull()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex breakdowns cannot be null.");
                }
                // This flag, hasDocument and the symbol, objectType, prefix and alternativeSymbol
                // fields below are all refused in any form. Each failure names its field, so a
                // client can tell which one to drop.
                if (vertexDto.getHasInformation().isExplicitNullOrProvided()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Vertex hasInformation cannot be set via the canvas endpoint.");
                }
                if (vertexDto.getHasDocument().isExplicitNullOrProvided()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Vertex hasDocument cannot be set via the canvas endpoint.");
                }
                if (vertexDto.getSymbol().isExplicitNullOrProvided()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Vertex symbol cannot be set via the canvas endpoint.");
                }
                if (vertexDto.getObjectType().isExplicitNullOrProvided()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Vertex objectType cannot be set via the canvas endpoint.");
                }
                if (vertexDto.getPrefix().isExplicitNullOrProvided()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Vertex prefix cannot be set via the canvas endpoint.");
                }
                if (vertexDto.getAlternativeSymbol().isExplicitNullOrProvided()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Vertex alternativeSymbol cannot be set via the canvas endpoint.");
                }
                // Runs only when border carries a value; any other border state skips the check. A
                // provided border whose dashPattern is missing or null is refused. The message
                // asks for [] to mean a solid line, so an empty array passes.
                if (vertexDto.getBorder().isValueProvided() &&
                        vertexDto.getBorder().getValue().getDashPattern().isExplicitNullOrNotProvided()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Dash pattern for vertex cannot be null. Use an empty array for a solid line");
                }
            }
        }

        // Edge entries follow the vertex pattern: non-null, uuid required, uuid unique within the
        // request, and read-only fields refused.
        if (canvasDto.getEdges().isValueProvided()) {
            // Kept apart from vertexUuids, so a vertex and an edge that share a uuid do not trip
            // the duplicate check.
            Set<UUID> edgeUuids = new HashSet<>();
            for (MtbEdgeDto edgeDto : canvasDto.getEdges().getValue()) {
                if (edgeDto == null) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST, "Edge entry cannot be null.");
                }
                if (edgeDto.getUuid() == null) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST, "Edge uuid is mandatory.");
                }
                if (!edgeUuids.add(edgeDto.getUuid())) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Edge uuid %s is duplicated.".formatted(edgeDto.getUuid()));
                }
                // As with vertices, breakdowns, labels and points may be sent or left out but
                // never explicitly nulled. Points being writable is what lets a patch re-route an
                // edge, as in the UpdateEdgePoints example.
                if (edgeDto.getBreakdowns().isExplicitNull()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST, "Edge breakdowns cannot be null.");
                }
                if (edgeDto.getLabels().isExplicitNull()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST, "Edge labels cannot be null.");
                }
                if (edgeDto.getPoints().isExplicitNull()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST, "Edge points cannot be null.");
                }
                // Unlike vertex labels, an edge's label map must not be empty when sent:
                // {"labels": {}} fails, while leaving labels out passes. The label contents are
                // not inspected for edges, so titles are not refused here the way they are for
                // vertices.
                if (edgeDto.getLabels().isValueProvided() && edgeDto.getLabels().getValue().isEmpty()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Edge labels cannot be empty.");
                }
                // manualLabelColor, toVertex and fromVertex are refused in any form, so a patch
                // cannot change which vertices an edge connects.
                if (edgeDto.getManualLabelColor().isExplicitNullOrProvided()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Edge manualLabelColor cannot be set via the canvas endpoint.");
                }
                if (edgeDto.getToVertex().isExplicitNullOrProvided()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Edge toVertex cannot be set via the canvas endpoint.");
                }
                if (edgeDto.getFromVertex().isExplicitNullOrProvided()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Edge fromVertex cannot be set via the canvas endpoint.");
                }
                // Same rule as the vertex border: a provided stroke must carry a dashPattern, with
                // [] meaning a solid line. A stroke like the GET sample's, with dashPattern
                // [1.5,4.5], would pass.
                if (edgeDto.getStroke().isValueProvided() &&
                        edgeDto.getStroke().getValue().getDashPattern().isExplicitNullOrNotProvided()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Dash pattern for edge cannot be null. Use an empty array for a solid line");
                }
            }
        }

        // Reached only when no check failed. That includes the case where a section was absent and
        // its loop never ran.
        return RequestValidation.ok();
    }
}
