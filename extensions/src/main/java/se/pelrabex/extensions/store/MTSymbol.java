/*
 * Defines the full, editable form of a stored symbol. It adds owners, permissions, revisions,
 * plugin data and lookups to the header, and the lookups cover the models, documents, vertices and
 * edges the symbol takes part in. Every find method except findRevisions declares
 * MTAccessException. The revision methods create, change, lock and revert each return an
 * MTRevisionOperation. Several members are default methods whose only body throws
 * UnsupportedOperationException, so an implementation must override each of them it supports.
 */
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.server.ValueMap;

/**
 * A stored symbol: an object that can appear in several models.
 */
public interface MTSymbol extends MTSymbolHeader, MTHistoryEnabled {

    /**
     * A caller must know the implementation overrides this, because the default body fails at run
     * time with UnsupportedOperationException rather than at compile time; the same holds for the
     * other default members here.
     */
    default void addBreakdown(String uuid) {
        throw new UnsupportedOperationException();
    }

    default void addCategory(MTCategoryHeader categoryHeader) {
        throw new UnsupportedOperationException();
    }

    boolean canUserRead();

    /**
     * Returns an operation object rather than a result; createRevision, lockRevision and
     * revertToRevision have the same shape.
     */
    MTRevisionOperation changeRevision();

    MTPluginData createPluginData(MTDataProvider provider, String key);

    MTRevisionOperation createRevision();

    List<MTAttribute> findAttributes() throws MTAccessException;

    List<MTModel> findBreakdowns() throws MTAccessException;

    MTIterator<MTDocumentHeader> findDocumentHeaders() throws MTAccessException;

    List<Long> findDocumentIDs() throws MTAccessException;

    MTIterator<MTDocument> findDocuments() throws MTAccessException;

    List<Long> findEdgeIDs() throws MTAccessException;

    List<MTExtensionDocument> findExtensionDocuments(String provider) throws MTAccessException;

    Map<MTModelHeader, Boolean> findParticipatesInModels() throws MTAccessException;

    Collection<MTPluginData> findPluginData(MTDataProvider provider, String key) throws MTAccessException;

    List<Long> findResponsibleForDocumentIDs() throws MTAccessException;

    /**
     * Unlike the other find methods, this one declares no MTAccessException.
     */
    List<MTRevisionInfo> findRevisions();

    MTIterator<MTVertexHeader> findVertexHeaders() throws MTAccessException;

    MTIterator<MTVertex> findVertices() throws MTAccessException;

    default Collection<MTCategoryHeader> getCategories() {
        throw new UnsupportedOperationException();
    }

    MTUserHeader getCreatedBy();

    MTPermissionGroup getGroup();

    MTUserHeader getLastModifiedBy();

    MTUserHeader getOwner();

    MTPermissions getPermissions();

    MTPluginDataOperations getPluginDataBulkOperations();

    List<MTRevisionLogEntry> getRevisionLog();

    default MTStatusHeader getStatus() {
        throw new UnsupportedOperationException();
    }

    /**
     * @return the title in the language with the given ID; only stored symbols know it
     */
    default String getTitle(long languageID) {
        throw new UnsupportedOperationException();
    }

    boolean isPrefixLocked();

    boolean isTranslated();

    MTCompleteSymbol load();

    MTRevisionOperation lockRevision();

    default Long ownerVertexID() {
        throw new UnsupportedOperationException();
    }

    /**
     * Takes a handler for remote changes, where save on the header instead declares
     * MTRemoteChangeException.
     */
    void queueSave(MTRemoteChangeHandler exceptionHandler) throws MTAccessException;

    default void removeBreakdown(String uuid) {
        throw new UnsupportedOperationException();
    }

    default void removeCategory(MTCategoryHeader categoryHeader) {
        throw new UnsupportedOperationException();
    }

    void removeDocument(MTDocumentHeader document);

    default void removeOwnerVertexID() {
        throw new UnsupportedOperationException();
    }

    default Long restore() {
        throw new UnsupportedOperationException();
    }

    MTRevisionOperation revertToRevision(MTRevisionInfo rev);

    default void setAttribute(List<MTAttribute> attributes) {
        throw new UnsupportedOperationException();
    }

    /**
     * Replaces the breakdown list as a whole and is abstract, while the single-item addBreakdown
     * and removeBreakdown only throw unless overridden.
     */
    void setBreakdownUUIDs(Collection<String> models);

    void setGroup(MTPermissionGroup group);

    void setPermissions(int permission);

    void setPermissions(MTPermissions permissions);

    void setPrefix(String prefix);

    void setReferenceID(String referenceID);

    default void setStatus(MTStatusHeader statusHeader) {
        throw new UnsupportedOperationException();
    }

    /**
     * This form takes no language; the overload below names the language the title belongs to.
     */
    void setTitle(String title);

    void setTitle(MTLanguageHeader lang, String title);

    void setTranslated(MTLanguage lang, boolean translated);

    void setVariant(SymbolVariant variant);

    default ValueMap toValueMap() {
        throw new UnsupportedOperationException();
    }
}
