/*
 * Exposes a repository's snapshots, each with id, active flag, title, creation date and
 * repositoryID, as read-only JSON under repositories/{repositoryId}/snapshots and under that path
 * plus /{snapshotId}. The constructor gives AbstractApiResource the SnapshotEntity class, the id
 * attribute as identifier and the repository relation as a third argument. It then registers the
 * five returnable attributes and a SIMPLE projection of id and title. Both endpoints build a path
 * string that nests the snapshot under its repository and forward it, with the caller's selection
 * and list parameters and the request context, to QueryBean, returning that call's Response as it
 * is.
 */
package se.pelrabex.mt.backend.web.resources;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.ExampleObject;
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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.core.UriInfo;

import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.AbstractApiResource;
import se.pelrabex.jpaqueryframework.ejb.AttributeFactory;
import se.pelrabex.jpaqueryframework.ejb.AttributeSelectionParameters;
import se.pelrabex.jpaqueryframework.ejb.Projection;
import se.pelrabex.jpaqueryframework.ejb.QueryBean;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.mt.backend.web.db.entities.SnapshotEntity;
import se.pelrabex.mt.backend.web.db.entities.SnapshotEntity_;

@ApiNode(value = "snapshots")
@Path(value = "repositories/{repositoryId}/snapshots")
@RolesAllowed(value = {"admin", "user", "application"})
public final class SnapshotsResource extends AbstractApiResource<SnapshotEntity> {
	// The repository relation of SnapshotEntity, given to the superclass as its third constructor
	// argument; ServerSettingsResource uses the two-argument form.
	private static final SingularAttribute<SnapshotEntity, ?> parentRelationAttribute = SnapshotEntity_.repository;
	// Wraps the Long id attribute of SnapshotEntity, flagged mandatory. It is the identifying
	// attribute handed to the superclass, and its type matches the Long snapshotId taken from the
	// path in getSnapshot.
	private static final ResourceSingularAttribute<SnapshotEntity, Long> repositoryUuidAttribute
			= AttributeFactory.create(SnapshotEntity_.id).withMandatory(true).build();

	// Security details and the servlet request for each call. Neither is read in this class; both
	// are forwarded to QueryBean with every call.
	@Context
	private SecurityContext securityContext;

	@Inject
	private HttpServletRequest httpRequest;

	// Performs both lookups; this class only assembles the arguments.
	@Inject
	private QueryBean queryBean;

	// The containers create the resource through this public no-argument constructor, and all
	// registration happens here for each new instance.
	public SnapshotsResource() {
		// Java requires this call first, so the entity class, identifier and repository relation
		// are set before any attribute is added.
		super(SnapshotEntity.class, repositoryUuidAttribute, parentRelationAttribute);

		// Every returnable attribute is flagged mandatory. This id attribute is a separate
		// instance from repositoryUuidAttribute, built the same way.
		addAttribute(AttributeFactory.create(SnapshotEntity_.id).withMandatory(true).build());
		addAttribute(AttributeFactory.create(SnapshotEntity_.active).withMandatory(true).build());
		addAttribute(AttributeFactory.create(SnapshotEntity_.title).withMandatory(true).build());
		addAttribute(AttributeFactory.create(SnapshotEntity_.creationDate).withMandatory(true).build());
		// repositoryID is a plain attribute of the snapshot, returned like the others. It is
		// separate from the repository relation given to the superclass.
		addAttribute(AttributeFactory.create(SnapshotEntity_.repositoryID).withMandatory(true).build());
		// The SIMPLE projection keeps only id and title. The list example in getSnapshots shows
		// the full five-field form.
		addProjection(Projection.SIMPLE, new Attribute[]{SnapshotEntity_.id, SnapshotEntity_.title});
	}

	// Lists a repository's snapshots, with paging, sorting and filtering taken from
	// ResourceListParameters. The repositoryId segment is bound as a plain String, not a UUID, so
	// JAX-RS does no conversion and the text goes into the QueryBean path exactly as received.
	@GET
	@Produces(value = MediaType.APPLICATION_JSON)
	@Operation(operationId = "getSnapshots", tags = "Snapshots", summary = "List snapshots", description = "Retrieve all snapshots" +
			" for a repository", responses = {
			@ApiResponse(responseCode = "200", description = "A list of resource objects is returned.",
					content = @Content(mediaType = MediaType.APPLICATION_JSON, examples = @ExampleObject(value = """
                            {
                                  "startAt": 0,
                                  "maxResults": 10,
                                  "total": 1,
                                  "data": [
                                      {
                                          "id": 2,
                                          "active": true,
                                          "title": "Default",
                                          "creationDate": "2026-02-11T07:45:20Z",
                                          "repositoryID": 3
                                      }
                                  ]
                              }
                        """))),
			@ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
			@ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
			@ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
			@ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service.") })
	public Response getSnapshots(@Parameter(description = "The UUID of the repository.",
			example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam(value = "repositoryId") String repositoryUuid,
								 @BeanParam AttributeSelectionParameters selectionParameters, @BeanParam ResourceListParameters listParameters,
								 @Context UriInfo uriInfo) {
		// For repositoryId 5bda3e9f-ff66-45df-8c58-33a70df059df the path becomes
		// repositories/5bda3e9f-ff66-45df-8c58-33a70df059df/snapshots. As in the settings list, a
		// missing projection or field selection is passed as null and a chosen projection as its
		// enum name.
		return queryBean.getResources("repositories/%s/snapshots".formatted(repositoryUuid),
				selectionParameters.getProjection().map(Enum::name).orElse(null), selectionParameters.getFields().orElse(null),
				listParameters.getStartAt(), listParameters.getMaxResults(), listParameters.getSortBy(), listParameters.getAscending(),
				listParameters.getFilter(), listParameters.getFilterFields(), uriInfo, securityContext, httpRequest);
	}

	// Fetches one snapshot within a repository by its numeric id. Both path segments are converted
	// before the call, repositoryId to UUID and snapshotId to Long, so a segment such as abc in
	// either place ends in 404 without entering the method.
	@GET
	@Path(value = "{snapshotId}")
	@Produces(value = MediaType.APPLICATION_JSON)
	@Operation(operationId = "getSnapshot", tags = "Snapshots", summary = "Get a snapshot", description = "Retrieve a specific" +
			" snapshot for a repository", responses = {
			@ApiResponse(responseCode = "200", description = "A resource object is returned.",
					content = @Content(mediaType = MediaType.APPLICATION_JSON, examples = @ExampleObject(value = """
                        {
                                        "id": 1,
                                        "active": true,
                                        "title": "Snapshot 1",
                                            "creationDate": "2024-01-01T12:00:00Z",
                                            "repositoryID": 1

                        }
                        """))),
			@ApiResponse(responseCode = "400", description = "Bad Request. Something is wrong with the request provided, see response message for details."),
			@ApiResponse(responseCode = "401", description = "Unauthorized. Authentication is missing or invalid. Check the API key or session credentials."),
			@ApiResponse(responseCode = "403", description = "Forbidden. You are not allowed to access the resource, or some part of the resource. See the response message for details."),
			@ApiResponse(responseCode = "404", description = "Resource not found"),
			@ApiResponse(responseCode = "500", description = "An internal server error occurred. Please check the server logs or contact Example Support if you are using a hosted service.") })
	public Response getSnapshot(@Parameter(description = "The UUID of the repository.",
			example = "5bda3e9f-ff66-45df-8c58-33a70df059df", schema = @Schema(type = "string", format = "uuid")) @PathParam(value = "repositoryId") UUID repositoryUuid,
								@Parameter(description = "The UUID of the snapshot.", example = "12345", schema = @Schema(type = "string", format = "int64")) @PathParam(value = "snapshotId") Long snapshotId,
								@BeanParam AttributeSelectionParameters selectionParameters, @Context UriInfo uriInfo) {
		// With repository 5bda3e9f-ff66-45df-8c58-33a70df059df and snapshot 12345, the path is
		// repositories/5bda3e9f-ff66-45df-8c58-33a70df059df/snapshots/12345. The UUID is written
		// in its lower-case toString form and the id as a plain decimal number.
		return queryBean.getSingleResource("repositories/%s/snapshots/%s".formatted(repositoryUuid, snapshotId),
				selectionParameters.getProjection().map(Enum::name).orElse(null), selectionParameters.getFields().orElse(null),
				uriInfo, securityContext, httpRequest);
	}
}
