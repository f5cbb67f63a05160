package se.pelrabex.mt.store;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.DocumentService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;

/**
 * Implementation of MTDocumentType.
 *
 */
public class MTDocumentTypeImpl extends AbstractMTImpl implements MTDocumentType, BulkSaveable {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("Strings");
    /**
     * Placeholder title given to every language of a new document type. setTitle compares the
     * current-language title against it to decide whether to write one language or all of them.
     */
    private static final String NEW_TITLE = langBundle.getString("MTDocumentTypeImpl.newDocumentType");

    private ValueMap valueMap;
    private MTHistory history;

    private long id;

    private String uuid;

    private Date lastModified;
    private Date overrideLastModified;

   private Map<Long, Map<String, Object>> langMap;

    private long repositoryID;



    /**
     * Creates a new MTDocumentType. This method is for internal use only.
     *
     * @param store      the store to which the document type should belong
     * @param uuid       the UUID of the document type
     * @param repositoryID ID of repository to which this document type belongs
     */
    MTDocumentTypeImpl(MTStoreImpl store, String uuid, long repositoryID) {
        super(store);
        uuid = validate(uuid);
        // Created as FULL so that setTitle, setTranslated and save, which all call assertFull,
        // work on a new instance without calling expand first.
        this.valueMap = new ValueMap(ValueMap.Type.FULL, "DocumentTypeEntity");
        this.uuid = uuid;
        // id stays 0 here. postSave treats id 0 as "not yet stored" and fires the added event on
        // the first save.
        lastModified = new Date();


        // Every current language starts with the placeholder title, not yet translated
        langMap = new HashMap<Long, Map<String, Object>>();
        // Seeds only the languages current at construction time. Languages added later get an
        // entry lazily through getLangMap or setTranslated.
        for (MTLanguage lang : store.getCurrentLanguages()) {
            Map<String, Object> langData = new HashMap<String, Object>();
            langData.put("languageMapTitle", NEW_TITLE);
            langData.put("languageMapTranslated", false);
            langMap.put(lang.getID(), langData);
        }

        this.repositoryID = repositoryID;

        history = new MTHistoryImpl(store, "DocumentTypeEntity", this);
    }

    /**
     * Creates a proxy for a document type value map returned by a
     * document service method.
     *
     * @param valueMap  a document type value map
     * @param store     the store to which the document type should belong
     */
    MTDocumentTypeImpl(MTStoreImpl store, ValueMap valueMap) {
        super(store);
        this.valueMap = valueMap;
        // Checked before any field is read, so a map of another entity type fails here rather than
        // with odd values.
        if (!"DocumentTypeEntity".equals(valueMap.getEntityTypeName())) {
            throw new IllegalArgumentException("Wrong entity type name: " + valueMap.getEntityTypeName()
                    + ": Expected \"DocumentTypeEntity\"");
        }
        id = valueMap.getLong("id");
        uuid = valueMap.getString("uuid");
        lastModified = valueMap.getDate("lastModified");
        langMap = valueMap.getMap("languageMap");
        repositoryID = valueMap.getLong("repositoryID");

        history = new MTHistoryImpl(store, "DocumentTypeEntity", this, valueMap.getString("path"), valueMap.getBoolean("edited"));
    }


    /**
     * Returns the ID of the repository which this document type belongs to.
     *
     * @return the repository ID
     */
    long getRepositoryID() {
        return repositoryID;
    }

    /**
     * Converts the document type value map to a value map that can be
     * sent to the database.
     *
     * @return the value map
     */
    ValueMap toValueMap() {
        // Writes the fields back into the same valueMap instance and returns it. save and
        // getBulkSaveValueMap therefore send identical content.
        valueMap.putLong("id", id);
        valueMap.putString("uuid", uuid);
        valueMap.putDate("lastModified", lastModified);
        // Null unless setLastModified was called since the last save, because postSave clears it.
        valueMap.putDate("updatedLastModified", overrideLastModified);
        valueMap.putMap("languageMap", langMap);
        valueMap.putLong("repositoryID", repositoryID);
        return valueMap;
    }

    public MTHistory getHistory() {
        return history;
    }

    // MTDocumentTypeHeader methods
    /**
     * Return last modified time for this document type
     */
    public Date getLastModified() {
        return lastModified;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is the UUID alone. Any MTDocumentTypeHeader with the same UUID is equal,
        // whatever its id or title, and hashCode matches this.
        if (obj instanceof MTDocumentTypeHeader) {
            MTDocumentTypeHeader other = (MTDocumentTypeHeader) obj;
            return getUUID().equals(other.getUUID());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getUUID().hashCode();
    }

   /**
    * Returns the document type ID.
    *
    * @return the document type id
    */
    @Override
    public long getID() {
        return id;
    }

    /**
     * Returns the title for this document type.
     *
     * @return the document type title
     */
    public String getTitle() {
        return getTitle(getStore().getCurrentLanguage());
    }

    /**
     * Returns the document type title (translation) for the specified
     * language.
     *
     * @param lang the language
     * @return     the document type title for the specified language
     */
    public String getTitle(MTLanguageHeader lang) {
        if (lang == null) {
            throw new IllegalArgumentException("lang can not be null");
        }
        // getLangMap adds an entry for an unknown language. Reading a title can therefore grow
        // langMap and return null, because the new entry has no title.
        return (String) getLangMap(lang.getID()).get("languageMapTitle");
    }

    /**
     * Returns the UUID of this document type.
     *
     * @return the UUID of this document type
     */
    @Override
    public String getUUID() {
        return uuid;
    }

    /**
     * Expands this document type and returns itself.
     *
     * @return this expanded document type
     */
    public MTDocumentType expand() throws MTAccessException {
        // Only marks the map FULL; it fetches no data.
        valueMap.setType(ValueMap.Type.FULL);
        return this;
    }

    /**
     * Removes this document type. This document type then will be
     * invalid for future operation.
     *
     * @throws MTAccessException if the user does not have permission
     *                           to remove the document type
     */
    public void remove() throws MTAccessException {
        try {
            // The removed event fires only after the service call succeeds. id is then reset to 0,
            // so a later save is treated as new and fires the added event again.
            service(DocumentService.class).removeDocumentTypes(repositoryID, idList(getID()));
            getStore().fireDocumentTypeRemoved(this, getStore().getCurrentRepository());
            id = 0;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error removing document type:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Saves this document type value map. The value map must be set to type
     * ValueMap.Type.FULL. This method should not be used if the object is
     * saved with a bulk save operation.
     *
     * @throws MTAccessException if the user does not have permission
     *                           to save the document type
     */
    public void save() throws MTAccessException {
        // Fails before any service call if the map is not FULL.
        valueMap.assertFull();
        try {
            postSave(service(DocumentService.class).saveDocumentType(toValueMap()));
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error saving document type:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Sets both fields. The override is sent as "updatedLastModified" on the next save only.
     */
    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
        this.overrideLastModified = lastModified;
    }

    /**
     * Sets the title for this document type.
     */
    public void setTitle(String title) {
        setTitle(getStore().getCurrentLanguage(), title);
    }

    /**
     * Sets the document type title (translation) for the specified
     * language.
     *
     * @param language the language
     * @param title    new document type title
     */
    public void setTitle(MTLanguageHeader language, String title) {
        title = validate(title);
        valueMap.assertFull();
        // The test reads the title in the current language, not in the given one. While that title
        // is still the placeholder, the new title goes to every current language. Example: a new
        // type with languages 1 and 2, setTitle(lang 2, "Form") sets both to "Form".
        if (NEW_TITLE.equals(getTitle())) {
            //Sets title for *all* languages

            for (MTLanguage lang : getStore().getCurrentLanguages()) {
                getLangMap(lang.getID()).put("languageMapTitle", title);
            }
        } else {
            getLangMap(language.getID()).put("languageMapTitle", title);
        }
    }

    /**
     * Lazily created entries get translated=false but no title key, unlike the constructor, which
     * sets both.
     */
    private Map<String, Object> getLangMap(long languageID) {
        Map<String, Object> langData = langMap.get(languageID);
        if (langData == null) {
            langData = new HashMap<String, Object>();
            langData.put("languageMapTranslated", false);
            langMap.put(languageID, langData);
        }
        return langData;
    }

    /**
     * Sets whether this document type title has been translated to the
     * specified language.
     *
     * @param language   the language.
     * @param translated <code>true</code> if the document type title has
     *                   been translated, <code>false</code> otherwise.
     * @see MTDocumentType#isTranslated(MTLanguageHeader)
     */
    public void setTranslated(MTLanguageHeader language, boolean translated) {
        valueMap.assertFull();
        // Unlike getLangMap, a missing entry is created with an empty title instead of no title.
        Map<String, Object> langData = langMap.get(language.getID());
        if (langData == null) {
            langData = new HashMap<String, Object>();
            langData.put("languageMapTitle", "");
            langMap.put(language.getID(), langData);
        }
        langData.put("languageMapTranslated", translated);
    }

    /**
     * Returns whether this document type has been translated to the
     * specified language.
     *
     * @param lang  the language.
     * @return      <code>true</code> if the document type has been translated
     *              to the specified language, <code>false</code> otherwise.
     * @see MTDocumentType#setTranslated(MTLanguageHeader, boolean)
     */
    public boolean isTranslated(MTLanguageHeader lang) {
        // all document types are translated to the default language
        return !lang.isDefaultLanguage()
                ? (Boolean) getLangMap(lang.getID()).get("languageMapTranslated")
                : true;
    }

    // The following methods support bulk saving.
    
    /**
     * Returns the value map to be used in the bulk operation.
     *
     * @return value map for bulk operation
     */
    @Override
    public ValueMap getBulkSaveValueMap() {
        return toValueMap();
    }

    /**
     * Called after a successful bulk save operation on this document type.
     *
     * @param result      result of the bulk operation
     */
    @Override
    public void postBulkSave(BulkOperationResult result) {
        // The bulk result is keyed by UUID. A null ID leaves id unchanged.
        postSave(result.getID(getUUID()));
    }

    private void postSave(Long newID) {
        // Captured before id is overwritten. Otherwise a first save would look like an update and
        // the added event would never fire.
        boolean wasNew = id == 0;
        if (newID != null ) {
            id = newID;
        }
        // Clears the override so later saves do not resend an old timestamp.
        overrideLastModified = null;
        if (wasNew) {
            getStore().fireDocumentTypeAdded(this, getStore().getCurrentRepository());
        }        
    }
}
