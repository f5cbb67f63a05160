package se.pelrabex.mt.web.api.user;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ws.rs.Consumes;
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
import se.pelrabex.ejb.pojos.User;
import se.pelrabex.ejb.store.MTUserLocal;

/**
 * Handlers for user api.<br>
 * <br>
 * API use MIME-type "application/json" unless otherwise stated.<br>
 * <br>
 * The user API is used to add, retrieve and modify users.
 * 
 */
@RolesAllowed("user")
@Path("/users")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@Stateless
public class UserApi {
	@EJB
	MTUserLocal userBean;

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
		if(!userBean.getCurrentUser().isAdministrator().orElse(false))
			return Response.status(Status.UNAUTHORIZED)
					.entity(new ErrorMessage(ErrorCode.UNAUTHORIZED)).build();

		if(user.getUsername() == null)
			return Response.status(Status.BAD_REQUEST).entity(new ErrorMessage(ErrorCode.USER_USERNAME_NOT_SUPPLIED)).build();

		if(user.getPassword() == null)
			return Response.status(Status.BAD_REQUEST).entity(new ErrorMessage(ErrorCode.USER_PASSWORD_NOT_SUPPLIED)).build();

		// An existing username yields 200 with USER_ALREADY_EXISTS and createUser is not called.
		// Clients must check the status to tell it apart from 201.
		if(userBean.exists(user.getUsername()))
			return Response.ok()
					.entity(new ErrorMessage(ErrorCode.USER_ALREADY_EXISTS, user.getUsername())).build();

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
		if(!userBean.getCurrentUser().isAdministrator().orElse(false))
			return Response.status(Status.UNAUTHORIZED)
					.entity(new ErrorMessage(ErrorCode.UNAUTHORIZED)).build();

		// Existence is checked before the body, so an unknown user gives 404 even when the body
		// also carries a username.
		if(!userBean.exists(username))
			return Response.status(Status.NOT_FOUND)
					.entity(new ErrorMessage(ErrorCode.USER_DOES_NOT_EXIST, username)).build();

		if(user.getUsername() != null)
			return Response.status(Status.BAD_REQUEST)
					.entity(new ErrorMessage(ErrorCode.USER_CANNOT_UPDATE_USERNAME)).build();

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
		if(!userBean.getCurrentUser().isAdministrator().orElse(false))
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
		if(!userBean.getCurrentUser().isAdministrator().orElse(false))
			return Response.status(Status.UNAUTHORIZED)
					.entity(new ErrorMessage(ErrorCode.UNAUTHORIZED)).build();

		// The anonymous subclass keeps List<User> at runtime so the JSON writer knows the element
		// type.
		final GenericEntity<List<User>> users = new GenericEntity<List<User>>(userBean.getUsers()) {};
		return Response.ok(users).build();
	}	
}
