/*
 * Base class that owns one Context and keeps it pointed at the store and the open repository.
 * bindStore stores the store in the context and registers a listener that records the UUID of each
 * opened repository and clears it when that repository closes. unbindStore removes the same
 * listener instance but leaves the store in the context.
 */
package se.pelrabex.mt.upload.filecopy.utils;

import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.mt.upload.filecopy.Context;

public abstract class ContextUser {

  public Context getContext() {
    return ctx;
  }

  /**
   * Created once per instance; the listener below writes into this same context.
   */
  private final Context ctx = new Context();

  protected void bindStore(MTStore store) {
    ctx.setStore(store);
    // Registering without a matching unbindStore leaves this object attached to the store's
    // listener list.
    store.addRepositoryStateListener(repositoryStateListener);
  }

  protected void unbindStore(MTStore store) {
    store.removeRepositoryStateListener(repositoryStateListener);
  }

  private MTRepositoryStateListener repositoryStateListener = new MTRepositoryStateListener() {
    @Override
    public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
      ctx.setRepositoryUUID(repository.getUUID());
    }

    @Override
    public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
      // A null UUID marks that no repository is open in the context.
      ctx.setRepositoryUUID(null);
    }

  };
}
