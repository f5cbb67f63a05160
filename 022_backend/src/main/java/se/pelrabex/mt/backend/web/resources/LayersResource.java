/*
 * Exposes REST endpoints under a repository's model to list, create and delete layers, and turns
 * each HTTP request into one call on the injected LayerBean. Path segments give the repository and
 * model UUIDs, which every operation passes on to the bean, along with paging values, a request
 * DTO or a layer type UUID. Listing and creation return JSON. Creation first checks that a body is
 * present, then builds its response from the DTO the bean hands back. Deletion returns an empty
 * response once the bean call completes. The class keeps no request state of its own, so all data
 * handling lives in the bean.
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
import jakarta.inject.Inject;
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
import jakarta.ws.rs.core.UriInfo;

import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.mt.backend.dto.MtbLayerDto;
import se.pelrabex.mt.backend.ejb.beans.LayerBean;
import se.pelrabex.mt.backend.utils.DtoUtils;
import se.pelrabex.mt.backend.web.utils.Validator;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * The class-level path nests every endpoint under one repository and one model, so each method
 * gets both ids from the URL. The class-level role list applies to all three methods, so a caller
 * must hold one of the roles admin, user or application.
 */
@Path("repositories/{repositoryId}/models/{modelId}/layers")
@RolesAllowed( { "admin", "user", "application" } )
public class LayersResource
{  
  // This bean is the only collaborator the resource uses for data, and every endpoint calls it
  // exactly once.
  @Inject
  private LayerBean layerBean;
  
  // Handles GET on the collection path itself. The request carries no extra path segment, only the
  // repository and model ids plus query parameters that are bound into the parameter beans below.
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(operationId = "getLayers",
  tags = { "Layers" },
  summary = "List layers",
  description = "Retrieve all layers for a repository",
  parameters = 
    { 
      @Parameter(hidden = true, name = "fields", in = ParameterIn.QUERY),
      @Parameter(hidden = true, name = "projection", in = ParameterIn.QUERY),
      @Parameter(hidden = true, name = "sortBy", in = ParameterIn.QUERY),
      @Parameter(hidden = true, name = "ascending", in = ParameterIn.QUERY),
      @Parameter(hidden = true, name = "filter", in = ParameterIn.QUERY),
      @Parameter(hidden = true, name = "filterFields", in = ParameterIn.QUERY)
    },
  responses =
    {
      @ApiResponse(responseCode = "200", description = "A list of resource objects is returned.",
      content = @io.swagger.v3.oas.annotations.media.Content(
        schema = @Schema(ref = "#/components/schemas/LayerPage"),
        mediaType = MediaType.APPLICATION_JSON,
        examples = @ExampleObject(value = "    {\n        \"startAt\": 0,\n        \"maxResults\": 10,\n        \"total\": 1,\n        \"data\": [\n            {\n                \"layerType\": \"f1bee511-f3c9-4949-8538-7869eb284d23\",\n                \"titles\": {\n                    \"b030a9f8-a89c-41c4-a972-0da5763c4d95\": {\n                        \"title\": \"Notes\"\n                    }\n                }\n            }\n        ]\n    }\n"))),
      @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
      @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
      @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
      @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.")
    }
  )
  public Response getLayers(@Parameter( description = "The UUID of the repository.",
                                     example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                                     schema = @Schema(type = "string", format = "uuid") )
                                 @PathParam( "repositoryId" ) String repositoryUuid,
                         @Parameter( description = "The UUID of the model.",
                                     example = "80c41767-0247-4f60-9d58-c5e925ff8585",
                                     schema = @Schema(type = "string", format = "uuid") )
                                @PathParam( "modelId" ) String modelUuid,
                        @BeanParam AttributeSelectionParameters selectionParameters,
                        @BeanParam ResourceListParameters listParameters,
                        @Context UriInfo uriInfo )
  {   
    // The ids arrive here as plain strings and are parsed with UUID.fromString, so a malformed id
    // throws IllegalArgumentException before the bean is reached. Only the paging window taken
    // from listParameters goes to listLayerTypes with the two UUIDs. For example, startAt 0 and
    // maxResults 10 request the first ten entries. Whatever object the bean returns is sent as the
    // 200 entity.
    return Response.ok(layerBean.listLayerTypes(UUID.fromString(repositoryUuid),
                                                UUID.fromString(modelUuid),
                                                listParameters.getStartAt(),
                                                listParameters.getMaxResults()))
        .build();
  }
  
  // Handles POST on the collection path. It reads a JSON body into MtbLayerDto and writes the
  // created DTO back as JSON.
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Consumes( { MediaType.APPLICATION_JSON })
  @Operation(operationId = "createLayer",
  tags = { "Layers" },
  summary = "Create a layer",
  description = "Create a specific layer for a model",
  requestBody = @RequestBody(required = true, description = "Layers", content = 
       @io.swagger.v3.oas.annotations.media.Content(mediaType = MediaType.APPLICATION_JSON,
           schema = @Schema(implementation = MtbLayerDto.class), 
           examples = @ExampleObject(name = "Default", value = "                    {\n    \"layerType\": \"f1bee511-f3c9-4949-8538-7869eb284d23\"\n}\n"))),
  responses =
    {
      @ApiResponse(responseCode = "201", description = "Created. Request has been successfully created",
        content = @Content(schema = @Schema(implementation = MtbLayerDto.class),
        mediaType = MediaType.APPLICATION_JSON,
        examples = @ExampleObject(value = "{\n    \"uuid\": \"e46efd0c-4a81-4cde-933f-241ac88def53\",\n    \"layerType\": \"f1bee511-f3c9-4949-8538-7869eb284d23\"\n}\n"))),
      @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
      @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
      @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
      @ApiResponse(responseCode = "404", description = "Resource not found"),
      @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service."),
      @ApiResponse(responseCode = "409", description = "There is a resource conflict. A resource may be locked or already exist.")
    }
  )
  public Response createLayer( @Parameter( description = "The UUID of the repository.",
                                          example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                                          schema = @Schema(type = "string", format = "uuid") )
                               @PathParam( "repositoryId" ) UUID repositoryUuid,
                               @Parameter( description = "The UUID of the model.",
                                           example = "b7c36c10-39e3-4fe1-914d-8247f250fb95",
                                           schema = @Schema(type = "string", format = "uuid") )
                                @PathParam( "modelId" ) UUID modelUuid,                        
                               MtbLayerDto dto, 
                               @Context UriInfo uriInfo )
  {
    // The null check runs before any bean call, so an empty or missing body never reaches
    // LayerBean.create.
    RequestValidation validation = Validator.validateNotNull(dto);
    // On failure the validation object supplies the complete response, and the method returns it
    // without doing anything else.
    if(validation.failed()) return validation.response();
    
    // The ids for this method were converted to UUID by JAX-RS binding, not parsed by hand as in
    // the listing method. The DTO the bean returns is kept separately from the request DTO because
    // the response and its id are built from the returned one.
    MtbLayerDto updatedDto = layerBean.create(dto, repositoryUuid, modelUuid);

    // The created response is built from three inputs: the returned DTO as its entity, the
    // request's URI info, and an id supplier that DtoUtils.idSupplier makes from
    // MtbLayerDto::getUuid on the returned DTO. The UUID is therefore read from the stored result,
    // not from the client's input.
    return CreatedResponse.entity(updatedDto)
        .uriInfo(uriInfo)
        .id(DtoUtils.idSupplier(updatedDto, MtbLayerDto::getUuid))
        .build();
  }
  
  // Handles DELETE on one child path. The extra segment is bound as layerTypeId, so the item is
  // addressed by a layer type UUID within the repository and model, not by the uuid field of a
  // created layer DTO.
  @DELETE
  @Path("{layerTypeId}")
  @Operation(operationId = "deleteLayer",
  tags = { "Layers" },
  summary = "Delete a layer",
  description = "Delete a layer",
  responses =
    {
      @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
      @ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
      @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
      @ApiResponse(responseCode = "404", description = "Resource not found"),
      @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service."),
      @ApiResponse(responseCode = "204", description = "No Content. Server successfully processed the request but returned no content.")
    }
  )
  public Response deleteLayer( @Parameter( description = "The UUID of the repository.",
                                                 example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                                                 schema = @Schema(type = "string", format = "uuid") )
                                      @PathParam( "repositoryId" ) UUID repositoryUuid,
                                      @Parameter( description = "The UUID of the model.",
                                                     example = "6ceb4f10-ff66-46ab-9d69-22b81ef169e0",
                                                     schema = @Schema(type = "string", format = "uuid") )
                                      @PathParam( "modelId" ) UUID modelUuid,
                               @Parameter( description = "The UUID of the layer type.",
                                           example = "ada06d82-53ee-4eed-b9c3-dbbfa1bcc14a",
                                           schema = @Schema(type = "string", format = "uuid") )                                            
                               @PathParam( "layerTypeId" ) UUID layerTypeUuid)
  {
    // The bean gets all three UUIDs in the order repository, model, layer type. Nothing is
    // returned to check, so any failure surfaces only as an exception from the bean.
    this.layerBean.delete(repositoryUuid, modelUuid, layerTypeUuid);
     
    // The status is built directly as NO_CONTENT with no entity, so a successful delete never
    // sends a body.
    return Response.status(Response.Status.NO_CONTENT).build();
  }
}
