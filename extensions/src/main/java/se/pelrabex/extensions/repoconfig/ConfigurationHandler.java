package se.pelrabex.extensions.repoconfig;

import se.pelrabex.extensions.store.MTWorkspace;

/**
 * Loads the repository configuration of a workspace when a repository opens, and drops it when
 * the repository closes.
 */
public interface ConfigurationHandler {

    void setupConfiguration(MTWorkspace workspace);

    void removeConfiguration();
}
