/*
 * Describes a loaded symbol that can be edited: its repository and extension documents, properties
 * by provider and name, plugin data, creation and change metadata, and its type. Five members have
 * defaults that throw UnsupportedOperationException until an implementation overrides them:
 * findConnectedDocuments, addDescription, addExtensionDocument, getConnectedDocumentIDs and
 * setUuid.
 */
package se.pelrabex.extensions.store;

import java.util.Date;
import java.util.List;
import java.util.Set;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A loaded symbol.
 */
public interface MTCompleteSymbol extends MTSymbol {

    /**
     * @return the documents connected to the symbol, from all document sources
     */
    default List<Document> findConnectedDocuments() {
        // A caller must be ready for UnsupportedOperationException here. getDocuments is the
        // abstract way to list repository documents.
        throw new UnsupportedOperationException();
    }

    /**
     * Throws unless overridden, matching the same default on MTCompleteModel.
     */
    default void addDescription(MTAttribute a) {
        throw new UnsupportedOperationException();
    }

    void addDocument(MTDocument document);

    /**
     * Extension documents can be read through getExtensionDocuments, but adding them throws unless
     * an implementation overrides this.
     */
    default void addExtensionDocument(MTExtensionDocument doc) {
        throw new UnsupportedOperationException();
    }

    MTCompleteSymbol copy();

    List<MTAttributeHeader> findAttributeHeaders() throws MTAccessException;

    /**
     * The default throws UnsupportedOperationException, as on MTCompleteModel.
     */
    default List<Document.DocumentID> getConnectedDocumentIDs() {
        throw new UnsupportedOperationException();
    }

    List<MTDocument> getDocuments();

    MTEditState getEditState();

    Set<String> getExtensionDocumentProviders();

    List<MTExtensionDocument> getExtensionDocuments(String provider);

    List<MTPluginDataOperations.Data> getNewPluginData();

    List<MTPluginDataOperations.Relation> getNewPluginRelations();

    Set<String> getPropertyKeys(String provider);

    Set<String> getPropertyProviders();

    String getRawTitle();

    boolean hasPluginData();

    void removeProperty(String provider, String name);

    void setCreated(Date date);

    void setCreatedBy(MTUserHeader user);

    void setLastModified(Date date);

    void setLastModifiedBy(MTUserHeader user);

    void setNewPluginData(List<MTPluginDataOperations.Data> data);

    void setNewPluginRelations(List<MTPluginDataOperations.Relation> relations);

    void setOwner(MTUserHeader owner);

    void setPrefixLocked(boolean locked);

    void setProperty(String provider, String name, String value);

    void setType(SymbolType type);

    /**
     * The default throws UnsupportedOperationException.
     */
    default void setUuid(String uuid) {
        throw new UnsupportedOperationException();
    }
}
