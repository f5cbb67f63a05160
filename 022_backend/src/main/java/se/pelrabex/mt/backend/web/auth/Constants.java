/*
 * Shared string keys: the HTTP session attribute names that the authentication code writes and
 * AuthenticatedUserSession reads, and the JWT claim names that BearerAuthenticationStore reads.
 */
package se.pelrabex.mt.backend.web.auth;

public class Constants {

    public static final String ACCESS_TOKEN = "access-token";
    /**
     * Includes the trailing space, so a prefix match on it also takes in the separator before the
     * token.
     */
    public static final String BEARER = "Bearer ";

    // Session attribute names
    public static final String SESSION_USER_EMAIL = "user.email";
    public static final String SESSION_USER_CONTENT_ADMIN = "user.content-admin";
    public static final String SESSION_USER_ACCEPT_DRAFTS = "user.accept-drafts";
    public static final String SESSION_USER_MANAGE_REPOS = "user.manage-repos";
    public static final String SESSION_USER_FIRST_NAME = "user.first-name";
    public static final String SESSION_USER_LAST_NAME = "user.last-name";
    /**
     * Holds one comma-separated string rather than a set; readers split it.
     */
    public static final String SESSION_USER_GROUPS = "user.groups";
    public static final String SESSION_APPLICATION_API_KEY = "application.api_key";

    // JWT claim names
    public static final String JWT_LOGIN_NAME = "login-name";
    public static final String JWT_CONTENT_ADMIN = "content-admin";
    public static final String JWT_MANAGE_REPOS = "manage-repositories";
    public static final String JWT_ACCEPT_DRAFTS = "accept-drafts";
    public static final String JWT_USER_FIRST_NAME = "user-first-name";
    public static final String JWT_USER_LAST_NAME = "user-last-name";
    public static final String JWT_GROUP_LIST = "groups";


}
