/*
 * Holds one process-wide authentication session for Multitool and exposes it through the extension
 * interfaces. start signs in through AppsAuth, either with the IDP session token from the
 * environment or with a username and password. It then caches the identity, avatar and product
 * ticket in static fields and creates the endpoint used for web folders. The getters and
 * getAuthService wrap those cached library objects in adapters that forward each call, converting
 * servers and avatar sizes on the way. start must run before any getter or service method is used.
 */
package se.pelrabex.mt.auth;

import java.net.ConnectException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.auth.AppsAuth;
import se.pelrabex.auth.AppsAvatar;
import se.pelrabex.auth.AppsIdentity;
import se.pelrabex.auth.AppsServer;
import se.pelrabex.auth.AppsTicket;
import se.pelrabex.extensions.auth.AuthService;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.auth.UserAvatar;
import se.pelrabex.extensions.auth.UserIdentity;
import se.pelrabex.extensions.auth.WebFolder;
import se.pelrabex.mt.auth.internal.MtAsEndpoint;

/**
 * Authentication to Multitool based on Pelrabex apps.
 *
 */
public class MTAuth {
    
    /**
     * Session state filled by start and read by every getter; nothing in this class resets it, so
     * it stays set after shutdown.
     */
    private static AppsIdentity userIdentity;
    private static AppsAvatar avatar;
    private static AppsTicket productTicket;
    /**
     * Endpoint for the server's web-folder calls, created by start and used only by the service
     * returned from getAuthService.
     */
    private static MtAsEndpoint as;
    
    private final static Logger LOG = Logger.getLogger(MTAuth.class.getName());

    /**
     * Start auth services for the command-line utility.
     * 
     * @param username the username to use.
     * @param password the password to use.
     */
    public static void startCommandline(String username, String password) {
        start(username, password);
    }

    /**
     * Start auth services.
     * 
     * Uses the IDP session token from the environment.
     */
    public static void startProduct() {
        start(null, null);
    }

    /**
     * Signs in and caches the session. If either argument is null, the product path with the
     * environment token is taken, so a username without a password is ignored. The product name,
     * version and roaming app-data folder come from system properties. The version keeps only the
     * text before its first whitespace character, so "4.2 build 17" becomes "4.2". The auth data
     * goes to an auth folder inside the roaming folder, and a second auth folder beside it is also
     * passed.
     */
    public static void start(String username, String password) {
        // A second start is refused while either cached value from an earlier start is set.
        if (userIdentity != null || productTicket != null)
            throw new IllegalStateException("Product already started.");

        if (username == null || password == null)
            AppsAuth.startProduct(
                    System.getProperty("2c8.product"), 
                    System.getProperty("2c8.version").split("\\s")[0],
                    System.getenv("se.pelrabex.idp.sessionToken"),
                    Path.of(System.getProperty("2c8.appdata.roaming")).resolve("auth"),
                    Path.of(System.getProperty("2c8.appdata.roaming")).getParent().resolve("auth"));
        else
            AppsAuth.startProductCommandLine(
                    System.getProperty("2c8.product"), 
                    System.getProperty("2c8.version").split("\\s")[0],
                    username,
                    password);
                    
        as = new MtAsEndpoint();
        
        // Read once, after sign-in has completed; the getters hand out adapters over these cached
        // references rather than asking AppsAuth again.
        userIdentity = AppsAuth.getUserIdentity();
        avatar = AppsAuth.getAvatar();
        productTicket = AppsAuth.getProductTicket();
    }
        
    /**
     * Shuts down the auth library.
     */
    public static void shutdown() {
        // Only the library is shut down; the cached fields stay set, so calling start afterwards
        // still fails with "already started".
        AppsAuth.shutdown();
    }
    
    /**
     * Get the current user identity.
     * 
     * @return the current user identity.
     */
    public static UserIdentity getUserIdentity() {
        // Each call returns a new adapter around the cached identity; forgetMe is passed through
        // to the library object.
        return convertAppsIdentity(userIdentity);
    }

    /**
     * Get the avatar for the current user.
     * 
     * @return the avatar for the current user.
     */
    public static UserAvatar getAvatar() {
        return convertAppsAvatar(avatar);
    }

    /**
     * Get the product ticket.
     * 
     * @return the product ticket.
     */
    public static ProductTicket getProductTicket() {
        return convertAppsTicket(productTicket);
    }
    
    /**
     * The claims of the product ticket, by name, each with the file name of its icon among the
     * claim icons: the claim name with ".png". Empty before start.
     */
    public static Map<String, String> getAllClaimNamesAndIconNames() {
        // A TreeMap keeps the entries sorted by claim name. Only the keys are used, never the
        // claim values; for example, a claim named editor maps to editor.png.
        Map<String, String> result = new TreeMap<>();
        if (productTicket != null) {
            productTicket.getClaims().keySet().forEach(claim -> result.put(claim, claim + ".png"));
        }
        return result;
    }

    /**
     * Get the auth service.
     * 
     * @return the auth service.
     */
    public static AuthService getAuthService() {
        // Each call creates a new service that reads the static state when its methods run, so a
        // service obtained before start sees the session once start has run.
        return new AuthService() {
            @Override
            public UserIdentity getUserIdentity() {
                return MTAuth.getUserIdentity();
            }

            @Override
            public UserAvatar getUserAvatar() {
                return MTAuth.getAvatar();
            }

            @Override
            public ProductTicket getProductTicket() {
                return MTAuth.getProductTicket();
            }

            // Web folders are fetched from the server on every call rather than cached; on an I/O
            // failure the endpoint returns an empty list.
            @Override
            public List<WebFolder> getWebFolders() {
                return as.getWebFolders();
            }

        };
    }
    
    private static UserIdentity convertAppsIdentity(AppsIdentity id) {
        return new UserIdentity() {
            @Override
            public String getUserId() {
                return id.getUserId();
            }

            @Override
            public String getEmail() {
                return id.getEmail();
            }

            @Override
            public String getFirstName() {
                return id.getFirstName();
            }

            @Override
            public String getLastName() {
                return id.getLastName();
            }

            @Override
            public boolean isRememberMe() {
                return id.isRememberMe();
            }

            @Override
            public void forgetMe() {
                id.forgetMe();
            }
        };
    }
    
    private static UserAvatar convertAppsAvatar(AppsAvatar avatar) {
        return new UserAvatar() {
            @Override
            public String base64(AvatarSize size) {
                return avatar.base64(toInt(size));
            }

            @Override
            public Icon icon(AvatarSize size) {
                return avatar.icon(toInt(size));
            }

            // Maps the four supported sizes to their pixel edge lengths for the library, e.g.
            // SIZE_48 becomes 48; any other constant is rejected with IllegalArgumentException.
            private int toInt(AvatarSize size) {
                switch (size) {
                    case SIZE_256 -> {
                        return 256;
                    }
                    case SIZE_64 -> {
                        return 64;
                    }
                    case SIZE_48 -> {
                        return 48;
                    }
                    case SIZE_24 -> {
                        return 24;
                    }
                    default -> throw new IllegalArgumentException("Invalid size: " + size);
                }
            }
        };
    }
    
    private static ProductTicket convertAppsTicket(AppsTicket ticket) {
        return new ProductTicket() {
            @Override
            public String getProduct() {
                return ticket.getProduct();
            }
            
            @Override
            public String getVersion() {
                return ticket.getVersion();
            }
            
            @Override
            public Instant validUntil() {
                return ticket.validUntil();
            }

            @Override
            public Map<String, Object> getClaims() {
                return ticket.getClaims();
            }

            // Builds a new list on each call, wrapping every library server in its own adapter.
            @Override
            public List<Server> getServers() {
                return ticket.getServers().stream()
                        .map(MTAuth::convertAppsServer)
                        .collect(Collectors.toList());
            }

            // An empty result stays empty; a present server is wrapped the same way as in
            // getServers.
            @Override
            public Optional<Server> getDefaultServer() {
                return ticket.getDefaultServer()
                        .map(MTAuth::convertAppsServer);
            }

            @Override
            public Set<String> getAuthorizedPlugins() {
                return ticket.getAuthorizedPlugins();
            }
            
        };
    }
    
    private static Server convertAppsServer(AppsServer server) {
        return new Server() {
            @Override
            public String getID() {
                return server.getID();
            }

            @Override
            public String getName() {
                return server.getName();
            }

            @Override
            public String getURL() {
                return server.getURL();
            }

            @Override
            public boolean isAdmin() {
                return server.isAdmin();
            }

            @Override
            public boolean isCreateRepositories() {
                return server.isCreateRepositories();
            }

            @Override
            public boolean isAcceptDrafts() {
                return server.isAcceptDrafts();
            }

            @Override
            public String getBearerToken() {
                return server.getBearerToken();
            }

            // The token does not come from this server: every server adapter asks AppsAuth for the
            // same session-wide IDP access token. A ConnectException is logged as a warning and
            // returns null, so callers must handle a missing token.
            @Override
            public String getIdpAccessToken() {
                try {
                    return AppsAuth.getIDPAccessToken();
                } catch (ConnectException ex) {
                    LOG.log(Level.WARNING, "Failed to get token", ex);
                    return null;
                }
            }
            
            @Override
            public void invalidateTicket() {
                server.invalidateTicket();
            }

        };
    }
}
