/*
 * Defines the summary view of a stored symbol, extending MTDataObject and DocumentSymbol with its
 * type, variant, titles, attributes, breakdown model UUIDs and plugin data. expand returns the
 * full MTSymbol when the summary is not enough. lock, releaseLock, save and remove carry the
 * editing cycle and declare MTAccessException and MTRemoteChangeException. The four document
 * connect and disconnect overloads default to UnsupportedOperationException.
 */
package se.pelrabex.extensions.store;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSymbol;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * The summary of a stored symbol, as loaded for lists.
 */
public interface MTSymbolHeader extends MTDataObject, DocumentSymbol {

    boolean canUserWrite();

    default void connectDocument(Document.DocumentID id) {
        throw new UnsupportedOperationException();
    }

    default void connectDocument(Document document) {
        throw new UnsupportedOperationException();
    }

    default void disconnectDocument(Document.DocumentID id) {
        throw new UnsupportedOperationException();
    }

    default void disconnectDocument(Document document) {
        throw new UnsupportedOperationException();
    }

    MTSymbol expand() throws MTAccessException;

    MTAttribute findAttributeByType(String typeUUID) throws MTAccessException;

    List<MTModelHeader> findBreakdownHeaders() throws MTAccessException;

    Map<Long, Boolean> findParticipatesInModelIDs() throws MTAccessException;

    /**
     * Declares IllegalArgumentException, so a caller passing an attribute type must be ready for
     * it to be refused.
     */
    MTAttribute getAttribute(MTAttributeTypeHeader type) throws IllegalArgumentException;

    /**
     * Returns the attributes that pass the given filter, with no access exception declared, unlike
     * findAttributeByType.
     */
    List<MTAttribute> getAttributes(Predicate<MTAttribute> predicate);

    Collection<String> getBreakdownUUIDs();

    String getGroupTitle();

    String getOwnerName();

    <T> T getPluginData(MTDataProvider provider);

    String getProperty(String provider, String name);

    String getRawTitle(MTLanguageHeader lang);

    String getReferenceID();

    MTRevisionInfo getRevision();

    SymbolType getType();

    String getTypeID();

    SymbolVariant getVariant();

    boolean isTranslated(MTLanguage lang);

    void lock() throws MTAccessException, MTRemoteChangeException;

    void releaseLock();

    boolean remove() throws MTAccessException, MTRemoteChangeException;

    void save() throws MTAccessException, MTRemoteChangeException;

    void setPluginData(MTDataProvider provider, Object data);
}
