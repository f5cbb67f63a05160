package se.pelrabex.extensions.publish;

import java.util.Collection;

/**
 * Finds the publish profiles that a source, such as the current repository, holds.
 */
public interface PublishProfileLocatorService {

    Collection<PublishProfile> findProfiles();
}
