/*
 * Declares the hooks a plug-in implements to keep data of its own with symbols, documents and
 * models. It creates or loads that data from the stored MTPluginData, reports whether an object
 * has any, and follows vertices and edges being added or removed. It also rewrites its text or
 * binary data when content moves from one language to another. Providers are told apart by
 * getProviderUUID.
 */
package se.pelrabex.extensions.store.plugin;

import java.util.Collection;
import java.util.UUID;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTStore;

/**
 * A plug-in that keeps its own data with models, symbols and documents.
 */
public interface MTDataProvider {

    /**
     * The default does nothing, so a provider that keeps no symbol data need not override it; an
     * override may throw MTRemoteChangeException.
     */
    default void copySymbolData(MTCompleteSymbol source, MTCompleteSymbol target) throws MTRemoteChangeException {
    }

    /**
     * Each of the three overloads gets the plug-in data already stored for the object in existing
     * and returns the provider's own object for it, typed only as Object.
     */
    Object createOrLoadData(MTStore store, MTCompleteSymbol symbol, Collection<MTPluginData> existing);

    Object createOrLoadData(MTStore store, MTDocument document, Collection<MTPluginData> existing);

    Object createOrLoadData(MTStore store, MTCompleteModel model, Collection<MTPluginData> existing);

    void edgeAdded(MTCompleteEdge edge);

    void edgeRemoved(MTCompleteEdge edge);

    UUID getProviderUUID();

    boolean hasData(MTCompleteSymbol symbol);

    boolean hasData(MTDocument document);

    boolean hasData(MTCompleteModel model);

    void imported();

    /**
     * The binary and text variants take the same data and the UUID strings of the source and
     * target language, and return the content in its new form.
     */
    byte[] replaceBinaryData(MTPluginDataOperations.Data data, String fromLangUUID, String toLangUUID);

    String replaceTextData(MTPluginDataOperations.Data data, String fromLangUUID, String toLangUUID);

    void vertexAdded(MTCompleteVertex vertex);

    void vertexRemoved(MTCompleteVertex vertex);
}
