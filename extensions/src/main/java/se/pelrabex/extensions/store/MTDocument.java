/*
 * Describes a repository document in full. It carries content and titles per language, document
 * types, owner, group and permissions, the models and symbols it links to, properties, plugin data
 * and translation flags. It extends the header with setters and save(), which declares
 * MTAccessException, and adds history through MTHistoryEnabled. Two members bridge to the
 * documents package: setResponsible(DocumentSymbol) casts the value to a symbol header, and the
 * static cast asks DocumentBridge whether a Document is backed by a repository document.
 */
package se.pelrabex.extensions.store;

import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSymbol;
import se.pelrabex.extensions.store.plugin.MTDataProvider;

/**
 * A document stored in a repository.
 */
public interface MTDocument extends MTDocumentHeader, MTHistoryEnabled {

    /**
     * Types are added and removed one at a time. getDocumentTypes returns what is held, while
     * findTypes and findTypeHeaders may throw MTAccessException.
     */
    void addDocumentType(MTDocumentTypeHeader type);

    boolean canUserRead();

    boolean canUserWrite();

    MTPluginData createPluginData(MTDataProvider provider, String key);

    /**
     * These find methods return MTIterator, so a caller walks them incrementally and can dispose
     * of them.
     */
    MTIterator<MTModelHeader> findModelHeaders() throws MTAccessException;

    MTIterator<MTModel> findModels() throws MTAccessException;

    Collection<MTPluginData> findPluginData(MTDataProvider provider, String key) throws MTAccessException;

    MTIterator<MTSymbolHeader> findSymbolHeaders() throws MTAccessException;

    MTIterator<MTSymbol> findSymbols() throws MTAccessException;

    Collection<MTDocumentTypeHeader> findTypeHeaders() throws MTAccessException;

    Collection<MTDocumentType> findTypes() throws MTAccessException;

    /**
     * Takes a language, unlike the no-argument getContent inherited from MTDocumentHeader.
     */
    String getContent(MTLanguageHeader language);

    MTUserHeader getCreatedBy();

    Collection<MTDocumentTypeHeader> getDocumentTypes();

    MTPermissionGroup getGroup();

    MTUserHeader getLastModifiedBy();

    List<MTPluginDataOperations.Data> getNewPluginData();

    List<MTPluginDataOperations.Relation> getNewPluginRelations();

    MTUserHeader getOwner();

    MTPermissions getPermissions();

    Object getPluginData(MTDataProvider provider);

    MTPluginDataOperations getPluginDataBulkOperations();

    String getProperty(String provider, String name);

    Set<String> getPropertyKeys(String provider);

    Set<String> getPropertyProviders();

    MTSymbolHeader getResponsible();

    List<String> getTypeTitles();

    boolean hasPluginData();


    boolean isEditable();

    boolean isPrefixLocked();

    boolean isTranslated();

    /**
     * Takes a full MTLanguage, and pairs with setTranslated, which takes the same type.
     */
    boolean isTranslated(MTLanguage lang);

    void removeDocumentType(MTDocumentTypeHeader type);

    void removeProperty(String provider, String name);

    /**
     * Declares MTAccessException, so a failed save reaches the caller.
     */
    void save() throws MTAccessException;

    void setContent(String content);

    /**
     * Sets content for one language. The one-argument overload takes no language.
     */
    void setContent(MTLanguageHeader language, String content);

    void setContentSource(String source);

    void setCopyOnPublish(boolean copyOnPublish);

    void setCreated(Date created);

    void setCreatedBy(MTUserHeader user);

    void setGroup(MTPermissionGroup group);

    void setIcon(URL icon);

    void setLastModified(Date lastModified);

    void setLastModifiedBy(MTUserHeader user);

    void setNewPluginData(List<MTPluginDataOperations.Data> data);

    void setNewPluginRelations(List<MTPluginDataOperations.Relation> relations);

    void setOwner(MTUserHeader user);

    void setPluginData(MTDataProvider provider, Object data);

    void setPrefix(String prefix);

    void setPrefixLocked(boolean locked);

    void setProperty(String provider, String name, String value);

    void setResponsible(MTSymbolHeader responsible);

    /**
     * Sets the responsible from a document's metadata value, which holds a symbol header.
     */
    default void setResponsible(DocumentSymbol responsible) {
        // Relies on the value also being an MTSymbolHeader. Any other DocumentSymbol fails with
        // ClassCastException, while null passes through unchanged.
        setResponsible((MTSymbolHeader) responsible);
    }

    void setShowInPanel(boolean showInPanel);

    void setTitle(String title);

    void setTitle(MTLanguageHeader language, String title);

    void setTranslated(MTLanguage lang, boolean translated);

    /**
     * The default throws UnsupportedOperationException.
     */
    default void setUuid(String uuid) {
        throw new UnsupportedOperationException();
    }

    /**
     * The repository document behind a document of the repository's own document
     * source, if the document is one.
     */
    static Optional<MTDocument> cast(Document document) {
        // Is static on the interface, so it is called as MTDocument.cast(document) and not on an
        // instance. An empty Optional is the answer for other sources.
        return DocumentBridge.asMTDocument(document);
    }
}
