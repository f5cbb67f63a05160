package se.pelrabex.extensions.publish;

import java.io.IOException;
import java.util.Collection;

/**
 * Finds the publish profiles that a source, such as the current repository, holds.
 */
public interface PublishProfileLocatorService {

    /**
     * @throws IOException when the profiles cannot be read
     */
    Collection<PublishProfile> findProfiles() throws IOException;
}
