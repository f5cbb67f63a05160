/*
 * Holds the shared services that selector panels draw on: single slots for the store, icon
 * factory, widget factory and query-builder factory, and sets of query providers, data providers,
 * attribute filters and document sources. The single slots are AtomicReferences and the sets are
 * copy-on-write, so registration and lookup can run on different threads without locking. Getters
 * return whatever is set at that moment, and a slot is null until its setter runs.
 * LanguageSelector reads the store once, when it is built, so the store must be set before that.
 */
package se.pelrabex.mt.selectors;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;

public class Context {

    private final AtomicReference<MTStore> store = new AtomicReference<>();

    private final AtomicReference<DrawableIconFactory> iconFactory = new AtomicReference<>();

    private final AtomicReference<WidgetFactory> widgetFactory = new AtomicReference<>();

    /**
     * Copy-on-write sets ignore a duplicate registration (by equals) and let callers iterate a
     * snapshot while others add or remove; each add or remove copies the whole backing array.
     */
    private final Set<MTQueryProvider> queryProviders = new CopyOnWriteArraySet<>();

    private final Set<MTDataProvider> dataProviders = new CopyOnWriteArraySet<>();

    private final Set<MTAttributeFilterType> attributeFilters = new CopyOnWriteArraySet<>();

    private final Set<DocumentSource> documentSources = new CopyOnWriteArraySet<>();

    private final AtomicReference<QueryBuilderFactory> qbf = new AtomicReference<>();

    public Context() {
    }

    public DrawableIconFactory getIconFactory() {
        return iconFactory.get();
    }

    public void setIconFactory(DrawableIconFactory iconFactory) {
        this.iconFactory.set(iconFactory);
    }

    public MTStore getStore() {
        return store.get();
    }

    public void setStore(MTStore store) {
        this.store.set(store);
    }

    /**
     * Package-private, unlike the other setters, so only code in this package can install or read
     * the query-builder factory.
     */
    void setQueryBuilderFactory(QueryBuilderFactory qbf) {
        this.qbf.set(qbf);
    }


    QueryBuilderFactory getQueryBuilderFactory() {
        return qbf.get();
    }

    public WidgetFactory getWidgetFactory() {
        return widgetFactory.get();
    }

    public void setWidgetFactory(WidgetFactory widgetFactory) {
        this.widgetFactory.set(widgetFactory);
    }

    public void addQueryProvider(MTQueryProvider provider) {
        queryProviders.add(provider);
    }

    public void removeQueryProvider(MTQueryProvider provider) {
        queryProviders.remove(provider);
    }

    public Set<MTQueryProvider> getQueryProviders() {
        // The unmodifiable wrapper is a live view: later add or remove calls show through it, but
        // callers cannot change the set through it.
        return Collections.unmodifiableSet(queryProviders);
    }

    public void addDataProvider(MTDataProvider provider) {
        dataProviders.add(provider);
    }

    public void removeDataProvider(MTDataProvider provider) {
        dataProviders.remove(provider);
    }

    public Set<MTDataProvider> getDataProviders() {
        return Collections.unmodifiableSet(dataProviders);
    }

    public void addAttributeFilter(MTAttributeFilterType filter) {
        attributeFilters.add(filter);
    }

    public void removeAttributeFilter(MTAttributeFilterType filter) {
        attributeFilters.remove(filter);
    }

    public Set<MTAttributeFilterType> getAttributeFilters() {
        return Collections.unmodifiableSet(attributeFilters);
    }

    public Optional<MTAttributeFilterType> getAttributeFilter(MTAttributeType type) {
        // Returns some registered filter whose isApplicable accepts the type. With several
        // matches, findAny does not promise which one; with no match, the Optional is empty.
        return getAttributeFilters().stream().filter(filter -> filter.isApplicable(type)).findAny();
    }

    public void addDocumentSource(DocumentSource source) {
        documentSources.add(source);
    }

    public void removeDocumentSource(DocumentSource source) {
        documentSources.remove(source);
    }

    public Set<DocumentSource> getDocumentSources() {
        return Collections.unmodifiableSet(documentSources);
    }
}
