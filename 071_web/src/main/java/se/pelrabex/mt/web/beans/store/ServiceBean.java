/*
 * Stateless EJB that builds database services, handing each one the container's session context,
 * entity manager, data source, caller name, metrics and an event provider. The provider,
 * EventProv, answers event requests for WorkflowEvent and its subtypes with the injected CDI
 * event. When that event is absent, it answers with LocalEvent, which drops everything fired
 * through it. Any other payload class is rejected with an IllegalArgumentException.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.annotation.Resource;
import jakarta.ejb.SessionContext;
import jakarta.ejb.Stateless;
import jakarta.enterprise.event.Event;
import jakarta.enterprise.event.NotificationOptions;
import jakarta.enterprise.inject.Alternative;
import jakarta.enterprise.util.TypeLiteral;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.lang.annotation.Annotation;
import java.util.concurrent.CompletionStage;

import javax.sql.DataSource;

import se.pelrabex.mt.web.beans.store.event.DBEvent;
import se.pelrabex.mt.web.beans.store.event.EventProvider;
import se.pelrabex.mt.web.beans.store.event.WorkflowEvent;
import se.pelrabex.mt.web.beans.store.monitor.StoreMetrics;

/**
 * An ejb for accessing the modeling tool business methods.
 */
@Stateless
public class ServiceBean {

    @Resource
    private SessionContext ctx;
    @Inject
    private StoreMetrics metrics;
    @Resource(mappedName = "jdbc/mt-server")
    private DataSource dataSource;

    @Inject
    private Event<WorkflowEvent> wfEvent;
    @PersistenceContext(unitName = "modeling-tool-PU")
    private EntityManager em;
    
    /**
     * Creates a new service.
     * @param <T> The actual service class.
     * @param serviceClass The actual service class.
     * @return A new service instance.
     */
    public <T extends AbstractDBService> T createService(Class<T> serviceClass) {
        // Each call wraps the injected event in a new EventProv. The user name comes from the
        // caller principal, so it is read per call and not cached in the bean.
        return AbstractDBService.createService(
                serviceClass, ctx, em, 
                dataSource, ctx.getCallerPrincipal().getName(), 
                new EventProv(wfEvent), metrics);
    }
    
    private static class EventProv implements EventProvider {

        private final Event<WorkflowEvent> workflow;

        public EventProv(Event<WorkflowEvent> wf) {
            workflow = wf;
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends DBEvent> Event<T> getEvent(Class<T> c) {

            // isAssignableFrom is true only when c is WorkflowEvent or a subtype of it. That makes
            // the unchecked cast below match the injected Event<WorkflowEvent>.
            Class other = WorkflowEvent.class;

            if (other.isAssignableFrom(c)) {

                // This can be null when no CDI container is used for instance
                if (workflow == null) {
                    // Returning LocalEvent instead of null lets callers fire events without a null
                    // check when running outside a CDI container.
                    return new LocalEvent<>();
                }

                return (Event<T>) workflow;
            }
            throw new IllegalArgumentException(
                    "Not a recognized event payload class " 
                            + (c == null ? "" : c.getName()));

        }

        /**
         * A class used if CDI is not used.
         * 
         * @param <T> A dummy class.
         */
        @Alternative
        private static class LocalEvent<T extends DBEvent> 
                implements Event<T> {

            @Override
            public void fire(T event) {
                // Events are not fired anywhere
            }

            @Override
            public <U extends T> CompletionStage<U> fireAsync(U event) {
                // Asynchronous firing yields a null stage, so code that chains on the result must
                // handle null.
                return null;
            }

            @Override
            public <U extends T> CompletionStage<U> fireAsync(U event, 
                    NotificationOptions options) {
                return null;
            }

            @Override
            public Event<T> select(Annotation... qualifiers) {
                // All select variants return a LocalEvent, so a chain of selects still fires
                // nothing.
                return this;
            }

            @Override
            public <U extends T> Event<U> select(Class<U> subtype, 
                    Annotation... qualifiers) {
                return new LocalEvent<>();
            }

            @Override
            public <U extends T> Event<U> select(TypeLiteral<U> subtype, 
                    Annotation... qualifiers) {
                return new LocalEvent<>();
            }
        }
    }
    
}
