/*
 * Exercises MTStoreImpl and the objects it makes without a connection. An anonymous subclass fixes
 * the current languages, the repository (ID 3) and the workspace (ID 7), and answers every service
 * interface from the shared queryService map. Tests put their answers into that map before running
 * code that calls a service; an Fn value computes its answer from the call's arguments. Tests that
 * need the store's string bundle run as Callables through runWithPartResources with part
 * "065_store", and each returns a string that the test compares.
 */
package se.pelrabex.mt.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static se.pelrabex.mt.PartTests.runWithPartResources;

import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.router.IntersectionPoint;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.mt.server.DescriptionService;
import se.pelrabex.mt.server.QueryService;
import se.pelrabex.mt.server.ValueMap;

/**
 * Edge paths, models and plug-in data queries of the store, on a store without a connection.
 */
class StoreTest {

    private final MTLanguage english = stub(MTLanguage.class, Map.of("getID", 1L, "isDefaultLanguage", true));
    private final MTLanguage swedish = stub(MTLanguage.class, Map.of("getID", 2L, "isDefaultLanguage", false));
    /**
     * Mutable, so a test can add a language after a model is made; getCurrentLanguages returns a
     * fresh copy on each call, so each caller sees the list as it is at that moment.
     */
    private final List<MTLanguage> languages = new ArrayList<>(List.of(english));
    /**
     * Shared by every service the store hands out; the proxy looks up answers at each call, so
     * entries put into the map after the store was built still apply.
     */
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
            // A new proxy is made on each call, and the stub's equals compares identity, so two
            // repositories taken from the store never equal each other.
            return stub(MTRepository.class, Map.of("getID", 3L, "getUUID", "repository-3"));
        }

        @Override
        public synchronized MTWorkspace getCurrentWorkspace() {
            return stub(MTWorkspace.class, Map.of("getID", 7L));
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
        // createShape is answered by an Fn that records its second argument as a list of
        // intersection points and returns an empty rectangle.
        EdgeRouter router = stub(EdgeRouter.class, Map.of("getID", "se.pelrabex.mt.router.def.router",
                "createShape", (Fn) args -> {
                    drawn.add((List<IntersectionPoint>) args[1]);
                    return new Rectangle();
                }));
        MTEdge edge = stub(MTEdge.class, Map.of("getEdgeRouter", router, "isVisible", true));
        MTEdge other = stub(MTEdge.class, Map.of("getEdgeRouter", router, "isVisible", true));
        // Each lambda copies its list when it is called, so once otherPoints is refilled below,
        // any later call sees the moved path.
        MTEdgePathImpl path = new MTEdgePathImpl(store, edge, e -> new ArrayList<>(pathPoints));
        MTEdgePathImpl otherPath = new MTEdgePathImpl(store, other, e -> new ArrayList<>(otherPoints));

        // The other path overlaps this one, twice with the same result.
        for (int pass = 0; pass < 2; pass++) {
            // Both paths are vertical at x = 100 and overlap from y 50 to 150; the two passes with
            // index 0 store that overlap's result twice before the crossing is computed.
            List<IntersectionPoint> intersections = new ArrayList<>(path.getIntersections(otherPath, 0));
            path.setIntersections(intersections);
        }
        // The other path moves to cross this one at (100, 100).
        otherPoints.clear();
        otherPoints.addAll(List.of(new Point(50, 100), new Point(150, 100)));
        // The other path now runs horizontally from (50,100) to (150,100) and crosses this one at
        // (100,100); this time the intersections are computed with index 1.
        List<IntersectionPoint> intersections = new ArrayList<>(path.getIntersections(otherPath, 1));
        path.setIntersections(intersections);
        path.createShape();

        // The first drawn list must hold that single crossing and nothing else; any points left
        // over from the earlier overlap passes would make the lists differ.
        assertEquals(List.of(new IntersectionPoint(new Point(100, 100), false, 1, 1)), drawn.get(0));
    }

    @Test
    void aTitleInALanguageAddedAfterTheModelLeavesItUntranslated() throws Exception {
        assertEquals("Purchasing, untranslated",
                runWithPartResources("065_store", TitleInALanguageAddedAfterTheModel.class));
    }

    /**
     * Sets a title in a language added after the model was made, with the store's Strings bundle
     * as the part's bundle gives it. Gives the title and whether the language is translated.
     */
    public static class TitleInALanguageAddedAfterTheModel implements Callable<String> {
        @Override
        public String call() {
            StoreTest test = new StoreTest();
            // The model is made while English is the only current language; Swedish is added
            // afterwards, so it counts as a current language only for the calls that follow.
            MTModelImpl model = new MTModelImpl(test.store, "process", "model-1");
            test.languages.add(test.swedish);

            model.setTitle(test.swedish, "Purchasing");

            // The expected result is the title as it was set, with the language reported as
            // untranslated.
            return model.getTitle(test.swedish) + (model.isTranslated(test.swedish) ? ", translated" : ", untranslated");
        }
    }

    @Test
    void aListLoadedAsAHeaderKeepsItsScript() throws Exception {
        assertEquals("list { actionobject is static; }", runWithPartResources("065_store", ListLoadedAsAHeader.class));
    }

    /** Loads a list from a header map, with the store's Strings bundle. Gives its script. */
    public static class ListLoadedAsAHeader implements Callable<String> {
        @Override
        public String call() {
            // A header map rather than a full one, holding the script and action object; the test
            // expects getScript to give the script string back unchanged.
            ValueMap header = new ValueMap(ValueMap.Type.HEADER, "ListEntity");
            header.putLong("id", 4L);
            header.putLong("repositoryID", 3L);
            header.putBoolean("ui_generated", true);
            header.putBoolean("edited", false);
            header.putString("script", "list { actionobject is static; }");
            header.putString("action_object", "STATIC");
            return new MTListImpl(new StoreTest().store, header).getScript();
        }
    }

    @Test
    void anAttributeChangedWhileTheModelSavesIsSentWithTheNextSave() throws Exception {
        assertEquals("[[a-1], [a-2]]", runWithPartResources("065_store", AttributeChangedWhileTheModelSaves.class));
    }

    /** Saves a model twice; the first save waits while a second attribute changes. Gives what each save sent. */
    public static class AttributeChangedWhileTheModelSaves implements Callable<String> {
        @Override
        public String call() throws Exception {
            StoreTest test = new StoreTest();
            test.store.setCurrentUser(new MTUserImpl(test.store, "user-1"));
            MTModelImpl model = new MTModelImpl(test.store, "process", "model-1");
            MTModelAttributeImpl first = test.attribute(model, "a-1");
            MTModelAttributeImpl second = test.attribute(model, "a-2");
            List<Object> sent = new ArrayList<>();
            // saveModel records the keys of the updatedAttributes map in its second argument.
            // During the first save only, it also changes the second attribute, so that change
            // happens between the two recorded key sets. Each save gets 9L back.
            test.queryService.put("saveModel", (Fn) args -> {
                sent.add(((ValueMap) args[1]).getMap("updatedAttributes").keySet());
                if (sent.size() == 1) {
                    second.setData("changed while saving");
                }
                return 9L;
            });
            // Calls to these description methods during saving get an empty list and a description
            // type with ID 5, rather than null.
            test.queryService.put("getDescriptions", (Fn) args -> new ArrayList<>());
            ValueMap type = new ValueMap(ValueMap.Type.FULL, "DescriptionTypeEntity");
            type.putLong("id", 5L);
            test.queryService.put("getDescriptionTypeByUUID", type);

            // Only the first attribute is changed before the first save; the expected [[a-1],
            // [a-2]] means the second save sends just the attribute that changed while the first
            // save was running.
            first.setData("before saving");
            model.save();
            model.save();

            return sent.toString();
        }
    }

    /** An attribute of the model, whose type the description service gives. */
    private MTModelAttributeImpl attribute(MTModelImpl model, String uuid) {
        // The entity holds only a UUID and repository ID 3, which is the same ID as the store's
        // current repository.
        ValueMap attribute = new ValueMap(ValueMap.Type.FULL, "DescriptionEntity");
        attribute.putString(DescriptionService.Key.UUID, uuid);
        attribute.putLong(DescriptionService.Key.REPOSITORY_ID, 3L);
        return new MTModelAttributeImpl(store, attribute, model);
    }

    @Test
    void workspaceDataIsFilteredAsWorkspaceData() {
        MTWorkspace workspace = stub(MTWorkspace.class, Map.of("getID", 7L, "getRepositoryID", 3L));
        // Answers ID 11 only when the first argument is workspace ID 7, and the (long) cast throws
        // on any argument that is not a Long. The repository filter answers nothing, so the
        // expected [11] can only come from the workspace filter, with 12 dropped.
        queryService.put("filterWorkspacePluginData", (Fn) args -> (long) args[0] == 7L
                ? Collections.singletonList(11L) : Collections.emptyList());
        queryService.put("filterRepositoryPluginData", (Fn) args -> Collections.emptyList());
        MTQueryImpl query = new MTQueryImpl(store, workspace, Collections.emptyList(), Collections.emptyList());

        List<Long> ids = new MTPluginDataQueryImpl(query, true).select(Arrays.asList(11L, 12L))
                .withDataKey("layout").execute().getIDs(MTPluginData.class);

        assertEquals(List.of(11L), ids);
    }

    @Test
    void aDocumentQuerySelectedBySymbolsIsWrittenWithTheSymbols() throws Exception {
        MTSymbolHeader symbol = stub(MTSymbolHeader.class, Map.of("getUUID", "symbol-1"));
        MTWorkspace workspace = stub(MTWorkspace.class, Map.of("getID", 7L));
        // The element is created by a new document but not attached to it; serialize writes into
        // it, and getElementsByTagName below searches its descendants.
        Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("query");

        ((MTQueryImpl) new MTQueryImpl(store, workspace, List.of(), List.of()).documentSources()
                .selectBySymbols(symbol)).serialize(element);

        NodeList written = element.getElementsByTagName("select-by-symbols");
        // A missing element compares as null instead of throwing from item(0), so a failure shows
        // the expected text against null.
        assertEquals("symbol-1", written.getLength() == 0 ? null : written.item(0).getTextContent());
    }

    /** An answer computed from the call's arguments. */
    private interface Fn {
        Object apply(Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Map<String, Object> answers) {
        // Handles the Object methods itself: equals by identity, hashCode by identity hash, and
        // toString as the interface's simple name. This lets proxies work as map keys and in list
        // comparisons.
        return (T) Proxy.newProxyInstance(StoreTest.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        case "toString": return type.getSimpleName();
                    }
                    Object answer = answers.get(method.getName());
                    // An Fn answer is called with the arguments, which are null for a method
                    // without parameters; any other value is returned as it is.
                    if (answer instanceof Fn fn) {
                        return fn.apply(args);
                    }
                    // A missing answer for a primitive return type becomes false for boolean and
                    // the Integer 0 for anything else, since a proxy that returns null for a
                    // primitive throws NullPointerException.
                    if (answer == null && method.getReturnType().isPrimitive()) {
                        return method.getReturnType() == boolean.class ? false : 0;
                    }
                    return answer;
                });
    }
}
