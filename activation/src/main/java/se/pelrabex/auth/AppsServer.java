package se.pelrabex.auth;

/**
 * A repository server that the user's account gives access to.
 */
public interface AppsServer {

    String getID();

    String getName();

    String getURL();

    boolean isAdmin();

    boolean isCreateRepositories();

    boolean isAcceptDrafts();

    /**
     * @return the ticket that authorizes the user's calls to the server, or null when none could
     *         be had
     */
    String getBearerToken();

    /**
     * Drops the ticket, so that the next call of {@link #getBearerToken()} fetches a new one.
     */
    void invalidateTicket();
}
