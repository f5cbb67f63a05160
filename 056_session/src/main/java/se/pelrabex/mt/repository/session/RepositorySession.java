package se.pelrabex.mt.repository.session;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.repository.session.internal.SessionHandler;

/**
 * A bridge object that gives external bundles access to repository services and
 * the data model.
 *
 */
public final class RepositorySession {

    private final SessionHandler handler;

    public RepositorySession(final SessionHandler handler) {
        this.handler = handler;
    }

    /**
     * Return the current store object. Use it to access the data model.
     *
     * @return The store object
     */
    public MTStore getStore() {
        // Each call goes through the handler, so this returns whatever store the handler holds
        // now, including one set after construction.
        return handler.getStore();
    }

    protected void activate(final ComponentContext cc) {

    }

    protected void deactivate(final ComponentContext cc) {

    }
}
