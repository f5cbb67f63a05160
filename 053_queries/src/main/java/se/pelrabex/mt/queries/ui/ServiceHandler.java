/*
 * Keeps a registry of services of one type that several threads may use, and notifies registered
 * listeners after each add or remove. The service list is guarded by its own lock. Listeners are
 * kept in a copy-on-write list, so notification iterates a snapshot after that lock is released.
 * Readers get either a copy of all services or the only one present.
 */
package se.pelrabex.mt.queries.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceHandler<ServiceType> {

    private final Collection<ServiceType> services = new ArrayList<>();
    private final Collection<ServiceListener<ServiceType>> listeners = new CopyOnWriteArrayList<>();

    public void add(final ServiceType service) {
        synchronized (services) {
            services.add(service);
        }
        // The lock is released before listeners run, so a listener can call get without waiting.
        // Adding the same service twice stores it twice and notifies twice.
        listeners.forEach(c -> c.serviceAdded(service));
    }

    public void remove(final ServiceType service, final boolean shutdown) {
        synchronized (services) {
            // Only one occurrence is removed, and listeners are notified even if the service was
            // not registered.
            services.remove(service);
        }
        listeners.forEach(c -> c.serviceRemoved(service, shutdown));
    }

    /**
     * The result is a read-only copy taken under the lock, so later adds and removes leave it as it is.
     */
    public Collection<ServiceType> get() {
        synchronized (services) {
            return Collections.unmodifiableCollection(new ArrayList<>(services));
        }
    }

    /**
     * With no services this returns empty, with one it returns that service, and with two or more
     * it throws IllegalStateException.
     */
    public Optional<ServiceType> getSingle() {
        synchronized (services) {
            if (services.size() > 1) {
                throw new IllegalStateException("Multiple services available.");
            }
            return services.isEmpty() ? Optional.empty() : Optional.of(services.iterator().next());
        }
    }

    public void addServiceListener(final ServiceListener<ServiceType> listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeServiceListener(final ServiceListener<ServiceType> listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    interface ServiceListener<ServiceType> {

        void serviceAdded(ServiceType provider);

        /**
         * Receives the shutdown flag passed to remove.
         */
        void serviceRemoved(ServiceType provider, boolean bundleShutdown);

    }

}
