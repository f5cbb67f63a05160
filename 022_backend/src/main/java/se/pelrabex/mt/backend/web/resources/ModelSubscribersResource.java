/*
 * Manages who is subscribed to a repository model, merging email, user and group subscribers into
 * one compound resource with the shared attributes uuid, type, userId, email and name. Each child
 * resource maps only the subset of attributes it has. Reads format a "model-subscribers" path and
 * delegate to QueryBean for lists or single items. Writes go through SubscribersBean. On a write,
 * an EJBException is first given to EjbExceptionUtils.rethrowKnownCause, and if that call returns,
 * the original exception is rethrown. Creating a subscriber first checks that the request body
 * carries a uuid, then answers 201 with the stored DTO; deleting answers 204 with no body.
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
import jakarta.ejb.EJBException;
import jakarta.inject.Inject;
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

import java.util.Map;
import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractCompoundApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.dto.MtbSubscriberDto;
import se.pelrabex.mt.backend.ejb.beans.SubscribersBean;
import se.pelrabex.mt.backend.utils.DtoUtils;
import se.pelrabex.mt.backend.utils.EjbExceptionUtils;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * All endpoints need one of the roles admin, user or application; the ApiNode name is the segment
 * used in the query paths built below.
 */
@ApiNode("model-subscribers")
@Path("repositories/{repositoryId}/models/{modelId}/subscribers")
@RolesAllowed({"admin", "user", "application"})
public final class ModelSubscribersResource extends AbstractCompoundApiResource {

    // A single static instance is shared by every resource object. It is both passed to the
    // superclass constructor and registered as a child, so the same object fills both roles.
    private static final EmailSubscribersResource emailSubscribersResource = new EmailSubscribersResource();

    @Context
    private SecurityContext securityContext;

    @Inject
    private HttpServletRequest httpRequest;

    @Inject
    private QueryBean queryBean;

    @Inject
    private SubscribersBean subscribersBean;

    // The compound attributes are declared first, and each child then maps onto them, so every
    // name used in a child map is already declared.
    public ModelSubscribersResource() {
        super(emailSubscribersResource);

        // These five names are the union of the child mappings; uuid and type are the only ones
        // that all three children provide.
        this.addAttribute("uuid");
        this.addAttribute("type");
        this.addAttribute("userId");
        this.addAttribute("email");
        this.addAttribute("name");

        // Each entry pairs a compound attribute with the child attribute of the same name. Email
        // subscribers provide email but neither userId nor name.
        this.addChildResource(emailSubscribersResource,
            Map.ofEntries(
                Map.entry("uuid", "uuid"),
                Map.entry("type", "type"),
                Map.entry("email", "email")
            ));
        // User subscribers contribute userId; their email and name compound attributes have no
        // mapping from this child.
        this.addChildResource(new UserSubscribersResource(),
            Map.ofEntries(
                Map.entry("uuid", "uuid"),
                Map.entry("type", "type"),
                Map.entry("userId", "userId")
            ));
        // Group subscribers contribute name in place of email or userId.
        this.addChildResource(new GroupSubscribersResource(),
            Map.ofEntries(
                Map.entry("uuid", "uuid"),
                Map.entry("type", "type"),
                Map.entry("name", "name")
            ));
    }

    // Lists subscribers of all three kinds for the model, with paging, sorting and filtering taken
    // from ResourceListParameters.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "getModelSubscribers", tags = "Model subscribers", summary = "List subscribers for a model",
        description = "Retrieve all subscribers for a model",
        responses = {
        @ApiResponse(responseCode = "200", description = "A list of resource objects is returned.", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(ref = "#/components/schemas/ModelSubscriberPage"), examples = @ExampleObject("""
        {
            "startAt": 0,
            "maxResults": 10,
            "total": 2,
            "data": [
                {
                    "uuid": "f85d86ac-1503-4556-a2e7-39e1449ac7e8",
                    "type": "email",
                    "email": "jdoe@mail.example"
                }
            ]
        }
        """))),
        @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
        @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
        @ApiResponse(responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
        @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service.") })
    public Response getModelSubscribers(
        // @formatter:off
            @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") String repositoryUuid,
            @Parameter(description = "The UUID of the model.", example = "899be98d-ecd9-4733-b8a5-fea85961cbf6", schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") String modelUuid,
            // @formatter:on
        @BeanParam AttributeSelectionParameters selectionParameters,
        @BeanParam ResourceListParameters listParameters, @Context UriInfo uriInfo) {

        // As in the other list endpoints, the ids stay unparsed Strings in the path. An absent
        // projection or field selection is passed to QueryBean as null.
        return queryBean.getResources("repositories/%s/models/%s/model-subscribers".formatted(repositoryUuid, modelUuid),
            selectionParameters.getProjection().map(Enum::name).orElse(null),
            selectionParameters.getFields().orElse(null),
            listParameters.getStartAt(),
            listParameters.getMaxResults(),
            listParameters.getSortBy(),
            listParameters.getAscending(),
            listParameters.getFilter(),
            listParameters.getFilterFields(), uriInfo, securityContext, httpRequest);
    }

    // Fetches one subscriber of any kind by its UUID. The ids are typed UUID, so the path is built
    // from UUID.toString rather than from the raw request text.
    @GET
    @Path("{subscriberId}")
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "getModelSubscriber", tags = "Model subscribers", summary = "Get a subscriber for a model",
        description = "Retrieve a specific subscriber for a model",
        responses = {
        @ApiResponse(responseCode = "200",
            description = "A resource object is returned.",
            content = @Content(examples = @ExampleObject(value = """
                    {
                        "uuid": "f85d86ac-1503-4556-a29b-c12f04e44c49",
                        "type": "email",
                        "email": "john.doe@mail.example"
                    }
                """), schema = @Schema(ref = "#/components/schemas/ModelSubscriberView"), mediaType = MediaType.APPLICATION_JSON)),
        @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
        @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
        @ApiResponse(responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
        @ApiResponse(responseCode = "404", description = "Resource not found"),
        @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service.") })
    public Response getModelSubscriber(
        @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(format = "uuid", type = "string")) @PathParam("repositoryId") UUID repositoryUuid,
        @Parameter(description = "The UUID of the model.", example = "60aaa77a-378d-4bec-be12-b8e16b37efec", schema = @Schema(format = "uuid", type = "string")) @PathParam("modelId") UUID modelUuid,
        @Parameter(description = "The UUID of the subscriber.", example = "d925a195-0ff6-4853-8f09-c37c21a1ed72", schema = @Schema(format = "uuid", type = "string")) @PathParam("subscriberId") UUID subscriberUuid,
        @BeanParam AttributeSelectionParameters selectionParameters, @Context UriInfo uriInfo) {
        // Only projection and fields apply here; a single resource takes no paging, sorting or
        // filter arguments.
        return queryBean.getSingleResource("repositories/%s/models/%s/model-subscribers/%s".formatted(repositoryUuid, modelUuid, subscriberUuid), selectionParameters.getProjection().map(Enum::name).orElse(null),
            selectionParameters.getFields().orElse(null), uriInfo, securityContext, httpRequest);
    }

    // Creates a subscription for the subscriber named by the body's uuid. Only the uuid is shown
    // in the example body; the bean receives the whole DTO along with the repository and model
    // UUIDs.
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Operation(operationId = "postModelSubscriber", tags = "Model subscribers", summary = "Create a model subscriber",
        description = "Subscribe the subscriber with the provided id as a subscriber to the model",
        responses = {
        @ApiResponse(responseCode = "201", description = "Created. Request has been successfully created",
            content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MtbSubscriberDto.class))),
        @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
        @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
        @ApiResponse(responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
        @ApiResponse(responseCode = "404", description = "Resource not found"),
        @ApiResponse(responseCode = "409", description = "There is a resource conflict. A resource may be locked or already exist."),
        @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service.") })
    public Response createModelSubscriber(
        @RequestBody(required = true, description = "MtbSubscriberDto", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = MtbSubscriberDto.class), examples = @ExampleObject(value = """
            {
                "uuid" : "f6fccbda-c826-4d61-91a1-4a8cd80ecbbc"
            }
            """))) MtbSubscriberDto dto,
        // @formatter:off
            @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(description = "The UUID of the model.", example = "899be98d-ecd9-4733-b8a5-fea85961cbf6", schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") UUID modelUuid, @Context UriInfo uriInfo) {
            // @formatter:on

        RequestValidation validation = validateSubscriberUuidProvided(dto.getUuid());
        // A missing uuid ends the request with the validation's prepared 400 response, before
        // SubscribersBean is called.
        if (validation.failed()) {
            return validation.response();
        }

        MtbSubscriberDto responseDto;
        // The try wraps only the bean call, so only failures raised inside the bean are passed to
        // EjbExceptionUtils.
        try {
            responseDto = subscribersBean.createModelSubscriber(repositoryUuid, modelUuid, dto);
        } catch (EJBException e) {
            // rethrowKnownCause is given the chance to throw in place of the EJB wrapper; the
            // throw that follows covers the case where it returns normally.
            EjbExceptionUtils.rethrowKnownCause(e);
            throw e;
        }

        // The id comes from the DTO returned by the bean, not the request body, so the Created
        // response identifies the subscriber as the bean stored it.
        return CreatedResponse.entity(responseDto).uriInfo(uriInfo).id(DtoUtils.idSupplier(responseDto, MtbSubscriberDto::getUuid)).build();
    }

    // Removes one subscriber from the model; on success it answers 204 with no body.
    @DELETE
    @Path("{subscriberId}")
    @Operation(operationId = "deleteModelSubscriber", tags = "Model subscribers", summary = "Unsubscribe a model subscriber",
        description = "Unsubscribe the subscriber with the provided uuid from the model",
        responses = {
        @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
        @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
        @ApiResponse(responseCode = "403",
            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
        @ApiResponse(responseCode = "404", description = "Resource not found"),
        @ApiResponse(responseCode = "409", description = "There is a resource conflict. A resource may be locked or already exist."),
        @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service."),
        @ApiResponse(responseCode = "204",
            description = "No Content. Server successfully processed the request but returned no content.") })
    public Response deleteModelSubscriber(@Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") UUID repositoryUuid,
        @Parameter(description = "The UUID of the model.", example = "899be98d-ecd9-4733-b8a5-fea85961cbf6", schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") UUID modelUuid,
        @Parameter(description = "The UUID of the subscriber.", example = "e76e9aec-4f22-442a-a0eb-f24985e0c231", schema = @Schema(type = "string", format = "uuid")) @PathParam("subscriberId") UUID modelSubscriberId
    ) {
        try {
            // Failures from the bean go through the same unwrap-then-rethrow path as in
            // createModelSubscriber.
            subscribersBean.deleteModelSubscriber(repositoryUuid, modelUuid, modelSubscriberId);
        } catch (EJBException e) {
            EjbExceptionUtils.rethrowKnownCause(e);
            throw e;
        }

        return Response.status(Response.Status.NO_CONTENT).build();
    }

    // Package-private and free of injected state, so it can be called without a container. A null
    // uuid yields a failed validation with status 400 and the message "Subscriber uuid is
    // mandatory."; any non-null UUID passes.
    RequestValidation validateSubscriberUuidProvided(UUID subscriberUuid) {
        return subscriberUuid != null ? RequestValidation.ok() : RequestValidation.failed(400, "Subscriber uuid is mandatory.");
    }
}
