/*
 * Registry of the pluggable services that report generation looks up. Field providers and data
 * types are kept by id, while presenters, model extensions and translation providers are kept in
 * lists. The store, the PNG exporter and the list provider each have a single slot. Concurrent
 * maps, copy-on-write lists and atomic references let registrations change while reports read
 * them. Lookups are public; the add, remove and set methods are package-private and are reached
 * through DefaultReportGenerator's forwarders.
 */
package se.pelrabex.mt.report;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.imageexport.ModelImageExporter;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.report.ReportTranslations;
import se.pelrabex.extensions.report.output.ReportFieldProvider;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

public class ReportServices {
    
    /**
     * Keyed by provider id, so registering a second provider with the same id replaces the first.
     */
    private final Map<String, ReportFieldProvider> fieldProviders =
            new ConcurrentHashMap<>();
    private final Map<String, AttributeDataType> dataTypes =
            new ConcurrentHashMap<>();
    /**
     * Kept in registration order, and the same presenter may be added twice.
     */
    private final List<AttributePresenter> presenters = 
            new CopyOnWriteArrayList<>();
    private final List<ModelExtension> modelExtensions =
            new CopyOnWriteArrayList<>();
    private final List<ReportTranslations> translationProviders =
            new CopyOnWriteArrayList<>();
    /**
     * Only exporters whose mime type is "image/png" are stored; any other exporter is ignored.
     */
    private final AtomicReference<ModelImageExporter> pngExporter =
            new AtomicReference<>();
    private final AtomicReference<MTStore> store =
            new AtomicReference<>();
    private final AtomicReference<PublishListProvider> listProvider =
            new AtomicReference<>();

    public MTStore getStore() {
        return store.get();
    }

    public Optional<ReportFieldProvider> getFieldProvider(String id) {
        return Optional.ofNullable(fieldProviders.get(id));
    }

    public Optional<AttributeDataType> getDataType(String id) {
        return Optional.ofNullable(dataTypes.get(id));
    }
    
    /**
     * Returns some presenter that supports the data type. findAny does not define which one when
     * several match.
     */
    public Optional<AttributePresenter> getPresenter(AttributeDataType dataType) {
        return presenters.stream()
                .filter((p) -> p.isSupported(dataType))
                .findAny();
    }
    
    public ModelImageExporter getPngExporter() {
        return pngExporter.get();
    }

    /**
     * Searches the model types of every registered extension and returns null when none matches. A
     * null id throws a NullPointerException from id.equals.
     */
    public ModelType getModelType(String id) {
        return modelExtensions.stream()
            .flatMap((ext) -> ext.getModelTypes().stream())
            .filter((type) -> id.equals(type.getID()))
            .findAny()
            .orElse(null);
    }

    public SymbolType getObjectType(String id) {
        return modelExtensions.stream()
            .flatMap((ext) -> ext.getSymbolTypes().stream())
            .filter((type) -> id.equals(type.getID()))
            .findAny()
            .orElse(null);
    }

    public EdgeType getEdgeType(String id) {
        return modelExtensions.stream()
                .flatMap((ext) -> ext.getEdgeTypes().stream())
                .filter((type) -> id.equals(type.getID()))
                .findAny()
                .orElse(null);
    }    
    
    public PublishListProvider getListProvider() {
        return listProvider.get();
    }
    
    /**
     * The read-only view still reflects providers added or removed later.
     */
    public List<ReportTranslations> getTranslationProviders() {
        return Collections.unmodifiableList(translationProviders);
    }
    
    void addModelExtension(ModelExtension ext) {
        modelExtensions.add(ext);
    }
    
    void removeModelExtension(ModelExtension ext) {
        modelExtensions.remove(ext);
    }

    void addFieldProvider(ReportFieldProvider provider) {
        fieldProviders.put(provider.getId(), provider);
    }
    
    void removeFieldProvider(ReportFieldProvider provider) {
        // Removes whatever provider holds this id, even a different instance registered after the
        // given one.
        fieldProviders.remove(provider.getId());
    }

    void setStore(MTStore store) {
        this.store.set(store);
    }

    void addDataType(AttributeDataType dataType) {
        dataTypes.put(dataType.getID(), dataType);
    }

    void removeDataType(AttributeDataType dataType) {
        dataTypes.remove(dataType.getID());
    }

    void addPresenter(AttributePresenter presenter) {
        presenters.add(presenter);
    }

    void removePresenter(AttributePresenter presenter) {
        presenters.remove(presenter);
    }

    void addImageExporter(ModelImageExporter exporter) {
        if ("image/png".equals(exporter.getMimeType())) {
            pngExporter.set(exporter);
        }
    }

    void removeImageExporter(ModelImageExporter exporter) {
        if ("image/png".equals(exporter.getMimeType())) {
            // Removing any PNG exporter clears the slot, whichever PNG exporter is current.
            pngExporter.set(null);
        }
    }

    void setListProvider(PublishListProvider listProvider) {
        this.listProvider.set(listProvider);
    }

    void addTranslationProvider(ReportTranslations translations) {
        translationProviders.add(translations);
    }

    void removeTranslationProvider(ReportTranslations translations) {
        translationProviders.remove(translations);
    }

}
