/*
 * Builds StoredQuery objects from proxies of the store, workspace, queries and plug-in data, with
 * no repository behind them. The first test loads a stored query XML with one document sub-query
 * and no column filter. The workspace gives one query for createQuery with no arguments and
 * another for createQuery with arguments, and the test checks that the second one is kept. The
 * second test builds a search from a Configuration with empty data, then asks for its result type
 * before it asks for its query.
 */
package se.pelrabex.mt.queries.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Optional;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.configuration.Configuration;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTQuery;

/**
 * A stored query read from its plug-in data, without a repository.
 */
class StoredQueryTest {

    /**
     * Proxies the type with the given answer. A null answer to a boolean method becomes false,
     * because a proxy returning null for a primitive type throws NullPointerException. Methods
     * with other primitive return types must therefore get a non-null answer.
     */
    private static <T> T stub(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(StoredQueryTest.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    Object result = answer.apply(method.getName(), args);
                    if (result == null && method.getReturnType() == boolean.class) {
                        return false;
                    }
                    return result;
                }));
    }

    @Test
    void oldDocumentListWithoutColumnFilterKeepsItsConvertedQuery() {
        // Both queries report no result types, so only their identity tells them apart, and
        // assertSame checks it.
        MTQuery converted = stub(MTQuery.class,
                (name, args) -> "getResultTypes".equals(name) ? Collections.emptyList() : null);
        MTQuery empty = stub(MTQuery.class,
                (name, args) -> "getResultTypes".equals(name) ? Collections.emptyList() : null);
        // A proxy gets null args for a call with no arguments. So createQuery() yields empty, and
        // createQuery with any arguments yields converted.
        MTWorkspace workspace = stub(MTWorkspace.class,
                (name, args) -> "createQuery".equals(name) ? (args == null ? empty : converted) : null);
        MTStore store = stub(MTStore.class, (name, args) -> switch (name) {
            case "getCurrentLanguages" -> Collections.emptyList();
            case "getCurrentWorkspace" -> workspace;
            default -> null;
        });
        // The attribute holds the query XML, escaped: a query with one sub-query of the document
        // query type. The custom element is empty.
        String text = "<entity><annotated><field-value name=\"queryXML\" value=\"&lt;query&gt;"
                + "&lt;sub-query query-type=&quot;se.pelrabex.mt.store.MTDocumentQueryImpl&quot;/&gt;"
                + "&lt;/query&gt;\"/></annotated><custom/></entity>";
        MTPluginData data = stub(MTPluginData.class,
                (name, args) -> "getTextContent".equals(name) ? text : null);

        StoredQuery query = new StoredQuery(store, data);

        // The query must be the converted one, not the empty one created without arguments.
        assertSame(converted, query.getQuery());
    }

    @Test
    void searchFromConfigurationGivesItsResultTypeBeforeItsQueryIsAsked() {
        MTQuery empty = stub(MTQuery.class,
                (name, args) -> "getResultTypes".equals(name) ? Collections.emptyList() : null);
        // Every createQuery call here yields the same empty query.
        MTWorkspace workspace = stub(MTWorkspace.class, (name, args) -> "createQuery".equals(name) ? empty : null);
        MTStore store = stub(MTStore.class, (name, args) -> switch (name) {
            case "getCurrentLanguages" -> Collections.emptyList();
            case "getCurrentWorkspace" -> workspace;
            default -> null;
        });
        // Every call returns null, including getTextContent, so nothing is stored.
        MTPluginData data = stub(MTPluginData.class, (name, args) -> null);

        StoredQuery search = new StoredQuery(store, data, stub(Configuration.class, (name, args) -> null));

        // Checked before getQuery is ever called on the search.
        assertEquals(Optional.empty(), search.getResultType());
    }
}
