/*
 * Keeps the services shared by query builders and actions in one object. Single services sit in
 * atomic references that setters may replace at any time, and query providers and document sources
 * sit in copy-on-write lists. The three helpers are created with the context and never replaced.
 * Model extensions and data providers are not stored here but passed on to the type and provider
 * helpers.
 */
package se.pelrabex.mt.queries.builders;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.ProviderHelper;
import se.pelrabex.mt.queries.storage.TypeHelper;

/**
 * The services the query builders and actions share. Services may be bound and read on different
 * threads, hence the atomic references and copy-on-write lists. Each single-value getter returns
 * null until its setter has run.
 */
public class Context {

    private final AtomicReference<MTStore> store = new AtomicReference<>();
    private final AtomicReference<RepositoryConfiguration> configuration = new AtomicReference<>();
    private final AtomicReference<WidgetFactory> widgetFactory = new AtomicReference<>();
    private final AtomicReference<DrawableIconFactory> iconFactory = new AtomicReference<>();
    private final AtomicReference<Shell> shell = new AtomicReference<>();
    private final AtomicReference<ContentSelectorFactory> contentSelector = new AtomicReference<>();
    /**
     * Copy-on-write lists let readers iterate a snapshot while another thread adds or removes
     * entries, without ConcurrentModificationException.
     */
    private final List<MTQueryProvider> queryProviders = new CopyOnWriteArrayList<>();
    private final List<DocumentSource> documentSources = new CopyOnWriteArrayList<>();
    /**
     * Final and created with the context, so each getter returns the same helper for the context's
     * whole life.
     */
    private final AttributeHelper attributeHelper = new AttributeHelper();
    private final ProviderHelper providerHelper = new ProviderHelper();
    private final TypeHelper typeHelper = new TypeHelper();

    public MTStore getStore() {
        return store.get();
    }

    public void setStore(MTStore store) {
        // Replaces the previous store; passing null makes getStore return null again.
        this.store.set(store);
    }

    public RepositoryConfiguration getConfiguration() {
        return configuration.get();
    }

    public void setConfiguration(RepositoryConfiguration configuration) {
        this.configuration.set(configuration);
    }

    public WidgetFactory getWidgetFactory() {
        return widgetFactory.get();
    }

    public void setWidgetFactory(WidgetFactory widgetFactory) {
        this.widgetFactory.set(widgetFactory);
    }

    public void setIconFactory(DrawableIconFactory iconFactory) {
        this.iconFactory.set(iconFactory);
    }

    public Shell getShell() {
        return shell.get();
    }

    public void setShell(Shell shell) {
        this.shell.set(shell);
    }

    public ContentSelectorFactory getContentSelector() {
        return contentSelector.get();
    }

    public void setContentSelector(ContentSelectorFactory contentSelector) {
        this.contentSelector.set(contentSelector);
    }

    public AttributeHelper getAttributeHelper() {
        return attributeHelper;
    }

    public ProviderHelper getProviderHelper() {
        return providerHelper;
    }

    public TypeHelper getTypeHelper() {
        return typeHelper;
    }

    public void addModelExtension(ModelExtension ext) {
        // Extensions are held by the type helper, not by the context.
        typeHelper.addExtension(ext);
    }

    public void removeModelExtension(ModelExtension ext) {
        typeHelper.removeExtension(ext);
    }

    public void addDataProvider(MTDataProvider provider) {
        // Data providers are forwarded to the provider helper only.
        providerHelper.addProvider(provider);
    }

    public void removeDataProvider(MTDataProvider provider) {
        providerHelper.removeProvider(provider);
    }

    public void addQueryProvider(MTQueryProvider provider) {
        // Duplicates are not checked: adding one provider twice gives two entries, and one
        // removeQueryProvider call then leaves one.
        queryProviders.add(provider);
    }

    public void removeQueryProvider(MTQueryProvider provider) {
        queryProviders.remove(provider);
    }

    public List<MTQueryProvider> getQueryProviders() {
        // Returns the live list, not a copy, so changes through it reach the context; iterating it
        // walks a snapshot.
        return queryProviders;
    }

    public void addDocumentSource(DocumentSource source) {
        documentSources.add(source);
    }

    public void removeDocumentSource(DocumentSource source) {
        documentSources.remove(source);
    }

    public Collection<DocumentSource> getDocumentSources() {
        // The live list as a Collection; as with query providers, callers see later additions.
        return documentSources;
    }
}
