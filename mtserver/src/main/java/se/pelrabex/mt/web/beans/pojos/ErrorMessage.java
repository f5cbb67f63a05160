/*
 * Builds the JSON error body that the REST resources return. The constructor takes one ErrorCode
 * constant and copies the constant's number and name. It then fills the constant's text with the
 * caller's arguments through String.format. Jackson writes the three final fields under the keys
 * code, name and error, so the message is sent as error even though its getter is getMessage.
 */
package se.pelrabex.mt.web.beans.pojos;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Error body of the /ws/api/v2 resources: a numeric code, its name and a message built from the
 * code's text and the given arguments.
 */
public class ErrorMessage {

    /**
     * Numbers are grouped by area: 1 for the administrator check, 100s for users, 200s for
     * repositories, 300s for a user's access to a repository and 400s for profiles. Each text has
     * exactly as many %s placeholders as arguments the caller must pass.
     */
    public enum ErrorCode {
        UNAUTHORIZED(1, "The requesting user is not an administrator"),
        USER_DOES_NOT_EXIST(100, "User '%s' does not exist"),
        USER_ALREADY_EXISTS(101, "User '%s' already exists"),
        USER_USERNAME_NOT_SUPPLIED(102, "No username supplied"),
        USER_PASSWORD_NOT_SUPPLIED(103, "No password supplied"),
        USER_CANNOT_UPDATE_USERNAME(104, "The username cannot be updated"),
        REPOSITORY_REPOSITORY_DOES_NOT_EXIST(200, "Repository %s does not exist"),
        REPOSITORY_NAME_NOT_SUPPLIED(201, "No repository name supplied"),
        REPOSITORY_OWNER_NOT_SUPPLIED(202, "No repository owner supplied"),
        REPOSITORY_LANGUAGES_NOT_SUPPLIED(203, "No repository languages supplied"),
        REPOSITORY_LANGUAGE_DOES_NOT_EXIST(204, "Language %s does not exist in the template"),
        REPOSITORY_INVALID_TEMPLATE_ID(205, "Repository %s is not a template"),
        REPOSITORY_MULTIPLE_DEFAULT_LANGUAGES(206, "More than one default language supplied"),
        REPOSITORY_INVALID_DEFAULT_LANGUAGE(207, "The default language differs from the template's default language"),
        /**
         * The two placeholders take the user id first and the repository second, because
         * String.format fills them in argument order. For example, ("u1", 7) gives "User 'u1' has
         * no access to repository 7".
         */
        REPOSITORY_USER_USER_DOES_NOT_EXIST(300, "User '%s' has no access to repository %s"),
        REPOSITORY_USER_USER_ALREADY_EXIST(301, "User '%s' already has access to repository %s"),
        REPOSITORY_USER_GROUP_DOES_NOT_EXIST(302, "Group %s does not exist in repository %s"),
        PROFILE_DOES_NOT_EXIST(400, "Profile %s does not exist in repository %s"),
        PROFILE_NAME_NOT_SUPPLIED(401, "No profile name supplied"),
        PROFILE_NO_HOST(402, "No host supplied"),
        PROFILE_NO_PATH(403, "No path supplied"),
        PROFILE_NO_PROTOCOL(404, "No protocol supplied"),
        PROFILE_INVALID_PROTOCOL(405, "The protocol must be FTP or SFTP"),
        PROFILE_NO_PORT(406, "No port supplied"),
        PROFILE_NO_LOGON_TYPE(407, "No logon type supplied"),
        PROFILE_INVALID_LOGON_TYPE(408, "The logon type must be NORMAL, ANONYMOUS or ASK_FOR_PASSWORD"),
        PROFILE_NO_USER(409, "No user supplied"),
        PROFILE_NO_PASSWORD(410, "No password supplied");

        private final int code;
        /**
         * Read directly by the ErrorMessage constructor, since an outer class can reach the
         * private members of its nested enum, so no getter is needed.
         */
        private final String text;

        ErrorCode(int code, String text) {
            this.code = code;
            this.text = text;
        }

        public int getCode() {
            return code;
        }
    }

    @JsonProperty("code")
    private final int code;
    @JsonProperty("name")
    private final String name;
    @JsonProperty("error")
    private final String message;

    /**
     * @param errorCode The error
     * @param args Values for the placeholders of the code's text
     */
    public ErrorMessage(ErrorCode errorCode, Object... args) {
        // errorCode must not be null, because dereferencing it here would throw a
        // NullPointerException.
        this.code = errorCode.code;
        // name() is the constant's identifier, for example "USER_DOES_NOT_EXIST", which lets
        // clients match on a stable string as well as the number.
        this.name = errorCode.name();
        // String.format ignores extra arguments and throws MissingFormatArgumentException when too
        // few are given. For example, REPOSITORY_REPOSITORY_DOES_NOT_EXIST with 7 gives
        // "Repository 7 does not exist", and texts without placeholders ignore every argument.
        this.message = String.format(errorCode.text, args);
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }
}
