package se.pelrabex.mt.web.v1.user;

import jakarta.annotation.Resource;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.EJB;
import jakarta.ejb.SessionContext;
import jakarta.ejb.Stateless;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import se.pelrabex.mt.web.beans.pojos.SimpleErrorMessage;
import se.pelrabex.mt.web.beans.pojos.User;
import se.pelrabex.mt.web.beans.store.MTServerLocal;
import se.pelrabex.mt.web.beans.store.MTUserLocal;

/**
 * User sync that the client asks for when it opens a server: the signed-in user from the claims
 * of the token, and all users and groups of the server from the accounts service.
 */
@RolesAllowed({"USER", "ADMIN"})
@Path("/users/sync")
@Produces(MediaType.APPLICATION_JSON)
@Stateless
public class UserSyncApi {

    /** Privilege bits of a user, as the accounts service's flags give them. */
    private static final long CREATE_REPOSITORY = 1;
    private static final long ACCEPT_DRAFTS = 2;

    @EJB
    MTUserLocal userBean;
    @EJB
    MTServerLocal serverBean;
    @Resource
    SessionContext sessionContext;

    /**
     * Syncs the users and groups of this server from the accounts service. A failed sync is
     * logged by the server bean and leaves the users as they were.
     *
     * @return 200 OK
     */
    @PUT
    public Response syncUsers() {
        serverBean.syncUsersAndGroups();
        return Response.ok().build();
    }

    /**
     * Writes the signed-in user into the users of this server: a new user is created, a known one
     * updated with the name, e-mail, privileges and groups of the token. A token without user
     * details (a static account's) leaves the stored user as it is.
     *
     * @return 200 OK when the user may use this server, 403 FORBIDDEN when the user is disabled or
     *         unknown
     */
    @GET
    @Path("me")
    public Response syncMe(@Context HttpServletRequest request) {
        String userId = sessionContext.getCallerPrincipal().getName();
        User stored = userBean.getUser(userId);
        if (stored != null && stored.isDisabled().orElse(false)) {
            return forbidden("The user %s is disabled on this server", userId);
        }

        HttpSession session = request.getSession(false);
        String email = session == null ? null : (String) session.getAttribute("user.email");
        if (email == null) {
            return stored != null ? Response.ok().build()
                    : forbidden("The user %s is not known on this server", userId);
        }

        long privilege = 0;
        if (Boolean.TRUE.equals(session.getAttribute("user.manage-repos"))) {
            privilege |= CREATE_REPOSITORY;
        }
        if (Boolean.TRUE.equals(session.getAttribute("user.accept-drafts"))) {
            privilege |= ACCEPT_DRAFTS;
        }
        User user = new User();
        user.setUserId(userId);
        user.setFirstName((String) session.getAttribute("user.first-name"));
        user.setLastName((String) session.getAttribute("user.last-name"));
        user.setGlobalId(email);
        user.setAdministrator(sessionContext.isCallerInRole("ADMIN"));
        user.setPrivilege(privilege);
        if (stored == null) {
            user.setDisabled(false);
            userBean.createUser(user);
        }
        // The groups are set by an update only; an absent claim keeps the stored groups.
        user.setGroups((String) session.getAttribute("user.groups"));
        userBean.updateUser(user);
        return Response.ok().build();
    }

    private Response forbidden(String message, Object... args) {
        return Response.status(Status.FORBIDDEN)
                .entity(new SimpleErrorMessage(message, args))
                .build();
    }
}
