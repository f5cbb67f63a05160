/*
 * Serves read-only JSON access to the descriptions of one model in a repository, either as a list
 * or as a single description looked up by its uuid, for callers in the admin, user or application
 * roles. The constructor registers the attributes that can be selected: the mandatory uuid, the
 * description type's uuid exposed as descriptionType, and a content collection. Content is built
 * from the per-language rows and reshaped by Transforms.transformLanguages. The constructor also
 * lets a language query parameter stand for a path into that collection. Both GET handlers only
 * rebuild the resource path and pass it, with the caller's selection options, to the injected
 * QueryBean.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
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
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.web.db.entities.DescriptionEntity;
import se.pelrabex.mt.backend.web.db.entities.DescriptionEntity_;
import se.pelrabex.mt.backend.web.db.entities.DescriptionLanguageEntity_;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity_;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity_;
import se.pelrabex.mt.backend.web.utils.Transforms;

@ApiNode("descriptions")
@Path("repositories/{repositoryId}/models/{modelId}/descriptions")
@RolesAllowed({"admin", "user", "application"})
public class DescriptionsResource extends AbstractApiResource<DescriptionEntity> {

  // Relation from a description to its model, given to the base class as the parent relation.
  private static final SingularAttribute<DescriptionEntity, ?> parentRelationAttribute = DescriptionEntity_.modelEntity;
  // Mandatory description uuid; the same instance is the key passed to super and the first
  // attribute registered.
  private static final ResourceSingularAttribute<DescriptionEntity, String> descriptionUuidAttribute = AttributeFactory
      .create(DescriptionEntity_.uuid)
      .withMandatory(true)
      .build();

  // Request context that both handlers forward to QueryBean; this class never reads it itself.
  @Context
  private SecurityContext securityContext;
  @Inject
  private HttpServletRequest httpRequest;
  @Inject
  private QueryBean queryBean;

  public DescriptionsResource() {
    super(DescriptionEntity.class, descriptionUuidAttribute, parentRelationAttribute);
    addAttribute(descriptionUuidAttribute);
    // Nests the description type but exposes only its uuid, under the name descriptionType.
    addAttribute(AttributeFactory
        .create(DescriptionEntity_.descriptionTypeEntity)
        .withAttributes(
            AttributeFactory
                .create(DescriptionTypeEntity_.uuid)
                .withName("descriptionType")
                .build())
        .build());
    // Collection over the description's language rows, joined back through descriptionEntity. Each
    // row supplies text, translated and its language's uuid and defaultLanguage. The collected
    // rows go through Transforms.transformLanguages and are then exposed as content.
    addAttribute(AttributeFactory
        .create(DescriptionEntity_.languages, DescriptionLanguageEntity_.descriptionEntity)
        .withResultTransformation(Transforms::transformLanguages)
        .withName("content")
        .withAttributes(
            AttributeFactory
                .create(DescriptionLanguageEntity_.text)
                .build(),
            AttributeFactory
                .create(DescriptionLanguageEntity_.translated)
                .build(),
            AttributeFactory
                .create(DescriptionLanguageEntity_.languageEntity)
                .withAttributes(
                    AttributeFactory
                        .create(LanguageEntity_.uuid)
                        .build())
                .withAttributes(
                    AttributeFactory
                        .create(LanguageEntity_.defaultLanguage)
                        .build())
                .build())
        .build());
    // The string follows the attribute names above, that is content, then the languageEntity nest,
    // then uuid. Renaming content or those attributes means changing this path and the alias below
    // as well.
    addCustomQueryParam("content.languageEntity.uuid");
    // Makes a query parameter named language refer to the same path as
    // content.languageEntity.uuid.
    addQueryAlias("language", "content.languageEntity.uuid");
  }

  // Lists the descriptions of one model; paging, sorting, filtering and projection come from the
  // bean parameters and are applied by QueryBean.
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      operationId = "getDescriptions",
      tags = "Descriptions",
      summary = "Get a list of descriptions",
      description = "Retrieve all descriptions for a repository",
      responses = {
          @ApiResponse(responseCode = "200", description  = "A list of resource objects is returned."),
          @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
          @ApiResponse(responseCode = "401", description = "Unauthorized. You need to be authorized to be able to access this resource."),
          @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
          @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.") })
  public Response getDescriptions(
      @Parameter(description = "The id of the repository", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") String repositoryUuid,
      @Parameter(description = "The id of the model", example = "899be98d-ecd9-4733-b8a5-fea85961cbf6", schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") String modelUuid,
      @BeanParam AttributeSelectionParameters selectionParameters,
      @BeanParam ResourceListParameters listParameters,
      @Context UriInfo uriInfo) {
    // Both ids are Strings here, so they enter the path exactly as sent; a missing projection or
    // field list becomes null.
    return queryBean.getResources("repositories/%s/models/%s/descriptions".formatted(repositoryUuid, modelUuid),
        selectionParameters.getProjection().map(Enum::name).orElse(null),
        selectionParameters.getFields().orElse(null),
        listParameters.getStartAt(),
        listParameters.getMaxResults(),
        listParameters.getSortBy(),
        listParameters.getAscending(),
        listParameters.getFilter(),
        uriInfo, securityContext, httpRequest);
  }

  // Fetches one description by uuid; unlike the list handler, it takes a field selection but no
  // paging, sorting or filter options.
  @GET
  @Path("{descriptionId}")
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      operationId = "getDescription",
      tags = "Descriptions",
      summary = "Get a description",
      description = "Retrieve a specific description for a model",
      responses = {
          @ApiResponse(responseCode = "200", description = "A resource object is returned."),
          @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
          @ApiResponse(responseCode = "401", description = "Unauthorized. You need to be authorized to be able to access this resource."),
          @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
          @ApiResponse(responseCode = "404", description = "Resource not found"),
          @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.") })
  public Response getDescription(
      @Parameter(description = "The id of the repository", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") String repositoryUuid,
      @Parameter(description = "The id of the model", example = "5b7fb1aa-a133-49dc-afd2-49117bec8e8b", schema = @Schema(type = "string", format = "uuid")) @PathParam("modelId") UUID modelUuid,
      @Parameter(description = "The id of the description", example = "a47a3dc6-ac54-4025-8d6d-6a4491c369dc", schema = @Schema(type = "string", format = "uuid")) @PathParam("descriptionId") UUID descriptionUuid,
      @BeanParam AttributeSelectionParameters selectionParameters,
      @Context UriInfo uriInfo) {
    // modelId and descriptionId are declared as UUID, so JAX-RS parses them before this method
    // runs, and a malformed value ends in 404 without reaching QueryBean. Formatting a UUID gives
    // its lowercase canonical text, so a model id sent as 5B7FB1AA-… enters the path as
    // 5b7fb1aa-…, while repositoryId, a String, is passed as sent.
    return queryBean.getSingleResource(
        "repositories/%s/models/%s/descriptions/%s".formatted(repositoryUuid, modelUuid, descriptionUuid),
        selectionParameters.getProjection().map(Enum::name).orElse(null),
        selectionParameters.getFields().orElse(null),
        uriInfo, securityContext, httpRequest);
  }
}
