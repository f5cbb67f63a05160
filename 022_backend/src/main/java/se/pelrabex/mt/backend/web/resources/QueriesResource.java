/*
 * Runs a query against one repository on request. The POST body supplies the query XML, language
 * and version options. The repository is resolved from the path UUID first, then the caller's
 * access to that repository is checked. The body's model context and version flags then form a
 * SearchSpace, and ListBean runs the query within it. The ListBean result goes back unchanged as
 * the 200 JSON body.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.UUID;

import se.pelrabex.mt.backend.dto.query.MtbExecuteQueryDto;
import se.pelrabex.mt.backend.dto.query.MtbQueryResultDto;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.query.list.ListBean;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.web.java.rest.ApiErrorResponse;

/**
 * The repositoryId template segment is bound as a UUID in executeQuery, so a malformed id never
 * reaches the method body.
 */
@Path("repositories/{repositoryId}/queries")
@RolesAllowed(value = {"admin", "user", "application"})
public class QueriesResource {

    @Context
    private UriInfo uriInfo;
    // Resolves the repository entity from its UUID before the access check.
    @Inject
    private RepositoryBean repositoryBean;
    // Runs the query within the SearchSpace built from the request body.
    @Inject
    private ListBean listBean;
    // Decides per repository UUID whether the current caller may use it.
    @Inject
    private AccessBean accessBean;


    // Only the execute subpath is mapped; both the request and the response are JSON.
    @Path("execute")
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    @Operation(operationId = "executeQuery",
               tags = { "Queries" },
               summary = "Execute query",
               description = "Execute query",
               responses = {
                   @ApiResponse(
                           responseCode = "200",
                           description = "200",
                           content = @Content(
                                   mediaType = "application/json",
                                   schema = @Schema(implementation = MtbQueryResultDto.class)
                           )
                   ),
                   @ApiResponse(responseCode = "400",
                                description = "Bad Request. Something is wrong with the request provided, see response message for details."),
                   @ApiResponse(responseCode = "401",
                                description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
                   @ApiResponse(responseCode = "403",
                                description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
                   @ApiResponse(responseCode = "404",
                                description = "Resource not found"
                   ),
                   @ApiResponse(responseCode = "500",
                                description = "An internal server error occurred. Please check the server logs or contact 2c8 Support if you are using a hosted service."
                   )
               }
    )
    public Response executeQuery(
            @Parameter(description = "The UUID of the repository.", example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam(
                    "repositoryId") UUID repositoryUuid,
            MtbExecuteQueryDto dto
    ) {

        // The repository is resolved before the access check, so this call runs even for callers
        // who are later refused. The entity it returns is needed below to build the SearchSpace.
        RepositoryEntity repository = repositoryBean.validateAndGetRepository(repositoryUuid);

        // The check is keyed by the path UUID, not by the resolved entity. A refused caller gets a
        // 403 and the query is never run.
        if (!accessBean.isAllowedAccessTo(repositoryUuid)) {
            return ApiErrorResponse.forbidden();
        }

        // The search scope combines the resolved repository with three values from the body: the
        // model context, whether to use approved versions, and whether to include initial
        // versions. Any new scope option has to be added both to MtbExecuteQueryDto and to this
        // call.
        SearchSpace searchSpace = SearchSpace.create(repository, dto.getModelContext(), dto.isApprovedVersions(), dto.isIncludeInitialVersions());

        // The language, the query XML and the optional result-context override come straight from
        // the body. The result DTO is returned as a 200 with no further change.
        MtbQueryResultDto result = listBean.executeQuery(searchSpace, dto.getLanguage(), dto.getQueryXML(), dto.getOverrideResultContext());
        return Response.ok(result).build();
    }

}
