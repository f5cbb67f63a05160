/*
 * Serves a read-only JSON list of the breakdowns that belong to one model in a repository, built
 * on the shared query framework. The constructor declares which breakdown fields can be selected
 * and how they nest: a mandatory uuid, a derived type, a symbol object, an edge object with its
 * own nested model, and the owning flag. The GET handler runs no query itself. It rebuilds the
 * resource path from its path parameters and passes that path, the field selection and the paging,
 * sorting and filter options to the injected QueryBean, which builds the response.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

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

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.web.db.entities.BreakDownEntity;
import se.pelrabex.mt.backend.web.db.entities.BreakDownEntity_;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity_;
import se.pelrabex.mt.backend.web.db.entities.EdgeEntity_;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity_;

@ApiNode("broken-down-from")
@Path("repositories/{repositoryId}/models/{modelId}/broken-down-from")
public class BrokenDownResource extends AbstractApiResource<BreakDownEntity> {
  /**
   * Relation from a breakdown to its model, handed to the base class as the parent relation
   * together with the key attribute.
   */
  private static final SingularAttribute<BreakDownEntity, ?> parentRelationAttribute = BreakDownEntity_.modelEntity;
  /**
   * Mandatory breakdown uuid; the same instance is the key given to super and the first attribute
   * registered.
   */
  private static final ResourceSingularAttribute<BreakDownEntity, String> uuidAttribute = AttributeFactory
      .create(BreakDownEntity_.uuid)
      .withMandatory(true)
      .build();

  /**
   * Context objects that both fields below join in being forwarded unchanged to QueryBean; this
   * class reads none of them itself.
   */
  @Context
  private SecurityContext securityContext;
  @Inject
  private QueryBean queryBean;
  @Inject
  private HttpServletRequest httpRequest;

  public BrokenDownResource() {
    super(BreakDownEntity.class, uuidAttribute, parentRelationAttribute);
    // symbolAttribute and edgeAttribute are each used twice, inside the symbol and edge objects
    // and as the sources of the type cases, so editing either changes both places.
    var symbolAttribute = AttributeFactory
        .create(SymbolEntity_.uuid)
        .withIncludeNull(false)
        .build();
    var edgeAttribute = AttributeFactory
        .create(EdgeEntity_.uuid)
        .withIncludeNull(false)
        .build();
    // Nested, unflattened object named symbol that carries the symbol uuid and the symbol revision
    // renamed to version.
    var symbolEntityAttribute = AttributeFactory
        .create(BreakDownEntity_.symbolEntity)
        .withAttributes(
            symbolAttribute,
            AttributeFactory.create(SymbolEntity_.revision).withName("version").withIncludeNull(false).build())
        .withFlatten(false)
        .withName("symbol")
        .build();
    // Nested object named edge holding the edge uuid and a further nested model object with the
    // chart model's uuid and its revision renamed to version, giving the path edge.model.version.
    var edgeEntityAttribute = AttributeFactory
        .create(BreakDownEntity_.edgeEntity)
        .withAttributes(
            edgeAttribute,
    		AttributeFactory.create(EdgeEntity_.modelEntity).withAttributes(
              AttributeFactory.create(ChartModelEntity_.uuid).withIncludeNull(false).build(),
              AttributeFactory.create(ChartModelEntity_.revision).withIncludeNull(false).withName("version").build()
            ).withFlatten(false).withName("model").build()
  		    )
        .withFlatten(false)
        .withName("edge")
        .build();
    addAttribute(uuidAttribute);
    // Derived field type with no column of its own: it takes the constant symbol when the symbol
    // uuid is not null and edge when the edge uuid is not null.
    addAttribute(AttributeFactory
        .createCases("type", BreakDownEntity.class, String.class)
        .withCaseIsNotNull(AttributeFactory.createCopyBuilder(symbolAttribute).withConstantValue("symbol").build())
        .withCaseIsNotNull(AttributeFactory.createCopyBuilder(edgeAttribute).withConstantValue("edge").build())
        .build());
    addAttribute(symbolEntityAttribute);
    addAttribute(edgeEntityAttribute);
    // Exposes owning under its metamodel name, with no renaming or nesting.
    addAttribute(AttributeFactory.create(BreakDownEntity_.owning).build());
  }

  /**
   * Lists the breakdowns of one model; paging, sorting, filtering and projection are all applied
   * inside QueryBean.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Operation(
      operationId = "getBrokenDownFrom",
      tags = "Breakdowns",
      summary = "Get a list of breakdowns",
      description = "Retrieve all breakdowns for a repository and model. A breakdown can be from an edge or a symbol.",
      responses = {
          @ApiResponse(responseCode = "200", description = "A list of resource objects is returned."),
          @ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
          @ApiResponse(responseCode = "401", description = "Unauthorized. You need to be authorized to be able to access this resource."),
          @ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
          @ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service.") })
  public Response getBrokenDownFrom(
      @Parameter(description = "The id of the repository", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam("repositoryId") String repositoryUuid,
      @PathParam("modelId") String modelId,
      @BeanParam AttributeSelectionParameters selectionParameters,
      @BeanParam ResourceListParameters listParameters,
      @Context UriInfo uriInfo) {
    // The path mirrors the class's @Path, so repositoryId r1 and modelId m1 give
    // repositories/r1/models/m1/broken-down-from. A missing projection or field list is passed as
    // null, and a chosen projection is passed as its enum constant name.
    return queryBean.getResources("repositories/%s/models/%s/broken-down-from".formatted(repositoryUuid, modelId),
        selectionParameters.getProjection().map(Enum::name).orElse(null),
        selectionParameters.getFields().orElse(null),
        listParameters.getStartAt(),
        listParameters.getMaxResults(),
        listParameters.getSortBy(),
        listParameters.getAscending(),
        listParameters.getFilter(),
        uriInfo, securityContext, httpRequest);
  }
}
