package se.pelrabex.auth;

/**
 * The user signed in to the vendor account.
 */
public interface AppsIdentity {

    String getUserId();

    String getEmail();

    String getFirstName();

    String getLastName();

    /**
     * @return whether the sign-in is kept on this computer for the next start
     */
    boolean isRememberMe();

    /**
     * Removes the sign-in kept on this computer, so that the next start asks for it again.
     */
    void forgetMe();
}
