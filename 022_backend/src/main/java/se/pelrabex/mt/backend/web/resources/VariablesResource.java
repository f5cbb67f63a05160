/*
 * Exposes a repository's variables as a read-only JSON REST resource, with one endpoint for the
 * list and one for a single variable. The constructor registers which VariableEntity attributes a
 * response may contain, and how some of them are reshaped, with the query framework's base class.
 * Both GET methods turn the path ids back into a resource path string. They then pass that path,
 * the client's field selection and the injected request context to the shared QueryBean, which
 * builds the response.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.persistence.metamodel.Attribute;
import jakarta.persistence.metamodel.SingularAttribute;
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

import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.web.db.entities.VariableEntity;
import se.pelrabex.mt.backend.web.db.entities.VariableEntity_;
import se.pelrabex.mt.backend.web.db.entities.VariableLanguageEntity_;
import se.pelrabex.mt.backend.web.utils.Transforms;

/**
 * The ApiNode name and the JAX-RS path both place this resource under a repository, and only the
 * admin, user and application roles may call its methods.
 */
@ApiNode("variables")
@Path("repositories/{repositoryId}/variables")
@RolesAllowed({"admin", "user", "application"})
public final class VariablesResource extends AbstractApiResource<VariableEntity> {

    // Links each variable to its owning repository; the base class receives it as the parent
    // relation so variables can be resolved under the repository id in the path.
    private static final SingularAttribute<VariableEntity, ?> parentRelationAttribute = VariableEntity_.repository;


    // The variable's uuid is the identifying attribute. It is built as non-mandatory, and the same
    // instance is both given to the superclass and registered as a selectable attribute.
    private static final ResourceSingularAttribute<VariableEntity, String> variableUUIDAttribute =
            AttributeFactory.create(VariableEntity_.uuid)
                    .withMandatory(false)
                    .build();

    // The security context, servlet request and query bean are injected per resource instance and
    // forwarded unchanged to every QueryBean call.
    @Context
    private SecurityContext securityContext;
    @Inject
    private HttpServletRequest httpRequest;

    @Inject
    private QueryBean queryBean;

    // The attributes added here define what fields exist; the order of addAttribute calls after
    // super does not affect which fields are available.
    public VariablesResource() {
        // The raw cast lets the wildcard-typed parent attribute fit the constructor's Attribute
        // parameter.
        super(VariableEntity.class, variableUUIDAttribute, (Attribute) parentRelationAttribute);
        addAttribute(variableUUIDAttribute);
        // Languages are a collection reached through the VariableLanguageEntity back-reference to
        // the variable. Clients see them under the name titles, with only the nested uuid and
        // title sub-attributes. The collected result is passed through
        // Transforms.transformLanguages before it is returned.
        addAttribute(AttributeFactory.create(VariableEntity_.languages, VariableLanguageEntity_.variable)
                .withResultTransformation(Transforms::transformLanguages)
                .withName("titles")
                .withAttributes(new ResourceAttribute[]{
                        AttributeFactory.create(VariableLanguageEntity_.uuid).build(),
                        AttributeFactory.create(VariableLanguageEntity_.title).build()
                })
                .build());
        addAttribute(AttributeFactory.create(VariableEntity_.type).build());
        addAttribute(AttributeFactory.create(VariableEntity_.key).build());
        addAttribute(AttributeFactory.create(VariableEntity_.value).build());
        addAttribute(AttributeFactory.create(VariableEntity_.lastModified).build());
        addAttribute(AttributeFactory.create(VariableEntity_.historyEdited).build());
        // The stored history path is handed to Transforms.transformSeparatedString with a colon
        // separator, so clients get its transformed form rather than the raw column value.
        addAttribute(
                AttributeFactory.create(VariableEntity_.historyPath)
                        .withResultTransformation(historyPath -> Transforms.transformSeparatedString(historyPath, ":"))
                        .build()
        );
    }

    // The repository id is bound as a plain String here, so it reaches the path string exactly as
    // the client sent it.
    @GET
    @Produces({"application/json"})
    @Operation(
            operationId = "getVariables",
            tags = "Repository variables",
            summary = "Get a list of repository variables.",
            description = "Retrieve all repository variables.",
            responses = {@ApiResponse(responseCode = "200",
                            description = "A list of resource objects is returned."),
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. You need to be authorized to be able to access this resource."),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.")
            }
    )
    public Response getRepositoryVariables(
            @Parameter(description = "The id of the repository", example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid"))
            @PathParam("repositoryId") String repositoryUuid,
            @BeanParam AttributeSelectionParameters selectionParameters,
            @BeanParam ResourceListParameters listParameters,
            @Context UriInfo uriInfo
    ) {
        // An absent projection or fields selection becomes null, and the projection enum is sent
        // by its constant name. Paging, sorting and filter values are passed through unchanged.
        // For repository id abc, the resource path is repositories/abc/variables.
        return queryBean.getResources(
                "repositories/%s/variables".formatted(repositoryUuid),
                selectionParameters.getProjection().map(Enum::name).orElse(null),
                selectionParameters.getFields().orElse(null),
                listParameters.getStartAt(),
                listParameters.getMaxResults(),
                listParameters.getSortBy(),
                listParameters.getAscending(),
                listParameters.getFilter(),
                uriInfo,
                securityContext,
                httpRequest
        );
    }

    // Both ids are bound as UUID, so JAX-RS must convert them before this method runs. A path
    // segment that is not a valid UUID fails that conversion, and the method is not called.
    @GET
    @Path("{variableId}")
    @Produces({"application/json"})
    @Operation(
            operationId = "getRepositoryVariable",
            tags = "Repository variables",
            summary = "Get a repository variable",
            description = "Retrieve a specific variable for a repository",
            responses = {@ApiResponse(responseCode = "200",
                            description = "A resource object is returned."),
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                    @ApiResponse(responseCode = "401",
                            description = "Unauthorized. You need to be authorized to be able to access this resource."),
                    @ApiResponse(responseCode = "403",
                            description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                    @ApiResponse(responseCode = "404",
                            description = "Resource not found"),
                    @ApiResponse(responseCode = "500",
                            description = "An internal server error occurred. Please check the server logs or contact Acme Support if you are using a hosted service.")
            }
    )
    public Response getRepositoryVariable(
            @Parameter(description = "The id of the repository", example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
                    schema = @Schema(type = "string", format = "uuid"))
            @PathParam("repositoryId") UUID repositoryUuid,
            @Parameter(description = "The id of the variable", example = "1",
            schema = @Schema(type = "string", format = "uuid"))
            @PathParam("variableId") UUID variableId,
            @BeanParam AttributeSelectionParameters selectionParameters,
            @Context UriInfo uriInfo
    ) {
        // No paging or sorting applies to a single resource, so only the selection and context are
        // forwarded. For repository r and variable v, the resource path is
        // repositories/r/variables/v, with each UUID in its standard string form.
        return queryBean.getSingleResource(
                "repositories/%s/variables/%s".formatted(repositoryUuid, variableId),
                selectionParameters.getProjection().map(Enum::name).orElse(null),
                selectionParameters.getFields().orElse(null),
                uriInfo,
                securityContext,
                httpRequest
        );
    }

}
