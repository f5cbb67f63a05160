package se.pelrabex.extensions.auth;

/**
 * The signed-in user.
 */
public interface UserIdentity {

    String getUserId();

    String getEmail();

    String getFirstName();

    String getLastName();

    /**
     * @return whether the sign-in is remembered between sessions
     */
    default boolean isRememberMe() {
        return false;
    }

    /**
     * Drops a remembered sign-in.
     */
    default void forgetMe() {
    }
}
