package se.pelrabex.mt.web.api.user;

import java.util.List;
import java.util.stream.Collectors;

import jakarta.annotation.security.RolesAllowed;
import jakarta.annotation.Resource;
import jakarta.ejb.EJB;
import jakarta.ejb.SessionContext;
import jakarta.ejb.Stateless;
import jakarta.ws.rs.Consumes;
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
import se.pelrabex.mt.web.beans.pojos.User;
import se.pelrabex.mt.web.beans.store.MTUserLocal;

/**
 * Handlers for user api.<br>
 * <br>
 * API use MIME-type "application/json" unless otherwise stated.<br>
 * <br>
 * The user API is used to add, retrieve and modify users.
 * 
 */
@RolesAllowed({"USER", "ADMIN"})
@Path("/users")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Stateless
public class UserApi {
	@EJB
	MTUserLocal userBean;
	@Resource
	SessionContext sessionContext;

	/**
	 * Create a new user.<br>
	 * Accept {@link User} POJO to create the user.<br>
	 * <br>
	 * Response:<br>
	 * 201 CREATED = user created.<br>
	 * 401 UNAUTHORIZED = requesting user not an administrator.<br>
	 * 400 BAD REQUEST = missing parameters.<br>
	 * 200 OK = user already exist. Use PUT to update instead.
	 * 
	 * @param user user to create
	 * @param uriInfo request information used to build the location
	 * @return response
	 */
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response createUser(User user, @Context UriInfo uriInfo) {
		// Admin is checked before body validation, so a non-admin sends a malformed body and still
		// gets 401, never 400.
		if(!currentUser().isAdministrator().orElse(false))
			return Response.status(Status.UNAUTHORIZED)
					.entity(new ErrorMessage(ErrorCode.UNAUTHORIZED)).build();

		if(user.getUserId() == null)
			return Response.status(Status.BAD_REQUEST).entity(new ErrorMessage(ErrorCode.USER_USERNAME_NOT_SUPPLIED)).build();

		// An existing username yields 200 with USER_ALREADY_EXISTS and createUser is not called.
		// Clients must check the status to tell it apart from 201.
		if(userBean.exists(user.getUserId()))
			return Response.ok()
					.entity(new ErrorMessage(ErrorCode.USER_ALREADY_EXISTS, user.getUserId())).build();

		// The location and response body use the username returned here, not the one in the
		// request.
		String username = userBean.createUser(user);

		UriBuilder uriBuilder = UriBuilder.fromUri(uriInfo.getRequestUri());
		uriBuilder.path("{username}");

		// escape the username so it cannot break out of the JSON string
		String jsonUsername = username == null ? null : username.replace("\\", "\\\\").replace("\"", "\\\"");
		// Example: the username a"b is written as {"username":"a\"b"}, and a\b as
		// {"username":"a\\b"}.
		return Response.created(uriBuilder.build(username))
				.entity(String.format("{\"username\":\"%s\"}", jsonUsername))
				.type(MediaType.APPLICATION_JSON)
				.build();
	}

	/**
	 * Update user information.<br>
	 * Accepts only {@link User} POJO.<br>
	 * <br>
	 * Response:<br>
	 * 200 OK = user updated.<br>
	 * 401 UNAUTHORIZED = requesting user not an administrator.<br>
	 * 404 NOT FOUND = username not existing.<br>
	 * 400 BAD REQUEST = trying to update username.
	 * 
	 * @param username username for user to update
	 * @param user updated user information
	 * @return response with the updated {@link User}
	 */
	@PUT
	@Path("{username}")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response updateUser(@PathParam("username") String username, User user) {
		if(!currentUser().isAdministrator().orElse(false))
			return Response.status(Status.UNAUTHORIZED)
					.entity(new ErrorMessage(ErrorCode.UNAUTHORIZED)).build();

		// Existence is checked before the body, so an unknown user gives 404 even when the body
		// also carries a username.
		if(!userBean.exists(username))
			return Response.status(Status.NOT_FOUND)
					.entity(new ErrorMessage(ErrorCode.USER_DOES_NOT_EXIST, username)).build();

		if(user.getUserId() != null)
			return Response.status(Status.BAD_REQUEST)
					.entity(new ErrorMessage(ErrorCode.USER_CANNOT_UPDATE_USERNAME)).build();

		user.setUserId(username);
		userBean.updateUser(user);
		// The response re-reads the user after the update, so it reflects what was stored rather
		// than echoing the request body.
		return Response.ok(userBean.getUser(username)).build();
	}

	/**
	 * Get user information.<br>
	 * Accept user name and return {@link User} POJO.<br>
	 * <br>
	 * Response:<br>
	 * 200 OK = user found.<br>
	 * 401 UNAUTHORIZED = requesting user not an administrator.<br>
	 * 404 NOT FOUND = username not existing.
	 * 
	 * @param username username for user to retrieve information
	 * @return response with {@link User}
	 */
	@GET
	@Path("{username}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getUser(@PathParam("username") String username) {
		if(!currentUser().isAdministrator().orElse(false))
			return Response.status(Status.UNAUTHORIZED)
					.entity(new ErrorMessage(ErrorCode.UNAUTHORIZED)).build();

		if(!userBean.exists(username))
			return Response.status(Status.NOT_FOUND)
					.entity(new ErrorMessage(ErrorCode.USER_DOES_NOT_EXIST, username)).build();

		return Response.ok(userBean.getUser(username)).build();
	}

	/**
	 * Get information for all users.<br>
	 * Return a list of {@link User} POJO.<br>
	 * <br>
	 * Response:<br>
	 * 200 OK = users returned.<br>
	 * 401 UNAUTHORIZED = requesting user not an administrator.
	 * 
	 * @return response with list of {@link User}
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getUsers() {
		if(!currentUser().isAdministrator().orElse(false))
			return Response.status(Status.UNAUTHORIZED)
					.entity(new ErrorMessage(ErrorCode.UNAUTHORIZED)).build();

		// The anonymous subclass keeps List<User> at runtime so the JSON writer knows the element
		// type.
		final GenericEntity<List<User>> users = new GenericEntity<List<User>>(userBean.getUsers().stream().map(User::new).collect(Collectors.toList())) {};
		return Response.ok(users).build();
	}	

	/**
	 * The calling user as stored; a caller without a stored user counts as a user without
	 * administrator rights.
	 */
	private User currentUser() {
		User current = userBean.getUser(sessionContext.getCallerPrincipal().getName());
		return current != null ? current : new User();
	}
}
