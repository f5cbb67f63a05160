/*
 * Serves the vertices of a model's canvas over REST. Listing and fetching run through a generic
 * query framework, and creating and deleting are passed to VertexBean. The constructor declares
 * which entity attributes the framework may return, how nested relations are named and shaped, and
 * which row transforms and custom query parameters apply. Read endpoints first store the resolved
 * repository in a shared field that the image transform reads while the query runs, and clear it
 * in a finally block. The create endpoint checks repository access, then runs a long validation
 * that stops at the first failure before VertexBean writes anything.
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
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.dto.MtbLabelDto;
import se.pelrabex.mt.backend.dto.MtbVertexDto;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.CanvasBean;
import se.pelrabex.mt.backend.ejb.beans.LanguageBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.ejb.beans.UserImageBean;
import se.pelrabex.mt.backend.ejb.beans.VertexBean;
import se.pelrabex.mt.backend.utils.DtoUtils;
import se.pelrabex.mt.backend.web.db.entities.BoundsEntity_;
import se.pelrabex.mt.backend.web.db.entities.EdgeEntity_;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity_;
import se.pelrabex.mt.backend.web.db.entities.LayerEntity_;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity_;
import se.pelrabex.mt.backend.web.db.entities.SymbolLanguageEntity_;
import se.pelrabex.mt.backend.web.db.entities.VertexEntity;
import se.pelrabex.mt.backend.web.db.entities.VertexEntity_;
import se.pelrabex.mt.backend.web.utils.Transforms;
import se.pelrabex.web.java.rest.ApiErrorResponse;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * Resource bound under a model's canvas and registered with the query framework under the node
 * name "vertices". Only the three listed roles reach any endpoint; the per-repository access check
 * is made separately, and only by create and delete.
 */
@Path("repositories/{repositoryId}/models/{modelId}/canvas/vertices")
@ApiNode("vertices")
@RolesAllowed({"admin", "user", "application"})
public class VerticesResource extends AbstractApiResource<VertexEntity> {

    // Relation from a vertex to its owning model, handed to the superclass as the parent link of
    // this resource.
    private static final SingularAttribute<VertexEntity, ?> vertexParentEntityAttribute = VertexEntity_.modelEntity;
    // Key attribute for the resource, built from the vertex uuid with withMandatory(true) and
    // handed to the superclass constructor.
    private static final ResourceSingularAttribute<VertexEntity,String> vertexUUIDAttribute = AttributeFactory.create
            (VertexEntity_.uuid).withMandatory(true).build();

    // Injected per request by JAX-RS and forwarded unchanged to the query bean on both read
    // endpoints.
    @Context
    private SecurityContext securityContext;

    // Forwarded with the security context so the query bean can see the raw servlet request.
    @Inject
    private HttpServletRequest httpRequest;

    // Runs the list and single-vertex reads, given a resource path plus the selection, paging,
    // sort and filter values.
    @Inject
    private QueryBean queryBean;

    // Resolves a repository UUID to its entity, both for the image context on reads and for
    // default-language checks on create.
    @Inject
    private RepositoryBean repositoryBean;

    // Can stay null in some cases, so the sortLanguage handler reaches it through languageBean(),
    // which falls back to a CDI lookup; validation uses the field directly.
    @Inject
    private LanguageBean languageBean;

    // Does the actual create and delete work; this resource only validates and shapes the HTTP
    // response.
    @Inject
    private VertexBean vertexBean;

    // Gates create and delete only; the two GET endpoints never call it.
    @Inject
    private AccessBean accessBean;

    // Repository of the current read request. It is set before a query and cleared in finally, and
    // only transformImage reads it, throwing if it is null.
    private RepositoryEntity currentRepositoryEntity;

    // Declares the response shape: the superclass gets the entity class, key and parent relation,
    // then each addAttribute call registers one selectable output attribute, optionally renamed,
    // nested or post-processed.
    public VerticesResource() {
        super(VertexEntity.class, vertexUUIDAttribute, vertexParentEntityAttribute);

        // Registers uuid as a visible output field, separately from its role as the key passed to
        // super.
        addAttribute(AttributeFactory.create(VertexEntity_.uuid).build());
        // Nested "symbol" object (flatten off) with the symbol uuid, revision renamed to
        // "version", and "titles" built from the symbol's language rows. Those rows are joined
        // back through SymbolLanguageEntity_.symbolEntity and reshaped by
        // Transforms.transformLanguages. transformSymbol later lifts "titles" out of "symbol" to
        // the vertex row.
        addAttribute(AttributeFactory.create(VertexEntity_.symbolEntity)
                .withName("symbol")
                .withFlatten(false)
                .withAttributes(
                        AttributeFactory.create(SymbolEntity_.uuid).build(),
                        AttributeFactory.create(SymbolEntity_.revision).withName("version").build(),
                        AttributeFactory.create(SymbolEntity_.languages, SymbolLanguageEntity_.symbolEntity)
                                .withResultTransformation(Transforms::transformLanguages)
                                .withName("titles")
                                .withAttributes(
                                        AttributeFactory.create(SymbolLanguageEntity_.title).build(),
                                        AttributeFactory.create(SymbolLanguageEntity_.rawTitle).build(),
                                        AttributeFactory.create(SymbolLanguageEntity_.translated).build(),
                                        AttributeFactory.create(SymbolLanguageEntity_.languageEntity).withAttributes(
                                                AttributeFactory.create(LanguageEntity_.uuid).build(),
                                                AttributeFactory.create(LanguageEntity_.defaultLanguage).build()
                                        ).build()
                                        ).build()
                        ).build());
        // Geometry and ordering scalars, each returned under its attribute name with no transform.
        addAttribute(AttributeFactory.create(VertexEntity_.x).build());
        addAttribute(AttributeFactory.create(VertexEntity_.y).build());
        addAttribute(AttributeFactory.create(VertexEntity_.width).build());
        addAttribute(AttributeFactory.create(VertexEntity_.height).build());
        addAttribute(AttributeFactory.create(VertexEntity_.sizeRatio).build());
        addAttribute(AttributeFactory.create(VertexEntity_.lockProportions).build());
        addAttribute(AttributeFactory.create(VertexEntity_.zOrder).build());
        // Label bounds per language, read through the bounds' back-reference to the vertex. The
        // language's uuid is selected as "languageUUID" along with its id, then
        // Transforms.transformBounds reshapes the rows; the documented example shows a map keyed
        // by language UUID holding x, y, height and width.
        addAttribute(AttributeFactory.create(VertexEntity_.boundsEntities, BoundsEntity_.vertexEntity).withName("labelBounds")
                .withAttributes(
                AttributeFactory.create(BoundsEntity_.languageEntity).withAttributes(
                        AttributeFactory.create(LanguageEntity_.uuid).withName("languageUUID").build(),
                        AttributeFactory.create(LanguageEntity_.id).build()
                ).build(),
                AttributeFactory.create(BoundsEntity_.x).build(),
                AttributeFactory.create(BoundsEntity_.y).build(),
                AttributeFactory.create(BoundsEntity_.height).build(),
                AttributeFactory.create(BoundsEntity_.width).build()).withResultTransformation(Transforms::transformBounds).build());

        // Label styling and visibility flags, returned as stored; the example shows labelTextColor
        // as a raw integer such as -16777216 rather than a hex string.
        addAttribute(AttributeFactory.create(VertexEntity_.centerLabel).build());
        addAttribute(AttributeFactory.create(VertexEntity_.labelTextFont).build());
        addAttribute(AttributeFactory.create(VertexEntity_.labelTextSize).build());
        addAttribute(AttributeFactory.create(VertexEntity_.labelTextStyle).build());
        addAttribute(AttributeFactory.create(VertexEntity_.labelTextColor).build());
        addAttribute(AttributeFactory.create(VertexEntity_.manualLabelColor).build());
        addAttribute(AttributeFactory.create(VertexEntity_.lockLabel).build());
        addAttribute(AttributeFactory.create(VertexEntity_.showLabel).build());
        // The stored image name is exposed as "image" and passed through transformImage, which
        // needs currentRepositoryEntity. It therefore only works while a read endpoint has set
        // that field.
        addAttribute(AttributeFactory.create(VertexEntity_.imageName).withName("image")
                .withResultTransformation(this::transformImage).build());
        // Color adjustment values and the border, returned raw here; the border value is
        // afterwards normalized row by row by transformBorder.
        addAttribute(AttributeFactory.create(VertexEntity_.transformRGB).build());
        addAttribute(AttributeFactory.create(VertexEntity_.transformBr).build());
        addAttribute(AttributeFactory.create(VertexEntity_.transformHue).build());
        addAttribute(AttributeFactory.create(VertexEntity_.transformSat).build());
        addAttribute(AttributeFactory.create(VertexEntity_.border).build());
        addAttribute(AttributeFactory.create(VertexEntity_.locked).build());
        // Each outgoing edge contributes only its uuid, and transformVertexEdgeData collapses the
        // edge rows into a flat list of uuid strings.
        addAttribute(AttributeFactory.create(VertexEntity_.outputs, EdgeEntity_.fromVertexEntity) // Use back-reference, i.e from-vertex of the edges, to get the outputs
                .withName("outputs")
                .withAttributes(
                    AttributeFactory.create(EdgeEntity_.uuid).build()
                )
                .withResultTransformation(this::transformVertexEdgeData)
                .build());
        // Same shaping as outputs, so inputs is also a plain list of edge uuid strings; the
        // example shows both as empty lists.
        addAttribute(AttributeFactory.create(VertexEntity_.inputs, EdgeEntity_.toVertexEntity) // Use back-reference, i.e to-vertex of the edges, to get the inputs
                .withName("inputs")
                .withAttributes(
                        AttributeFactory.create(EdgeEntity_.uuid).build()
                )
                .withResultTransformation(this::transformVertexEdgeData)
                .build());
        // Only the layer's uuid is selected, renamed to "layer"; in the example the key appears
        // directly on the vertex as "layer": null.
        addAttribute(AttributeFactory.create(VertexEntity_.layer)
                .withAttributes(
                        AttributeFactory.create(LayerEntity_.uuid).withName("layer").build()
                ).build());
        // Further boolean flags returned as stored.
        addAttribute(AttributeFactory.create(VertexEntity_.elidable).build());
        addAttribute(AttributeFactory.create(VertexEntity_.breakDownSymbol).build());
        addAttribute(AttributeFactory.create(VertexEntity_.historyEdited).build());
        // The stored historyPath string is handed to Transforms.transformSeparatedString with ":"
        // as the separator.
        addAttribute(AttributeFactory.create(VertexEntity_.historyPath)
                .withResultTransformation(historyPath -> Transforms.transformSeparatedString(historyPath, ":")).build());
        // Last plain attribute.
        addAttribute(AttributeFactory.create(VertexEntity_.owningDataObject).build());

        // Row-level transforms over the whole result list, registered transformSymbol first, then
        // transformBorder; both return the list they are given.
        addTransform(this::transformSymbol);
        addTransform(this::transformBorder);

        // Handles the sortLanguage query parameter by passing its values to
        // LocalizedTitleSortSupport with the query-side paths of the title and its language uuid.
        // These paths still sit under "symbol", since lifting titles out happens only in the
        // output transform. The values are cast to a raw List, and the accessor is used so a null
        // injected field falls back to CDI.
        addCustomQueryParam("sortLanguage", (values, restrictions, dataBuilder) ->
                LocalizedTitleSortSupport.configure(
                        (List) values,
                        dataBuilder,
                        languageBean(),
                        "symbol.titles.title",
                        "symbol.titles.languageEntity.uuid"
                ));
    }

    // Lists vertices of one model with the framework's projection, field, paging, sort and filter
    // parameters. It resolves the repository first so image names can be turned into image values
    // during the query.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "listVertices",
            tags = "Vertices",
            summary = "List vertices",
            description = "Retrieve all vertices for a repository.",
            parameters = {
                    @Parameter(
                            name = "sortLanguage",
                            in = ParameterIn.QUERY,
                            description = "Language UUID used when sortBy=symbol.titles.title. Defaults to the repository default language.",
                            schema = @Schema(type = "string", format = "uuid")
                    )
            },
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "A list of resource objects is returned.",
                            content = @Content(schema = @Schema(ref = "#/components/schemas/VertexPage"),
                                    mediaType = MediaType.APPLICATION_JSON,
                                    examples = @ExampleObject(name = "Created edge response",
                                            value = """
                                                    {
                                                        "startAt": 0,
                                                        "maxResults": 10,
                                                        "total": 2,
                                                        "data": [
                                                            {
                                                                "symbol": {
                                                                    "version": 0,
                                                                    "uuid": "69439d4c-9997-4eae-9209-fb8c83f258d5"
                                                                },
                                                                "uuid": "b5e530ca-f4a0-416e-ae4d-0406d48c3eb7",
                                                                "x": 366,
                                                                "y": 114,
                                                                "width": 30,
                                                                "height": 30,
                                                                "sizeRatio": 1.0,
                                                                "lockProportions": false,
                                                                "zOrder": 0,
                                                                "labelBounds": {
                                                                    "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                                                        "x": 367,
                                                                        "y": 99,
                                                                        "height": 12,
                                                                        "width": 28
                                                                    }
                                                                },
                                                                "centerLabel": false,
                                                                "labelTextFont": "Arial",
                                                                "labelTextSize": 11,
                                                                "labelTextStyle": 0,
                                                                "labelTextColor": -16777216,
                                                                "manualLabelColor": false,
                                                                "lockLabel": false,
                                                                "showLabel": true,
                                                                "image": "/api/v1/icons/factory.png?size=48",
                                                                "transformRGB": null,
                                                                "transformBr": null,
                                                                "transformHue": null,
                                                                "transformSat": null,
                                                                "border": null,
                                                                "locked": false,
                                                                "outputs": [],
                                                                "inputs": [],
                                                                "layer": null,
                                                                "elidable": false,
                                                                "breakDownSymbol": false,
                                                                "historyEdited": true,
                                                                "historyPath": null,
                                                                "owningDataObject": true,
                                                                "titles": {
                                                                    "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                                                        "title": ""
                                                                    }
                                                                }
                                                            },
                                                            {
                                                                "symbol": {
                                                                    "version": 0,
                                                                    "uuid": "f25e634b-b2d9-4c89-a6be-81c69d05f9aa"
                                                                },
                                                                "uuid": "81bade47-8d1b-4a21-a4df-5d848d36d861",
                                                                "x": 304,
                                                                "y": 231,
                                                                "width": 18,
                                                                "height": 18,
                                                                "sizeRatio": 1.0,
                                                                "lockProportions": false,
                                                                "zOrder": 1,
                                                                "labelBounds": {
                                                                    "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                                                        "x": 299,
                                                                        "y": 252,
                                                                        "height": 12,
                                                                        "width": 28
                                                                    }
                                                                },
                                                                "centerLabel": false,
                                                                "labelTextFont": "Arial",
                                                                "labelTextSize": 11,
                                                                "labelTextStyle": 0,
                                                                "labelTextColor": -16777216,
                                                                "manualLabelColor": false,
                                                                "lockLabel": false,
                                                                "showLabel": true,
                                                                "image": "/api/v1/icons/factory.png?size=48",
                                                                "transformRGB": null,
                                                                "transformBr": null,
                                                                "transformHue": null,
                                                                "transformSat": null,
                                                                "border": null,
                                                                "locked": false,
                                                                "outputs": [],
                                                                "inputs": [],
                                                                "layer": null,
                                                                "elidable": false,
                                                                "breakDownSymbol": false,
                                                                "historyEdited": true,
                                                                "historyPath": null,
                                                                "owningDataObject": true,
                                                                "titles": {
                                                                    "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                                                        "title": ""
                                                                    }
                                                                }
                                                            }
                                                        ]
                                                    }
                                                    """))
                    ),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service.")
            })
    public Response getRepositoryVertices(
            @Parameter(description =  "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") String repositoryUuid,
            @Parameter(description =  "The UUID of the model.", example = "80c41767-0247-4f60-9d58-c5e925ff8585", schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") UUID modelUuid,
            @BeanParam AttributeSelectionParameters selectionParameters,
            @BeanParam ResourceListParameters listParameters,
            @Context UriInfo uriInfo) {

        // repositoryUuid arrives as a String, so a malformed id makes UUID.fromString throw
        // IllegalArgumentException here. That happens before the try, so the field is never set
        // for that request.
        currentRepositoryEntity = repositoryBean.validateAndGetRepository(UUID.fromString(repositoryUuid));
        // The finally block is what keeps a stale repository out of later requests; without it an
        // exception thrown by the query would leave the field set.
        try {
            // Builds the framework's resource path from both ids and passes absent projection or
            // fields as null. Paging, sort and filter values go through unchanged, and the
            // framework output is returned as the response.
            return queryBean.getResources("repositories/%s/models/%s/vertices".formatted(repositoryUuid, modelUuid),
                    selectionParameters.getProjection().map(Enum::name).orElse(null),
                    selectionParameters.getFields().orElse(null),
                    listParameters.getStartAt(), listParameters.getMaxResults(),
                    listParameters.getSortBy(), listParameters.getAscending(),
                    listParameters.getFilter(), listParameters.getFilterFields(),
                    uriInfo, securityContext, httpRequest);
        } finally {
            // Cleared on both success and failure, so transformImage outside a read request sees
            // null and throws.
            currentRepositoryEntity = null;
        }
    }

    // Fetches one vertex by uuid with the same repository-context handling as the list endpoint,
    // but without paging, sorting or filtering.
    @GET
    @Path("{vertexId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "getVertex",
            tags = "Vertices",
            summary = "Get a repository model vertex",
            description = "Retrieve a vertex for a model",
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "A list of resource objects is returned.",
                            content = @Content(schema = @Schema(ref = "#/components/schemas/VertexView"),
                                    mediaType = MediaType.APPLICATION_JSON,
                                    examples = @ExampleObject(name = "Created edge response",
                                            value = """
                                                    {
                                                        "symbol": {
                                                            "version": 0,
                                                            "uuid": "69439d4c-9997-4eae-9209-fb8c83f258d5"
                                                        },
                                                        "uuid": "b5e530ca-f4a0-416e-ae4d-0406d48c3eb7",
                                                        "x": 366,
                                                        "y": 114,
                                                        "width": 30,
                                                        "height": 30,
                                                        "sizeRatio": 1.0,
                                                        "lockProportions": false,
                                                        "zOrder": 0,
                                                        "labelBounds": {
                                                            "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                                                "x": 367,
                                                                "y": 99,
                                                                "height": 12,
                                                                "width": 28
                                                            }
                                                        },
                                                        "centerLabel": false,
                                                        "labelTextFont": "Arial",
                                                        "labelTextSize": 11,
                                                        "labelTextStyle": 0,
                                                        "labelTextColor": -16777216,
                                                        "manualLabelColor": false,
                                                        "lockLabel": false,
                                                        "showLabel": true,
                                                        "image": "/api/v1/icons/factory.png?size=48",
                                                        "transformRGB": null,
                                                        "transformBr": null,
                                                        "transformHue": null,
                                                        "transformSat": null,
                                                        "border": null,
                                                        "locked": false,
                                                        "outputs": [],
                                                        "inputs": [],
                                                        "layer": null,
                                                        "elidable": false,
                                                        "breakDownSymbol": false,
                                                        "historyEdited": true,
                                                        "historyPath": null,
                                                        "owningDataObject": true,
                                                        "titles": {
                                                            "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                                                "title": ""
                                                            }
                                                        }
                                                    }
                                                    """))
                    ),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service.")
            })
    public Response getRepositoryVertex(
            @Parameter(description =  "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") String repositoryUuid,
            @Parameter(description =  "The UUID of the model.", example = "60aaa77a-378d-4bec-be12-b8e16b37efec", schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") UUID modelUuid,
            @Parameter(description =  "The UUID of the vertex.", example = "80c41767-0247-4f60-9d58-c5e925ff8585", schema = @Schema(type = "string", format = "uuid")) @PathParam("vertexId") UUID vertexUuid,
            @BeanParam AttributeSelectionParameters selectionParameters,
            @Context UriInfo uriInfo) {
        // As in the list endpoint, a malformed repositoryId fails in UUID.fromString before the
        // try and never reaches the query.
        currentRepositoryEntity = repositoryBean.validateAndGetRepository(UUID.fromString(repositoryUuid));
        try {
            // The path includes the vertex uuid so the framework resolves a single resource;
            // projection and fields become null when absent.
            return queryBean.getSingleResource("repositories/%s/models/%s/vertices/%s".formatted(repositoryUuid,
                                    modelUuid, vertexUuid), selectionParameters.getProjection().map(Enum::name).orElse(null),
                            selectionParameters.getFields().orElse(null),
                            uriInfo, securityContext, httpRequest);
        } finally {
            // Cleared in finally so the context does not carry into another request.
            currentRepositoryEntity = null;
        }
    }

    // Converts a stored image name into the value returned as "image", using the repository set by
    // the current read request.
    private String transformImage(Object imageName) {
        // A vertex without an image keeps null in the output instead of failing the repository
        // check below.
        if (imageName == null) {
            return null;
        }
        // Fails loudly if called outside getRepositoryVertices or getRepositoryVertex, where the
        // field is always cleared.
        if (currentRepositoryEntity == null) {
            throw new IllegalStateException("Missing repository context for vertex image transformation.");
        }
        // UserImageBean is looked up through CDI on every call, so a listing performs one lookup
        // per vertex that has an image.
        var userImageBean = CDI.current().select(UserImageBean.class).get();
        // toString accepts any stored type for the name; CanvasBean.imageFrom gets the name,
        // repository and image bean to build the returned value.
        return CanvasBean.imageFrom(imageName.toString(), currentRepositoryEntity, userImageBean);
    }

    // Creates a vertex in a model. The order is access check, then full request validation, then
    // the write through VertexBean, then a Created response around the DTO VertexBean returns.
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(
            operationId = "createVertex",
            tags = "Vertices",
            summary = "Create a vertex",
            description = "Create a new vertex for a model in a repository",
            requestBody = @RequestBody(
                    description = "The vertex to create",
                    required = true,
                    content = @Content(
                            schema = @Schema(implementation = MtbVertexDto.class),
                            examples = {
                                    @ExampleObject(name = "Minimal", value = """
                                        {
                                             "x": 100,
                                             "y": 120,
                                             "width": 140,
                                             "height": 90,
                                             "symbol": "69439d4c-9997-4eae-9209-fb8c83f258d5"
                                         }
                                        """),
                                    @ExampleObject(name = "With other properties", value = """
                                        {
                                            "x": 100,
                                            "y": 120,
                                            "width": 140,
                                            "height": 90,
                                            "zOrder": 3,
                                            "symbol": "69439d4c-9997-4eae-9209-fb8c83f258d5",
                                            "properties": {
                                                "partner_plugin": {
                                                    "Property1": "value1"
                                                }
                                            },
                                            "border": {
                                                    "dashPattern": [
                                                        5.0,
                                                        3.0
                                                    ],
                                                    "width": 2.5,
                                                    "color": {
                                                        "space": "SRGB",
                                                        "red": 255,
                                                        "green": 0,
                                                        "blue": 0
                                                    }
                                                },
                                            "lockProportions": true,
                                            "centerLabel": true,
                                            "labelTextFont": "Times new",
                                            "labelTextSize": 100,
                                            "labelTextStyle": "BOLD",
                                            "labelTextColor": "#000001",
                                            "showLabel": true,
                                            "image": "/api/v1/icons/factory.png?size=48",
                                            "locked": true,
                                            "holder": true,
                                            "owningDataObject": true,
                                            "labels": {
                                                "b030a9f8-a89c-41c4-a972-0da5763c4d95": {
                                                    "x": 100,
                                                    "y": 120,
                                                    "width": 140,
                                                    "height": 90
                                                }
                                            }
                                        }
                                        """)
                            }
                    )
            ),
            responses = {
                    @ApiResponse(responseCode = "201", description = "Created. Request has been successfully created",
                            content = @Content(schema = @Schema(implementation = MtbVertexDto.class),
                                    mediaType = MediaType.APPLICATION_JSON,
                                    examples = @ExampleObject(name = "Created vertex response",
                                            value = """
                                            {
                                                 "uuid": "0f3fcf34-9ecb-42e1-8bb5-8fe9e7e5b0e5",
                                                 "x": 100,
                                                 "y": 120,
                                                 "width": 140,
                                                 "height": 90,
                                                 "zOrder": 3,
                                                 "accessLevel": null,
                                                 "sizeRatio": 1.0,
                                                 "lockProportions": false,
                                                 "labels": {
                                                     "b030a9f8-a89c-41c4-a972-0da5763c4d95": {}
                                                 },
                                                 "centerLabel": false,
                                                 "labelTextFont": "Arial",
                                                 "labelTextSize": 11,
                                                 "labelTextStyle": "PLAIN",
                                                 "labelTextColor": "#000000",
                                                 "manualLabelColor": false,
                                                 "showLabel": true,
                                                 "image": "/api/v1/icons/factory.png?size=48",
                                                 "border": null,
                                                 "color": null,
                                                 "locked": false,
                                                 "holder": false,
                                                 "owningDataObject": false,
                                                 "symbol": "69439d4c-9997-4eae-9209-fb8c83f258d5"
                                             }
                                            """))
                    ),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service.")
            })
    public Response createVertex(@Parameter(description =  "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
                                 @Parameter(description =  "The UUID of the model.", example = "6ceb4f10-ff66-46ab-9d69-22b81ef169e0", schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") UUID modelUuid,
                                 MtbVertexDto vertexDto, @Context UriInfo uriInfo) {
        // Access is checked before the body is validated, so a caller without access to the
        // repository gets 403 even when the body is invalid.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }

        // Validation returns the first failure only; a body with several problems reports just the
        // earliest check it trips.
        RequestValidation validation = validateCreateVertex(vertexDto, repositoryUuid);
        if (validation.failed()) {
            return validation.response();
        }

        // Only a fully validated DTO reaches the bean, which returns the stored vertex as a DTO
        // used for the response.
        MtbVertexDto createdVertex = vertexBean.createVertex(repositoryUuid, modelUuid, vertexDto);

        // Wraps the created DTO in a Created response, documented as 201, with the request URI
        // info and the new vertex uuid supplied as its id.
        return CreatedResponse.entity(createdVertex)
                .uriInfo(uriInfo)
                .id(DtoUtils.idSupplier(createdVertex, MtbVertexDto::getUuid))
                .build();
    }

    // Deletes one vertex after the same repository access check as create; no body is read or
    // returned.
    @DELETE
    @Path("{vertexId}")
    @Operation(
            operationId = "deleteVertex",
            tags = "Vertices",
            summary = "Delete a vertex",
            description = "Delete a specific vertex from a model in a repository",
            responses = {
                    @ApiResponse(responseCode = "204", description = "No Content. Server successfully processed the request but returned no content."),
                    @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                    @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404", description = "Resource not found"),
                    @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service.")
            })
    public Response deleteVertex(@Parameter(description =  "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
                                 @Parameter(description =  "The UUID of the model.", example = "6ceb4f10-ff66-46ab-9d69-22b81ef169e0", schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") UUID modelUuid,
                                 @Parameter(description =  "The UUID of the vertex.", example = "cc217c21-8c3d-495e-97ff-f116ac67c0ce", schema = @Schema(type = "string", format = "uuid")) @PathParam("vertexId") UUID vertexUuid) {
        // Forbidden callers are rejected before any delete is tried.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }

        // Whether the model or vertex exists is left to VertexBean; this method returns 204 if the
        // call completes without throwing.
        vertexBean.deleteVertex(repositoryUuid, modelUuid, vertexUuid);
        // 204 with an empty body, matching the documented response.
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    // Moves the symbol titles of each vertex up to the vertex level.
    private List<LinkedHashMap<String, Object>> transformSymbol(Object object) {
        // Rows arrive as maps, one per vertex. Rows without a "symbol" map are left alone; otherwise
        // its "titles" entry is moved up to the row. The output then shows "titles" beside "symbol", as in the
        // example. A row whose symbol has no titles ends with "titles" set to null.
        if (object instanceof List) {
            // Unchecked cast: each element must be a LinkedHashMap, or the forEach below throws
            // ClassCastException.
            List<LinkedHashMap<String, Object>> list = (List<LinkedHashMap<String, Object>>) object;
            // Empty result pages are returned as they are.
            if (list.isEmpty()) {
                return list;
            }
            // Rows are changed in place, so the same list object is returned with its maps
            // modified.
            list.forEach(verticesData -> {
                // The symbol entry must itself be a LinkedHashMap; a row from a field selection
                // without symbol yields null here.
                var symbolData = (LinkedHashMap<String, Object>)verticesData.get("symbol");
                // Rows without a symbol are skipped and get no "titles" key at all.
                if (symbolData == null) {
                    return;
                }
                // Copying before removing matters: reversing these two lines would put null under
                // "titles" and lose the symbol's titles.
                verticesData.put("titles", symbolData.get("titles"));
                symbolData.remove("titles");
            });
            return list;
        }
        // Any non-list input is replaced by an empty immutable list, so the original value is
        // dropped from the output.
        return List.of();
    }

    // Normalizes each row's border so a null or "null:null" value becomes an empty list; any other
    // border string is left unchanged, and non-list input becomes an empty list.
    private List<LinkedHashMap<String, Object>> transformBorder(Object object) {
        if (object instanceof List) {
            List<LinkedHashMap<String, Object>> list = (List<LinkedHashMap<String, Object>>) object;
            if (list.isEmpty()) {
                return list;
            }
            list.forEach(verticesData -> {
                // Rows whose field selection left out border are skipped, so no "border" key is
                // added to them.
                if (!verticesData.containsKey("border")) {
                    return;
                }
                // Assumes the stored border is a String; a non-string value here throws
                // ClassCastException.
                String borderValue = (String) verticesData.get("border");
                // A row with border "null:null" leaves as "border": [], and so does a row with a
                // null border; "2.5:..." or any other string stays as it is.
                if (borderValue == null || "null:null".equals(borderValue)) {
                    verticesData.put("border", List.of());
                }
            });
            return list;
        }
        return List.of();
    }

    // Reduces the edge rows of one vertex relation to a list of edge uuid strings. It serves both
    // inputs and outputs despite the local name.
    private List<String> transformVertexEdgeData(Object object) {
        // Casts without a type check, so input that is not a list of maps throws
        // ClassCastException instead of being replaced.
        var list = (List<LinkedHashMap<String, Object>>)object;
        var outputs = new ArrayList<String>();
        for (var item : list) {
            // Each edge row must hold its uuid under "uuid" as a String.
            var uuid = (String)item.get("uuid");
            // Rows without a uuid are dropped: [{uuid:"a"}, {uuid:null}] becomes ["a"], and an
            // empty edge list gives an empty list.
            if (uuid != null) {
                outputs.add(uuid);
            }
        }
        return outputs;
    }

    // Checks a create request in a fixed order: symbol presence, fields clients may not set on
    // create, required geometry and its ranges, zOrder, border dash pattern, then per-language
    // labels. Returns the first failure as a 400 or ok.
    private RequestValidation validateCreateVertex(MtbVertexDto dto, UUID repositoryUuid) {
        // Symbol uses a tri-state value, so an explicit JSON null and an absent key get different
        // messages; both are 400, passed here as an int code rather than a Status.
        if (dto.getSymbol().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Symbol UUID cannot be null.");
        }
        // A missing symbol is rejected; together with the null check above, only a request with a
        // symbol value gets further.
        if (dto.getSymbol().isNotProvided()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST.getStatusCode(), "Symbol UUID must be provided.");
        }
        // Plain null check, unlike the tri-state checks around it: any non-null accessLevel in the
        // body is rejected.
        if (dto.getAccessLevel() != null) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex accessLevel cannot be set when creating a vertex.");
        }
        // From here on, each server-managed field fails the request if the key is present at all,
        // even as null. With several such keys, only the first one in this order is reported.
        if (dto.getVersionLocked().isExplicitNullOrProvided()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex versionLocked cannot be set when creating a vertex.");
        }
        if (dto.getDescriptions().isExplicitNullOrProvided()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex descriptions cannot be set when creating a vertex.");
        }
        if (dto.getManualLabelColor().isExplicitNullOrProvided()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex manualLabelColor cannot be set when creating a vertex.");
        }
        if (dto.getManualColor().isExplicitNullOrProvided()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex manualColor cannot be set when creating a vertex.");
        }
        if (dto.getBreakdowns().isExplicitNullOrProvided()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex breakdowns cannot be set when creating a vertex.");
        }
        if (dto.getHasInformation().isExplicitNullOrProvided()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex hasInformation cannot be set when creating a vertex.");
        }
        if (dto.getHasDocument().isExplicitNullOrProvided()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex hasDocument cannot be set when creating a vertex.");
        }
        if (dto.getSizeRatio().isExplicitNullOrProvided()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex sizeRatio cannot be set when creating a vertex.");
        }
        if (dto.getObjectType().isExplicitNullOrProvided()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex objectType cannot be set when creating a vertex.");
        }
        if (dto.getPrefix().isExplicitNullOrProvided()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex prefix cannot be set when creating a vertex.");
        }
        if (dto.getAlternativeSymbol().isExplicitNullOrProvided()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex alternativeSymbol cannot be set when creating a vertex.");
        }

        // The four geometry fields are required, and an explicit null counts the same as a missing
        // key.
        if (dto.getX().isNotProvided() || dto.getX().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex x must be provided.");
        }
        if (dto.getY().isNotProvided() || dto.getY().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex y must be provided.");
        }
        if (dto.getWidth().isNotProvided() || dto.getWidth().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex width must be provided.");
        }
        if (dto.getHeight().isNotProvided() || dto.getHeight().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex height must be provided.");
        }
        // Range checks: x and y may be 0 but not negative, so x=0 passes and x=-1 fails; width and
        // height must be at least 1, so 0 fails and 1 passes.
        if (dto.getX().isValueProvided() && dto.getX().getValue() < 0) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex x must be >= 0.");
        }
        if (dto.getY().isValueProvided() && dto.getY().getValue() < 0) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex y must be >= 0.");
        }
        if (dto.getWidth().isValueProvided() && dto.getWidth().getValue() < 1) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex width must be >= 1.");
        }
        if (dto.getHeight().isValueProvided() && dto.getHeight().getValue() < 1) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex height must be >= 1.");
        }
        // zOrder may be omitted, but an explicit null is rejected.
        if (dto.getzOrder().isExplicitNull()) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Vertex zOrder cannot be null.");
        }

        // A given border must carry a dash pattern: a border with only a width and color fails,
        // while "dashPattern": [] is accepted as a solid line.
        if (dto.getBorder().isValueProvided() && (
                dto.getBorder().getValue().getDashPattern().isExplicitNull() || dto.getBorder().getValue().getDashPattern().isNotProvided())) {
            return RequestValidation.failed(Response.Status.BAD_REQUEST, "Dash pattern cannot be null. Use an empty array for a solid line");
        }

        // For validation, we need to remember which language is the default one.
        RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);
        // The repository is resolved again here, since the create path never sets
        // currentRepositoryEntity; its default language decides which label entry must carry full
        // bounds.
        LanguageEntity defaultLanguage = repository.getDefaultLanguage();
        // Kept as a string because label keys are UUIDs and are compared through their string form
        // below.
        String defaultLangUuidStr = defaultLanguage.getUuid();
        // Set only when a label entry for the default language is seen, and checked once the loop
        // ends.
        boolean defaultLangPresent = false;

        // Labels are optional: when absent or explicitly null, none of the label checks run,
        // including the default-language requirement.
        if (dto.getLabels().isValueProvided()) {
            for (Map.Entry<UUID, MtbLabelDto> entry : dto.getLabels().getValue().entrySet()) {
                UUID langUuid = entry.getKey();
                MtbLabelDto content = entry.getValue();

                // An entry such as "lang": null is rejected with the language uuid in the message.
                if (content == null) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Label content for language '" + langUuid + "' cannot be null.");
                }

                // Each key must be a language of this repository according to LanguageBean; the
                // repository uuid is parsed back from the entity's string form for that lookup.
                if (languageBean.getLanguageByUuid(langUuid, UUID.fromString(repository.getUuid())) == null) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Language with UUID " + langUuid + " is not a valid language for this repository.");
                }

                // Compares the key's string form with the default language uuid to find the entry
                // that needs complete bounds.
                if (langUuid.toString().equals(defaultLangUuidStr)) {
                    defaultLangPresent = true;
                    // Only the default language needs all four bounds; entries for other languages
                    // may omit any of them. Null and missing are treated alike.
                    if (content.getX().isExplicitNullOrNotProvided() ||
                        content.getY().isExplicitNullOrNotProvided() ||
                        content.getWidth().isExplicitNullOrNotProvided() ||
                        content.getHeight().isExplicitNullOrNotProvided()) {
                        return RequestValidation.failed(Response.Status.BAD_REQUEST,
                                "Fields x, y, width and height must be provided for the default language '" + langUuid + "'.");
                    }
                }

                // Titles may not be set on create for any language. For the default language,
                // missing bounds are reported before this check, so that message takes precedence.
                if (content.getTitle().isExplicitNullOrProvided() ||
                        content.getRawTitle().isExplicitNullOrProvided() ||
                        content.getTranslated().isExplicitNullOrProvided()) {
                    return RequestValidation.failed(Response.Status.BAD_REQUEST,
                            "Vertex label titles cannot be set when creating a vertex.");
                }
            }

            // Checked only after all entries pass: labels for a non-default language only, for
            // example, fail here with the default uuid in the message.
            if (!defaultLangPresent) {
                return RequestValidation.failed(Response.Status.BAD_REQUEST,
                        "Label bounds for the default language (" + defaultLangUuidStr + ") must be provided.");
            }
        }

        // Reached only when every check passed; a body with no labels and valid geometry ends
        // here.
        return RequestValidation.ok();
    }

    // Returns the injected LanguageBean, or looks one up through CDI and caches it in the field
    // when injection has left it null.
    private LanguageBean languageBean() {
        // Only the first call with a null field does a lookup; later calls reuse the cached bean.
        if (languageBean == null) {
            languageBean = CDI.current().select(LanguageBean.class).get();
        }
        return languageBean;
    }
}
