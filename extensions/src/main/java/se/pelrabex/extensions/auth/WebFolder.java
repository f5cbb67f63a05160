package se.pelrabex.extensions.auth;

import java.net.URL;
import java.util.function.Supplier;

/**
 * A folder on the web that the user may publish to.
 */
public interface WebFolder {

    String getID();

    String getName();

    String getDescription();

    URL getURL();

    /**
     * @return whether the subscribers are told when something is published
     */
    boolean isNotifySubscribers();

    /**
     * @return the server whose content is published to the folder, or null
     */
    String getSourceServer();

    /**
     * @return the repository whose content is published to the folder, or null
     */
    String getSourceRepository();

    /**
     * @return gives a ticket that authorizes an upload
     */
    Supplier<String> ticket();
}
