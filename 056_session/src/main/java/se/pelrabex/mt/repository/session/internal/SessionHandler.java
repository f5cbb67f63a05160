/*
 * Publishes a RepositorySession as an OSGi service while the store has an open repository, and
 * withdraws it when the repository is closing or the component deactivates. setStore must run
 * before activate, which dereferences the store. Registration state is shared between the
 * lifecycle methods and listener callbacks and is guarded by one lock.
 */
package se.pelrabex.mt.repository.session.internal;

import java.util.concurrent.atomic.AtomicReference;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.mt.repository.session.RepositorySession;

/**
 * A component that is used to track and manage the session that the MT
 * repository services provide to other OSGi bundles.
 *
 */
public final class SessionHandler {

    private final AtomicReference<MTStore> store =
            new AtomicReference<MTStore>();

    private ComponentContext cc;
    private ServiceRegistration registration;

    private RepositorySession session;
    private final RepositoryStateListener stateListener
            = new RepositoryStateListener();
    private final Object lock = new Object();

    public MTStore getStore() {
        return store.get();
    }

    protected void setStore(final MTStore store) {
        this.store.set(store);
    }

    protected void activate(final ComponentContext ctxt) {
        cc = ctxt;
        // Registers now if a repository is already open; later openings arrive through the
        // listener added below.
        if (store.get().getCurrentRepository() != null) {
            registerSession();
        }
        store.get().addRepositoryStateListener(stateListener);
    }

    protected void deactivate(final ComponentContext cc) {
        // The listener is removed first; clearing cc under the lock then turns any late
        // registerSession call into a no-op.
        store.get().removeRepositoryStateListener(stateListener);
        synchronized (lock) {
            unregisterSession();
            this.cc = null;
        }
    }

    private void registerSession() {
        synchronized (lock) {
            // A second open event while registered, or any call after deactivate, registers
            // nothing.
            if (registration == null && cc != null) {
                session = new RepositorySession(this);
                // Publishes under the RepositorySession class name with no service properties.
                registration =
                        cc.getBundleContext().registerService(
                                RepositorySession.class.getName(), 
                                session,
                                null);
            }
        }
    }

    private void unregisterSession() {
        synchronized (lock) {
            // Tolerates being called when nothing is registered, as from both repositoryClosing
            // and deactivate.
            if (registration != null) {
                registration.unregister();
            }
            session = null;
        }
        registration = null;
    }

    private class RepositoryStateListener
            implements MTRepositoryStateListener {

        @Override
        public void repositoryOpened(final MTRepositoryHeader repository,
                                     final MTWorkspaceHeader workspace) {
            registerSession();
        }

        /**
         * Opening a workspace alone leaves the session unchanged.
         */
        @Override
        public void workspaceOpened(final MTWorkspaceHeader workspace) {
        }

        @Override
        public void repositoryClosing(final MTRepositoryHeader repository,
                                      final MTWorkspaceHeader workspace) {
            unregisterSession();
        }
    }
}
