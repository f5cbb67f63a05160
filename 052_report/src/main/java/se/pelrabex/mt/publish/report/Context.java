/*
 * Registry of the services and providers that report plugins look up. Single-valued services sit
 * in AtomicReferences and are replaced by their setters. Multi-valued providers sit in
 * copy-on-write lists with add and remove methods. Many mutators are package-private, so
 * registration happens from this package, while the getters are public. Attribute presenters and
 * data types are not stored here but forwarded into the owned AttributeHelper. Every single-valued
 * getter returns null until its setter has run.
 */
package se.pelrabex.mt.publish.report;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.drawable.DrawableFactory;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.fop.FOPFactory;
import se.pelrabex.extensions.fop.SVGTranscoder;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.publish.MenuProvider;
import se.pelrabex.extensions.publish.ModelFieldProvider;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.ReportImageProvider;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.graph.ModelOrderGenerator;
import se.pelrabex.mt.measurement.PaperSizeService;

/**
 * <strong>Internal use only!</strong> collection of services and handlers. This class is
 * used as a central access point for querying content and performing services on this that are needed 
 * by plugins. 
 */
public class Context {
    /**
     * Adding the same object twice keeps both entries; remove drops only the first occurrence
     * found by equals.
     */
    private final Collection<ModelExtension> modelExtensions = new CopyOnWriteArrayList<>();
    private final Collection<DocumentService> documentServices = new CopyOnWriteArrayList<>();
    private final Collection<VertexFieldProvider> vertexFieldProvider = new CopyOnWriteArrayList<>();
    private final Collection<ModelFieldProvider> modelFieldProvider = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write like the others, so iterating over it sees a consistent snapshot.
     */
    private final List<ModelImageExporter> exporters = new CopyOnWriteArrayList<>();
    private final AttributeHelper attributeHelper = new AttributeHelper();
    private final List<DrawableFactory> drawables = new CopyOnWriteArrayList<>();
    private final List<MenuProvider> menuProvider = new CopyOnWriteArrayList<>();
    private final List<ReportImageProvider> reportImageProvider = new CopyOnWriteArrayList<>();
    
    /**
     * Each reference holds at most one service; setting a new one replaces the previous one
     * without notice.
     */
    private final AtomicReference<MTStore> store = new AtomicReference<>();
    private final AtomicReference<RendererService> rendererService = new AtomicReference<>();
    private final AtomicReference<DrawableIconFactory> drawableIconFactory = new AtomicReference<>();
    private final AtomicReference<WidgetFactory> widgetFactory = new AtomicReference<>();
    private final AtomicReference<FOPFactory> fop = new AtomicReference<>();
    private final AtomicReference<PaperSizeService> pss = new AtomicReference<>();
    private final AtomicReference<ContentSelectorFactory> csf = new AtomicReference<>();
    private final AtomicReference<ModelOrderGenerator> modelOrderGenerator = new AtomicReference<>();
    private final AtomicReference<PublishListProvider> listProvider = new AtomicReference<>();
    /**
     * Built on first request and then kept, unlike the atomically held services.
     */
    private IconHelper iconHelper;

    private final AtomicReference<SVGTranscoder> svgTranscoder = new AtomicReference<>();
    
    /**
     * The helper captures whatever icon factory is set at the first call, possibly null. A later
     * setDrawableIconFactory does not rebuild it, so the factory must be set before the first
     * call.
     */
    public IconHelper getIconHelper() {
        if(iconHelper == null) {
            iconHelper = new IconHelper(drawableIconFactory.get());
        }
        return iconHelper;
    }
    
    /**
     * Final, so presenters and data types added at any time reach the same helper instance.
     */
    public AttributeHelper getAttributeHelper() {
        return attributeHelper;
    }


    public MTStore getStore() {
        return store.get();
    }
    
    /**
     * Package-private like most mutators here; plugins outside the package can only read the
     * store.
     */
    void setStore(MTStore store) {
        this.store.set(store);
    }

    void setFOP(FOPFactory factory) {
        this.fop.set(factory);
    }

    public FOPFactory getFOP() {
        return fop.get();
    }
    
    public RendererService getRendererService() {
        return rendererService.get();
    }


    public DrawableIconFactory getDrawableIconFactory() {
        return drawableIconFactory.get();
    }


    void setDrawableIconFactory(DrawableIconFactory drawableIconFactory) {
        this.drawableIconFactory.set(drawableIconFactory);
    }


    void setRendererService(RendererService rendererService) {
        this.rendererService.set(rendererService);
    }

    public WidgetFactory getWidgetFactory() {
        return widgetFactory.get();
    }
    
    void setWidgetFactory(WidgetFactory widgetFactory) {
        this.widgetFactory.set(widgetFactory);
    }

    void addModelExtension(ModelExtension extension) {
        this.modelExtensions.add(extension);
    }

    void removeModelExtension(ModelExtension extension) {
        this.modelExtensions.remove(extension);
    }

    /**
     * An unmodifiable view: callers see later adds and removes, but cannot change the registry
     * through it.
     */
    public Collection<ModelExtension> getModelExtensions() {
        return Collections.unmodifiableCollection(modelExtensions);
    }
    
    void addDocumentService(DocumentService extension) {
        this.documentServices.add(extension);
    }

    void removeDocumentService(DocumentService extension) {
        this.documentServices.remove(extension);
    }

    public Collection<DocumentService> getDocumentServices() {
        return Collections.unmodifiableCollection(documentServices);
    }

    void addVertexFieldProvider(VertexFieldProvider provider) {
        vertexFieldProvider.add(provider);
    }

    void removeVertexFieldProvider(VertexFieldProvider provider) {
        vertexFieldProvider.remove(provider);
    }

    void addModelFieldProvider(ModelFieldProvider provider) {
        modelFieldProvider.add(provider);
    }

    void removeModelFieldProvider(ModelFieldProvider provider) {
        modelFieldProvider.remove(provider);
    }

    void addImageExporter(ModelImageExporter exp) {
        this.exporters.add(exp);
    }

    void removeImageExporter(ModelImageExporter exp) {
        this.exporters.remove(exp);
    }

    void addMenuProvider(MenuProvider provider) {
        menuProvider.add(provider);
    }

    void removeMenuProvider(MenuProvider provider) {
        menuProvider.remove(provider);
    }



    void addReportImageProvider(ReportImageProvider provider) {
        reportImageProvider.add(provider);
    }

    void removeReportImageProvider(ReportImageProvider provider) {
        reportImageProvider.remove(provider);
    }



    /**
     * Unlike the wrapped getters, this returns the backing list itself, so changes made through it
     * alter the registry.
     */
    public List<ReportImageProvider> getReportImageProviders() {
        return reportImageProvider;
    }



    /**
     * Also the backing list, not a read-only view.
     */
    public List<MenuProvider> getMenuProviders() {
        return menuProvider;
    }

    /**
     * Read-only view over the copy-on-write list, so iterating it works on a snapshot even while
     * exporters are added or removed.
     */
    public List<ModelImageExporter> getImageExporters() {
        return Collections.unmodifiableList(exporters);
    }

    public Collection<VertexFieldProvider> getVertexFieldProvider() {
        return Collections.unmodifiableCollection(vertexFieldProvider);
    }

    public Collection<ModelFieldProvider> getModelFieldProvider() {
        return Collections.unmodifiableCollection(modelFieldProvider);
    }

    /**
     * This setter and those for the content selector factory, model order generator, list provider
     * and SVG transcoder are public, unlike the package-private ones above.
     */
    public void setPaperSizeService(PaperSizeService pss) {
        this.pss.set(pss);
    }

    public PaperSizeService getPaperSizeService() {
        return pss.get();
    }

    public void setContentSelectorFactory(ContentSelectorFactory csf) {
        this.csf.set(csf);
    }

    public ContentSelectorFactory getContentSelectorFactory() {
        return csf.get();
    }

    public ModelOrderGenerator getModelOrderGenerator() {
        return modelOrderGenerator.get();
    }

    public void setModelOrderGenerator(ModelOrderGenerator modelOrderGenerator) {
        this.modelOrderGenerator.set(modelOrderGenerator);
    }

    /**
     * Forwarded to the attribute helper, where registration order decides which presenter handles
     * a data type.
     */
    public void addAttributePresenter(AttributePresenter p) {
        this.attributeHelper.addPresenter(p);
    }

    public void addAttributeDataType(AttributeDataType type) {
        this.attributeHelper.addType(type);
    }

    public void addDrawableFactory(DrawableFactory factory) {
        drawables.add(factory);
    }

    public void removeDrawableFactory(DrawableFactory factory) {
        drawables.remove(factory);
    }

    /**
     * Returns the backing list, so callers can mutate the registered factories directly.
     */
    public List<DrawableFactory> getDrawableFactories() {
        return drawables;
    }
    
    public PublishListProvider getListProvider() {
        return listProvider.get();
    }

    public void setListProvider(PublishListProvider listProvider) {
        this.listProvider.set(listProvider);
    }

    public void setSVGTranscoder(SVGTranscoder svgt) {
        this.svgTranscoder.set(svgt);
    }
    
    /**
     * Example: after setSVGTranscoder(A) then setSVGTranscoder(B), calling removeSVGTranscoder(A)
     * leaves B in place.
     */
    public void removeSVGTranscoder(SVGTranscoder svgt) {
        // only clear if the given transcoder is the one currently set
        this.svgTranscoder.compareAndSet(svgt, null);
    }
    
    public SVGTranscoder getSVGTranscoder() {
        return svgTranscoder.get();
    }
}
