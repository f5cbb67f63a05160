/*
 * Collects injected services into one shared Context and hands out query builders built on it, so
 * all builders from this factory share the same store, configuration and attribute helper. The
 * paired bind and unbind methods write into that Context or into its attribute helper. activate
 * first loads the current repository's attribute types into the helper. It then registers
 * listeners that keep the helper in step with attribute-type changes and refresh it when a
 * language is added. It reads the store from the Context, so setSession must have run before
 * activate. deactivate unregisters the same two listener instances.
 */
package se.pelrabex.mt.queries.builders;

import java.util.List;

import javax.swing.SwingWorker;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.AttributeWebWidget;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.event.MTAttributeTypeListener;
import se.pelrabex.extensions.store.event.MTLanguageListener;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.repository.session.RepositorySession;

/**
 * The implementation of the QueryBuilderFactory service.
 *
 */
public class QueryBuilderFactoryImpl implements QueryBuilderFactory {

    /**
     * One Context for the whole factory; every builder returned by createBuilder receives this
     * same instance and its attribute helper, so later bind/unbind calls are visible to builders
     * created earlier.
     */
    private final Context                  context = new Context();
    /**
     * Kept in a field so deactivate can remove exactly the instance that activate registered.
     */
    private MTAttributeTypeListener        typeListener;
    private MTLanguageListener           languageListener;

    /**
     * Seeds the helper synchronously before the listener is registered, so events arriving later
     * adjust an already filled list rather than an empty one.
     */
    protected void activate(ComponentContext ctx) {
        MTStore store = context.getStore();
        context.getAttributeHelper().setAttributeTypes(store.getCurrentRepository().findAttributeTypes());

        context.getStore().addMTAttributeTypeListener(typeListener = new MTAttributeTypeListener() {
            public void attributeTypeAdded(MTAttributeType type,
                    MTRepository repository) {
                // Events for other repositories are ignored; the current repository is looked up
                // at event time, not captured at activation, so a repository switch changes which
                // events count.
                if (repository.equals(store.getCurrentRepository())) {
                    context.getAttributeHelper().addAttributeType(type);
                }
            }

            public void attributeTypeRemoved(MTAttributeType type,
                    MTRepository repository) {
                if (repository.equals(store.getCurrentRepository())) {
                    context.getAttributeHelper().removeAttributeType(type);
                }
            }

            public void attributeTypeChanged(MTAttributeType type,
                    MTRepository repository) {
                if (repository.equals(store.getCurrentRepository())) {
                    context.getAttributeHelper().updateAttributeType(type);
                }
            }

        });

        // update attributeTypes whenever a language is added
        context.getStore().addLanguageListener(languageListener = new MTLanguageListener() {

            // Adding a language does not report attribute-type changes through the type listener,
            // so the whole list is fetched again rather than patched. The fetch runs off the event
            // dispatch thread in doInBackground, and the result is applied in done.
            public void languageAdded(MTLanguage language) {
                // update the attribute types asynchronously
                new SwingWorker<List<MTAttributeType>, Void>() {
                    @Override
                    protected List<MTAttributeType> doInBackground()
                            throws Exception {
                        return store.getCurrentRepository()
                                .findAttributeTypes();
                    }

                    @Override
                    protected void done() {
                        try {
                            // get() returns the list from doInBackground, or throws if the fetch
                            // failed; that failure is rethrown unchecked on the event dispatch
                            // thread and the helper keeps its previous types.
                            context.getAttributeHelper().setAttributeTypes(get());
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }.execute();
            }

            public void languageEdited(MTLanguage language) {
                // don't care
            }

            public void languageRemoved(MTLanguage language) {
                // don't care
            }

            public void languageChanged(MTLanguage oldLanguage, MTLanguage newLanguage) {
                // don't care
            }
        });
    }

    /**
     * Mirrors activate: both listeners registered there are detached from the store held in the
     * Context.
     */
    protected void deactivate(ComponentContext ctx) {
        context.getStore().removeMTAttributeTypeListener(typeListener);
        context.getStore().removeLanguageListener(languageListener);
    }

    /**
     * The bind methods are synchronized on the factory, so concurrent binds and unbinds update the
     * Context one at a time.
     */
    protected synchronized void setConfiguration(RepositoryConfiguration configuration) {
        context.setConfiguration(configuration);
    }

    /**
     * Only the session's store is kept; activate, the listeners and every builder reach the
     * repository through it.
     */
    protected synchronized void setSession(RepositorySession session) {
        context.setStore(session.getStore());
    }

    protected synchronized void setWidgetFactory(WidgetFactory widgetFactory) {
        context.setWidgetFactory(widgetFactory);
    }

    protected synchronized void setIconFactory(DrawableIconFactory iconFactory) {
        context.setIconFactory(iconFactory);
    }

    protected synchronized void setShell(Shell shell) {
        context.setShell(shell);
    }

    protected synchronized void setContentSelector(ContentSelectorFactory contentSelector) {
        context.setContentSelector(contentSelector);
    }

    protected synchronized void addModelExtension(ModelExtension ext) {
        context.addModelExtension(ext);
    }

    protected synchronized void removeModelExtension(ModelExtension ext) {
        context.removeModelExtension(ext);
    }

    protected synchronized void addDataProvider(MTDataProvider provider) {
        context.addDataProvider(provider);
    }

    protected synchronized void removeDataProvider(MTDataProvider provider) {
        context.removeDataProvider(provider);
    }

    /**
     * Attribute data types, web widgets, presenters, editors and filters go straight to the
     * attribute helper rather than to the Context itself.
     */
    protected synchronized void addDataType(AttributeDataType type) {
        context.getAttributeHelper().addDataType(type);
    }

    protected synchronized void removeDataType(AttributeDataType type) {
        context.getAttributeHelper().removeDataType(type);
    }

    protected synchronized void addWebWidget(AttributeWebWidget widget) {
        context.getAttributeHelper().addWebWidget(widget);
    }

    protected synchronized void removeWebWidget(AttributeWebWidget widget) {
        context.getAttributeHelper().removeWebWidget(widget);
    }

    protected synchronized void addPresenter(AttributePresenter presenter) {
        context.getAttributeHelper().addPresenter(presenter);
    }

    protected synchronized void removePresenter(AttributePresenter presenter) {
        context.getAttributeHelper().removePresenter(presenter);
    }

    protected synchronized void addEditor(AttributeEditor editor) {
        context.getAttributeHelper().addEditor(editor);
    }

    protected synchronized void removeEditor(AttributeEditor editor) {
        context.getAttributeHelper().removeEditor(editor);
    }

    protected synchronized void addAttributeFilter(MTAttributeFilterType filter) {
        context.getAttributeHelper().addAttributeFilter(filter);
    }

    protected synchronized void removeAttributeFilter(MTAttributeFilterType filter) {
        context.getAttributeHelper().removeAttributeFilter(filter);
    }

    protected synchronized void addQueryProvider(MTQueryProvider queryProvider) {
        context.addQueryProvider(queryProvider);
    }

    protected synchronized void removeQueryProvider(MTQueryProvider queryProvider) {
        context.removeQueryProvider(queryProvider);
    }

    protected synchronized void addDocumentSource(DocumentSource source) {
        context.addDocumentSource(source);
    }

    protected synchronized void removeDocumentSource(DocumentSource source) {
        context.removeDocumentSource(source);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Full overload; the shorter ones fill in defaults and end here or build the same builder
     * directly. Example: createBuilder() passes all QueryType values, then
     * enableRowBasedFilters=true, then limitFilters=false, reaching a builder with
     * attributeFiltersOnly=false and enableExtensionTypeChange=true.
     */
    public QueryBuilder createBuilder(boolean enableRowBasedFilters,
            boolean limitFilters, boolean attributeFiltersOnly, boolean enableExtensionTypeChange, QueryType... types) {
        return new QueryBuilderImpl(context, context.getAttributeHelper(), enableRowBasedFilters, limitFilters, attributeFiltersOnly, enableExtensionTypeChange, types);
    }

    public QueryBuilder createBuilder(boolean enableRowBasedFilters, boolean limitFilters, boolean attributeFiltersOnly, QueryType... types) {
        // Leaves extension type change on.
        return new QueryBuilderImpl(context, context.getAttributeHelper(), enableRowBasedFilters, limitFilters, attributeFiltersOnly, true, types);
    }

    public QueryBuilder createBuilder(boolean enableRowBasedFilters, boolean limitFilters, QueryType... types) {
        // Lets every filter kind through and leaves extension type change on.
        return new QueryBuilderImpl(context, context.getAttributeHelper(), enableRowBasedFilters, limitFilters, false, true, types);
    }

    public QueryBuilder createBuilder(boolean enableRowBasedFilters, QueryType... types) {
        return createBuilder(enableRowBasedFilters, false, types);
    }

    @Override
    public QueryBuilder createBuilder(QueryType... types) {
        return createBuilder(true, types);
    }

    @Override
    public QueryBuilder createBuilder() {
        // Passing every type gives the builder more than one type, so it allows switching type;
        // the first value becomes its default query type.
        return createBuilder(QueryType.values());
    }

}
