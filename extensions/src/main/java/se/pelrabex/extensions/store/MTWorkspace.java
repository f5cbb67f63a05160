/*
 * Defines a workspace over its models and symbols: it creates models, symbols, plugin data and
 * queries, finds models and symbols by UUID, prefix or name, and offers bulk operations,
 * replacement and restore. Lookups by UUID and the header and ID listings declare
 * MTAccessException; the name searches, findModelByPrefix and findRelationships do not.
 */
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A workspace of a repository, holding its models and symbols.
 */
public interface MTWorkspace extends MTWorkspaceHeader {

    MTCompleteModel createModel(ModelType modelType, String uuid);

    MTPluginData createPluginData(MTDataProvider provider, String key);

    MTQuery createQuery();

    /**
     * Builds the query from a DOM element, as opposed to the no-argument overload.
     */
    MTQuery createQuery(Element queryElement);

    MTCompleteSymbol createSymbol(SymbolVariant variant, String uuid);

    MTModel findModel(String uuid) throws MTAccessException;

    MTModel findModelByPrefix(String prefix);

    MTIterator<MTModelHeader> findModelHeaders() throws MTAccessException;

    MTIterator<MTModelHeader> findModelHeadersByUUID(List<String> uuidList) throws MTAccessException;

    List<Long> findModelIDs() throws MTAccessException;

    List<String> findModelUUIDs() throws MTAccessException;

    /**
     * Returns IDs only, searched in the given languages; the two flags set exact matching and case
     * sensitivity.
     */
    List<Long> findModelsByName(String searchString, Collection<? extends MTLanguage> searchedLanguages, boolean exactMatch, boolean caseSensitive);

    /**
     * Returns one map per result, with string keys, for the given symbols within the given models,
     * language and layer types.
     */
    List<Map<String, Object>> findRelationships(Collection<Long> symbolIDs, Collection<Long> searchModelsID, MTLanguage language, Collection<? extends MTLayerTypeHeader> includedLayers);

    Map<String, String> findRemovedEntities();

    MTSymbol findSymbol(String uuid) throws MTAccessException;

    MTIterator<MTSymbolHeader> findSymbolHeaders() throws MTAccessException;

    List<String> findSymbolUUIDs() throws MTAccessException;

    List<Long> findSymbolsByName(String searchString, Collection<? extends MTLanguage> searchedLanguages, boolean exactMatch, boolean caseSensitive);

    MTBulkOperations getBulkOperations();

    String getConfiguration();

    MTPluginDataOperations getPluginDataBulkOperations();

    boolean isLocked();

    /**
     * Replaces every document in the collection with a single target; replaceSymbols does the same
     * for symbols, and both declare MTRemoteChangeException.
     */
    void replaceDocuments(Collection<MTDocumentHeader> documentsToReplace, MTDocumentHeader replaceWith) throws MTRemoteChangeException;

    void replaceSymbols(Collection<MTSymbolHeader> symbolsToReplace, MTSymbolHeader replaceWith) throws MTRemoteChangeException;

    Long restoreSymbol(String uuid);
}
