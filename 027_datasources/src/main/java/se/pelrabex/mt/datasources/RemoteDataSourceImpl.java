/*
 * Gives callers remote services in two ways. getService hands out a dynamic proxy per interface
 * that forwards every call over a servlet connection, and turns servlet failures into the store's
 * revision and access exceptions. getRestService builds a REST client class found by name, bound
 * to the one RestConnection made here. Both connections are built once in the constructor from the
 * same Server; proxies are cached in serviceMap, while REST clients are new on each call.
 */
package se.pelrabex.mt.datasources;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.datasources.RemoteDataSource;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.mt.datasources.rest.RestConnection;
import se.pelrabex.mt.datasources.update.H2UpdateDriver;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.AsyncCall;
import se.pelrabex.mt.server.RevisionException;
import se.pelrabex.mt.server.ServerVersion;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ServletConnection;
import se.pelrabex.mt.server.ServletConnectionException;
import se.pelrabex.mt.server.TransactionRequired;

public class RemoteDataSourceImpl implements RemoteDataSource {

    /**
     * Holds one proxy per service interface, filled lazily by getService.
     */
    private final Map<Class, Object> serviceMap = new HashMap<>();
    private final ServletConnection servlet;
    private final RestConnection rest;

    /**
     * The bearer token is handed over as a method reference, so it is read from Server when the
     * connection calls it, not fixed here.
     */
    public RemoteDataSourceImpl(Server server, Supplier<ServerVersion> serverVersion) {
        servlet = new ServletConnection(server.getURL(), server::getBearerToken);
        rest = new RestConnection(server, serverVersion);
    }

    /**
     * Nothing to open or release; each REST request opens its own HTTP connection inside
     * RestConnection.
     */
    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    /**
     * The version comes from H2UpdateDriver, not from a request to the server.
     */
    @Override
    public Integer getVersion() {
        return H2UpdateDriver.getLatestVersion();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> T getService(Class<T> serviceInterface) {
        // Names ending in "ApiService" mark REST interfaces, which must go through getRestService
        // instead of the servlet proxy.
        if (serviceInterface.getSimpleName().endsWith("ApiService")) {
            throw new IllegalArgumentException("REST services should be called with getRestService()");
        }
        // A cached proxy is reused, so an interface gets the same proxy for the life of this data
        // source.
        T service = (T) serviceMap.get(serviceInterface);
        if (service == null) {
            service = createProxy(serviceInterface);
            serviceMap.put(serviceInterface, service);
        }
        return service;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public <T> T getRestService(Class<T> apiClass) {

        // Any failure along the way, whether a missing class, no matching constructor or a
        // throwing constructor, is rethrown as IllegalArgumentException naming the interface.
        try {
            // Replace "ApiService" with "ApiClient" in the interface name
            String name = apiClass.getSimpleName().replace("ApiService", "ApiClient");

            // The client class is found by name. For example ModelApiService maps to
            // se.pelrabex.mt.datasources.rest.ModelApiClient, which needs a public constructor
            // taking RestConnection. A new client is built on every call.
            Class c = Class.forName("se.pelrabex.mt.datasources.rest." + name);
            Constructor ctor = c.getConstructor(RestConnection.class);
            Object service = ctor.newInstance(rest);
            return (T) service;
        } catch (Exception ex) {
            throw new IllegalArgumentException("Failed to create REST service: " + apiClass.getName(), ex);
        }
    }

    /**
     * The JDK routes every call on the proxy to this handler, including equals, hashCode and
     * toString.
     */
    private <T> T createProxy(final Class<T> serviceInterface) {

            T service = (T) Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class[]{serviceInterface}, new InvocationHandler() {
                @Override
                @SuppressWarnings({"ThrowablePrintedToSystemOut", "CallToThreadDumpStack"})
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

                    LocalDataSourceImpl.logWrongThread(method, serviceInterface.getSimpleName(), serviceInterface.getName());

                    // AsyncCall and TransactionRequired on the interface method become the two
                    // flags of the servlet call; a method with neither is sent as synchronous and
                    // without a transaction.
                    boolean async = isAsynchronous(method);
                    boolean tx = isTransactionRequired(method);

                    // The JDK passes null for a method with no parameters, so an empty array is
                    // sent instead.
                    args = args != null ? args : new Object[0];
                    try {
                        return RemoteDataSourceImpl.this.servlet.call(serviceInterface, method, args, async, tx);
                    } catch (ConnectException ex) {
                        throw new ServiceConnectException(ex);
                    } catch (ServletConnectionException ex) {
                        // The server's exception arrives as the cause. A revision error maps to
                        // MTRevisionException and an access error to MTAccessException with its
                        // message. Any other cause is thrown unwrapped, and with no cause the
                        // wrapper itself is thrown.
                        if (ex.getCause() instanceof RevisionException) {
                            throw new MTRevisionException();
                        } else if (ex.getCause() instanceof AccessDeniedException) {
                            throw new MTAccessException(ex.getCause().getMessage());
                        } else if (ex.getCause() == null) {
                            throw ex;
                        } else {
                            throw ex.getCause();
                        }

                    }
                }
            });

            return service;
    }

    private boolean isTransactionRequired(Method method) {
        TransactionRequired txAttr = method.getAnnotation(TransactionRequired.class);
        return txAttr != null;
    }

    private boolean isAsynchronous(Method method) {
        AsyncCall asyncAttr = method.getAnnotation(AsyncCall.class);
        return asyncAttr != null;
    }
}
