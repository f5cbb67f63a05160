/*
 * Checks that ExportContent.findModelHeaders reaches the model headers through a chain of proxies:
 * store, current workspace, createQuery, models, execute and then getHeaderIterator. The header
 * iterator holds one header with UUID "m1".
 */
package se.pelrabex.mt.publish.custom.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.publish.custom.settings.ConfigSettings;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;

/**
 * The content of an export that selects all models, over a workspace with one model.
 */
class ExportContentTest {

    /** A stand-in answering the named methods as given, itself where its type fits, else null. */
    private static <T> T stub(Class<T> type, Map<String, Object> answers) {
        // Calls named in answers get the given value. Any other method whose return type the proxy
        // itself fits returns the proxy, so builder-style calls on the same interface keep
        // chaining. All remaining methods answer null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> answers.containsKey(method.getName()) ? answers.get(method.getName())
                        : method.getReturnType().isInstance(proxy) ? proxy : null));
    }

    @Test
    void modelHeadersComeAsHeaders() throws Exception {
        Iterator<MTModelHeader> headers = List.of(stub(MTModelHeader.class, Map.of("getUUID", "m1"))).iterator();
        // Only hasNext is passed on as it is. Every other method call advances the list and
        // returns its next header.
        MTIterator<?> found = (MTIterator<?>) Proxy.newProxyInstance(MTIterator.class.getClassLoader(), new Class<?>[] {MTIterator.class},
                (proxy, method, args) -> method.getName().equals("hasNext") ? headers.hasNext() : headers.next());
        MTQuery query = stub(MTQuery.class, Map.of("models", stub(MTModelQuery.class,
                Map.of("execute", stub(MTQueryResult.class, Map.of("getHeaderIterator", found))))));
        MTStore store = stub(MTStore.class, Map.of("getCurrentWorkspace",
                stub(MTWorkspace.class, Map.of("createQuery", query))));
        // The content filter list and the last argument are both empty.
        ExportContent content = new ExportContent(store,
                stub(ConfigSettings.class, Map.of("getContentFilters", List.of())), List.of());

        // Only the first header is read. Its UUID shows that the header from the query result came
        // through.
        var model = content.findModelHeaders().next();
        assertEquals("m1", model.getUUID());
    }
}
