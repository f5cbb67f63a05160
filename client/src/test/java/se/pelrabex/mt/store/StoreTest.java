package se.pelrabex.mt.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Point;
import java.awt.Rectangle;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.router.IntersectionPoint;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.mt.server.QueryService;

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
    void anOverlapOfEarlierPassesDropsNoLaterCrossing() {
        List<Point> pathPoints = List.of(new Point(100, 0), new Point(100, 200));
        List<Point> otherPoints = new ArrayList<>(List.of(new Point(100, 50), new Point(100, 150)));
        List<List<IntersectionPoint>> drawn = new ArrayList<>();
        EdgeRouter router = stub(EdgeRouter.class, Map.of("getID", "se.pelrabex.mt.router.def.router",
                "createShape", (Fn) args -> {
                    drawn.add((List<IntersectionPoint>) args[1]);
                    return new Rectangle();
                }));
        MTEdge edge = stub(MTEdge.class, Map.of("getEdgeRouter", router, "isVisible", true));
        MTEdge other = stub(MTEdge.class, Map.of("getEdgeRouter", router, "isVisible", true));
        MTEdgePathImpl path = new MTEdgePathImpl(store, edge, e -> new ArrayList<>(pathPoints));
        MTEdgePathImpl otherPath = new MTEdgePathImpl(store, other, e -> new ArrayList<>(otherPoints));

        // The other path overlaps this one, twice with the same result.
        for (int pass = 0; pass < 2; pass++) {
            List<IntersectionPoint> intersections = new ArrayList<>(path.getIntersections(otherPath, 0));
            path.setIntersections(intersections);
        }
        // The other path moves to cross this one at (100, 100).
        otherPoints.clear();
        otherPoints.addAll(List.of(new Point(50, 100), new Point(150, 100)));
        List<IntersectionPoint> intersections = new ArrayList<>(path.getIntersections(otherPath, 1));
        path.setIntersections(intersections);
        path.createShape();

        assertEquals(List.of(new IntersectionPoint(new Point(100, 100), false, 1, 1)), drawn.get(0));
    }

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

    @Test
    void workspaceDataIsFilteredAsWorkspaceData() {
        MTWorkspace workspace = stub(MTWorkspace.class, Map.of("getID", 7L, "getRepositoryID", 3L));
        queryService.put("filterWorkspacePluginData", (Fn) args -> (long) args[0] == 7L
                ? Collections.singletonList(11L) : Collections.emptyList());
        queryService.put("filterRepositoryPluginData", (Fn) args -> Collections.emptyList());
        MTQueryImpl query = new MTQueryImpl(store, workspace, Collections.emptyList(), Collections.emptyList());

        List<Long> ids = new MTPluginDataQueryImpl(query, true).select(Arrays.asList(11L, 12L))
                .withDataKey("layout").execute().getIDs(MTPluginData.class);

        assertEquals(List.of(11L), ids);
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
