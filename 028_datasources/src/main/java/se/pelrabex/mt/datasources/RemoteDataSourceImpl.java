/*
 * Gives callers of the RemoteDataSource interface service objects that run on a remote server. A
 * plain service interface gets a dynamic proxy, built once and cached in serviceMap. Each call on
 * that proxy goes out through the single ServletConnection, with async and transaction flags taken
 * from the method's annotations. Connection failures are turned into the extension-level
 * exceptions. Interfaces whose simple name ends in ApiService must use getRestService instead,
 * which builds a client on the shared RestConnection by reflection. open and close do nothing, and
 * the reported version comes from H2UpdateDriver rather than from the server.
 */
package se.pelrabex.mt.datasources;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;

import se.pelrabex.extensions.auth.Server;
import se.pelrabex.extensions.datasources.RemoteDataSource;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTRevisionException;
import se.pelrabex.mt.datasources.rest.RestConnection;
import se.pelrabex.mt.datasources.update.H2UpdateDriver;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.AsyncCall;
import se.pelrabex.mt.server.RevisionException;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ServletConnection;
import se.pelrabex.mt.server.ServletConnectionException;
import se.pelrabex.mt.server.TransactionRequired;

public class RemoteDataSourceImpl implements RemoteDataSource {

    /**
     * Lazy cache of one proxy per service interface, keyed by the interface class, so repeated
     * getService calls for the same interface return the same instance.
     */
    private final Map<Class, Object> serviceMap = new HashMap<>();
    private final ServletConnection servlet;
    private final RestConnection rest;

    public RemoteDataSourceImpl(Server server) {
        // The token is passed as a method reference, not as a value, so ServletConnection can
        // fetch the current token from server whenever it uses it.
        servlet = new ServletConnection(server.getURL(), server::getBearerToken);
        rest = new RestConnection(server);
    }
    
    @Override
    public void open() {
    }
    
    @Override
    public void close() {
    }
    
    @Override
    public Integer getVersion() {
        return H2UpdateDriver.getLatestVersion();
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> serviceInterface) {
        // A name check sends REST interfaces elsewhere: for example, OrderApiService is rejected
        // here because it is served by a generated client, not by a servlet proxy.
        if (serviceInterface.getSimpleName().endsWith("ApiService")) {
            throw new IllegalArgumentException("REST services should be called with getRestService()");
        }
        // The first request for an interface creates and stores the proxy, and later requests
        // reuse it; the cast is unchecked because the map holds plain Object values.
        T service = (T) serviceMap.get(serviceInterface);
        if (service == null) {
            service = createProxy(serviceInterface);
            serviceMap.put(serviceInterface, service);
        }
        return service;
    }
    
    @Override
    public <T> T getRestService(Class<T> apiClass) {
        // Example: OrderApiService maps to se.pelrabex.mt.datasources.rest.OrderApiClient, which
        // needs a public constructor taking RestConnection. A new client is built on every call,
        // and any lookup or construction failure becomes IllegalArgumentException.
        try {
            // XxxApiService is implemented by rest.XxxApiClient
            var name = apiClass.getSimpleName().replace("ApiService", "ApiClient");
            var c = Class.forName("se.pelrabex.mt.datasources.rest." + name);
            var ctor = c.getConstructor(RestConnection.class);
            var service = ctor.newInstance(rest);
            return (T) service;
        } catch (Exception ex) {
            throw new IllegalArgumentException("Failed to create REST service: " + apiClass.getName(), ex);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T createProxy(Class<T> serviceInterface) {
        return (T) Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class[] { serviceInterface }, 
                new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                LocalDataSourceImpl.logWrongThread(method, serviceInterface.getSimpleName(), serviceInterface.getName());
                boolean async = isAsynchronous(method);
                boolean tx = isTransactionRequired(method);
                // Java passes null rather than an empty array for a method with no parameters, so
                // it is normalised here and servlet.call always receives an array.
                args = args != null ? args : new Object[0];
                try {
                    return servlet.call(serviceInterface, method, args, async, tx);
                } catch (ConnectException ex) {
                    throw new ServiceConnectException(ex);
                } catch (ServletConnectionException ex) {
                    // The wrapped cause decides what the caller sees. RevisionException becomes
                    // MTRevisionException, and AccessDeniedException becomes MTAccessException
                    // carrying its message. A wrapper with no cause is rethrown as is, and any
                    // other cause is thrown unwrapped, so the server-side exception type reaches
                    // the caller.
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
    }
    
    /**
     * Only the presence of the annotation counts; no attribute of it is read, and the same holds
     * for isAsynchronous.
     */
    private boolean isTransactionRequired(Method method) {
        TransactionRequired txAttr = method.getAnnotation(TransactionRequired.class);
        return txAttr != null;
    }
    
    private boolean isAsynchronous(Method method) {
        AsyncCall asyncAttr = method.getAnnotation(AsyncCall.class);
        return asyncAttr != null;
    }
    
}
