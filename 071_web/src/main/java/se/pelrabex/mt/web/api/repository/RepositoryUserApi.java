/*
 * Serves JSON requests that add, update, delete, read and list the users of one repository, which
 * is named by the repositoryId path parameter. Each handler first loads the caller through
 * currentUser and answers 401 unless that user is an administrator. It then parses the repository
 * id and checks, in order, that the repository exists, that the global user exists and whether
 * that user belongs to the repository. Only after these checks does it call MTRepositoryLocal to
 * read or change data. The stateless bean keeps no request state; all stored data lives behind the
 * two injected local beans.
 */
package se.pelrabex.mt.web.api.repository;

import java.util.List;

import jakarta.annotation.security.RolesAllowed;
import jakarta.annotation.Resource;
import jakarta.ejb.EJB;
import jakarta.ejb.SessionContext;
import jakarta.ejb.Stateless;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.GenericEntity;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.UriInfo;

import se.pelrabex.mt.web.beans.pojos.ErrorMessage;
import se.pelrabex.mt.web.beans.pojos.ErrorMessage.ErrorCode;
import se.pelrabex.mt.web.beans.pojos.RepositoryUser;
import se.pelrabex.mt.web.beans.pojos.User;
import se.pelrabex.mt.web.beans.store.MTRepositoryLocal;
import se.pelrabex.mt.web.beans.store.MTUserLocal;

/**
 * Handlers for repository user api.
 * 
 */
@RolesAllowed({"USER", "ADMIN"})
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Stateless
public class RepositoryUserApi {
	// Holds repositories and their user memberships; every handler checks existence here before
	// reading or writing.
	@EJB
	MTRepositoryLocal repositoryBean;
	// Global user store, used both to resolve the caller and to check that a named user exists at
	// all.
	@EJB
	MTUserLocal userBean;
	// Gives the caller's principal name, which currentUser looks up in userBean.
	@Resource
	SessionContext sessionContext;

	/**
	 * Add user to repository. The request can contain a group id, which must exist in the repository.
	 * 
	 * @param user user to add
	 * @param uriInfo request information holding the repository id
	 * @return response
	 */
	@POST
	public Response addUser(RepositoryUser user, @Context UriInfo uriInfo) {
		// orElse(false) turns an absent administrator flag into a refusal, so a caller with no
		// stored user is refused too.
		if(!currentUser().isAdministrator().orElse(false))
			return Response.status(Status.UNAUTHORIZED)
					.entity(new ErrorMessage(ErrorCode.UNAUTHORIZED)).build();

        String repositoryIdPath;
        // The class declares no @Path of its own, so repositoryId only arrives through the path
        // this class is reached by; without it the answer is 500 with no body.
        if (uriInfo.getPathParameters().containsKey("repositoryId")) {
        	repositoryIdPath = uriInfo.getPathParameters().getFirst("repositoryId");
		} else return Response.status(Status.INTERNAL_SERVER_ERROR).build();

		// A non-numeric id such as "abc" makes Long.parseLong throw NumberFormatException before
		// any lookup.
		long repositoryId = Long.parseLong(repositoryIdPath);

		// Checked before any store call, so a body without userId gets 400 even for a missing
		// repository.
		if(user.getUserId() == null)
			return Response.status(Status.BAD_REQUEST).entity(new ErrorMessage(ErrorCode.USER_USERNAME_NOT_SUPPLIED)).build();

		// The repository is checked before the user, so when both are missing the 404 names the
		// repository.
		if(!repositoryBean.exists(repositoryId))
			return Response.status(Status.NOT_FOUND).entity(new ErrorMessage(ErrorCode.REPOSITORY_REPOSITORY_DOES_NOT_EXIST, repositoryId)).build();

		if(!userBean.exists(user.getUserId()))
			return Response.status(Status.NOT_FOUND).entity(new ErrorMessage(ErrorCode.USER_DOES_NOT_EXIST, user.getUserId())).build();

		// A repeated add is not an error: it answers 200 with an error message as body and does
		// not call addUser again.
		if(repositoryBean.userExists(repositoryId, user.getUserId()))
			return Response.ok().entity(new ErrorMessage(ErrorCode.REPOSITORY_USER_USER_ALREADY_EXIST, user.getUserId(), repositoryId)).build();
		
		repositoryBean.addUser(repositoryId, user);
		UriBuilder uriBuilder = UriBuilder.fromUri(uriInfo.getRequestUri());
		// Example: a request to .../repositories/7/users with userId "u1" gives the Location
		// .../repositories/7/users/u1; build encodes the value into the {username} template.
		uriBuilder.path("{username}");
		return Response.created(uriBuilder.build(user.getUserId())).build();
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
		if(!currentUser().isAdministrator().orElse(false))
			return Response.status(Status.UNAUTHORIZED)
					.entity(new ErrorMessage(ErrorCode.UNAUTHORIZED)).build();

        String repositoryIdPath;
        if (uriInfo.getPathParameters().containsKey("repositoryId")) {
        	repositoryIdPath = uriInfo.getPathParameters().getFirst("repositoryId");
		} else return Response.status(Status.INTERNAL_SERVER_ERROR).build();

		long repositoryId = Long.parseLong(repositoryIdPath);

		// Same check order as addUser: repository, then global user, then membership, each giving
		// its own 404 message.
		if(!repositoryBean.exists(repositoryId))
			return Response.status(Status.NOT_FOUND)
					.entity(new ErrorMessage(ErrorCode.REPOSITORY_REPOSITORY_DOES_NOT_EXIST, repositoryId)).build();

		if(!userBean.exists(username))
			return Response.status(Status.NOT_FOUND)
					.entity(new ErrorMessage(ErrorCode.USER_DOES_NOT_EXIST, username)).build();

		if(!repositoryBean.userExists(repositoryId, username))
			return Response.status(Status.NOT_FOUND)
					.entity(new ErrorMessage(ErrorCode.REPOSITORY_USER_USER_DOES_NOT_EXIST, username, repositoryId)).build();

		// Any userId in the body is rejected, even one equal to the path username; the username
		// comes only from the path.
		if(user.getUserId() != null)
			return Response.status(Status.BAD_REQUEST)
					.entity(new ErrorMessage(ErrorCode.USER_CANNOT_UPDATE_USERNAME)).build();

		// The path username selects the membership and the body supplies the new values.
		repositoryBean.updateUser(repositoryId, username, user);
		// Answers 200 with no body, unlike the plain user API, which returns the stored user.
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
		if(!currentUser().isAdministrator().orElse(false))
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

		// Membership is checked only after the global user exists, so an unknown name gets
		// USER_DOES_NOT_EXIST, not the membership error.
		if(!repositoryBean.userExists(repositoryId, username))
			return Response.status(Status.NOT_FOUND).entity(new ErrorMessage(ErrorCode.REPOSITORY_USER_USER_DOES_NOT_EXIST, username, repositoryId)).build();

		repositoryBean.deleteUser(repositoryId, username);
		// 204 with no body on success.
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
		if(!currentUser().isAdministrator().orElse(false))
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

		// Reached only after all three existence checks, so the membership is known to exist here.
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
		if(!currentUser().isAdministrator().orElse(false))
			return Response.status(Status.UNAUTHORIZED)
					.entity(new ErrorMessage(ErrorCode.UNAUTHORIZED)).build();

        String repositoryIdPath;
        if (uriInfo.getPathParameters().containsKey("repositoryId")) {
        	repositoryIdPath = uriInfo.getPathParameters().getFirst("repositoryId");
		} else return Response.status(Status.INTERNAL_SERVER_ERROR).build();

		long repositoryId = Long.parseLong(repositoryIdPath);

		// Only the repository is checked; an empty repository yields an empty JSON list, not 404.
		if(!repositoryBean.exists(repositoryId))
			return Response.status(Status.NOT_FOUND).entity(new ErrorMessage(ErrorCode.REPOSITORY_REPOSITORY_DOES_NOT_EXIST, repositoryId)).build();

		List<RepositoryUser> list = repositoryBean.getUsers(repositoryId);
		// The anonymous subclass keeps the List<RepositoryUser> element type, which erasure would
		// otherwise lose, so the JSON writer can serialize it.
		final GenericEntity<List<RepositoryUser>> userList = new GenericEntity<List<RepositoryUser>>(list) {};

		return Response.ok(userList).build();
	}

	/**
	 * The calling user as stored; a caller without a stored user counts as a user without
	 * administrator rights.
	 */
	private User currentUser() {
		// An unknown principal yields a fresh User rather than null, so callers can call
		// isAdministrator without a null check.
		User current = userBean.getUser(sessionContext.getCallerPrincipal().getName());
		return current != null ? current : new User();
	}
}
