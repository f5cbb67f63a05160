/*
 * Registry of the services the HTML publish profile draws on, shared by reference between the code
 * that registers services and the code that publishes. Single services such as the store, renderer
 * and widget factory sit in atomic references that a setter replaces whole. Services that can
 * number many sit in copy-on-write lists or sets that grow and shrink through add and remove
 * pairs. Most setters and add/remove methods are package-private, so only classes in this package
 * can change those registrations, while getters are public; script, web resource and menu
 * providers can be changed from anywhere. No call order is required, but each getter reports only
 * what has been registered so far.
 */
package se.pelrabex.mt.publish.html;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeWebWidget;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.PublishProfileLocatorService;
import se.pelrabex.extensions.publish.PublishService;
import se.pelrabex.extensions.publish.ScriptProvider;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.publish.WebResourceProvider;
import se.pelrabex.extensions.publish.custom.CustomPublish;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;

public class Context {

    /**
     * Each single-service slot starts empty, so its getter returns null until the matching setter
     * runs; a later set replaces the earlier service, and setting null empties the slot again.
     * AtomicReference makes the latest value visible to reading threads without locking.
     */
    private final AtomicReference<MTStore> store = new AtomicReference<MTStore>();
    private final AtomicReference<CustomPublish> customPublish = new AtomicReference<CustomPublish>();
    private final AtomicReference<RendererService> rendererService = new AtomicReference<RendererService>();
    private final AtomicReference<DrawableIconFactory> drawableIconFactory =
    new AtomicReference<DrawableIconFactory>();
    private final AtomicReference<WidgetFactory> widgetFactory = new AtomicReference<WidgetFactory>();
    private final AtomicReference<ContentSelectorFactory> selectorFactory =
    new AtomicReference<ContentSelectorFactory>();
    private final AtomicReference<PublishListProvider> listProvider =
    new AtomicReference<PublishListProvider>();
    /**
     * Lists keep services in registration order and accept the same service twice; remove drops
     * only the first equal element, so a service added twice stays registered after one remove.
     * Iterators work on a snapshot, so a registration arriving mid-iteration is not seen and
     * causes no ConcurrentModificationException.
     */
    private final Collection<ModelExtension> modelExtensions =
    new CopyOnWriteArrayList<ModelExtension>();
    private final Collection<DocumentService> documentServices =
    new CopyOnWriteArrayList<DocumentService>();
    private final Collection<VertexFieldProvider> vertexFieldProvider =
    new CopyOnWriteArrayList<VertexFieldProvider>();
    private final Collection<ModelFieldProvider> modelFieldProviders =
    new CopyOnWriteArrayList<ModelFieldProvider>();
    private final Collection<MTQueryProvider> queryProviders =
    new CopyOnWriteArrayList<MTQueryProvider>();

    /**
     * These sets ignore an add whose argument equals a member already present, so one remove
     * always unregisters it; they still iterate in insertion order because CopyOnWriteArraySet is
     * backed by a copy-on-write list.
     */
    private final Set<AttributeDataType> dataTypes =
    new CopyOnWriteArraySet<AttributeDataType>();
    private final Set<AttributeWebWidget> webWidgets =
    new CopyOnWriteArraySet<AttributeWebWidget>();
    private final Set<ScriptProvider> scriptProviders =
    new CopyOnWriteArraySet<ScriptProvider>();
    private final Set<WebResourceProvider> resourceProviders =
    new CopyOnWriteArraySet<WebResourceProvider>();

    private final Collection<PublishProfileLocatorService> profileLocators =
    new CopyOnWriteArrayList<PublishProfileLocatorService>();

    private final Collection<PublishService> publishServices =
    new CopyOnWriteArrayList<PublishService>();

    private final Collection<MenuProvider> menuProviders =
    new CopyOnWriteArrayList<MenuProvider>();

    /**
     * Returns null until setCustomPublish has run.
     */
    public CustomPublish getCustomPublish() {

        return customPublish.get();
    }

    void addAttributeDataType(AttributeDataType dataType) {

        this.dataTypes.add(dataType);
    }

    void removeAttributeDataType(AttributeDataType dataType) {

        this.dataTypes.remove(dataType);
    }

    void addAttributeWebWidget(AttributeWebWidget widget) {

        this.webWidgets.add(widget);
    }

    void removeAttributeWebWidget(AttributeWebWidget widget) {

        this.webWidgets.remove(widget);
    }

    /**
     * Replaces any custom publish already held; there is no remove method, so passing null is the
     * only way to clear it.
     */
    void setCustomPublish(CustomPublish customExport) {

        this.customPublish.set(customExport);
    }

    public MTStore getStore() {

        return this.store.get();
    }

    void setStore(MTStore store) {

        this.store.set(store);
    }

    public RendererService getRendererService() {

        return this.rendererService.get();
    }

    public DrawableIconFactory getDrawableIconFactory() {

        return this.drawableIconFactory.get();
    }

    void setDrawableIconFactory(DrawableIconFactory drawableIconFactory) {

        this.drawableIconFactory.set(drawableIconFactory);
    }

    void setRendererService(RendererService rendererService) {

        this.rendererService.set(rendererService);
    }

    public WidgetFactory getWidgetFactory() {

        return this.widgetFactory.get();
    }

    void setWidgetFactory(WidgetFactory widgetFactory) {

        this.widgetFactory.set(widgetFactory);
    }

    public ContentSelectorFactory getSelectorFactory() {

        return this.selectorFactory.get();
    }

    void setSelectorFactory(ContentSelectorFactory selectorFactory) {

        this.selectorFactory.set(selectorFactory);
    }

    public PublishListProvider getListProvider() {

        return this.listProvider.get();
    }

    void setListProvider(PublishListProvider listProvider) {

        this.listProvider.set(listProvider);
    }

    /**
     * Registering the same extension twice lists it twice, and each copy will show up in
     * getModelExtensions.
     */
    void addModelExtension(ModelExtension extension) {

        this.modelExtensions.add(extension);
    }

    void removeModelExtension(ModelExtension extension) {

        this.modelExtensions.remove(extension);
    }

    /**
     * The unmodifiable view stays tied to the live list: later add and remove calls show through
     * it, and callers that try to add or remove through it get UnsupportedOperationException.
     */
    public Collection<ModelExtension> getModelExtensions() {

        return Collections.unmodifiableCollection(this.modelExtensions);
    }

    void addDocumentService(DocumentService extension) {

        this.documentServices.add(extension);
    }

    void removeDocumentService(DocumentService extension) {

        this.documentServices.remove(extension);
    }

    public Collection<DocumentService> getDocumentServices() {

        return Collections.unmodifiableCollection(this.documentServices);
    }

    void addVertexFieldProvider(VertexFieldProvider provider) {

        this.vertexFieldProvider.add(provider);
    }

    void removeVertexFieldProvider(VertexFieldProvider provider) {

        this.vertexFieldProvider.remove(provider);
    }

    void addModelFieldProvider(ModelFieldProvider provider) {

        this.modelFieldProviders.add(provider);
    }

    /**
     * Profile locators follow the list rules: duplicates kept, registration order preserved, one
     * remove per add.
     */
    void addProfileLocator(PublishProfileLocatorService ppls) {

        this.profileLocators.add(ppls);
    }

    void removeProfileLocator(PublishProfileLocatorService ppls) {

        this.profileLocators.remove(ppls);
    }

    void removeModelFieldProvider(ModelFieldProvider provider) {

        this.modelFieldProviders.remove(provider);
    }

    void addQueryProvider(MTQueryProvider provider) {

        this.queryProviders.add(provider);
    }

    void removeQueryProvider(MTQueryProvider provider) {

        this.queryProviders.remove(provider);
    }

    void addPublishService(PublishService publishService) {

        this.publishServices.add(publishService);
    }

    void removePublishService(PublishService publishService) {

        this.publishServices.remove(publishService);
    }

    public Collection<ModelFieldProvider>
    getModelFieldProviders() {

        return Collections.unmodifiableCollection(this.modelFieldProviders);
    }

    public Collection<VertexFieldProvider>
    getVertexFieldProviders() {

        return Collections.unmodifiableCollection(this.vertexFieldProvider);
    }

    public Collection<MTQueryProvider> getQueryProviders() {

        return Collections.unmodifiableCollection(this.queryProviders);
    }

    /**
     * Exposes the set as a read-only Collection view, so callers see no duplicates and cannot
     * change the registered data types.
     */
    public Collection<AttributeDataType> getAttributeDataTypes() {

        return Collections.unmodifiableCollection(this.dataTypes);
    }

    public Collection<AttributeWebWidget> getAttributeWebWidgets() {

        return Collections.unmodifiableCollection(this.webWidgets);
    }

    public void addScriptProvider(ScriptProvider sp) {

        this.scriptProviders.add(sp);
    }

    public void removeScriptProvider(ScriptProvider sp) {

        this.scriptProviders.remove(sp);
    }

    /**
     * Unlike the read-only getters above, this hands back the live set itself, so anything a
     * caller adds or removes through it changes what every other user of this context sees.
     */
    public Set<ScriptProvider> getScriptProviders() {

        return this.scriptProviders;
    }

    public void addWebResourceProvider(WebResourceProvider wrp) {

        this.resourceProviders.add(wrp);
    }

    public void removeWebResourceProvider(WebResourceProvider wrp) {

        this.resourceProviders.remove(wrp);
    }

    public Set<WebResourceProvider> getWebResourceProviders() {

        return this.resourceProviders;
    }

    /**
     * Returns the live list rather than a read-only view; edits made through it alter the shared
     * registrations of profile locators.
     */
    public Collection<PublishProfileLocatorService> getProfileLocators() {

        return this.profileLocators;
    }

    /**
     * Also the live list, so callers can add or remove publish services here without the
     * package-private methods.
     */
    public Collection<PublishService> getPublishServices() {

        return this.publishServices;
    }

    /**
     * Public, unlike most registration methods here, so code outside this package can add menu
     * providers; duplicates are kept as in the other lists.
     */
    public void addMenuProvider(MenuProvider sp) {

        this.menuProviders.add(sp);
    }

    public void removeMenuProvider(MenuProvider sp) {

        this.menuProviders.remove(sp);
    }

    public Collection<MenuProvider> getMenuProviders() {

        return this.menuProviders;
    }

}
