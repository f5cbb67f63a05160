package se.pelrabex.mt.web.api.repository;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import se.pelrabex.ejb.pojos.ErrorMessage;
import se.pelrabex.ejb.pojos.ErrorMessage.ErrorCode;
import se.pelrabex.ejb.pojos.RepositoryUser;
import se.pelrabex.ejb.store.MTRepositoryLocal;
import se.pelrabex.ejb.store.MTUserLocal;

/**
 * Handlers for repository user api.
 * 
 */
@RolesAllowed("user")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Stateless
public class RepositoryUserApi {
	@EJB
	MTRepositoryLocal repositoryBean;
	@EJB
	MTUserLocal userBean;

	/**
	 * Add user to repository. The request can contain a group id, which must exist in the repository.
	 * 
	 * @param user user to add
	 * @param uriInfo request information holding the repository id
	 * @return response
	 */
	@POST
	public Response addUser(RepositoryUser user, @Context UriInfo uriInfo) {
		// The @RolesAllowed check only requires the "user" role, so this is the actual admin gate.
		// An absent administrator flag counts as false, and non-admins get 401 before the body is
		// even looked at.
		if(!userBean.getCurrentUser().isAdministrator().orElse(false))
			return Response.status(Status.UNAUTHORIZED)
					.entity(new ErrorMessage(ErrorCode.UNAUTHORIZED)).build();

        String repositoryIdPath;
        // This class declares no @Path of its own, so "repositoryId" must come from a template
        // matched before it. If it is missing, a bare 500 is returned with no ErrorMessage body.
        if (uriInfo.getPathParameters().containsKey("repositoryId")) {
        	repositoryIdPath = uriInfo.getPathParameters().getFirst("repositoryId");
		} else return Response.status(Status.INTERNAL_SERVER_ERROR).build();

		// Throws NumberFormatException if the path value is not a decimal long, such as "abc" or a
		// value beyond Long.MAX_VALUE.
		long repositoryId = Long.parseLong(repositoryIdPath);

		if(user.getUsername() == null)
			return Response.status(Status.BAD_REQUEST).entity(new ErrorMessage(ErrorCode.USER_USERNAME_NOT_SUPPLIED)).build();

		// The checks run repository, then global user, then membership, so the error code always
		// names the first thing missing.
		if(!repositoryBean.exists(repositoryId))
			return Response.status(Status.NOT_FOUND).entity(new ErrorMessage(ErrorCode.REPOSITORY_REPOSITORY_DOES_NOT_EXIST, repositoryId)).build();

		if(!userBean.exists(user.getUsername()))
			return Response.status(Status.NOT_FOUND).entity(new ErrorMessage(ErrorCode.USER_DOES_NOT_EXIST, user.getUsername())).build();

		// An existing member is answered with 200 and an ErrorMessage rather than an error status.
		// The group is not checked, and nothing is added or changed.
		if(repositoryBean.userExists(repositoryId, user.getUsername()))
			return Response.ok().entity(new ErrorMessage(ErrorCode.REPOSITORY_USER_USER_ALREADY_EXIST, user.getUsername(), repositoryId)).build();
		
		// The group id is optional. Only a supplied one is validated against this repository.
		if(user.getGroupId() != null) {
			if(!repositoryBean.groupExists(repositoryId, user.getGroupId()))
				return Response.status(Status.NOT_FOUND).entity(new ErrorMessage(ErrorCode.REPOSITORY_USER_GROUP_DOES_NOT_EXIST, user.getGroupId(), repositoryId)).build();
		}

		repositoryBean.addUser(repositoryId, user);
		// The Location is the request URI plus the username. build() percent-encodes the value, so
		// a name containing '/' or a space stays one path segment.
		UriBuilder uriBuilder = UriBuilder.fromUri(uriInfo.getRequestUri());
		uriBuilder.path("{username}");
		return Response.created(uriBuilder.build(user.getUsername())).build();
	}

	/**
	 * Update user in the repository. The username itself cannot be updated.
	 * 
	 * @param username username for the user to update
	 * @param user updated user information
	 * @param uriInfo request information holding the repository id
	 * @return response
	 */
	@PUT
	@Path("{username}")
	public Response updateUser(@PathParam("username") String username, RepositoryUser user, @Context UriInfo uriInfo) {
		if(!userBean.getCurrentUser().isAdministrator().orElse(false))
			return Response.status(Status.UNAUTHORIZED)
					.entity(new ErrorMessage(ErrorCode.UNAUTHORIZED)).build();

        String repositoryIdPath;
        if (uriInfo.getPathParameters().containsKey("repositoryId")) {
        	repositoryIdPath = uriInfo.getPathParameters().getFirst("repositoryId");
		} else return Response.status(Status.INTERNAL_SERVER_ERROR).build();

		long repositoryId = Long.parseLong(repositoryIdPath);

		// The same three existence checks as addUser, in the same order, so a user missing from
		// the system reports USER_DOES_NOT_EXIST, not the membership error.
		if(!repositoryBean.exists(repositoryId))
			return Response.status(Status.NOT_FOUND)
					.entity(new ErrorMessage(ErrorCode.REPOSITORY_REPOSITORY_DOES_NOT_EXIST, repositoryId)).build();

		if(!userBean.exists(username))
			return Response.status(Status.NOT_FOUND)
					.entity(new ErrorMessage(ErrorCode.USER_DOES_NOT_EXIST, username)).build();

		if(!repositoryBean.userExists(repositoryId, username))
			return Response.status(Status.NOT_FOUND)
					.entity(new ErrorMessage(ErrorCode.REPOSITORY_USER_USER_DOES_NOT_EXIST, username, repositoryId)).build();

		// The path identifies the member. A username in the body is rejected rather than ignored,
		// so a rename cannot be attempted through this call.
		if(user.getUsername() != null)
			return Response.status(Status.BAD_REQUEST)
					.entity(new ErrorMessage(ErrorCode.USER_CANNOT_UPDATE_USERNAME)).build();

		repositoryBean.updateUser(repositoryId, username, user);
		return Response.ok().build();
	}	
	
	/**
	 * Delete user from the repository.
	 * 
	 * @param username username for the user to delete
	 * @param uriInfo request information holding the repository id
	 * @return response
	 */
	@DELETE
	@Path("{username}")
	public Response deleteUser(@PathParam("username") String username, @Context UriInfo uriInfo) {
		if(!userBean.getCurrentUser().isAdministrator().orElse(false))
			return Response.status(Status.UNAUTHORIZED)
					.entity(new ErrorMessage(ErrorCode.UNAUTHORIZED)).build();

        String repositoryIdPath;
        if (uriInfo.getPathParameters().containsKey("repositoryId")) {
        	repositoryIdPath = uriInfo.getPathParameters().getFirst("repositoryId");
		} else return Response.status(Status.INTERNAL_SERVER_ERROR).build();

		long repositoryId = Long.parseLong(repositoryIdPath);

		if(!repositoryBean.exists(repositoryId))
			return Response.status(Status.NOT_FOUND).entity(new ErrorMessage(ErrorCode.REPOSITORY_REPOSITORY_DOES_NOT_EXIST, repositoryId)).build();

		if(!userBean.exists(username))
			return Response.status(Status.NOT_FOUND).entity(new ErrorMessage(ErrorCode.USER_DOES_NOT_EXIST, username)).build();

		if(!repositoryBean.userExists(repositoryId, username))
			return Response.status(Status.NOT_FOUND).entity(new ErrorMessage(ErrorCode.REPOSITORY_USER_USER_DOES_NOT_EXIST, username, repositoryId)).build();

		repositoryBean.deleteUser(repositoryId, username);
		// A successful delete returns 204 with no body.
		return Response.noContent().build();
	}	
	
	/**
	 * Get user information.
	 * 
	 * @param username username for the user to retrieve
	 * @param uriInfo request information holding the repository id
	 * @return response with {@link RepositoryUser}
	 */
	@GET
	@Path("{username}")
	public Response getUser(@PathParam("username") String username, @Context UriInfo uriInfo) {
		if(!userBean.getCurrentUser().isAdministrator().orElse(false))
			return Response.status(Status.UNAUTHORIZED)
					.entity(new ErrorMessage(ErrorCode.UNAUTHORIZED)).build();

        String repositoryIdPath;
        if (uriInfo.getPathParameters().containsKey("repositoryId")) {
        	repositoryIdPath = uriInfo.getPathParameters().getFirst("repositoryId");
		} else return Response.status(Status.INTERNAL_SERVER_ERROR).build();

		long repositoryId = Long.parseLong(repositoryIdPath);

		if(!repositoryBean.exists(repositoryId))
			return Response.status(Status.NOT_FOUND).entity(new ErrorMessage(ErrorCode.REPOSITORY_REPOSITORY_DOES_NOT_EXIST, repositoryId)).build();
		
		if(!userBean.exists(username))
			return Response.status(Status.NOT_FOUND).entity(new ErrorMessage(ErrorCode.USER_DOES_NOT_EXIST, username)).build();

		if(!repositoryBean.userExists(repositoryId, username))
			return Response.status(Status.NOT_FOUND).entity(new ErrorMessage(ErrorCode.REPOSITORY_USER_USER_DOES_NOT_EXIST, username, repositoryId)).build();

		// The lookup only happens after membership is confirmed, so getUser is called only with a
		// member that exists.
		return Response.ok(repositoryBean.getUser(repositoryId, username)).build();
	}	
	
	/**
	 * Get list of all users in the repository.
	 * 
	 * @param uriInfo request information holding the repository id
	 * @return response with list of {@link RepositoryUser}
	 */
	@GET
	public Response getUsers(@Context UriInfo uriInfo) {
		if(!userBean.getCurrentUser().isAdministrator().orElse(false))
			return Response.status(Status.UNAUTHORIZED)
					.entity(new ErrorMessage(ErrorCode.UNAUTHORIZED)).build();

        String repositoryIdPath;
        if (uriInfo.getPathParameters().containsKey("repositoryId")) {
        	repositoryIdPath = uriInfo.getPathParameters().getFirst("repositoryId");
		} else return Response.status(Status.INTERNAL_SERVER_ERROR).build();

		long repositoryId = Long.parseLong(repositoryIdPath);

		if(!repositoryBean.exists(repositoryId))
			return Response.status(Status.NOT_FOUND).entity(new ErrorMessage(ErrorCode.REPOSITORY_REPOSITORY_DOES_NOT_EXIST, repositoryId)).build();

		List<RepositoryUser> list = repositoryBean.getUsers(repositoryId);
		// The anonymous subclass keeps the List<RepositoryUser> type argument at runtime. Without
		// it, erasure would leave the JSON writer with a raw List.
		final GenericEntity<List<RepositoryUser>> userList = new GenericEntity<List<RepositoryUser>>(list) {};

		return Response.ok(userList).build();
	}
}
