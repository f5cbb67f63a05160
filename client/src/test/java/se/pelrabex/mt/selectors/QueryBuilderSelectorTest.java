/*
 * Checks that, with a saved list chosen as the document source, two routes both give the list's
 * own query object. One route is a QueryBuilderSelector switched to its list option. The other is
 * the list handler of a selector made by ContentSelectorFactoryImpl. The store, workspace, query
 * provider and builder factory are built by stub with only a few answers, and both results are
 * compared by identity with the list's query.
 */
package se.pelrabex.mt.selectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static se.pelrabex.mt.PartTests.openIcons;
import static se.pelrabex.mt.PartTests.runWithPartResources;
import static se.pelrabex.mt.PartTests.stub;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory.QueryType;

/**
 * The document-source selectors with a saved list chosen, with the part's strings as its bundle
 * gives them.
 */
class QueryBuilderSelectorTest {

    @Test
    void documentSourcesFromASavedListGiveTheListsQuery() throws Exception {
        openIcons();
        assertEquals("the list's query, the list's query", runWithPartResources("059_selectors", ChooseSavedList.class));
    }

    /** Tells what the builder's selector and the factory's selector give for the one saved list. */
    public static class ChooseSavedList implements Callable<String> {

        @Override
        public String call() throws Exception {
            // The list's query is a distinct object, so the identity check in name can tell it
            // apart from the fresh query that the workspace's createQuery answers.
            MTQuery listQuery = stub(MTQuery.class, Map.of());
            MTNamedQuery list = stub(MTNamedQuery.class,
                    Map.of("getUUID", UUID.randomUUID(), "getName", "list", "getQuery", listQuery));
            MTQueryProvider provider = stub(MTQueryProvider.class, Map.of("getDocumentSourceQueries", List.of(list)));
            MTWorkspace workspace = stub(MTWorkspace.class, Map.of("createQuery", stub(MTQuery.class, Map.of())));
            MTStore store = stub(MTStore.class, Map.of("getCurrentWorkspace", workspace));
            QueryBuilderFactory builders = stub(QueryBuilderFactory.class,
                    Map.of("createBuilder", stub(QueryBuilder.class, Map.of("getBuilderUI", new JPanel()))));
            Object[] given = new Object[2];
            QueryBuilderSelector[] selector = new QueryBuilderSelector[1];
            // On the event thread, the selector is built for document sources with the one
            // provider, its private updateResults flag is cleared and its list radio button
            // selected through reflection. The factory route is evaluated right away, since
            // getListQuery takes the list directly.
            SwingUtilities.invokeAndWait(() -> {
                selector[0] = new QueryBuilderSelector(store, builders, QueryType.DOCUMENT_SOURCES,
                        List.of(provider), List.of(), "", null, null, false);
                set(selector[0], "updateResults", false);
                ((JRadioButton) get(selector[0], "btnFromList")).setSelected(true);
                ContentSelectorFactoryImpl factory = new ContentSelectorFactoryImpl();
                factory.bindStore(store);
                factory.bindQueryBuilderFactory(builders);
                given[1] = ((QuerySelectorTypeHandler) get(factory.createDocumentSourceSelector(false), "typeHandler"))
                        .getListQuery(list);
            });
            JComboBox<?> lists = (JComboBox<?>) get(selector[0], "cmbListSelection");
            // The list combo box may be filled after invokeAndWait returns, so the test thread
            // polls every 50 ms, up to 100 times (about 5 s); if nothing is selected by then, the
            // read below still runs.
            for (int i = 0; i < 100 && lists.getSelectedItem() == null; i++) {
                Thread.sleep(50);
            }
            // getSelectedContent is read on the event thread, after the combo box has a selection
            // or the polling has run out.
            SwingUtilities.invokeAndWait(() -> given[0] = selector[0].getSelectedContent());
            return name(given[0], listQuery) + ", " + name(given[1], listQuery);
        }

        private static String name(Object query, MTQuery listQuery) {
            // Anything other than the list's query is shown through String.valueOf, so a wrong
            // result appears as its own string, or as "null".
            return query == listQuery ? "the list's query" : String.valueOf(query);
        }

        private static Object get(Object owner, String name) {
            try {
                return field(owner, name).get(owner);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }

        private static void set(Object owner, String name, Object value) {
            try {
                field(owner, name).set(owner, value);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }

        /**
         * getDeclaredField searches only the runtime class itself, so a field declared in a
         * superclass raises NoSuchFieldException, which get and set wrap in IllegalStateException.
         */
        private static Field field(Object owner, String name) throws NoSuchFieldException {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }
    }
}
