/*
 * Shared string constants for authentication: a token name, a bearer prefix, and key names for
 * login, permission, user-name and group values.
 */
package se.pelrabex.mt.web.auth;

public class Constants {

    public static final String ACCESS_TOKEN = "access-token";
    /**
     * Ends with a space, so appending a token gives "Bearer abc" with no further separator.
     */
    public static final String BEARER = "Bearer ";
    public static final String JWT_LOGIN_NAME = "login-name";
    public static final String JWT_CONTENT_ADMIN = "content-admin";
    public static final String JWT_MANAGE_REPOS = "manage-repositories";
    public static final String JWT_ACCEPT_DRAFTS = "accept-drafts";
    public static final String JWT_USER_FIRST_NAME = "user-first-name";
    public static final String JWT_USER_LAST_NAME = "user-last-name";
    public static final String JWT_GROUP_LIST = "groups";

}
