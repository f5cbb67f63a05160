package se.pelrabex.extensions.store.event;

import java.util.EventListener;
import java.util.concurrent.TimeoutException;


import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;

/**
 * Notified when a repository is opened or about to close, and when a
 * workspace is opened.
 */
public interface MTRepositoryStateListener extends EventListener {

    void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace);

    /**
     * Called before the repository closes; a listener may wait for its own work
     * to finish.
     */
    void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace)
            throws InterruptedException, TimeoutException;

    default void workspaceOpened(MTWorkspaceHeader workspace) {
    }
}
