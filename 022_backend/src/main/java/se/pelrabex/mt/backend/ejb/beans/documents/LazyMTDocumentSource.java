package se.pelrabex.mt.backend.ejb.beans.documents;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Generic lazy initialization proxy for MTDocumentSource.
 * 
 * This class uses reflection to initialize any document source that follows the
 * interface convention
 * where the method `initialize(String settings)` sets the fields used in other
 * methods.
 * 
 * Initialization is performed only when methods other than those excluded are
 * called.
 * 
 */
public final class LazyMTDocumentSource implements InvocationHandler {

    private final Object target;
    private final String settingsOrEmpty;
    private final Predicate<Method> requiresInitialization;
    /**
     * Volatile because the flag is read outside the lock in ensureInitialized.
     */
    private volatile boolean initialized = false;
    private final Object initLock = new Object();

    private LazyMTDocumentSource(Object target, String settingsOrEmpty,
            Predicate<Method> requiresInitialization) {
        this.target = target;
        this.settingsOrEmpty = settingsOrEmpty;
        this.requiresInitialization = requiresInitialization;
    }

    /**
     * Double-checked locking, so initialize runs at most once successfully. If it throws, the flag
     * stays false and the next call tries again.
     */
    private void ensureInitialized() {
        if (!initialized) {
            synchronized (initLock) {
                if (!initialized) {
                    invokeInitialize();
                    initialized = true;
                }
            }
        }
    }

    /**
     * Matches only the exact signature initialize(String), not other overloads.
     */
    private boolean isInitializeMethod(Method method) {
        return method.getName().equals("initialize")
                && method.getParameterCount() == 1
                && method.getParameterTypes()[0] == String.class;
    }

    private void invokeInitialize() {
        try {
            // getMethod finds only public methods, looked up on the target's runtime class.
            Method initMethod = target.getClass().getMethod("initialize", String.class);
            // Settings may be null and are passed through unchanged.
            initMethod.invoke(target, settingsOrEmpty);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Rethrows the original unchecked cause so that callers do not see reflection
            // wrappers.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            } else {
                throw new RuntimeException("Failed to initialize target", cause);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Failed to find or invoke initialize(String)", e);
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // A direct call to initialize ignores its argument and uses the stored settings. The null
        // return fits a void method.
        if (isInitializeMethod(method)) {
            ensureInitialized();
            return null;
        }
        if (requiresInitialization.test(method)) {
            ensureInitialized();
        }
        try {
            // Excluded methods run on the uninitialized target.
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // A checked cause that the interface method does not declare surfaces as
            // UndeclaredThrowableException.
            throw e.getCause();
        }
    }

    /**
     * Creates a lazy proxy for the target implementation.
     * 
     * @param iface       the interface class
     * @param target      the actual implementation object
     * @param settingsOrEmpty the settings string to pass to initialize(String),
     *                        or null if not needed
     * @param requiresInitialization a predicate to determine if a method requires
     *                               initialization
     * @param <T>         the interface type
     * @return a proxy instance implementing the interface
     */
    @SuppressWarnings("unchecked")
    public static <T> T create(Class<T> iface, T target, String settingsOrEmpty, Predicate<Method> requiresInitialization) {
        // The proxy implements only the interface, so casting it to the target class fails.
        // toString, equals and hashCode also pass through invoke and trigger initialization unless
        // excluded.
        return (T) Proxy.newProxyInstance(
                iface.getClassLoader(),
                new Class<?>[] { iface },
                new LazyMTDocumentSource(target, settingsOrEmpty, requiresInitialization));
    }

    public static Predicate<Method> excludeMethods(Set<String> methodNamesWithoutInit) {
        // Matching is by name only, so every overload of a listed name skips initialization.
        return method -> !methodNamesWithoutInit.contains(method.getName());
    }
}
