/*
 * Holds the services and plugin registrations shared by the import code. Each service sits in its
 * own AtomicReference, so it can be set and read from different threads without locking, and it
 * stays null until its setter is called. Plugin contents, data providers and model extensions live
 * in concurrent collections, and the getters for contents and providers return copies, so callers
 * can iterate while registrations change. Generic symbol and model types are looked up by fixed
 * IDs across the registered model extensions.
 */
package se.pelrabex.mt.imp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.activation.Activation;
import se.pelrabex.extensions.auth.ProductTicket;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.exportservice.BMTConverter;
import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.extensions.xml.PluginContent;
import se.pelrabex.extensions.xml.XMLSerializerFactory;

public class Context {

    private final AtomicReference<MTStore> store;

    private final AtomicReference<XMLSerializerFactory> xmlSerializerFactory;

    private final AtomicReference<MTMerger> merger;

    private final AtomicReference<Binder> binder;

    private final AtomicReference<Shell> shell;

    private final AtomicReference<BMTConverter> converter;

    private final AtomicReference<WidgetFactory> widgetFactory;

    private final AtomicReference<DrawableIconFactory> iconFactory;
            
    private final AtomicReference<ProductTicket> product;

    private final AtomicReference<Activation> activation;
    
    /**
     * Kept in registration order, which decides which extension's type wins in the generic type
     * lookups.
     */
    private final Collection<ModelExtension> modelExtensions;

    private final Set<PluginContent> pluginContents;
    
    /**
     * Keyed by the provider UUID as a string, so registering another provider with the same UUID
     * replaces the earlier one.
     */
    private final Map<String, MTDataProvider> dataProviders;

    public Context() {
        this.store = new AtomicReference<>();
        this.xmlSerializerFactory = new AtomicReference<>();
        this.merger = new AtomicReference<>();
        this.binder = new AtomicReference<>();
        this.shell = new AtomicReference<>();
        this.converter = new AtomicReference<>();
        this.widgetFactory = new AtomicReference<>();
        this.iconFactory = new AtomicReference<>();
        this.product = new AtomicReference<>();
        this.activation = new AtomicReference<>();
        this.modelExtensions = new CopyOnWriteArrayList<>();
        this.pluginContents = new CopyOnWriteArraySet<>();
        this.dataProviders = new ConcurrentHashMap<>();
    }

    public Binder getBinder() {
        return binder.get();
    }

    public void setBinder(Binder binder) {
        this.binder.set(binder);
    }

    public Shell getShell() {
        return shell.get();
    }
    
    public ProductTicket getProduct() {
        return product.get();
    }

    public Activation getActivation() {
        return activation.get();
    }

    public void setActivation(Activation activation) {
        this.activation.set(activation);
    }

    public void setShell(Shell shell) {
        this.shell.set(shell);
    }

    public BMTConverter getConverter() {
        return converter.get();
    }

    public void setConverter(BMTConverter converter) {
        this.converter.set(converter);
    }

    void addPluginContent(PluginContent content) {
        pluginContents.add(content);
    }

    void removePluginContent(PluginContent content) {
        pluginContents.remove(content);
    }

    /**
     * Returns a snapshot copy; changing it does not affect the registered set.
     */
    Collection<PluginContent> getPluginContents() {
        return new HashSet<>(pluginContents);
    }

    void addDataProvider(MTDataProvider provider) {
        dataProviders.put(provider.getProviderUUID().toString(), provider);
    }

    /**
     * Removes by UUID, so whatever provider is registered under that UUID is dropped, even if it
     * is a different instance.
     */
    void removeDataProvider(MTDataProvider provider) {
        dataProviders.remove(provider.getProviderUUID().toString());
    }

    /**
     * Returns null when no provider is registered under that UUID.
     */
    MTDataProvider getDataProvider(String providerUUID) {
        return dataProviders.get(providerUUID);
    }
    
    Collection<MTDataProvider> getDataProviders() {
        return new ArrayList<>(dataProviders.values());
    }
    
    public XMLSerializerFactory getXmlSerializerFactory() {
        return xmlSerializerFactory.get();
    }

    public void setXmlSerializerFactory(XMLSerializerFactory xmlSerializerFactory) {
        this.xmlSerializerFactory.set(xmlSerializerFactory);
    }

    public MTMerger getMerger() {
        return merger.get();
    }

    public void setMerger(MTMerger merger) {
        this.merger.set(merger);
    }

    public MTStore getStore() {
        return store.get();
    }

    public void setStore(MTStore store) {
        this.store.set(store);
    }

    /**
     * Protected, unlike the other setters, so only this package and subclasses can replace the
     * product.
     */
    protected void setProduct(ProductTicket product) {
        this.product.set(product);
    }

    public WidgetFactory getWidgetFactory() {
        return widgetFactory.get();
    }

    public void setWidgetFactory(WidgetFactory widgetFactory) {
        this.widgetFactory.set(widgetFactory);
    }

    public DrawableIconFactory getDrawableIconFactory() {
        return iconFactory.get();
    }

    public void setDrawableIconFactory(DrawableIconFactory iconFactory) {
        this.iconFactory.set(iconFactory);
    }

    /**
     * These methods synchronize on the Context, so an add or remove waits until a generic type
     * lookup that is already running has finished.
     */
    public synchronized void addModelExtension(ModelExtension ext) {
        modelExtensions.add(ext);
    }

    public synchronized void removeModelExtension(ModelExtension ext) {
        modelExtensions.remove(ext);
    }

    /**
     * Returns the first symbol type with ID PROCESS, scanning the extensions in registration
     * order, or null when no extension defines one.
     */
    synchronized SymbolType getGenericSymbolType() {
        if (!modelExtensions.isEmpty()) {
            for (ModelExtension ext : modelExtensions) {
                for (SymbolType t : ext.getSymbolTypes()) {
                    if (t.getID().equals("PROCESS")) {
                        return t;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the first model type with ID PROCESS_MODEL in the same scan order, or null when it
     * is absent.
     */
    synchronized ModelType getGenericModelType() {
        if (!modelExtensions.isEmpty()) {
            for (ModelExtension ext : modelExtensions) {
                for (ModelType t : ext.getModelTypes()) {
                    if (t.getID().equals("PROCESS_MODEL")) {
                        return t;
                    }
                }
            }
        }
        return null;
    }

}
