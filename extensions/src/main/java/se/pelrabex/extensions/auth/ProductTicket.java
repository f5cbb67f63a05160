package se.pelrabex.extensions.auth;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * What the sign-in says the user's product may do, and until when.
 */
public interface ProductTicket {

    String getProduct();

    String getVersion();

    Instant validUntil();

    Map<String, Object> getClaims();

    List<Server> getServers();

    Optional<Server> getDefaultServer();

    /**
     * @return the ids of the plug-ins the product may run
     */
    Set<String> getAuthorizedPlugins();

    /**
     * @return whether the product may work with local repositories: the ticket's claim
     *         {@code local-repos} is true
     */
    default boolean isLocalRepositoriesEnabled() {
        return Boolean.TRUE.equals(getClaims().get("local-repos"));
    }
}
