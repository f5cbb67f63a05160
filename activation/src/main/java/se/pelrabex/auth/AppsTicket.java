package se.pelrabex.auth;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * What the user's account allows with a product. A product that the account has not paid for has
 * a ticket without claims, servers or plug-ins.
 */
public interface AppsTicket {

    String getProduct();

    String getVersion();

    /**
     * @return when the ticket expires, or null when the account holds none for the product
     */
    Instant validUntil();

    Map<String, Object> getClaims();

    List<AppsServer> getServers();

    Optional<AppsServer> getDefaultServer();

    Set<String> getAuthorizedPlugins();
}
