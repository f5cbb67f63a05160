/*
 * Serves the permission groups of one repository over REST, for callers holding the admin, user or
 * application role. Each handler takes the repository UUID from the path, and where needed the
 * permission-group UUID, then hands the work to the injected PermissionGroupBean, which returns or
 * accepts MtbPermissionGroupDto objects. Create and update first run a private validator; a failed
 * result becomes the response before the bean is reached. Read and delete go straight to the bean.
 * The Swagger annotations only describe the endpoints for the generated API documentation and do
 * not change behaviour.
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
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.mt.backend.dto.MtbPermissionGroupDto;
import se.pelrabex.mt.backend.dto.MtbPermissionsDto;
import se.pelrabex.mt.backend.ejb.beans.PermissionGroupBean;
import se.pelrabex.mt.backend.utils.DtoUtils;
import se.pelrabex.mt.backend.web.db.entities.PermissionGroupEntity;
import se.pelrabex.web.java.rest.CreatedResponse;
import se.pelrabex.web.java.rest.PageResponse;
import se.pelrabex.web.java.rest.RequestValidation;

/**
 * REST controller for permission groups related actions.
 */
@Path("repositories/{repositoryId}/permission-groups")
@RolesAllowed( {"admin", "user", "application"} )
public class PermissionGroupsResource {

	// Injected service that does all the permission-group work. Every handler in this resource
	// forwards to it with the repository UUID from the path. This is the class's only field, so no
	// request state is kept between calls.
	@Inject
	private PermissionGroupBean permissionGroupBean;

	// Lists every permission group of the repository inside a page envelope. The sortBy,
	// ascending, filter and filterFields query parameters are hidden from the generated API
	// description. Of the bound list parameters, this method reads only maxResults, startAt and
	// sortBy.
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(
			operationId = "getPermissionGroups",
			tags = "Permission groups",
			summary = "List permission groups",
			description = "Retrieve all permission groups for a repository. The "
					+ "`group` field in the response is the customer-group UUID "
					+ "exposed to API clients.",
			parameters = {
					@Parameter(name="sortBy", hidden = true, in = ParameterIn.QUERY),
					@Parameter(name="ascending", hidden = true, in = ParameterIn.QUERY),
					@Parameter(name="filter", hidden = true, in = ParameterIn.QUERY),
					@Parameter(name="filterFields", hidden = true, in = ParameterIn.QUERY)
			},
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "A list of resource objects is returned.",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(ref = "#/components/schemas/MtbPermissionGroupDtoPage"),
									examples = @ExampleObject(value = """
									{
									      "startAt": 0,
									      "maxResults": 10,
									      "total": 2,
									      "data": [
									          {
									              "uuid": "28d1924a-147a-4b85-b4bf-f0e4461fc94b",
									              "group": {
									                    "uuid": "b710b349-673b-4608-9abb-27afd634dbab",
									                    "name": "Group A"
									              },
									              "permissions": {
									                    "ownerRead": true,
									                    "ownerWrite": true,
									                    "groupRead": true,
									                    "groupWrite": true,
									                    "allRead": true,
									                    "allWrite": true
									              }
									          },
									          {
									                "uuid": "8ea77d81-d79c-40f8-8cfc-279fe9e7b2eb",
									                "group": {
									                    "uuid": null,
									                    "name": "All users"
									              },
									              "permissions": {
									                    "ownerRead": true,
									                    "ownerWrite": true,
									                    "groupRead": true,
									                    "groupWrite": true,
									                    "allRead": true,
									                    "allWrite": false
									              }
									            }
									      ]
									  }
									"""
									)
							)
					),
					@ApiResponse(
							responseCode = "400",
							description = "Bad Request. Something is wrong with the "
									+ "request provided, see response message for "
									+ "details."
					),
					@ApiResponse(
							responseCode = "401",
							description = "Unauthorized. Authentication is missing or "
									+ "invalid. Check the API key or session credentials."
					),
					@ApiResponse(
							responseCode = "403",
							description = "Forbidden. You are not allowed to access the "
									+ "resource, or some part of the resource. See the "
									+ "response message for details."
					),
					@ApiResponse(
							responseCode = "500",
							description = "An internal server error occurred. Please "
									+ "check the server logs or contact Acme Support if "
									+ "you are using a hosted service."
					)
			})
	public Response getPermissionGroups(
			@BeanParam ResourceListParameters listParameters,
			@Parameter(
					description = "The UUID of the repository.",
					schema = @Schema(type = "string", format = "uuid")
			)
			@PathParam("repositoryId") UUID repositoryUuid
	) {
		// The bean is given only the repository UUID. The list parameters are used below solely to
		// fill in the page envelope's fields.
		List<MtbPermissionGroupDto> dtos = permissionGroupBean.getPermissionGroups(
				repositoryUuid
		);

		// A missing maxResults or startAt falls back to 10 or 0, and a present value is passed
		// through Integer.valueOf. total is the size of the whole list the bean returned. For a
		// repository with two groups and no query parameters, the envelope reads startAt 0,
		// maxResults 10 and total 2, as in the documented example.
		return PageResponse.ok(dtos)
				.maxResults(Optional.ofNullable(listParameters.getMaxResults())
						.map(Integer::valueOf).orElse(10))
				.startAt(Optional.ofNullable(listParameters.getStartAt())
						.map(Integer::valueOf).orElse(0))
				.total(dtos.size())
				.sortColumns(listParameters.getSortBy())
				.build();
	}

	// Returns one permission group, selected by its own resource UUID within the repository. That
	// UUID differs from the customer-group UUID shown in the response's group field. The method
	// makes no existence check of its own.
	@GET
	@Path("{permissionGroupId}")
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(
			operationId = "getPermissionGroup",
			tags = "Permission groups",
			summary = "Get a permission group",
			description = "Retrieve a specific permission group for a "
					+ "repository. The `group` field in the response is the customer-group UUID exposed to API clients.",
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "A resource object is returned.",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation = MtbPermissionGroupDto.class),
									examples = @ExampleObject(value = """
									{
									      "uuid": "28d1924a-147a-4b85-b4bf-f0e4461fc94b",
									      "group": {
									            "uuid": "b710b349-673b-4608-9abb-27afd634dbab",
									            "name": "Group A"
									      },
									      "permissions": {
									            "ownerRead": true,
									            "ownerWrite": true,
									            "groupRead": true,
									            "groupWrite": true,
									            "allRead": true,
									            "allWrite": true
									      }
									  }
									"""
									)
							)
					),
					@ApiResponse(
							responseCode = "400",
							description = "Bad Request. Something is wrong with the "
									+ "request provided, see response message for "
									+ "details."
					),
					@ApiResponse(
							responseCode = "401",
							description = "Unauthorized. Authentication is missing or "
									+ "invalid. Check the API key or session credentials."
					),
					@ApiResponse(
							responseCode = "403",
							description = "Forbidden. You are not allowed to access the "
									+ "resource, or some part of the resource. See the "
									+ "response message for details."
					),
					@ApiResponse(
							responseCode = "404",
							description = "Resource not found"
					),
					@ApiResponse(
							responseCode = "500",
							description = "An internal server error occurred. Please "
									+ "check the server logs or contact Acme Support if "
									+ "you are using a hosted service."
					)
			})
	public Response getPermissionGroup(
			@Parameter(
					description = "The UUID of the repository.",
					example = "5bda3e9f-ff66-45df-8c58-33a70df059df",
					schema = @Schema(type = "string", format = "uuid")
			)
			@PathParam("repositoryId") UUID repositoryUuid,
			@Parameter(
					description = "The UUID of the permission-group resource, not the "
							+ "customer-group UUID returned in its `group` field.",
					example = "e1baf007-79da-4d94-a7db-fe09b56333e0",
					schema = @Schema(type = "string", format = "uuid")
			)
			@PathParam("permissionGroupId") UUID permissionGroupUuid
	) {
		// Both path UUIDs are passed to the bean, so the lookup is scoped to the repository as
		// well as to the permission group.
		MtbPermissionGroupDto mtbPermissionGroup = permissionGroupBean
				.getPermissionGroup(repositoryUuid, permissionGroupUuid);

		// Whatever DTO the bean returns is sent as the body with status 200.
		return Response.ok(mtbPermissionGroup).build();
	}

	// Creates a permission group from a body that names a customer group by UUID and gives all six
	// permission flags. The body is validated first. A failed RequestValidation is returned as it
	// is, while checks that throw BadRequestException are turned into a 400 by JAX-RS.
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@Operation(
			operationId = "createPermissionGroup",
			tags = "Permission groups",
			summary = "Create a permission group",
			description = "Create a new permission group for a repository. The "
					+ "request `group` field is a customer-group UUID.",
			requestBody = @RequestBody(
					description = "Create permission group using a customer-group "
							+ "UUID in the `group` field.",
					required = true,
					content = @Content(
							mediaType = MediaType.APPLICATION_JSON,
							examples = @ExampleObject(
									name = "Default",
									value = """
									{
									  "group": {
									    "uuid": "b710b349-673b-4608-9abb-27afd634dbab"
									  },
									  "permissions": {
									    "ownerRead": true,
									    "ownerWrite": true,
									    "groupRead": true,
									    "groupWrite": true,
									    "allRead": true,
									    "allWrite": true
									  }
									}
									"""
							)
					)
			),
			responses = {
					@ApiResponse(
							responseCode = "201",
							description = "Created. Request has been successfully "
									+ "created",
							content = @Content(
									mediaType = MediaType.APPLICATION_JSON,
									schema = @Schema(implementation = MtbPermissionGroupDto.class),
									examples = @ExampleObject(value = """
									{
									     "uuid": "28d1924a-147a-4b85-b4bf-f0e4461fc94b",
									     "group": {
									            "uuid": "b710b349-673b-4608-9abb-27afd634dbab",
									            "name": "Group A"
									      },
									     "permissions": {
									         "ownerRead": true,
									         "ownerWrite": true,
									         "groupRead": true,
									         "groupWrite": true,
									         "allRead": true,
									         "allWrite": true
									     }
									 }
									"""
									)
							)
					),
					@ApiResponse(
							responseCode = "400",
							description = "Bad Request. Something is wrong with the "
									+ "request provided, see response message for "
									+ "details."
					),
					@ApiResponse(
							responseCode = "401",
							description = "Unauthorized. Authentication is missing or "
									+ "invalid. Check the API key or session credentials."
					),
					@ApiResponse(
							responseCode = "403",
							description = "Forbidden. You are not allowed to access the "
									+ "resource, or some part of the resource. See the "
									+ "response message for details."
					),
					@ApiResponse(
							responseCode = "500",
							description = "An internal server error occurred. Please "
									+ "check the server logs or contact Acme Support if "
									+ "you are using a hosted service."
					)
			})
	public Response createPermissionGroup(
			MtbPermissionGroupDto mtbPermissionGroupDto,
			@Parameter(
					description = "The UUID of the repository.",
					schema = @Schema(type = "string", format = "uuid")
			)
			@PathParam("repositoryId") UUID repositoryUuid,
			@Context UriInfo uriInfo
	) {
		// Validation must run before the bean call. It ensures the bean only receives bodies with
		// a group UUID that is not the default group's, no group name, and all six flags set to
		// non-null values.
		RequestValidation validation = validateCreateRequest(mtbPermissionGroupDto);
		if (validation.failed()) {
			// Returning here keeps an invalid body away from the bean. The response carries the
			// status and message chosen by the validator, either 400 or 403.
			return validation.response();
		}

		// The DTO returned by the bean carries the new resource's own uuid, which differs from the
		// customer-group uuid in its group field. That resource uuid is the value the id supplier
		// below reads.
		MtbPermissionGroupDto createdPermissionGroupDto = permissionGroupBean
				.createPermissionGroup(mtbPermissionGroupDto, repositoryUuid);

		// Builds the 201 Created response with the created DTO as its body. The request's UriInfo
		// and a supplier that reads getUuid from that DTO are handed to the builder, so it can
		// derive the new resource's identifier from them.
		return CreatedResponse.entity(createdPermissionGroupDto)
				.uriInfo(uriInfo)
				.id(DtoUtils.idSupplier(
						createdPermissionGroupDto,
						MtbPermissionGroupDto::getUuid)
				).build();
	}

	// Updates a permission group addressed by its resource UUID. Only the presence of the
	// permissions object is checked here, so a body naming a single flag, as in the second
	// documented example, passes validation and is handed to the bean unchanged. Success returns
	// 200 with no body, and the method declares no Produces type.
	@PATCH
	@Path("{permissionGroupId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Operation(
			operationId = "updatePermissionGroup",
			tags = "Permission groups",
			summary = "Update a permission group",
			description = "Update an existing permission group for a repository. "
					+ "The permission-group resource is selected by its own UUID, "
					+ "while the `group` field in the payload remains a customer-group UUID.",
			requestBody = @RequestBody(
					description = "The fields to update for the permission group.",
					required = true,
					content = {
							@Content(
									mediaType = MediaType.APPLICATION_JSON,
									examples = {
											@ExampleObject(
													name = "Default",
													value = """
													        {
													           "permissions": {
													             "ownerRead": false,
													             "ownerWrite": true,
													             "groupRead": false,
													             "groupWrite": true,
													             "allRead": false,
													             "allWrite": true
													           }
													         }
													"""
											),
											@ExampleObject(
													name = "Update only one permission",
													value = """
													{
													   "permissions": {
													     "ownerRead": false
													   }
													 }
													"""
											)
									}
							)
					}
			),
			responses = {
					@ApiResponse(
							responseCode = "200",
							description = "A resource object is returned."
					),
					@ApiResponse(
							responseCode = "400",
							description = "Bad Request. Something is wrong with the "
									+ "request provided, see response message for "
									+ "details."
					),
					@ApiResponse(
							responseCode = "401",
							description = "Unauthorized. Authentication is missing or "
									+ "invalid. Check the API key or session credentials."
					),
					@ApiResponse(
							responseCode = "403",
							description = "Forbidden. You are not allowed to access the "
									+ "resource, or some part of the resource. See the "
									+ "response message for details."
					),
					@ApiResponse(
							responseCode = "404",
							description = "Resource not found"
					),
					@ApiResponse(
							responseCode = "500",
							description = "An internal server error occurred. Please "
									+ "check the server logs or contact Acme Support if "
									+ "you are using a hosted service."
					)
			})
	public Response updatePermissionGroup(
			@Parameter(
					description = "The UUID of the repository.",
					schema = @Schema(type = "string", format = "uuid")
			)
			@PathParam("repositoryId")
			UUID repositoryUuid,
			@Parameter(
					description = "The UUID of the permission-group resource, not the "
							+ "customer-group UUID returned in its `group` field.",
					schema = @Schema(type = "string", format = "uuid")
			)
			@PathParam("permissionGroupId")
			UUID permissionGroupUuid,
			MtbPermissionGroupDto mtbPermissionGroupDto
	) {
		RequestValidation validation = validateUpdateRequest(mtbPermissionGroupDto);
		if (validation.failed()) {
			// Same early return as in create. The update validator can fail only with 400
			// "Permissions are required."
			return validation.response();
		}

		// The bean receives the DTO exactly as posted, including any group field it carries,
		// because validateUpdateRequest neither reads nor clears that field.
		permissionGroupBean.updatePermissionGroup(
				repositoryUuid,
				permissionGroupUuid,
				mtbPermissionGroupDto
		);

		return Response.ok().build();
	}

	// Deletes by permission-group resource UUID, with no validation of its own. When the bean call
	// returns normally, the response is 204 No Content with an empty body.
	@DELETE
	@Path("{permissionGroupId}")
	@Operation(
			operationId = "deletePermissionGroup",
			tags = "Permission groups",
			summary = "Delete a permission group",
			description = "Delete an existing permission group from a repository "
					+ "by permission-group UUID.",
			responses = {
					@ApiResponse(
							responseCode = "204",
							description = "No Content. Server successfully processed "
									+ "the request but returned no content."
					),
					@ApiResponse(
							responseCode = "400",
							description = "Bad Request. Something is wrong with the "
									+ "request provided, see response message for "
									+ "details."
					),
					@ApiResponse(
							responseCode = "401",
							description = "Unauthorized. Authentication is missing or "
									+ "invalid. Check the API key or session credentials."
					),
					@ApiResponse(
							responseCode = "403",
							description = "Forbidden. You are not allowed to access the "
									+ "resource, or some part of the resource. See the "
									+ "response message for details."
					),
					@ApiResponse(
							responseCode = "404",
							description = "Resource not found"
					),
					@ApiResponse(
							responseCode = "500",
							description = "An internal server error occurred. Please "
									+ "check the server logs or contact Acme Support if "
									+ "you are using a hosted service."
					)
			})
	public Response deletePermissionGroup(
			@Parameter(
					description = "The UUID of the repository.",
					schema = @Schema(type = "string", format = "uuid")
			)
			@PathParam("repositoryId")
			UUID repositoryUuid,
			@Parameter(
					description = "The UUID of the permission-group resource, not the "
							+ "customer-group UUID returned in its `group` field.",
					schema = @Schema(type = "string", format = "uuid")
			)
			@PathParam("permissionGroupId")
			UUID permissionGroupUuid
	) {
		permissionGroupBean.deletePermissionGroup(repositoryUuid, permissionGroupUuid);
		return Response.noContent().build();
	}

	// Checks a create body in a fixed order and stops at the first problem, so a client with
	// several errors sees only the first one. Two kinds of failure are mixed. A missing group
	// object, the default group, or a missing permissions object or flag produce a
	// RequestValidation failure. A null or absent group UUID, or any supplied group name, throws
	// BadRequestException, which JAX-RS maps to 400.
	private RequestValidation validateCreateRequest(MtbPermissionGroupDto mtbPermissionGroupDto) {
		if (mtbPermissionGroupDto.getGroup() == null) {
			return RequestValidation.failed(
					Response.Status.BAD_REQUEST,
					"Group UUID is required."
			);
		}

		// The UUID field is a wrapper that tells a key sent as null apart from a key left out.
		// Both cases are rejected, each with its own message. getValue is reached only after both
		// checks, so groupUuid is a usable value from here on.
		UUID groupUuid = mtbPermissionGroupDto.getGroup().getUuid()
				.ifExplicitNullThrow(() -> new BadRequestException(
						"Group UUID cannot be null while creating permission group"))
				.ifNotProvidedThrow(() -> new BadRequestException(
						"Group UUID cannot be empty while creating permission group"))
				.getValue();

		// The default group's id comes from PermissionGroupEntity as a string and is parsed on
		// every call. A body naming that group is refused with 403, because, as the message says,
		// the "All users" permission group is created automatically. In the list example, that
		// group appears with a null group uuid.
		if (groupUuid.equals(UUID.fromString(PermissionGroupEntity.getDefaultGroupId()))) {
			return RequestValidation.failed(
					Response.Status.FORBIDDEN,
					"Cannot create permission group for static \"All users\"" +
							"group with ID: " + PermissionGroupEntity.getDefaultGroupId() +
							". This permission group is created automatically."
			);
		}

		// The group name must be absent: both a supplied value and an explicit null throw, because
		// the name is taken from the referenced group. The call chain is used only for its throws,
		// and its result is discarded.
		mtbPermissionGroupDto.getGroup().getName()
				.ifProvidedThrow(() -> new BadRequestException(
						"Group name cannot be provided while creating a permission group. "
								+ "The name comes from the referenced group."))
				.ifExplicitNullThrow(() -> new BadRequestException(
						"Group name cannot be provided while creating a permission group. "
								+ "The name comes from the referenced group."));

		// A body without a permissions object fails here with 400, before any single flag is read.
		MtbPermissionsDto mtbPermissionsDto = mtbPermissionGroupDto.getPermissions();
		if (mtbPermissionsDto == null) {
			return RequestValidation.failed(
					Response.Status.BAD_REQUEST,
					"Permissions are required."
			);
		}

		// Each of the six flags must be sent with a non-null value, because partial sets are not
		// accepted on create. For example, a permissions object holding only ownerRead true passes
		// this check and fails at the next one with "Owner write permission is required."
		if (mtbPermissionsDto.getOwnerRead().isExplicitNullOrNotProvided()) {
			return RequestValidation.failed(
					Response.Status.BAD_REQUEST,
					"Owner read permission is required."
			);
		}

		if (mtbPermissionsDto.getOwnerWrite().isExplicitNullOrNotProvided()) {
			return RequestValidation.failed(
					Response.Status.BAD_REQUEST,
					"Owner write permission is required."
			);
		}

		if (mtbPermissionsDto.getGroupRead().isExplicitNullOrNotProvided()) {
			return RequestValidation.failed(
					Response.Status.BAD_REQUEST,
					"Group read permission is required."
			);
		}

		if (mtbPermissionsDto.getGroupWrite().isExplicitNullOrNotProvided()) {
			return RequestValidation.failed(
					Response.Status.BAD_REQUEST,
					"Group write permission is required."
			);
		}

		if (mtbPermissionsDto.getAllRead().isExplicitNullOrNotProvided()) {
			return RequestValidation.failed(
					Response.Status.BAD_REQUEST,
					"All read permission is required."
			);
		}

		if (mtbPermissionsDto.getAllWrite().isExplicitNullOrNotProvided()) {
			return RequestValidation.failed(
					Response.Status.BAD_REQUEST,
					"All write permission is required."
			);
		}

		// Reached only when the group is present with a non-default UUID and no name, and all six
		// flags hold values.
		return RequestValidation.ok();
	}

	// Update validation checks only that the permissions object exists. Unlike create, it reads
	// neither the group field nor any single flag. A body with "permissions": {} passes, while a
	// body with no permissions key fails with 400 "Permissions are required."
	private RequestValidation validateUpdateRequest(MtbPermissionGroupDto mtbPermissionGroupDto) {
		if (mtbPermissionGroupDto.getPermissions() == null) {
			return RequestValidation.failed(
					Response.Status.BAD_REQUEST,
					"Permissions are required."
			);
		}

		// No further checks apply, so any combination of flags, including none, reaches the bean.
		return RequestValidation.ok();
	}

}
