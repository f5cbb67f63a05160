package se.pelrabex.mt.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;

/**
 * Edge paths, models and plug-in data queries of the store, on a store without a connection.
 */
class StoreTest {

    private final MTLanguage english = stub(MTLanguage.class, Map.of("getID", 1L, "isDefaultLanguage", true));
    private final MTLanguage swedish = stub(MTLanguage.class, Map.of("getID", 2L, "isDefaultLanguage", false));
    private final List<MTLanguage> languages = new ArrayList<>(List.of(english));
    private final Map<String, Object> queryService = new HashMap<>();

    private final MTStoreImpl store = new MTStoreImpl() {
        @Override
        public synchronized List<MTLanguage> getCurrentLanguages() {
            return new ArrayList<>(languages);
        }

        @Override
        public synchronized MTLanguage getCurrentLanguage() {
            return english;
        }

        @Override
        public synchronized MTRepository getCurrentRepository() {
            return stub(MTRepository.class, Map.of("getID", 3L));
        }

        @Override
        public <T> T service(Class<T> serviceInterface) {
            return stub(serviceInterface, queryService);
        }
    };

    @Test
    void aTitleInALanguageAddedAfterTheModelLeavesItUntranslated() throws Throwable {
        inStorePart("titleInALanguageAddedAfterTheModel");
    }

    void titleInALanguageAddedAfterTheModel() {
        MTModelImpl model = new MTModelImpl(store, "process", "model-1");
        languages.add(swedish);

        model.setTitle(swedish, "Purchasing");

        assertEquals("Purchasing", model.getTitle(swedish));
        assertFalse(model.isTranslated(swedish));
    }

    /**
     * Runs a method of this test with the store's classes loaded, as in the part's bundle, next to
     * the part's resources, which its Strings bundle comes from.
     */
    private static void inStorePart(String method) throws Throwable {
        Path resources = Path.of(System.getProperty("basedir", "."), "..", "065_store", "src", "main", "resources");
        ClassLoader parent = StoreTest.class.getClassLoader();
        try (URLClassLoader part = new URLClassLoader(new URL[] {resources.toUri().toURL()}, parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith(StoreTest.class.getPackageName() + ".")) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded == null) {
                        try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                            if (in == null) {
                                throw new ClassNotFoundException(name);
                            }
                            byte[] bytes = in.readAllBytes();
                            loaded = defineClass(name, bytes, 0, bytes.length);
                        } catch (IOException ex) {
                            throw new ClassNotFoundException(name, ex);
                        }
                    }
                    return loaded;
                }
            }
        }) {
            Class<?> test = part.loadClass(StoreTest.class.getName());
            Constructor<?> constructor = test.getDeclaredConstructor();
            constructor.setAccessible(true);
            Method run = test.getDeclaredMethod(method);
            run.setAccessible(true);
            try {
                run.invoke(constructor.newInstance());
            } catch (InvocationTargetException ex) {
                throw ex.getCause();
            }
        }
    }

    /** An answer computed from the call's arguments. */
    private interface Fn {
        Object apply(Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(StoreTest.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        case "toString": return type.getSimpleName();
                    }
                    Object answer = answers.get(method.getName());
                    if (answer instanceof Fn fn) {
                        return fn.apply(args);
                    }
                    if (answer == null && method.getReturnType().isPrimitive()) {
                        return method.getReturnType() == boolean.class ? false : 0;
                    }
                    return answer;
                });
    }
}
