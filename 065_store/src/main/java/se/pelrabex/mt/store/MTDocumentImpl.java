/*
 * Client-side model of one document entity ("ExternalDocEntity"), with per-language titles and
 * contents, ownership, permissions, document types and provider properties, kept in sync with a
 * ValueMap that is exchanged with DocumentService. An instance is built in one of two ways: fresh,
 * with defaults taken from the store's current user, group, repository and languages, or from a
 * server ValueMap. A partial (non-full) map fills only the summary fields, and the setters and
 * several getters call assertFull to reject such instances. Setters record flags in changesMap and
 * pending type deltas in addedTypes/removedTypes. save, or the bulk path through
 * getBulkSaveValueMap and postBulkSave, sends toValueMap; postSave then takes the returned ID,
 * clears the deltas and overrides, and fires an added or changed event.
 */
package se.pelrabex.mt.store;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.DocumentService;
import se.pelrabex.mt.server.DocumentSource;
import se.pelrabex.mt.server.PluginDataService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.store.event.DocumentChangeEventImpl;

public class MTDocumentImpl extends AbstractMTImpl implements MTDocument, BulkSaveable {
    /**
     * Localized placeholder title given to every language of a new document; setTitle compares
     * against it to decide whether the document still has its untouched default title.
     */
    private static final ResourceBundle langBundle = ResourceBundle.getBundle("Strings");
    private static final String NEW_TITLE = langBundle.getString("MTDocumentImpl.newDocument");
    /**
     * Default content for new documents; setContent treats content still equal to this value as
     * unset and spreads the first real value to all languages.
     */
    private static final String NEW_CONTENT = "http://";
    
    /**
     * Backing map that toValueMap writes back into and returns, so the same instance travels to
     * the server on every save; its FULL or partial type decides which fields were loaded and
     * whether assertFull passes.
     */
    private ValueMap valueMap;
    private MTHistory history;
    
    /**
     * Zero means the document has not been saved yet: createPluginData refuses it, postSave fires
     * an added event instead of a changed one, and remove sets it back to zero.
     */
    private long id;
    private String uuid;
    /**
     * Language ID to an entry map holding "languageMapTitle", "languageMapContent" and
     * "languageMapTranslated"; a language without an entry reads as an empty title and content.
     */
    private Map<Long, Map<String, Object>> langMap;
    private DocumentSource source;
    private boolean copyOnPublish;
    private String ownerName;
    private MTUserImpl owner;
    private Date lastModified;    
    /**
     * Set only by setLastModified, sent under "updatedLastModified" on the next save and cleared
     * by postSave, so an explicit timestamp is sent once.
     */
    private Date overrideLastModified;
    private String lastModifiedByName;
    private MTUserImpl lastModifiedBy;
    /**
     * While true, save keeps the lastModifiedBy set through setLastModifiedBy instead of stamping
     * the current user; postSave resets it.
     */
    private boolean overrideLastModifiedBy = false;
    private Date created;
    private Date overrideCreated;
    private MTUserImpl createdBy;
    private MTPermissionGroup group;
    /**
     * Server-supplied list of maps keyed by language ID; when null, getTypeTitles builds titles
     * from documentTypes instead.
     */
    private List<Map> typeTitles;
    private boolean editable;
    private MTSymbolHeader responsible;
    private Collection<MTDocumentTypeHeader> documentTypes = new ArrayList<>();
    /**
     * Type IDs added or removed since the last save, sent to the server as deltas and cleared in
     * postSave; addDocumentType and removeDocumentType cancel each other, so an ID is never in
     * both sets.
     */
    private Collection<Long> addedTypes = new HashSet<>();
    private Collection<Long> removedTypes = new HashSet<>();
    private long repositoryID;  
    private MTPermissionsImpl permissions;
    private URL icon;
    private boolean showInPanel;
    private String prefix;
    private boolean prefixLocked;
    
    private Map<String, Map> properties = new HashMap<>(); // Key: Provider, Value: Map<prop name, prop value>
    /**
     * Change flags by number, handed to DocumentChangeEventImpl on save; each setter marks its own
     * number, and the show-in-panel and both prefix setters share 9.
     */
    private Map<Integer, Boolean> changesMap = new HashMap<>();
        
    /**
     * In-memory values keyed by provider UUID string; toValueMap does not write them, so they are
     * not saved with the document.
     */
    private Map<String, Object> pluginData = new HashMap<String, Object>();
    /**
     * Pending plugin data and relations stored here only through the public setters and read back
     * through the getters.
     */
    private List<MTPluginDataOperations.Data> newPluginData;
    private List<MTPluginDataOperations.Relation> newPluginRelations;
    
    MTDocumentImpl(MTStoreImpl store, String uuid) {
        super(store);

        // Validated before anything else so the rest of construction uses the checked UUID.
        uuid = validate(uuid);

        // A new document gets a FULL map so that its setters and full-only getters pass
        // assertFull; "hasPluginData" starts false for hasPluginData.
        valueMap = new ValueMap(ValueMap.Type.FULL, "ExternalDocEntity");
        valueMap.putBoolean("hasPluginData", false);
        
        this.uuid = uuid;
         
        langMap = new HashMap<>();
        
        // Seeds each current language with the placeholder title and content, marked untranslated,
        // which lets setTitle and setContent detect a never-edited document.
        for (MTLanguage lang : store.getCurrentLanguages()) {
            HashMap langMapEntry = new HashMap();
            langMapEntry.put("languageMapTitle", NEW_TITLE);
            langMapEntry.put("languageMapContent", NEW_CONTENT);
            langMapEntry.put("languageMapTranslated", Boolean.FALSE);

            langMap.put(lang.getID(), langMapEntry);
        }

        source = DocumentSource.URL;
        // The casts assume the store hands out MTUserImpl users; the same current user becomes
        // owner, creator and last modifier.
        owner = (MTUserImpl)store.getCurrentUser();
        ownerName = owner.getFullName();
        lastModified = new Date();
        lastModifiedBy = (MTUserImpl)store.getCurrentUser();
        lastModifiedByName = lastModifiedBy.getFullName();
        created = new Date();
        createdBy = (MTUserImpl)store.getCurrentUser();
        group = store.getCurrentPermissionGroup();
        // Permissions start as the current group's default permission bits.
        permissions = new MTPermissionsImpl(group.getPermissions());
        editable = true;
        // Binds the document to the repository active at creation; the find methods later refuse
        // to run under any other repository.
        repositoryID = store.getCurrentRepository().getID();
        // All change flags begin false, so the first change event reports only what was edited
        // after construction.
        initChanges();
        
        history = new MTHistoryImpl(store, "ExternalDocEntity", this);
    }

    MTDocumentImpl(MTStoreImpl store, ValueMap valueMap) {
        super(store);

        this.valueMap = valueMap;

        // Rejects maps for other entity types before reading any field.
        if (!"ExternalDocEntity".equals(valueMap.getEntityTypeName())) {
            throw new IllegalArgumentException(
                    "Wrong entity type name: " + valueMap.getEntityTypeName() +
                    ": Expected \"ExternalDocEntity\"");
        }
            
        // Summary fields are read for both full and partial maps.
        id = valueMap.getLong("id");
        uuid = valueMap.getString("uuid");
        langMap = valueMap.getMap("languageMap");
        source = valueMap.<DocumentSource>getEnum(DocumentSource.class, "documentSource");
        copyOnPublish = valueMap.getBoolean("copyOnPublish");
        showInPanel = valueMap.getBoolean("showInPanel");
        prefix = valueMap.getString("prefix");
        prefixLocked = valueMap.getBoolean("prefixLocked");
        ownerName = valueMap.getString("ownerName");
        lastModifiedByName = valueMap.getString("lastModifiedByName");
        lastModified = valueMap.getDate("lastModified");
        created = valueMap.getDate("created");
        typeTitles = valueMap.getList("typeTitles");
        editable = valueMap.getBoolean("_editable");
        repositoryID = valueMap.getLong("repositoryID");
        icon = stringToURL(valueMap.getString("icon"));
        
        // Only full maps carry users, group, properties, responsible, types and history; for a
        // partial map these fields stay null and the name getters fall back to ownerName and
        // lastModifiedByName.
        if (valueMap.isFull()) {
            owner = new MTUserImpl(getStore(), valueMap.getValueMap("owner"));
            lastModifiedBy = new MTUserImpl(getStore(), valueMap.getValueMap("lastModifiedBy"));
            createdBy = new MTUserImpl(getStore(), valueMap.getValueMap("createdBy"));
            group = (MTPermissionGroup)MTGroupImpl.create(store, valueMap.getValueMap("group"),
                MTGroupImpl.Type.PERMISSIONS);
            properties = valueMap.getMap("properties");
            ValueMap r = valueMap.getValueMap("responsible");
            
            if (r != null) {
                responsible = getStore().getSymbolStore().createSymbol(r);
            }
            
            List<ValueMap> l = valueMap.getList("documentTypes");
            
            if (l != null) {
                for (ValueMap vm : l) {
                    documentTypes.add(new MTDocumentTypeImpl(getStore(), vm));
                }
            }
            
            // Explicit per-document permissions win over the group default when the server sends
            // them.
            if (valueMap.containsKey("permissions")) {
                permissions = new MTPermissionsImpl(valueMap.getInteger("permissions"));
            } else {            
                permissions = new MTPermissionsImpl(group.getPermissions());
            }
            history = new MTHistoryImpl(store, "ExternalDocEntity", this, valueMap.getString("path"), valueMap.getBoolean("edited"));
        }
        
        // Runs after source and langMap are loaded, since the rewrite depends on both.
        convertOldImageFormat();
        
        initChanges();
    }

    /**
     * Synchronized like the mutating setters, so a save does not serialize a half-applied change.
     */
    synchronized ValueMap toValueMap() {
        valueMap.putLong("id", id);
        valueMap.putString("uuid", uuid);
        valueMap.putMap("languageMap", langMap);
        valueMap.putEnum("documentSource", source);
        valueMap.putBoolean("copyOnPublish", copyOnPublish);
        valueMap.putString("ownerName", ownerName);
        valueMap.putString("lastModifiedByName", lastModifiedByName);
        valueMap.putDate("lastModified", lastModified);
        // The override travels under a different key than "lastModified" so the server can tell an
        // explicit timestamp apart from the loaded one.
        valueMap.putDate("updatedLastModified", overrideLastModified);
        valueMap.putDate("created", created);
        valueMap.putDate("overrideCreated", overrideCreated);
        valueMap.putList("typeTitles", typeTitles);
        valueMap.putBoolean("_editable", editable);
        valueMap.putLong("repositoryID", repositoryID);
        valueMap.putInteger("permissions", permissions.getInt());
        valueMap.putBoolean("showInPanel", showInPanel);
        valueMap.putString("prefix", prefix);
        valueMap.putBoolean("prefixLocked", prefixLocked);
        // Icon is stored as its external string form, or null when unset.
        valueMap.putString("icon", urlToString(icon));
        
        // Object-valued fields are written only for full maps, mirroring what the loading
        // constructor reads.
        if (valueMap.isFull()) {
            valueMap.putValueMap("owner", owner.toValueMap());
            valueMap.putValueMap("lastModifiedBy", lastModifiedBy.toValueMap());
            valueMap.putValueMap("createdBy", createdBy.toValueMap());
            
            // A group that is not an MTGroupImpl is written as null.
            if (group instanceof MTGroupImpl) {
                valueMap.putValueMap("group", ((MTGroupImpl)group).toValueMap());
            } else {
                valueMap.putValueMap("group", null);
            }
            
            ValueMap r = null;
            
            // Known symbol implementations serialize themselves; any other responsible header
            // becomes a minimal OTHER map carrying only its ID, and null stays null.
            if (responsible instanceof MTSymbolImpl) {
                r = ((MTSymbolImpl)responsible).toValueMap();
            } else if (responsible instanceof MTCompleteSymbolImpl) {
                r = ((MTCompleteSymbolImpl)responsible).toValueMap();
            } else if (responsible != null) {
                r = new ValueMap(ValueMap.Type.OTHER, "responsible");
                r.putLong("id", responsible.getID());
            }
            
            valueMap.putValueMap("responsible", r);
            // Deltas are copied into new lists before the sets are cleared by postSave.
            valueMap.putList("addedTypes", new ArrayList<>(addedTypes));
            valueMap.putList("removedTypes", new ArrayList<>(removedTypes));
            valueMap.putMap("properties", properties);
        }

        return valueMap;
    }

    long getRepositoryID() {
        return repositoryID;
    }
    
    @Override
    public MTHistory getHistory() {
        return history;
    }

    /**
     * Identity is the UUID, compared against any MTDocumentHeader, so a header and a full document
     * for the same UUID are equal; hashCode uses the same UUID to stay consistent.
     */
    public boolean equals(Object obj) {
        if (obj instanceof MTDocumentHeader) {
            MTDocumentHeader other = (MTDocumentHeader)obj;
            return getUUID().equals(other.getUUID());
        } 
        
        return false;
    }
    
    public int hashCode() {
        return getUUID().hashCode();
    }
    
    @Override
    public Collection<MTDocumentTypeHeader> getDocumentTypes() {
        // Returns a copy, so callers cannot bypass addDocumentType and removeDocumentType and
        // their delta tracking.
        return new ArrayList<>(documentTypes);
    }
    
    @Override
    public Object getPluginData(MTDataProvider provider) {
        return pluginData.get(provider.getProviderUUID().toString());
    }
        
    @Override
    public void setPluginData(MTDataProvider provider, Object data) {
        pluginData.put(provider.getProviderUUID().toString(), data);
    }
        
    public URL getIcon() {
        if (icon == null) {
            try {
                // Falls back to a built-in empty-document icon; java.net.URL throws
                // MalformedURLException when no handler exists for the scheme, and then null is
                // returned.
                return new URL("icon:t16/document_empty.png");
            } catch (MalformedURLException ex) {
                return null;
            }
        } else {
            return icon;
        }
    }
    
    @Override
    public void setIcon(URL icon) {
        this.icon = icon;
        // Updates the backing map at once as well as the field, without setting a change flag.
        valueMap.putString("icon", urlToString(icon));
    }
    
    @Override
    public String getContent() {
        return getContent(getStore().getCurrentLanguage());
    }
    
    @Override
    public String getContent(MTLanguageHeader language) {
        // A language without an entry yields an empty string rather than null.
        Map<String, Object> langMapEntry = langMap.get(language.getID());
        
        return langMapEntry != null ? (String)langMapEntry.get("languageMapContent")
            : "";
    }
    
    @Override
    public String getContentSource() {
        return source.name();
    }
    
    @Override
    public String getLastModifiedByName() {
        // Prefers the live user object's current name; partial maps have no user object, so the
        // stored name is used.
        return lastModifiedBy == null ? lastModifiedByName :
            lastModifiedBy.getFullName();
    }
    
    @Override
    public String getOwnerName() {
        return owner == null ? ownerName :
            owner.getFullName();
    }
    
    @Override
    public String getTitle() {
        // Returns "..." when no store or current language is available instead of failing.
        if (getStore() != null && getStore().getCurrentLanguage() != null) {
            return  getTitle(getStore().getCurrentLanguage());
        } else {
            return "...";
        }
    }
    
    @Override
    public String getTitle(MTLanguageHeader language) {
        Map<String, Object> langMapEntry = langMap.get(language.getID());
        
        return langMapEntry != null ? (String)langMapEntry.get("languageMapTitle")
            : "";
    }
    
    @Override
    public long getID() {
        return id;
    }

    @Override
    public String getUUID() {
        return uuid;
    }
    
    @Override
    public Date getLastModified() {
        return lastModified;
    }

    @Override
    public Date getCreated() {
        return created;
    }

    @Override
    public boolean isCopyOnPublish() {
        return copyOnPublish;
    }

    @Override
    public List<String> getTypeTitles() {
        List<String> titles = new ArrayList<>();
        // Looks up the current language's ID in each type-title map; a type without a title for
        // that language contributes null to the list.
        long langID = getStore().getCurrentLanguage().getID();

        if (typeTitles != null) {
            for (Map map : typeTitles) {
                titles.add((String)map.get(langID));
            }
        } else {
            for (MTDocumentTypeHeader type : documentTypes) {
                titles.add(type.getTitle());
            }
        }
        
        return titles;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public MTDocument expand() throws MTAccessException {
        // A full instance is already complete; otherwise the document is fetched again by ID,
        // which needs an ID from a saved document.
        if (valueMap.isFull()) {
            return this;
        } else {
            return getStore().getDocumentStore().findDocument(getID());
        }
    }

    @Override
    public MTIterator<MTModelHeader> findModelHeaders() throws MTAccessException {
        // The services are queried with the current workspace, so a document from another
        // repository is refused with IllegalStateException instead of returning unrelated results.
        if (repositoryID != repoID()) {
            throw new IllegalStateException("The document does not belong to the current repository!");
        }

        try {
            // Both the header and full variants fetch the same ID list; the MTBatchIterator
            // subtype decides how much each element loads.
            List<Long> idList = service(DocumentService.class)
                .getModelsUsingDocument(workspaceID(), getID());
            
            return new MTBatchIterator.ModelHeaders(getStore(), idList);
        } catch (AccessDeniedException e) {
            throw new MTAccessException("Error loading model header iterator:", e);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }
    
    @Override
    public MTIterator<MTModel> findModels() throws MTAccessException {
        if (repositoryID != repoID()) {
            throw new IllegalStateException("The document does not belong to the current repository!");
        }

        try {
            List<Long> idList = service(DocumentService.class)
                .getModelsUsingDocument(workspaceID(), getID());
            
            return new MTBatchIterator.Models(getStore(), idList);
        } catch (AccessDeniedException e) {
            throw new MTAccessException("Error loading model iterator:", e);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public MTIterator<MTSymbolHeader> findSymbolHeaders() throws MTAccessException {
        if (repositoryID != repoID()) {
            throw new IllegalStateException("The document does not belong to the current repository!");
        }

        try {
            List<Long> idList = service(DocumentService.class)
                .getSymbolsUsingDocument(workspaceID(), getID());
            
            return new MTBatchIterator.SymbolHeaders(getStore(), idList);
        } catch (AccessDeniedException e) {
            throw new MTAccessException("Error loading symbol header iterator:", e);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }
    
    @Override
    public MTIterator<MTSymbol> findSymbols() throws MTAccessException {
        if (repositoryID != repoID()) {
            throw new IllegalStateException("The document does not belong to the current repository!");
        }

        try {
            List<Long> idList = service(DocumentService.class)
                .getSymbolsUsingDocument(workspaceID(), getID());
            
            return new MTBatchIterator.Symbols(getStore(), idList);
        } catch (AccessDeniedException e) {
            throw new MTAccessException("Error loading symbol iterator:", e);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }
    
    @Override
    public Collection<MTDocumentTypeHeader> findTypeHeaders() throws MTAccessException {
        try {
            List<MTDocumentTypeHeader> result = new ArrayList<MTDocumentTypeHeader>();

            // Asks the service on every call rather than reading the locally held documentTypes,
            // so unsaved type changes are not reflected.
            for (ValueMap vm : service(DocumentService.class).getTypeHeadersForDocument(getID())) {
                result.add(new MTDocumentTypeImpl(getStore(), vm));
            }

            return result;
        } catch (AccessDeniedException e) {
            throw new MTAccessException("Error loading document type headers:", e);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }
    
    @Override
    public Collection<MTDocumentType> findTypes() throws MTAccessException {
        try {
            List<MTDocumentType> result = new ArrayList<MTDocumentType>();

            for (ValueMap vm : service(DocumentService.class).getTypesForDocument(getID())) {
                result.add(new MTDocumentTypeImpl(getStore(), vm));
            }

            return result;
        } catch (AccessDeniedException e) {
            throw new MTAccessException("Error loading document types:", e);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }
    
    @Override
    public MTPluginData createPluginData(MTDataProvider provider, String key) {
        // The key is validated before the saved-document and provider checks.
        key = validate(key);
        
        if (getID() == 0) {
            throw new IllegalStateException("Trying to create plugin data for a document that has not been saved.");
        }
        
        if (provider == null) {
            throw new IllegalArgumentException("No data provider supplied.");
        }
        
        // The new object is only built locally here, tied to this document's ID and provider UUID;
        // the final true argument is passed to MTPluginDataImpl.
        MTPluginDataImpl newData = new MTPluginDataImpl(
            getStore(),
            provider.getProviderUUID().toString(),
            key, null, null,
            getID(),
            null, null, true);
        
        // Copies the document map's last-seen date onto the new data.
        newData.setLastSeenDate(valueMap.getLastSeenDate());
        
        return newData;
    }
    
    @Override
    public Collection<MTPluginData> findPluginData(MTDataProvider provider, String key)
    throws MTAccessException
    {
        try {
            List<MTPluginData> result = new ArrayList<MTPluginData>();
            // Results are wrapped with the requested provider's UUID rather than reading it back
            // from each map.
            List<ValueMap> valueMaps = service(PluginDataService.class)
                .getPluginDataForDocument(provider.getProviderUUID().toString(), key, getID());
            
            for (ValueMap map : valueMaps) {
                result.add(new MTPluginDataImpl(
                    getStore(),
                    provider.getProviderUUID().toString(),
                    map));
            }
            
            return result;
        } catch (AccessDeniedException e) {
            throw new MTAccessException("Error loading plugin data", e);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }
    
    @Override
    public boolean isTranslated() {
        // True only if every current language counts as translated; with no current languages it
        // returns true.
        for (MTLanguage l : getStore().getCurrentLanguages()) {
            if (!isTranslated(l)) {
                return false;
            }
        }

        return true;
    }   
    
    @Override
    public boolean isTranslated(MTLanguage lang) {
        Map<String, Object> langMapEntry = langMap.get(lang.getID());
        // The default language always counts as translated; any other language needs an entry
        // whose flag is Boolean.TRUE.
        return lang.isDefaultLanguage() ? true :
            langMapEntry != null && Boolean.TRUE.equals(langMapEntry.get("languageMapTranslated"));
    }
    
    @Override
    public boolean isShowInPanel() {
        return showInPanel;
    }
    
    @Override
    public String getPrefix() {
        // Blank or whitespace-only prefixes read as null.
        if (prefix != null && !prefix.trim().isEmpty()) {
            return prefix;
        } else {
            return null;
        }
    }
    
    @Override
    public boolean isPrefixLocked() {
        return prefixLocked;
    }
    
    @Override
    public void setShowInPanel(boolean showInPanel) {
        valueMap.assertFull();
        this.showInPanel = showInPanel;
        changesMap.put(9, true);
    }
    
    @Override
    public void setPrefix(String prefix) {
        prefix = validate(prefix);
        
        // While the prefix is locked the call is silently ignored, including the assertFull check.
        if (!isPrefixLocked()) {
            valueMap.assertFull();
            this.prefix = prefix != null && !prefix.trim().isEmpty() ? prefix : null;
            changesMap.put(9, true);
        }
    }
    
    @Override
    public void setPrefixLocked(boolean locked) {
        valueMap.assertFull();
        prefixLocked = locked;
        changesMap.put(9, true);
    }
    
    @Override
    public boolean canUserRead() {
        valueMap.assertFull();
        
        MTUser user = getStore().getCurrentUser();
        
        if (user == null || permissions == null ||
            getStore().getCurrentRepository() == null)
        {
            return false;
        }

        // && binds tighter than ||, so each permission bit is paired with its own membership test;
        // for example, group read with the user in the document's group grants read even when the
        // owner bit is off.
        return 
            user.isAdmin() ||
            permissions.isAllRead() ||
            permissions.isGroupRead() && user.getGroups().contains(getGroup().getUUID()) ||
            permissions.isOwnerRead() && getOwner().equals(user);
    }    
    
    @Override
    public boolean canUserWrite() {
        valueMap.assertFull();
        
        MTUser user = getStore().getCurrentUser();
        
        if (user == null || permissions == null ||
            getStore().getCurrentRepository() == null)
        {
            return false;
        }
        
        return
            user.isAdmin() ||
            permissions.isAllWrite() ||
            permissions.isGroupWrite() && user.getGroups().contains(getGroup().getUUID()) ||
            permissions.isOwnerWrite() && getOwner().equals(user);
    }

    @Override
    public MTPermissions getPermissions() {
        return permissions;
    }

    @Override
    public void setTranslated(MTLanguage lang, boolean translated) {
        // Creates an entry with empty title and content when the language has none, so the flag
        // can be stored; no change flag is set.
        Map<String, Object> langMapEntry = langMap.get(lang.getID());
        
        if (langMapEntry == null) {
            langMapEntry = new HashMap<>();
            langMapEntry.put("languageMapContent", "");
            langMapEntry.put("languageMapTitle", "");
            langMap.put(lang.getID(), langMapEntry);
        }

        langMapEntry.put("languageMapTranslated", translated);
    }

    @Override
    public synchronized void addDocumentType(MTDocumentTypeHeader type) {
        valueMap.assertFull();
        
        // The cast assumes an MTDocumentTypeImpl and fails with ClassCastException for any other
        // header type.
        if (((MTDocumentTypeImpl)type).getRepositoryID() != repositoryID) {
            throw new IllegalArgumentException("The document type does not belong " +
                    "to the same repository as the document.");
        }
        
        // Types are matched by ID, so an unsaved type with ID zero or below cannot be tracked.
        if (type.getID() <= 0) {
            throw new IllegalArgumentException("Cannot add a document type before " +
                    "it has been saved.");
        }
        
        // Adding a type that is already present by ID does nothing.
        for (MTDocumentTypeHeader existing : documentTypes) {
            if (existing.getID() == type.getID()) {
                return;
            }
        }
        
        documentTypes.add(type);
        
        // Re-adding a type removed since the last save only cancels that removal; for example,
        // remove type 5 then add type 5 leaves both delta sets empty and flag 7 untouched.
        if (!removedTypes.remove(type.getID())) {
            addedTypes.add(type.getID());
            changesMap.put(7, true);
        }
    }

    @Override
    public MTUserHeader getCreatedBy() {
        valueMap.assertFull();
        return createdBy;
    }

    @Override
    public MTPermissionGroup getGroup() {
        valueMap.assertFull();
        return group;
    }

    @Override
    public MTUserHeader getLastModifiedBy() {
        valueMap.assertFull();
        return lastModifiedBy;
    }

    @Override
    public MTUserHeader getOwner() {
        valueMap.assertFull();
        return owner;
    }
    
    @Override
    public MTSymbolHeader getResponsible() {
        return responsible;
    }
    
    @Override
    public void setResponsible(MTSymbolHeader responsible) {
        valueMap.assertFull();
        this.responsible = responsible;
    }

    /**
     * The server removal comes first; the event fires only when it succeeds, and afterwards the ID
     * is zero, so a later save is treated as a new document.
     */
    @Override
    public void remove() throws MTAccessException {
        try {
        
            service(DocumentService.class)
                .removeDocuments(repositoryID, idList(getID()));

            getStore().fireDocumentRemoved(this, getStore().getCurrentRepository());

            id = 0;
        } catch (AccessDeniedException e) {
            throw new MTAccessException("Error removing document:", e);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }   

    @Override
    public synchronized void removeDocumentType(MTDocumentTypeHeader type) {
        valueMap.assertFull();
        
        if (((MTDocumentTypeImpl)type).getRepositoryID() != repositoryID) {
            throw new IllegalArgumentException("The document type does not belong " + 
                    "to the same repository as the document.");
        }
        
        if (type.getID() <= 0) {
            throw new IllegalArgumentException("Cannot remove a document type before " +
                    "it has been saved.");
        }
        
        MTDocumentTypeHeader removedType = null;
        
        // Finds the held instance with the matching ID, which may be a different object from the
        // argument and is the one that must be removed from the list.
        for (MTDocumentTypeHeader existing : documentTypes) {
            if (existing.getID() == type.getID()) {
                removedType = existing;
            }
        }
        
        if (removedType == null) {
            return;
        }

        documentTypes.remove(removedType);
        
        // Symmetric with addDocumentType: removing a type added since the last save just drops the
        // pending add.
        if (!addedTypes.remove(type.getID())) {
            removedTypes.add(type.getID());
            changesMap.put(8, true);
        }
    }

    @Override
    public void save() throws MTAccessException {
        valueMap.assertFull();
        
        try {
            // Each save stamps the current user as last modifier unless setLastModifiedBy set one
            // explicitly since the last save.
            if (!overrideLastModifiedBy) {
                lastModifiedBy = (MTUserImpl)getStore().getCurrentUser();
            }

            // toValueMap runs before the call and postSave after, so deltas and overrides are
            // cleared only once the server accepted them.
            postSave(service(DocumentService.class).saveDocument(toValueMap()));
        } catch (AccessDeniedException e) {
            throw new MTAccessException("Error saving document:", e);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }
    
    @Override
    public void setLastModified(Date lastModified) {
        // Sets both the shown value and the one-shot override that the next save sends.
        this.lastModified = lastModified;
        overrideLastModified = lastModified;
    }

    @Override
    public void setContent(String content) {
        setContent(getStore().getCurrentLanguage(), content);
    }

    @Override
    public synchronized void setContent(MTLanguageHeader language, String content) {
        content = validate(content);
        valueMap.assertFull();

        // While the current language still holds the default content, the value goes to every
        // current language and the language argument is ignored; for example, a new document with
        // three languages gets the same content in all three.
        if (NEW_CONTENT.equals(getContent())) {
            for (MTLanguage lang : getStore().getCurrentLanguages()) {
                getLangMap(lang.getID()).put("languageMapContent", content);
            }
        } else {
            getLangMap(language.getID()).put("languageMapContent", content);
        }
        
        changesMap.put(1, true);
    }

    @Override
    public synchronized void setContentSource(String source) {
        source = validate(source);
        valueMap.assertFull();
        // Enum valueOf throws IllegalArgumentException for a name that is not a DocumentSource
        // constant.
        this.source = DocumentSource.valueOf(source);
        changesMap.put(2, true);
    }
    
    @Override
    public synchronized void setCopyOnPublish(boolean copyOnPublish) {
        valueMap.assertFull();
        this.copyOnPublish = copyOnPublish;
        changesMap.put(3, true);
    }
    
    @Override
    public void setCreated(Date created) {
        valueMap.assertFull();
        // Like setLastModified, keeps the new value and a one-shot override that postSave clears.
        this.created = created;
        overrideCreated = created;
    }

    @Override
    public void setCreatedBy(MTUserHeader user) {
        valueMap.assertFull();
        createdBy = (MTUserImpl)user;
    }

    @Override
    public synchronized void setGroup(MTPermissionGroup group) {
        valueMap.assertFull();
        this.group = group;
        // Changing the group resets permissions to that group's defaults, replacing any
        // per-document permissions.
        permissions = new MTPermissionsImpl(group.getPermissions());
        changesMap.put(4, true);
    }

    @Override
    public void setLastModifiedBy(MTUserHeader user) {
        valueMap.assertFull();
        lastModifiedBy = (MTUserImpl)user;
        overrideLastModifiedBy = true;
    }

    @Override
    public synchronized void setOwner(MTUserHeader user) {
        valueMap.assertFull();
        owner = (MTUserImpl)user;
        changesMap.put(5, true);
    }

    @Override
    public void setTitle(String title) {
        setTitle(getStore().getCurrentLanguage(), title);
    }

    @Override
    public synchronized void setTitle(MTLanguageHeader language, String title) {
        title = validate(title);
        valueMap.assertFull();
        
        // Same spreading rule as setContent, but keyed on the placeholder title of the current
        // language.
        if (NEW_TITLE.equals(getTitle())) {
            for (MTLanguage lang : getStore().getCurrentLanguages()) {
                getLangMap(lang.getID()).put("languageMapTitle", title);
            }
        } else {
            getLangMap(language.getID()).put("languageMapTitle", title);
        }
        
        changesMap.put(6, true);
    }
    
    /**
     * Creates and stores an empty entry for an unknown language, so the caller can put into it
     * directly; the other keys of that entry stay absent until set.
     */
    private Map<String, Object> getLangMap(long languageID) {
        Map<String, Object> langMapEntry = langMap.get(languageID);
        
        if (langMapEntry == null) {
            langMapEntry = new HashMap<>();
            langMap.put(languageID, langMapEntry);
        }
        
        return langMapEntry;
    }
    
    @Override
    public String getProperty(String provider, String name) {
        valueMap.assertFull();
        
        // properties holds raw maps, read here as provider-name maps from property name to value.
        Map<String,String> map = properties.get(provider);
        
        if (map == null) {
            return null;
        } else {
            return map.get(name);
        }
    }

    @Override
    public Set<String> getPropertyKeys(String provider) {
        valueMap.assertFull();
        
        Map<String,String> map = properties.get(provider);
        
        // Unknown providers yield an empty set; known ones yield a copy, so callers cannot edit
        // the stored keys.
        if (map == null) {
            return new HashSet<>();
        } else {
            return new HashSet<>(map.keySet());
        }
    }

    @Override
    public Set<String> getPropertyProviders() {
        valueMap.assertFull();
        return new HashSet<>(properties.keySet());
    }

    @Override
    public void setProperty(String provider, String name, String value) {
        valueMap.assertFull();
        // The provider's map is created on first use.
        getPropertyMap(validate(provider)).put(validate(name), validate(value));
    }
    
    @Override
    public void removeProperty(String provider, String name) {
        valueMap.assertFull();
        // Goes through getPropertyMap, so removing from an unknown provider leaves an empty map
        // for it, which then appears in getPropertyProviders.
        getPropertyMap(provider).remove(validate(name));
    }
    
    @Override
    public MTPluginDataOperations getPluginDataBulkOperations() {
        // Each call builds a new operations object bound to this document.
        return new MTPluginDataOperationsImpl(getStore(), this);
    }
    
    public List<MTPluginDataOperations.Data> getNewPluginData() {
        return newPluginData;
    }
    
    public void setNewPluginData(List<MTPluginDataOperations.Data> data) {
        newPluginData = data;
    }
    
    public List<MTPluginDataOperations.Relation> getNewPluginRelations() {
        return newPluginRelations;
    }
    
    public void setNewPluginRelations(List<MTPluginDataOperations.Relation> relations) {
        newPluginRelations = relations;
    }
    
    public boolean hasPluginData() {
        // Read from the backing map, so it reflects what the server last sent; a new document
        // reports false.
        return valueMap.getBoolean("hasPluginData");
    }
    
    @Override
    public ValueMap getBulkSaveValueMap() {
        // The bulk path serializes exactly as save does.
        return toValueMap();
    }
    
    @Override
    public void postBulkSave(BulkOperationResult result) {
        // The bulk result maps UUIDs to IDs, so this document's new ID is found by its UUID.
        postSave(result.getID(getUUID()));
    }
    
    private String urlToString(URL url) {
        return url == null ? null : url.toExternalForm();
    }
    
    private URL stringToURL(String urlString) {
        try {
            // A stored icon string that is not a valid URL is read as null.
            return urlString == null ? null : new URL(urlString);
        } catch (MalformedURLException ex) {
            return null;
        }
    }
    
    private void postSave(Long newID) {
        // Captured before the ID is updated, since the new ID decides nothing about whether this
        // save created the document.
        boolean wasNew = id == 0;
        
        // A null result keeps the current ID.
        if (newID != null) {
            id = newID;
        }
        
        addedTypes.clear();
        removedTypes.clear();
        overrideLastModified = null;
        overrideCreated = null;
        overrideLastModifiedBy = false;
        
        if (wasNew) {
            getStore().fireDocumentAdded(this, getStore().getCurrentRepository());
        } else {
            // The event is built from the current flags, and the flags are cleared afterwards.
            DocumentChangeEventImpl event = new DocumentChangeEventImpl(
                getStore().getCurrentRepository(),
                this,
                changesMap);
            
            changesMap.clear();
            getStore().fireDocumentChanged(event);
        }
    }
    
    private Map<String, String> getPropertyMap(String provider) {
        Map<String, String> map = (Map<String, String>)
            properties.get(provider);
        
        if (map == null) {
            map = new HashMap<>();
            properties.put(provider, map);
        }
        
        return map;
    }
    
    private synchronized void initChanges() {
        // Seeds flags 1 to 9 with false so the change event has an entry for each number, edited
        // or not.
        changesMap.put(1, false);
        changesMap.put(2, false);
        changesMap.put(3, false);
        changesMap.put(7, false);
        changesMap.put(8, false);
        changesMap.put(4, false);
        changesMap.put(5, false);
        changesMap.put(6, false);
        changesMap.put(9, false);
    }

    private void convertOldImageFormat() {
        if (source == DocumentSource.MANAGED && langMap != null) {
            for (Long key : langMap.keySet()) {
                Map<String, Object> entry = langMap.get(key);
                
                if (entry != null) {
                    String content = (String)entry.get("languageMapContent");
                    
                    if (content != null) {
                        entry.put("languageMapContent",
                            content.replace("dbimage://", "mt:image/"));
                    }
                }
            }
        }
    }
}
