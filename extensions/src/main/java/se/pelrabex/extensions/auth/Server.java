package se.pelrabex.extensions.auth;

/**
 * A repository server that the product ticket gives the user access to.
 */
public interface Server {

    String getID();

    String getName();

    String getURL();

    boolean isAdmin();

    boolean isCreateRepositories();

    boolean isAcceptDrafts();

    /**
     * @return the token that authorizes calls to the server
     */
    String getBearerToken();

    /**
     * @return the access token of the identity provider, or null
     */
    String getIdpAccessToken();

    /**
     * Drops the ticket of the server, so that a new one is fetched.
     */
    void invalidateTicket();
}
