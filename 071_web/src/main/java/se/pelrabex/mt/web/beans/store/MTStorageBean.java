/*
 * Dispatches client requests to database service objects, building one new service instance per
 * call. The reflective call resolves a service class from its name and constructs it with the
 * SessionContext. It then injects the entity manager, data source, groups, client call, metrics,
 * user id, an event provider and at most one extra bean, picks the target method by name and
 * argument types, and invokes it between metrics start and end calls. The typed call and callTx
 * overloads skip reflection and build the service through AbstractDBService.createService.
 * Workflow events fired through EventProv reach handleEvent only after the firing transaction
 * commits, and handleEvent hands them to the mail bean.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.annotation.Resource;
import jakarta.annotation.security.DeclareRoles;
import jakarta.annotation.security.RolesAllowed;
import jakarta.ejb.Asynchronous;
import jakarta.ejb.EJB;
import jakarta.ejb.SessionContext;
import jakarta.ejb.Stateless;
import jakarta.ejb.TransactionAttribute;
import jakarta.ejb.TransactionAttributeType;
import jakarta.enterprise.event.Event;
import jakarta.enterprise.event.NotificationOptions;
import jakarta.enterprise.event.Observes;
import jakarta.enterprise.event.TransactionPhase;
import jakarta.enterprise.inject.Alternative;
import jakarta.enterprise.util.TypeLiteral;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import se.pelrabex.mt.web.ClientCallImpl;
import se.pelrabex.mt.web.WebSocketBean;
import se.pelrabex.mt.web.beans.store.event.DBEvent;
import se.pelrabex.mt.web.beans.store.event.EventProvider;
import se.pelrabex.mt.web.beans.store.event.WorkflowEvent;
import se.pelrabex.mt.web.beans.store.monitor.StoreMetrics;
import se.pelrabex.mt.web.beans.store.monitor.StoreMetricsDisabled;

@Stateless
@DeclareRoles({"USER", "ADMIN"})
@RolesAllowed({"USER", "ADMIN"})
public class MTStorageBean implements MTStorageLocal {

    // call and handleEvent check this for null and then fall back to the stored userId;
    // createService reads it without that check.
    @Resource    private SessionContext ctx;
    @Inject    private Event<WorkflowEvent> wfEvent;
    // Replaced by a StoreMetricsDisabled the first time call finds it null, and that replacement
    // stays on this instance for later calls.
    @Inject    private StoreMetrics metrics;
    @Inject    private Logger LOG;
    @EJB    MTRepositoryLocal repositoryBean;
    @EJB    MTNotificationLocal notificationBean;
    @EJB    CopyRepositoryBean copyBean;
    @EJB    MTMailLocal mailBean;
    @EJB    WebSocketBean wsBean;

    @PersistenceContext(unitName = "modeling-tool-PU")
    private EntityManager em;
    @Resource(mappedName = "jdbc/mt-server")
    private DataSource dataSource;

    // Per-instance state: set through setUserId, overwritten by call with the caller's name
    // whenever ctx is present, and read by handleEvent when ctx is null.
    private String userId;
    // Holds the cc of the latest reflective call on this instance; only that call reads it.
    private ClientCall clientCall;

    // These three setters let a caller supply the entity manager, data source and user id
    // directly, replacing the injected values.
    public void setEntityManager(EntityManager em) {
        this.em = em;
    }
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
    public void setUserId(String userId) {
        this.userId = userId;
    }

    // Builds a fresh service with createService and applies the function to it, so the function's
    // database work runs in the container transaction this method joins or starts.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public <T extends AbstractDBService,U> U call(Class<T> service, Function<T,U> consumer) {
        return consumer.apply(createService(service));
    }

    // Same body and transaction attribute as the typed call above.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public <T extends AbstractDBService,U> U callTx(Class<T> service, Function<T,U> consumer) {
        return consumer.apply(createService(service));
    }

    // The service class must have a public constructor taking a SessionContext, and public
    // setEntityManager, setDataSource, setGroups, setClientCall, setMetrics, setUserId and
    // setEventProvider methods; a missing one ends as UnsupportedOperationException. A new service
    // object is made on each call, so no service state carries over between calls.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Object call(Set<String> groups, ClientCall cc, String serviceName, String methodName, Object[] args) throws Exception {
        // Handed to the service below. handleEvent makes its own, as the container may deliver the
        // event to another pooled instance.
        clientCall = cc;
        String.format("%s.%s()", serviceName, methodName);

        try {
            Class<?> serviceClass = findServiceClass(serviceName);
            Constructor ctor = serviceClass.getConstructor(new Class[]{SessionContext.class});
            Object service = ctor.newInstance(ctx);

            Method setEMMethod = serviceClass.getMethod("setEntityManager", EntityManager.class);
            setEMMethod.invoke(service, em);

            Method setDSMethod = serviceClass.getMethod("setDataSource", DataSource.class);
            setDSMethod.invoke(service, dataSource);

            Method setGroupsMethod = serviceClass.getMethod("setGroups", Set.class);
            setGroupsMethod.invoke(service, groups);

            Method setCCMethod = serviceClass.getMethod("setClientCall", ClientCall.class);
            setCCMethod.invoke(service, clientCall);

            if (metrics == null) {
                metrics = new StoreMetricsDisabled();
            }
            Method setMetricsMethod = serviceClass.getMethod("setMetrics", StoreMetrics.class);
            setMetricsMethod.invoke(service, metrics);

            // With ctx set, the service receives the caller principal's name; without it, the
            // service gets whatever setUserId stored last, which may be null.
            if (ctx != null) {
                userId = ctx.getCallerPrincipal().getName();
            }
            // An else-if chain: a service gets at most one of these beans, from the first type in
            // this order that it is an instance of, and any other service gets none.
            if (service instanceof DBTemplateService) {
                ((DBTemplateService) service).setRepositoryBean(repositoryBean);
            } else if (service instanceof DBNotificationService) {
                ((DBNotificationService) service).setNotificationBean(notificationBean);
            } else if (service instanceof DBStoreService) {
                ((DBStoreService) service).setMailBean(mailBean);
            } else if (service instanceof DBRepositoryService) {
                ((DBRepositoryService) service).setCopyBean(copyBean);
            }
            Method setUserIdMethod = serviceClass.getMethod("setUserId", String.class);
            setUserIdMethod.invoke(service, userId);

            // Each call wraps the injected event in a new EventProv, so the service can obtain
            // only WorkflowEvent channels from it.
            Method setEventProviderMethod = serviceClass.getMethod("setEventProvider", EventProvider.class);
            setEventProviderMethod.invoke(service, new EventProv(wfEvent));

            // RuntimeExceptions thrown by this lookup are not in the catch list below and reach
            // the caller unwrapped.
            Method method = findServiceMethod(serviceClass, methodName, args);
            String methodId = serviceClass.getName() + "#" + method.getName();
            // runSQL is timed with its first argument, cast to String, as the SQL text. Any other
            // method is timed by its class#method id; for example, a method foo on DBStoreService
            // gives se.pelrabex.mt.web.beans.store.DBStoreService#foo.
            if ("se.pelrabex.mt.web.beans.store.DBStoreService#runSQL".equals(methodId)) {
                metrics.startSql(methodId, (String) args[0]);
            } else {
                metrics.startMethod(methodId);
            }
            // endMethod runs in finally, so each startSql or startMethod above is paired with an
            // end even when the service throws.
            try {
                return method.invoke(service, args);
            } finally {
                metrics.endMethod();
            }
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | ClassNotFoundException | NoSuchMethodException ex) {
            throw new UnsupportedOperationException(ex);
        } catch (InvocationTargetException ex) {
            if (ex.getTargetException() == null) {
                throw ex;
            }
            Throwable t = ex.getTargetException();
            if (t instanceof Exception) {
                throw (Exception) t;
            } else {
                throw new RuntimeException(t);
            }
        }
    }

    // Calls call on this instance as a plain Java call, not through the container, so the work
    // stays in the transaction callTx itself runs in.
    @Override
    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    public Object callTx(Set<String> groups, ClientCall cc, String serviceName, String methodName, Object[] args) throws Exception {
        return call(groups, cc, serviceName, methodName, args);
    }

    // The container runs this on another thread and the caller does not wait; since the method is
    // void, the service's return value is dropped.
    @Override
    @Asynchronous
    public void callAsync(Set<String> groups, ClientCall cc, String serviceName, String methodName, Object[] args) throws Exception {
        callTx(groups, cc, serviceName, methodName, args);
    }

    // "FooApiService" maps to se.pelrabex.mt.web.beans.rest.FooApiDbService, and any other name
    // "Foo" maps to se.pelrabex.mt.web.beans.store.DBFoo. The prefix is cut at the first
    // "ApiService".
    private Class findServiceClass(String serviceName) throws ClassNotFoundException {
        if (serviceName.endsWith("ApiService")) {
            int idx = serviceName.indexOf("ApiService");
            String className = "se.pelrabex.mt.web.beans.rest." + serviceName.substring(0, idx) + "ApiDbService";
            // Class.forName throws ClassNotFoundException for a name with no matching class, which
            // call turns into UnsupportedOperationException.
            return Class.forName(className);
        } else {
            String className = "se.pelrabex.mt.web.beans.store.DB" + serviceName;
            return Class.forName(className);
        }
    }

    // Unlike the reflective path, this reads the user id straight from ctx, so it needs a
    // container context, and it passes the metrics field as it stands.
    private <T extends AbstractDBService> T createService(Class<T> serviceClass) {
        return AbstractDBService.createService(serviceClass, ctx, em, dataSource, ctx.getCallerPrincipal().getName(), new EventProv(wfEvent), metrics);
    }

    // Finds the single method declared directly on serviceClass whose name matches and whose
    // parameters accept args; inherited methods are not searched, except for hasServiceMethod.
    private Method findServiceMethod(Class serviceClass, String methodName, Object[] args) {
        Method result = null;
        // hasServiceMethod(String) is looked up with getMethod, so a public inherited one is
        // found; if that lookup fails, the error is logged and the declared-method scan below runs
        // instead.
        if (methodName.equals("hasServiceMethod")) {
            try {
                return serviceClass.getMethod("hasServiceMethod", String.class);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "No hasServiceMethod in service implementation " + serviceClass.getSimpleName(), ex);
            }
        }

        for (Method m : serviceClass.getDeclaredMethods()) {
            if (m.getName().equals(methodName)) {
                // A null args array matches only zero-parameter methods; otherwise the parameter
                // count must equal args.length.
                boolean argumentsMatched = (args == null) ? (m.getParameterCount() == 0) : (args.length == m.getParameterCount());
                if (argumentsMatched && args != null) {
                    // Example: args {5L, null} match save(long, String), because long boxes to
                    // Long, which accepts the Long argument, and null fits the non-primitive
                    // String.
                    for (int i = 0; i < args.length; i++) {
                        if (!isArgAssignable(m.getParameterTypes()[i], args[i])) {
                            argumentsMatched = false;
                            break;
                        }
                    }
                }
                if (argumentsMatched) {
                    // Overloads are tolerated only while at most one of them fits the given args;
                    // a second fit is an error rather than a choice.
                    if (result != null) {
                        throw new RuntimeException("Service interface " + serviceClass.getName() + " can only have one method called " + methodName);
                    }
                    result = m;
                }
            }
        }
        if (result == null) {
            throw new RuntimeException("Service interface " + serviceClass.getName() + " has no method called " + methodName);
        }
        return result;
    }

    private boolean isArgAssignable(Class<?> clazz, Object arg) {
        // A null argument fits any reference parameter but no primitive one.
        if (arg == null) {
            return !clazz.isPrimitive();
        }
        // Both sides are boxed first, so an Integer argument fits an int parameter. There is no
        // widening, though: an Integer does not fit a long parameter, because Long is not
        // assignable from Integer.
        return toWrapper(clazz).isAssignableFrom(toWrapper((arg.getClass())));
    }

    // Maps each primitive class, void included, to its wrapper class; Map.of makes the map
    // immutable.
    private final Map<Class<?>,Class<?>> primitivrTypesMap = Map.of(
        int.class ,     Integer.class,
        long.class ,    Long.class,
        boolean.class , Boolean.class,
        byte.class ,    Byte.class,
        char.class ,    Character.class,
        float.class ,   Float.class,
        double.class ,  Double.class,
        short.class ,   Short.class,
        void.class ,    Void.class
    );
    // Reference types pass through unchanged; primitives are replaced by their wrapper from the
    // map.
    private Class<?> toWrapper(Class<?> clazz){
        if (!clazz.isPrimitive()) return clazz;
        return primitivrTypesMap.get(clazz) == null ? clazz : primitivrTypesMap.get(clazz);
    }

    // Runs only after the transaction that fired the event commits successfully, so a rolled-back
    // call sends nothing here. The mail bean gets this bean's entity manager and a new client call
    // built over the web socket bean.
    @Override
    public void handleEvent(@Observes(during = TransactionPhase.AFTER_SUCCESS) WorkflowEvent event) {
        String userName = ctx == null ? userId : ctx.getCallerPrincipal().getName();
        mailBean.handleWorkflowMailsAsync(event, userName, em, new ClientCallImpl(wsBean));
    }

    // Gives services the injected WorkflowEvent channel; a request for any other payload class
    // throws IllegalArgumentException.
    private static class EventProv implements EventProvider {
        private final Event<WorkflowEvent> workflow;

        public EventProv(Event<WorkflowEvent> wf) {
            this.workflow = wf;
        }

        @Override
        public <T extends DBEvent> Event<T> getEvent(Class<T> c) {
            Class other = WorkflowEvent.class;
            // Accepts WorkflowEvent and its subclasses, and the unchecked cast returns the
            // injected channel under the requested type. When no channel was injected, a no-op
            // LocalEvent stands in so services can still call fire.
            if (other.isAssignableFrom(c)) {
                if (workflow == null) {
                    return new LocalEvent<>();
                }
                return (Event<T>) workflow;
            }
            throw new IllegalArgumentException("Not a recognized event payload class " + (c == null ? "" : c.getName()));
        }

        @Alternative
        private static class LocalEvent<T extends DBEvent> implements Event<T> {

            @Override
            public void fire(T event) {
            }

            @Override
            public <U extends T> CompletionStage<U> fireAsync(U event) {
                return null;
            }

            @Override
            public <U extends T> CompletionStage<U> fireAsync(U event, NotificationOptions options) {
                return null;
            }

            @Override
            public Event<T> select(Annotation... qualifiers) {
                return this;
            }

            @Override
            public <U extends T> Event<U> select(Class<U> subtype, Annotation... qualifiers) {
                return new LocalEvent<>();
            }

            @Override
            public <U extends T> Event<U> select(TypeLiteral<U> subtype, Annotation... qualifiers) {
                return new LocalEvent<>();
            }
        }
    }
}
