package se.pelrabex.mt.queries.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.builders.QueryBuilderImpl;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.storage.StoredQuery;
import se.pelrabex.mt.queries.ui.models.Column;
import se.pelrabex.mt.queries.ui.models.QueryResultModel;

/**
 * The result of a stored query in a narrow space, such as a sidebar: the titles of the result in
 * a result panel without filters. The actions on the selected results are handed to the action
 * handler, which puts them on a toolbar of its own.
 */
public class QueryResultList extends JPanel implements ServiceHandler.ServiceListener<DocumentSource> {

    /**
     * Only the title column is shown.
     */
    private static final Function<String, Optional<Integer>> TITLE_ONLY =
            id -> Column.TITLE.equalsId(id) ? Optional.of(0) : Optional.empty();

    private final Context context = new Context();
    private final ServiceHandler<DocumentSource> documentSources;
    private final AttributeHelper attributes;
    private final QueryResultPanel panel;
    private final Runnable onLoadStart;
    private final Runnable onLoadComplete;
    private final JTable table;
    private final PropertyChangeListener modelListener;
    private StoredQuery query;
    private final QueryBuilderImpl builder;
    private Consumer<List<MTQueryActionProvider.QueryAction>> actionHandler;
    /**
     * Model changes seen since the load started: the first is the empty model shown while the
     * result loads, the next is the result or, on failure, another empty model.
     */
    private int modelChanges = -1;

    public QueryResultList(StoredQuery query, MTStore store, RepositoryConfiguration configuration, Shell shell,
            ProviderHelper providers, Supplier<List<MTQueryActionProvider>> actionProviders,
            AttributeHelper attributes, ServiceHandler<DocumentSource> documentSources,
            ContentSelectorFactory selectorFactory, Runnable onLoadStart, Runnable onLoadComplete) {
        super(new BorderLayout());
        this.query = query;
        this.documentSources = documentSources;
        this.attributes = attributes;
        this.onLoadStart = onLoadStart;
        this.onLoadComplete = onLoadComplete;
        context.setStore(store);
        context.setConfiguration(configuration);
        context.setShell(shell);
        context.setContentSelector(selectorFactory);
        documentSources.get().forEach(context::addDocumentSource);
        documentSources.addServiceListener(this);

        builder = createBuilder(query);
        panel = new QueryResultPanel(store, shell, builder, actionProviders, null, providers, documentSources,
                configuration, null);
        panel.setColumnsEditable(false);
        panel.setQueryId(query.getUUID());
        panel.setPriorityFilter(query.getPriorityFilter());
        panel.getActionHandler().addActionListener(actions -> {
            if (actionHandler != null) {
                actionHandler.accept(actions);
            }
        });
        add(panel, BorderLayout.CENTER);

        table = findTable(panel);
        modelListener = evt -> {
            if (modelChanges >= 0) {
                modelChanges++;
                if (evt.getNewValue() instanceof QueryResultModel
                        || (modelChanges > 1 && evt.getNewValue() instanceof DefaultTableModel)) {
                    modelChanges = -1;
                    onLoadComplete.run();
                }
            }
        };
        if (table != null) {
            table.addPropertyChangeListener("model", modelListener);
        }
    }

    /**
     * @param handler told the actions on the selected results each time they change
     */
    public void setActionHandler(Consumer<List<MTQueryActionProvider.QueryAction>> handler) {
        this.actionHandler = handler;
    }

    /**
     * Shows the result of another version of the stored query, such as one just saved.
     */
    public void setResultQuery(StoredQuery query) {
        this.query = query;
        panel.setQueryId(query.getUUID());
        panel.setPriorityFilter(query.getPriorityFilter());
        loadResults();
    }

    /**
     * Runs the query again and shows its result.
     */
    public void loadResults() {
        builder.setQuery(query.getQuery());
        onLoadStart.run();
        modelChanges = 0;
        panel.update(query.getQuery(), TITLE_ONLY, false);
    }

    public void focusLost() {
        if (table != null) {
            table.clearSelection();
        }
    }

    public void dispose() {
        if (table != null) {
            table.removePropertyChangeListener("model", modelListener);
        }
        documentSources.removeServiceListener(this);
        panel.dispose();
        builder.dispose();
    }

    @Override
    public void serviceAdded(DocumentSource source) {
        context.addDocumentSource(source);
    }

    @Override
    public void serviceRemoved(DocumentSource source, boolean bundleShutdown) {
        context.removeDocumentSource(source);
    }

    /**
     * The panel reads its query and attribute helper from a builder of the query's type; the
     * builder itself is not shown.
     */
    private QueryBuilderImpl createBuilder(StoredQuery query) {
        QueryBuilderFactory.QueryType type = query.getResultType().orElse(QueryBuilderFactory.QueryType.MODEL);
        QueryBuilderImpl result = new QueryBuilderImpl(context, attributes, false, false, false, false, type);
        result.setQuery(query.getQuery());
        return result;
    }

    private static JTable findTable(Container container) {
        for (Component c : container.getComponents()) {
            if (c instanceof JTable) {
                return (JTable) c;
            }
            if (c instanceof Container) {
                JTable found = findTable((Container) c);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
