/*
 * Client-side model object of the store. It is built either blank, for the current user,
 * languages, group and repository, or from a server value map that may be full or header-only, and
 * that choice decides which fields are loaded and which accessors pass assertFull. Setters change
 * fields and queue document operations and attribute changes. save or a bulk save writes the
 * fields back into the same value map through prepareSave and toValueMap and sends it; postSave
 * then takes the returned ID, drops the pending changes that were sent and fires model-store
 * events. Finder methods query the services afresh on each call and wrap service access and
 * connection failures in MTAccessException and MTConnectException.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeHeader;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTLayer;
import se.pelrabex.extensions.store.MTLayerHeader;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVertex;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.CollectionOperation;
import se.pelrabex.mt.server.DocumentService;
import se.pelrabex.mt.server.EdgeService;
import se.pelrabex.mt.server.HistoryService;
import se.pelrabex.mt.server.LayerService;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.ModelService;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.PluginDataService;
import se.pelrabex.mt.server.RevisionService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.SymbolService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.VertexService;
import se.pelrabex.mt.store.event.ModelChangeEventImpl;

/**
 * Implementation of a MTModel
 */
public class MTModelImpl extends AbstractMTImpl implements MTModel, MTModelInternal, BulkSaveable {

    private static final Logger LOG = Logger.getLogger(MTModelImpl.class.getName());

    static private final ResourceBundle langBundle = ResourceBundle.getBundle("Strings");
    /**
     * Placeholder title given to every current language of a new model; setTitle compares the
     * current title with it to decide whether to set all languages at once.
     */
    static private final String NEW_TITLE = langBundle.getString("MTModelImpl.newModel");

    /**
     * The value map this model was built from or created with. toValueMap writes the fields back
     * into this same instance, and its isFull flag decides which fields exist and which methods
     * pass assertFull.
     */
    private ValueMap valueMap;
    /**
     * Zero until the first save returns an ID; getID() == 0 marks an unsaved model in
     * createPluginData and postSave.
     */
    private long id;
    private String uuid;
    /**
     * Language ID to an entry holding languageMapTitle and languageMapTranslated; entries loaded
     * from a value map must carry the translated key.
     */
    private Map<Long, Map<String, Object>> langMap;
    private String modelType;
    private String referenceID;
    private String prefix;
    private boolean prefixLocked;
    private boolean editable;
    private boolean revisionLocked;
    private boolean notify;
    private String ownerName;
    private String groupName;
    private String lastModifiedByName;
    private MTHistory history;
    private MTUserImpl owner;
    private MTPermissionGroup group;
    private Date lastModified;
    private MTUserImpl lastModifiedBy;
    private Date created;
    private MTUserImpl createdBy;
    private boolean lockedForEditing;
    /**
     * Stored zero-based; getRevision reports it plus one.
     */
    private int revision;
    private WorkflowState workflowState = WorkflowState.EDITABLE;
    private List<MTRevisionLogEntry> revisionLog = new ArrayList<>();
    private MTPermissionsImpl permissions;
    private Integer parentRevision;
    /**
     * Queued connect and disconnect operations, sent with the next save and cleared by postSave.
     */
    private List<CollectionOperation> documentOperations = new ArrayList<>();
    /**
     * Attribute UUID to its serialized value map, pending the next save; filled by
     * updatedAttribute and emptied of the sent entries by postSave.
     */
    private Map<String, ValueMap> updatedAttributes = new HashMap<>();
    /**
     * IDs of attributes removed since the last save, each kept once.
     */
    private List<Long> removedAttributes = new ArrayList<>();
    private long repositoryID;
    /**
     * Provider name to a map of property name to value; updatedProperties receives the same writes
     * through setProperty.
     */
    private Map<String, Map> properties = new HashMap<>();
    private Map<String, Map> updatedProperties = new HashMap<>();
    /**
     * Per-provider data keyed by the provider UUID as a string; held in memory only, as toValueMap
     * does not write it.
     */
    private Map<String, Object> pluginData = new HashMap<>();
    /**
     * Removed entity UUID to its history path, loaded from the removalHistory list of a full value
     * map.
     */
    private Map<String, String> removalHistory = new HashMap<>();
    /**
     * Set by setLastModifiedBy so that prepareSave keeps the chosen user instead of the current
     * one; postSave resets it.
     */
    private boolean overrideLastModifiedBy = false;
    /**
     * Attribute type to its latest data, or an empty string when removed; postSave turns each
     * entry into a change event and clears the map.
     */
    private final Map<MTAttributeType, String> changedAttributes = new HashMap<>();
    private final Set<MTSubscriber> subscribers = new HashSet<>();
    /**
     * The three workflow user sets keep every assigned user; the getters show only those who are
     * enabled and have access to this repository.
     */
    private final Set<MTUserHeader> maintainers = new HashSet<>();
    private final Set<MTUserHeader> approvers = new HashSet<>();
    private final Set<MTUserHeader> reviewers = new HashSet<>();

    /**
     * Locally known attributes; this list is also the monitor guarding updatedAttributes,
     * removedAttributes and changedAttributes.
     */
    private final List<MTAttribute> attributes = new ArrayList<>();

    /**
     * Plugin data and relations handed in through setNewPluginData and setNewPluginRelations; null
     * until set.
     */
    private List<MTPluginDataOperations.Data> newPluginData;
    private List<MTPluginDataOperations.Relation> newPluginRelations;

    /**
     * Creates a new Model object
     *
     * @param store
     * @param modelType
     * @param uuid
     */
    MTModelImpl(MTStoreImpl store, String modelType, String uuid) {
        // Blank model: the ID stays 0, so the first save counts as an add. The value map starts
        // full with hasPluginData false, and owner, creator and last modifier are all the current
        // user.
        super(store);
        valueMap = new ValueMap(ValueMap.Type.FULL, "ChartModelEntity");
        valueMap.putBoolean("hasPluginData", false);
        this.uuid = uuid;
        this.editable = true;
        langMap = new HashMap<>();
        // Every current language gets the placeholder title and is marked untranslated, so
        // setTitle later sees NEW_TITLE and fills all languages at once.
        for (MTLanguage lang : store.getCurrentLanguages()) {
            Map<String, Object> langMapEntry = new HashMap<>();
            langMapEntry.put("languageMapTitle", NEW_TITLE);
            langMapEntry.put("languageMapTranslated", Boolean.FALSE);
            langMap.put(lang.getID(), langMapEntry);
        }
        this.modelType = modelType;
        history = new MTHistoryImpl(store, "ChartModelEntity", this);
        lastModified = new Date();
        created = new Date();
        owner = (MTUserImpl) store.getCurrentUser();
        group = store.getCurrentPermissionGroup();
        // Permissions start from the current permission group's permissions.
        permissions = new MTPermissionsImpl(group.getPermissions());
        lastModifiedBy = (MTUserImpl) store.getCurrentUser();
        createdBy = (MTUserImpl) store.getCurrentUser();
        lockedForEditing = false;
        revision = 0;
        revisionLocked = false;

        // The repository is fixed at creation; prepareSave and remove refuse to act when the
        // store's current repository differs.
        repositoryID = store.getCurrentRepository().getID();
    }

    /**
     * Creates a Model object from a Value Map
     *
     *
     * @param store
     * @param valueMap
     */
    MTModelImpl(MTStoreImpl store, ValueMap valueMap) {
        super(store);
        this.valueMap = valueMap;
        // Only ChartModelEntity maps are accepted; any other entity type fails before a field is
        // read.
        if (!"ChartModelEntity".equals(valueMap.getEntityTypeName())) {
            throw new IllegalArgumentException(
                    "Wrong entity type name: " + valueMap.getEntityTypeName() + ": Expected \"ChartModelEntity\"");
        }
        id = valueMap.getLong("id");
        uuid = valueMap.getString("uuid");
        langMap = valueMap.getMap("languageMap");
        // Each language entry must carry languageMapTranslated, since isTranslated unboxes it
        // without a null check.
        for (Map<String, Object> langMapEntry : langMap.values()) {
            if (langMapEntry.get("languageMapTranslated") == null) {
                throw new IllegalArgumentException("Model does not contain the translated field");
            }
        }
        modelType = valueMap.getString("modelType");
        referenceID = valueMap.getString("referenceID");
        prefix = valueMap.getString("prefix");
        prefixLocked = valueMap.getBoolean("prefixLocked");
        editable = valueMap.getBoolean("_editable");
        ownerName = valueMap.getString("ownerName");
        groupName = valueMap.getString("groupName");
        lastModifiedByName = valueMap.getString("lastModifiedByName");
        // Header fields are read from every map; the remaining fields only when the map is full.
        revision = valueMap.getInteger("revision");
        revisionLocked = valueMap.getBoolean("revLocked");
        repositoryID = valueMap.getLong("repositoryID");
        lastModified = valueMap.getDate("lastModified");
        created = valueMap.getDate("created");
        // Enum.valueOf throws if the stored name is missing or is not a WorkflowState constant.
        workflowState = WorkflowState.valueOf(valueMap.getString("workflowState"));
        notify = valueMap.getBoolean("notify");

        // For a header-only map the owner, group, user objects, history and permissions stay null.
        // That is why the name getters fall back to the stored name strings and the other
        // accessors call assertFull.
        if (valueMap.isFull()) {
            owner = new MTUserImpl(getStore(), valueMap.getValueMap("owner"));
            group = (MTPermissionGroup) MTGroupImpl.create(store, valueMap.getValueMap("group"),
                    MTGroupImpl.Type.PERMISSIONS);
            lastModifiedBy = new MTUserImpl(getStore(), valueMap.getValueMap("lastModifiedBy"));
            createdBy = new MTUserImpl(getStore(), valueMap.getValueMap("createdBy"));
            lockedForEditing = valueMap.getBoolean("lockedForEditing");
            parentRevision = valueMap.getInteger("parentRevision");
            properties = valueMap.getMap("properties");

            List<ValueMap> vmList = valueMap.getList("revisionLog");
            if (vmList != null) {
                for (ValueMap logVM : vmList) {
                    revisionLog.add(new MTRevisionLogEntryImpl(store, logVM));
                }
            }
            // A map without a permissions value takes the group's permissions instead.
            Integer perm = valueMap.getInteger("permissions");
            if (perm != null) {
                permissions = new MTPermissionsImpl(valueMap.getInteger("permissions"));
            } else {
                permissions = new MTPermissionsImpl(group.getPermissions());
            }

            // Each user list is optional; a missing key leaves its set empty.
            if (valueMap.containsKey("subscribers")) {
                for (ValueMap subscriberMap : (List<ValueMap>) valueMap.getList("subscribers")) {
                    subscribers.add(new MTSubscriberImpl(getStore(), subscriberMap));
                }
            }
            if (valueMap.containsKey("maintainers")) {
                for (ValueMap userMap : (List<ValueMap>) valueMap.getList("maintainers")) {
                    maintainers.add(new MTUserImpl(getStore(), userMap));
                }
            }
            if (valueMap.containsKey("approvers")) {
                for (ValueMap userMap : (List<ValueMap>) valueMap.getList("approvers")) {
                    approvers.add(new MTUserImpl(getStore(), userMap));
                }
            }
            if (valueMap.containsKey("reviewers")) {
                for (ValueMap userMap : (List<ValueMap>) valueMap.getList("reviewers")) {
                    reviewers.add(new MTUserImpl(getStore(), userMap));
                }
            }
            if (valueMap.containsKey("attributes")) {
                for (ValueMap vm : (List<ValueMap>) valueMap.getList("attributes")) {
                    attributes.add(new MTModelAttributeImpl(store, vm, this));
                }
            }

            // History is built from the stored path and edited flag, so getHistory returns null
            // for a header-only model.
            history = new MTHistoryImpl(store, "ChartModelEntity", this,
                    valueMap.getString("path"), valueMap.getBoolean("edited"));

            // removalHistory entries become entity UUID to history path pairs; a later entry for
            // the same UUID replaces an earlier one.
            vmList = valueMap.getList("removalHistory");
            if (vmList != null) {
                for (ValueMap removalVM : vmList) {
                    String entityUUID = removalVM.getString("entityUUID");
                    String historyPath = removalVM.getString("path");
                    removalHistory.put(entityUUID, historyPath);
                }
            }
        }
    }

    ValueMap toValueMap() {
        // Writes the fields back into the loaded or created value map rather than a new one, so
        // keys set elsewhere, such as the override dates and previousModelType, travel with it.
        valueMap.putLong("id", id);
        valueMap.putString("uuid", uuid);
        valueMap.putMap("languageMap", langMap);
        valueMap.putString("modelType", modelType);
        valueMap.putString("referenceID", referenceID);
        valueMap.putString("prefix", prefix);
        valueMap.putBoolean("prefixLocked", prefixLocked);
        valueMap.putBoolean("_editable", editable);
        valueMap.putBoolean("revLocked", revisionLocked);
        valueMap.putLong("repositoryID", repositoryID);
        valueMap.putString("ownerName", ownerName);
        valueMap.putString("groupName", groupName);
        valueMap.putString("lastModifiedByName", lastModifiedByName);
        valueMap.putDate("lastModified", lastModified);
        valueMap.putDate("created", created);
        valueMap.putString("workflowState", workflowState.name());
        valueMap.putBoolean("notify", notify);
        // The full-only keys are written only for a full map; owner, lastModifiedBy and createdBy
        // must be non-null here.
        if (valueMap.isFull()) {
            valueMap.putValueMap("owner", owner.toValueMap());
            // Groups that are not MTGroupImpl are written as null.
            if (group instanceof MTGroupImpl grp) {
                valueMap.putValueMap("group", grp.toValueMap());
            } else {
                valueMap.putValueMap("group", null);
            }
            valueMap.putValueMap("lastModifiedBy", lastModifiedBy.toValueMap());
            valueMap.putValueMap("createdBy", createdBy.toValueMap());
            valueMap.putBoolean("lockedForEditing", lockedForEditing);
            valueMap.putInteger("revision", revision);
            valueMap.putInteger("parentRevision", parentRevision);
            valueMap.putInteger("permissions", permissions.getInt());
            // The pending lists and maps are copied into the value map because postSave drops what
            // was sent from the originals. The map that was just sent keeps its contents. The
            // attribute changes are copied under the lock that guards them.
            valueMap.putList("documentOperations", new ArrayList<>(documentOperations));
            synchronized (attributes) {
                valueMap.putMap("updatedAttributes", new HashMap<>(updatedAttributes));
                valueMap.putList("removedAttributes", new ArrayList<>(removedAttributes));
            }
            valueMap.putMap("properties", properties);
        }
        return valueMap;
    }

    /**
     * @see MTModel#getRepositoryID()
     */
    @Override
    public long getRepositoryID() {
        return repositoryID;
    }

    public long getWorkspaceID() {
        return workspaceID();
    }

    /**
     * Updates an attribute that has been modified to the set of updated
     * attributes, so that it can be saved at the next store save.
     *
     * @param attribute the updated attribute
     */
    void updatedAttribute(MTModelAttributeImpl attribute) {
        // Cancels a pending removal of the same ID and replaces any earlier pending state for the
        // UUID with a fresh serialization. It then records the data for the change event and adds
        // the attribute to the local list if it is not there yet.
        synchronized (attributes) {
            removedAttributes.remove(attribute.getID());
            updatedAttributes.put(attribute.getUUID(), attribute.toValueMap());
            changedAttributes.put(attribute.getType(), attribute.getData());
            if (!attributes.contains(attribute)) {
                attributes.add(attribute);
            }
        }
    }

    void removeAttribute(MTModelAttributeImpl attribute) {
        // Inverse of updatedAttribute: the pending update is dropped, the ID is queued once, and
        // an empty string is recorded as the attribute's data for the change event.
        synchronized (attributes) {
            updatedAttributes.remove(attribute.getUUID());
            if (!removedAttributes.contains(attribute.getID())) {
                removedAttributes.add(attribute.getID());
            }
            changedAttributes.put(attribute.getType(), "");
            attributes.remove(attribute);
        }
    }

    /**
     * @see MTModel#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Equality is by numeric ID via equalsID against any MTModelHeader, so a header object and
        // a full object of the same model compare equal.
        if (obj instanceof MTModelHeader other) {
            return this == other || equalsID(getID(), other.getID());
        }
        return false;
    }

    /**
     * @see MTModel#toString()
     */
    @Override
    public String toString() {
        // Reads ID and UUID from the value map, not the fields, so it shows what was loaded or
        // what toValueMap last wrote; an ID assigned by postSave appears here only after a later
        // toValueMap.
        String id = valueMap.getLong("id") != null ? valueMap.getLong("id").toString() : "no ID";
        String uuid = valueMap.getString("uuid") != null ? valueMap.getString("uuid") : "no UUID";
        return String.format("MTModel ID: %s, UUID: %s.", id, uuid);
    }

    /**
     * @see MTModel#hashCode()
     */
    @Override
    public int hashCode() {
        // The hash follows the numeric ID, as equals does.
        return ((Long) getID()).hashCode();
    }

    /**
     * @see MTModel#getHistory()
     */
    public MTHistory getHistory() {
        return history;
    }

    /**
     * @see MTModel#getRemovalHistory()
     */
    public Map<String, String> getRemovalHistory() {
        // Read-only view; entries are added through addToRemovalHistory, where a repeated UUID
        // replaces the earlier path.
        return Collections.unmodifiableMap(removalHistory);
    }

    /**
     * @see MTModel#addToRemovalHistory(java.lang.String, java.lang.String)
     */
    public void addToRemovalHistory(String removedEntityUUID, String historyPath) {
        removalHistory.put(removedEntityUUID, historyPath);
    }

    /**
     * @see MTModel#isEditable()
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * @see MTModel#getTitle(long)
     */
    public String getTitle(long languageID) {
        // An unknown language gives an empty string; a known entry without a title gives null.
        return langMap.containsKey(languageID) ? (String) langMap.get(languageID).get("languageMapTitle") : "";
    }

    public Object getPluginData(MTDataProvider provider) {
        // A null provider or provider UUID yields null here and is ignored by setPluginData.
        if (provider == null || provider.getProviderUUID() == null) {
            return null;
        } else {
            return pluginData.get(provider.getProviderUUID().toString());
        }
    }

    public void setPluginData(MTDataProvider provider, Object data) {
        if (provider != null && provider.getProviderUUID() != null) {
            pluginData.put(provider.getProviderUUID().toString(), data);
        }
    }

    /**
     * @see MTModel#getTitle()
     */
    @Override
    public String getTitle() {
        // Without a current language the title is an empty string.
        MTLanguage lang = getStore().getCurrentLanguage();
        if (lang == null) {
            return "";
        } else {
            return getTitle(lang);
        }
    }

    /**
     * @see MTModel#getTitle(se.pelrabex.extensions.store.MTLanguageHeader)
     */
    @Override
    public String getTitle(MTLanguageHeader language) {
        if (language == null) {
            return "";
        } else {
            return getTitle(language.getID());
        }
    }

    /**
     * @see MTModel#getTypeID()
     */
    @Override
    public String getTypeID() {
        return modelType;
    }

    /**
     * @see MTModel#getType()
     */
    @Override
    public ModelType getType() {
        return getStore().getModelType(getTypeID());
    }

    /**
     * @see MTModel#getID()
     */
    @Override
    public long getID() {
        return id;
    }

    /**
     * @see MTModel#getUUID()
     */
    @Override
    public String getUUID() {
        return uuid;
    }

    /**
     * @see MTModel#getCreated()
     */
    public Date getCreated() {
        return created;
    }

    /**
     * @see MTModel#getLastModified()
     */
    @Override
    public Date getLastModified() {
        return lastModified;
    }

    /**
     * @see MTModel#getLastModifiedByName()
     */
    public String getLastModifiedByName() {
        return lastModifiedBy == null ? lastModifiedByName : lastModifiedBy.getFullName();
    }

    /**
     * @see MTModel#getOwnerName()
     */
    public String getOwnerName() {
        return owner == null ? ownerName : owner.getFullName();
    }

    /**
     * @see MTModel#getGroupTitle()
     */
    public String getGroupTitle() {
        if (group == null) {
            return Objects.toString(groupName, "All users");
        } else {
            return group.getTitle();
        }
    }

    /**
     * @see MTModel#getReferenceID()
     */
    public String getReferenceID() {
        // A blank or missing reference ID falls back to the UUID; setReferenceID stores blank
        // input as null.
        if (referenceID == null || referenceID.trim().isEmpty()) {
            return getUUID();
        } else {
            return referenceID;
        }
    }

    /**
     * @see MTModel#getPrefix()
     */
    @Override
    public String getPrefix() {
        // Blank prefixes are reported as null.
        if (prefix == null || prefix.trim().isEmpty()) {
            return null;
        } else {
            return prefix;
        }
    }

    /**
     * @see MTModel#isNotify()
     */
    public boolean isNotify() {
        return notify;
    }

    /**
     * @see MTModel#isPrefixLocked()
     */
    public boolean isPrefixLocked() {
        return prefixLocked;
    }

    @Override
    public WorkflowState getWorkflowState() {
        return workflowState;
    }

    @Override
    public boolean isRevisionLocked() {
        return revisionLocked;
    }

    /**
     * True only if every current language passes isTranslated; an empty language list gives true.
     */
    public boolean isTranslated() {
        for (MTLanguage lang : getStore().getCurrentLanguages()) {
            if (!isTranslated(lang)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @see MTModel#isTranslated(se.pelrabex.extensions.store.MTLanguage)
     */
    public boolean isTranslated(MTLanguage lang) {
        // The default language counts as translated; a language without an entry counts as not
        // translated.
        if (lang.isDefaultLanguage()) {
            return true;
        } else {
            Map<String, Object> langMapEntry = langMap.get(lang.getID());
            return langMapEntry != null ? (boolean) langMapEntry.get("languageMapTranslated") : false;
        }
    }

    /**
     * @see MTModel#expand()
     */
    public MTModel expand() throws MTAccessException {
        // A full map returns this object. Otherwise the full map is fetched by ID and wrapped in a
        // new MTModelImpl, leaving this header object unchanged, and null comes back if the
        // service returns no model.
        if (valueMap.isFull()) {
            return this;
        }
        try {
            List<ValueMap> vmList = service(ModelService.class).getModels(idList(getID()));
            if (vmList.isEmpty()) {
                return null;
            }
            ValueMap vm = vmList.get(0);
            return new MTModelImpl(getStore(), vm);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error expanding model with id=" + getID(), t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public MTCompleteModel load() throws MTAccessException {
        // Pending store saves are awaited first so that the complete model is read with them
        // applied; any failure of the wait is rethrown unchecked.
        try {
            getStore().waitUntilCurrentQueueIsSaved();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        try {
            // A batch iterator over this single ID; an empty result surfaces as
            // NoSuchElementException and is reported as MTAccessException.
            return new MTBatchIterator.CompleteModels(getStore(), Arrays.asList(getID())).next();
        } catch (NoSuchElementException e) {
            throw new MTAccessException(e);
        }
    }

    /**
     * @see MTModel#findBreakdowns()
     */
    public Collection<MTModelHeader> findBreakdowns() throws MTAccessException {
        try {
            List<Long> rootModel = new ArrayList<>();
            rootModel.add(getID());
            // Breakdown IDs are looked up in this model's repository and the store's workspace,
            // starting from this model alone, then resolved to headers by the model store.
            List<Long> idList = service(ModelService.class).getBreakdownModelIDs(repositoryID, workspaceID(), rootModel,
                    false);
            return getStore().getModelStore().findModelHeaders(idList);
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error loading breakdowns for model with id=" + getID(), ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * @see MTModel#findAttributeHeaders()
     */
    public List<MTAttributeHeader> findAttributeHeaders() throws MTAccessException {
        try {
            List<MTAttributeHeader> result = new ArrayList<>();
            // Headers are built as MTModelAttributeImpl objects bound to this model, but they are
            // not added to the local attribute list.
            List<ValueMap> valueMaps = service(ModelService.class).getDescriptionHeaders(getID());
            for (ValueMap map : valueMaps) {
                result.add(new MTModelAttributeImpl(getStore(), map, this));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading attribute headers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public MTAttribute findAttributeByType(String typeUUID) throws MTAccessException {
        // Loads all attributes from the server on each call and returns the first whose attribute
        // type UUID matches, or null; the local attributes list is not consulted.
        for (MTAttribute attribute : findAttributes()) {
            if (attribute.getAttributeTypeUUID().equals(typeUUID)) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * @see MTModel#findAttributes()
     */
    public List<MTAttribute> findAttributes() throws MTAccessException {
        try {
            List<MTAttribute> result = new ArrayList<>();
            List<ValueMap> valueMaps = service(ModelService.class).getDescriptions(getID());
            for (ValueMap map : valueMaps) {
                result.add(new MTModelAttributeImpl(getStore(), map, this));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading attributes:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public List<Long> findDocumentIDs() throws MTAccessException {
        try {
            // Document IDs are scoped to this model's repository; findDocumentHeaders and
            // findDocuments page through them with batch iterators.
            return service(ModelService.class).getDocuments(getID(), repositoryID);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading document IDs:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * @see MTModel#findDocumentHeaders()
     */
    public MTIterator<MTDocumentHeader> findDocumentHeaders() throws MTAccessException {
        return new MTBatchIterator.DocumentHeaders(getStore(), findDocumentIDs());
    }

    /**
     * @see MTModel#findDocuments()
     */
    public MTIterator<MTDocument> findDocuments() throws MTAccessException {
        return new MTBatchIterator.Documents(getStore(), findDocumentIDs());
    }

    /**
     * @see MTModel#findExtensionDocuments(java.lang.String)
     */
    public List<MTExtensionDocument> findExtensionDocuments(String provider) throws MTAccessException {
        try {
            List<MTExtensionDocument> result = new ArrayList<>();
            // Two steps: the model service lists the extension document IDs for the provider, then
            // the document service loads them.
            List<Long> idList = service(ModelService.class).getExtensionDocuments(getID(), provider);
            List<ValueMap> valueMaps = service(DocumentService.class).getExtensionDocuments(idList);
            for (ValueMap map : valueMaps) {
                result.add(new MTExtensionDocumentImpl(getStore(), map));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading extension documents for model: ", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * @see MTModel#findEdgeHeaders()
     */
    public List<MTEdgeHeader> findEdgeHeaders() throws MTAccessException {
        try {
            List<MTEdgeHeader> result = new ArrayList<>();
            // An empty ID list skips the second service call. Each edge is built with this model's
            // type, which getType looks up in the store.
            List<Long> idList = service(ModelService.class).getEdgeIDs(getID());
            if (!idList.isEmpty()) {
                for (ValueMap vm : service(EdgeService.class).getEdgeHeaders(idList)) {
                    result.add(new MTEdgeImpl(getStore(), vm, getType()));
                }
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading edge headers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * @see MTModel#findEdges()
     */
    public List<MTEdge> findEdges() throws MTAccessException {
        try {
            List<MTEdge> result = new ArrayList<>();
            List<Long> idList = service(ModelService.class).getEdgeIDs(getID());
            if (!idList.isEmpty()) {
                for (ValueMap vm : service(EdgeService.class).getEdges(idList)) {
                    result.add(new MTEdgeImpl(getStore(), vm, getType()));
                }
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading edges:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * @see MTModel#findEdge(java.lang.String)
     */
    public MTEdge findEdge(String typeUUID) throws MTAccessException {
        // Fetches every edge and compares each edge's own UUID with the argument, returning the
        // first match or null.
        for (MTEdge mtEdge : findEdges()) {
            if (mtEdge.getUUID().equals(typeUUID)) {
                return mtEdge;
            }
        }
        return null;
    }

    /**
     * @see MTModel#findLayerHeaders()
     */
    public List<MTLayerHeader> findLayerHeaders() throws MTAccessException {
        try {
            List<MTLayerHeader> result = new ArrayList<>();
            // The list always begins with a layer built from this model's ID and type, followed by
            // the layers the layer service reports.
            result.add(new MTLayerImpl(getStore(), getID(), getType()));
            for (ValueMap vm : service(LayerService.class).getLayerHeadersInModel(getID())) {
                result.add(new MTLayerImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading layer headers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * @see MTModel#findLayers()
     */
    public List<MTLayer> findLayers() throws MTAccessException {
        try {
            List<MTLayer> result = new ArrayList<>();
            result.add(new MTLayerImpl(getStore(), getID(), getType()));
            for (ValueMap vm : service(LayerService.class).getLayersInModel(getID())) {
                result.add(new MTLayerImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading layers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * @see MTModel#findVertexHeaders()
     */
    public List<MTVertexHeader> findVertexHeaders() throws MTAccessException {
        try {
            List<MTVertexHeader> result = new ArrayList<>();
            // Same two-step lookup as the edges: IDs from the model service, then the vertex
            // service, skipped for an empty list.
            List<Long> idList = service(ModelService.class).getVertexIDs(getID());
            if (!idList.isEmpty()) {
                for (ValueMap vm : service(VertexService.class).getVertexHeaders(idList)) {
                    result.add(new MTVertexImpl(getStore(), vm, getType()));
                }
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading vertex headers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * @see MTModel#findVertices()
     */
    public List<MTVertex> findVertices() throws MTAccessException {
        try {
            List<MTVertex> result = new ArrayList<>();
            List<Long> idList = service(ModelService.class).getVertexIDs(getID());
            if (!idList.isEmpty()) {
                for (ValueMap vm : service(VertexService.class).getVertices(idList)) {
                    result.add(new MTVertexImpl(getStore(), vm, getType()));
                }
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading vertices:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * @see MTModel#findSymbolHeaders()
     */
    @Override
    public List<MTSymbolHeader> findSymbolHeaders() throws MTAccessException {
        try {
            List<MTSymbolHeader> result = new ArrayList<>();
            List<Long> idList = service(ModelService.class).getSymbolIDs(getID());
            if (!idList.isEmpty()) {
                for (ValueMap vm : service(SymbolService.class).getSymbolHeaders(idList)) {
                    // Symbols are built by the symbol store rather than constructed here.
                    MTSymbolImpl symbol = getStore().getSymbolStore().createSymbol(vm);
                    result.add(symbol);
                }
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading symbol headers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * @see MTModel#findSymbols()
     */
    public List<MTSymbol> findSymbols() throws MTAccessException {
        try {
            List<MTSymbol> result = new ArrayList<>();
            List<Long> idList = service(ModelService.class).getSymbolIDs(getID());
            if (!idList.isEmpty()) {
                for (ValueMap vm : service(SymbolService.class).getSymbols(idList)) {
                    MTSymbolImpl symbol = getStore().getSymbolStore().createSymbol(vm);
                    result.add(symbol);
                }
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading symbols:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * @see MTModel#createPluginData(MTDataProvider, java.lang.String)
     */
    public MTPluginData createPluginData(MTDataProvider provider, String key) {
        // Plugin data needs a saved model, since it is keyed by the model ID, and a provider;
        // nothing is sent to the server here.
        if (getID() == 0) {
            throw new IllegalStateException("Trying to create plugin data for a model that has not been saved.");
        }
        if (provider == null) {
            throw new IllegalArgumentException("No data provider supplied.");
        }
        MTPluginDataImpl newData = new MTPluginDataImpl(getStore(), provider.getProviderUUID().toString(), key, getID(),
                null, null, null, null, true);
        // Carries over the value map's last-seen date.
        newData.setLastSeenDate(valueMap.getLastSeenDate());
        return newData;
    }

    public Collection<MTPluginData> findPluginData(MTDataProvider provider, String key) throws MTAccessException {
        try {
            List<MTPluginData> result = new ArrayList<>();
            // Queries by provider UUID string, key and model ID; each result is bound to the same
            // provider UUID.
            List<ValueMap> valueMaps = service(PluginDataService.class).getPluginDataForModel(
                    provider.getProviderUUID().toString(), key, getID());
            for (ValueMap map : valueMaps) {
                result.add(new MTPluginDataImpl(getStore(), provider.getProviderUUID().toString(), map));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading plugin data", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * @see MTModel#findRevisions()
     */
    public List<MTRevisionInfo> findRevisions() {
        try {
            List<MTRevisionInfo> result = new ArrayList<>();
            // Revisions are looked up by repository and UUID rather than by numeric ID.
            List<ValueMap> valueMaps = service(RevisionService.class).getModelRevisions(repositoryID, getUUID());
            for (ValueMap map : valueMaps) {
                result.add(new MTRevisionInfoImpl(getStore(), map));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading revisions", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public List<MTAttribute> getAttributes(Predicate<MTAttribute> predicate) {
        List<MTAttribute> ret = new ArrayList<>();
        // Tests the predicate under the attributes lock and collects matches into a new list, so
        // callers can iterate the result without holding the lock.
        synchronized (attributes) {
            for (MTAttribute attribute : attributes) {
                if (predicate.test(attribute)) {
                    ret.add(attribute);
                }
            }
        }
        return ret;
    }

    /**
     * @see MTModel#getAttribute(se.pelrabex.extensions.store.MTAttributeTypeHeader)
     */
    public MTAttribute getAttribute(MTAttributeTypeHeader type) {
        // Returns the local attribute whose type UUID matches. If none exists, a new empty one is
        // created (the header is cast to MTAttributeTypeImpl) and added to the local list; it
        // reaches the pending updates only when updatedAttribute is called for it.
        synchronized (attributes) {
            for (MTAttribute attribute : attributes) {
                if (attribute.getAttributeTypeUUID().equals(type.getUUID())) {
                    return attribute;
                }
            }

            MTModelAttributeImpl newAttribute = new MTModelAttributeImpl(getStore(), this, (MTAttributeTypeImpl) type,
                    repoID());
            attributes.add(newAttribute);
            return newAttribute;
        }
    }

    /**
     * Internal setter, no listeners get updated
     *
     * @param lang the language to set translated
     * @param translated translation status
     */
    public void setTranslated(MTLanguage lang, boolean translated) {
        // Creates the language entry if it is missing, holding only the translated flag.
        valueMap.assertFull();
        Map<String, Object> langMapEntry = langMap.get(lang.getID());
        if (langMapEntry == null) {
            langMapEntry = new HashMap<>();
            langMap.put(lang.getID(), langMapEntry);
        }
        langMapEntry.put("languageMapTranslated", translated);
    }

    /**
     * @see MTModel#getCreatedBy()
     */
    public MTUserHeader getCreatedBy() {
        // These user and group accessors are guarded by assertFull because a header-only map
        // leaves the fields null.
        valueMap.assertFull();
        return createdBy;
    }

    /**
     * @see MTModel#getGroup()
     */
    public MTPermissionGroup getGroup() {
        valueMap.assertFull();
        return group;
    }

    /**
     * @see MTModel#getLastModifiedBy()
     */
    public MTUserHeader getLastModifiedBy() {
        valueMap.assertFull();
        return lastModifiedBy;
    }

    /**
     * @see MTModel#getOwner()
     */
    @Override
    public MTUser getOwner() {
        valueMap.assertFull();
        return owner;
    }

    /**
     * @see MTModel#addDocument(se.pelrabex.extensions.store.MTDocumentHeader)
     */
    public void addDocument(MTDocumentHeader document) {
        // Only MTDocumentImpl instances can be checked against the model's repository; other
        // headers skip that check. The document must be saved, with a positive ID.
        valueMap.assertFull();
        if (document instanceof MTDocumentImpl && ((MTDocumentImpl) document).getRepositoryID() != repositoryID) {
            throw new IllegalArgumentException("The document does not belong to the same repository as the model.");
        }
        if (document.getID() <= 0L) {
            throw new IllegalArgumentException("Cannot add a document before it has been saved.");
        }
        // The header is turned into a Document so that both overloads share one path to the global
        // ID.
        connectDocument(DocumentBridge.mockDocument(document));
    }

    public void connectDocument(Document document) {
        if (!document.getID().isPresent()) {
            throw new IllegalArgumentException("Cannot add a document before it has a valid id.");
        }

        connectDocument(document.getGlobalID());
    }

    public void connectDocument(Document.DocumentID id) {
        valueMap.assertFull();
        // Queued as operation 1 with the document's source and id; the server sees it only with
        // the next save or bulk save.
        documentOperations.add(new CollectionOperation((byte) 1, id.getSource(), id.getId()));
    }

    /**
     * Set a custom last modified date.
     *
     * @param date
     */
    public void setLastModified(Date date) {
        // prepareSave resets this field to the current time, so the chosen date reaches the server
        // only through the overrideLastModified key, which postSave removes after one save.
        lastModified = date;
        valueMap.putDate("overrideLastModified", date);
    }

    public void setCreated(Date date) {
        // Same pattern as setLastModified, with the overrideCreated key.
        created = date;
        valueMap.putDate("overrideCreated", date);
    }

    public MTRevisionInfo getRevision() {
        // A live view: each getter reads the current fields, so later changes show through.
        // Revisions are stored zero-based and reported one-based; for example, a stored revision 2
        // with parent 1 is shown as 3 with parent 2, and a null parent stays null.
        return new MTRevisionInfo() {
            @Override
            public long getID() {
                return id;
            }

            public int getRevision() {
                return revision + 1;
            }

            public Integer getParentRevision() {
                return parentRevision == null ? null : parentRevision + 1;
            }

            public boolean isLocked() {
                return revisionLocked;
            }

            public se.pelrabex.extensions.store.WorkflowState getWorkflowState() {
                return workflowState;
            }
        };
    }

    public Long getParentRevisionID() {
        // Read directly from the value map key parentRevisionId; neither constructor copies it
        // into a field.
        return valueMap.getLong("parentRevisionId");
    }

    public List<MTRevisionLogEntry> getRevisionLog() {
        // Read-only view of the log loaded from a full map plus entries added through
        // addToRevisionLog.
        valueMap.assertFull();
        return Collections.unmodifiableList(revisionLog);
    }

    /**
     * Returns the permission of this model
     *
     * @return
     */
    public MTPermissions getPermissions() {
        valueMap.assertFull();
        // A new MTPermissionsImpl is returned, so changes to it do not reach the model; use
        // setPermissions instead.
        return new MTPermissionsImpl(permissions);
    }

    public boolean canUserRead() {
        valueMap.assertFull();
        MTUser user = getStore().getCurrentUser();
        // Without a current user, permissions or repository the answer is false.
        if (user == null || permissions == null || getStore().getCurrentRepository() == null) {
            return false;
        } else {
            // && binds tighter than ||. Access is therefore granted to an admin, or with all-read,
            // or with group-read when the user's groups contain this group's UUID, or with
            // owner-read when the owner equals the user. For example, group-read alone with a user
            // outside the group gives false.
            return user.isAdmin() || permissions.isAllRead()
                    || permissions.isGroupRead() && user.getGroups().contains(getGroup().getUUID())
                    || permissions.isOwnerRead() && getOwner().equals(user);
        }
    }

    @Override
    public boolean canUserWrite() {
        valueMap.assertFull();
        MTUser user = getStore().getCurrentUser();
        if (user == null || permissions == null || getStore().getCurrentRepository() == null) {
            return false;
        } else {
            // Same structure as canUserRead, using the write flags.
            return user.isAdmin() || permissions.isAllWrite()
                    || permissions.isGroupWrite() && user.getGroups().contains(getGroup().getUUID())
                    || permissions.isOwnerWrite() && getOwner().equals(user);
        }
    }

    /**
     * @see MTModel#remove()
     */
    public boolean remove() throws MTAccessException, MTRemoteChangeException {
        // A model of another repository is never removed from here.
        if (repositoryID != repoID()) {
            throw new IllegalStateException("The model does not belong to the current repository!");
        }
        try {
            // The result pairs the removed model IDs with symbol IDs; the model counts as removed
            // only if its own ID is in the key collection.
            Map.Entry<Collection<Long>, Collection<Long>> result
                    = service(ModelService.class).removeModels(repoID(), workspaceID(), idList(getID()));
            if (!result.getKey().contains(getID())) {
                return false;
            } else {
                // Listeners hear of the removal only when the model store is an MTModelStoreImpl.
                if (getStore().getModelStore() instanceof MTModelStoreImpl) {
                    ((MTModelStoreImpl) getStore().getModelStore()).fireModelRemoved(this);
                }
                if (getStore().getSymbolStore() instanceof MTSymbolStoreImpl) {
                    MTSymbol newSymbol;
                    Collection<Long> symbolRevisions = result.getValue();
                    // For each returned symbol ID that the symbol store can find, a
                    // revision-created event is fired.
                    for (long symbolId : symbolRevisions) {
                        newSymbol = getStore().getSymbolStore().findSymbol(symbolId);
                        if (newSymbol != null) {
                            ((MTSymbolStoreImpl) getStore().getSymbolStore()).fireRevisionCreated(newSymbol);
                        }
                    }
                }
                return true;
            }
        } catch (LockException ex) {
            // Lock conflicts map to MTRemoteChangeException with code 1 and out-of-date conflicts
            // to code 0, both carrying the other user and the object's name in the current
            // language; save and lock use the same mapping.
            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
            throw new MTRemoteChangeException(1,
                    ex.getUserID(), ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
        } catch (OutOfDateException ex) {
            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
            throw new MTRemoteChangeException(0,
                    ex.getUserID(), ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error removing model", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * @see MTModel#restore()
     */
    public Long restore() {
        try {
            // Returns whatever ID the history service reports for restoring this model in the
            // current workspace.
            return service(HistoryService.class).restoreModel(workspaceID(), getID());
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error restoring model", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * @see MTModel#removeDocument(se.pelrabex.extensions.store.MTDocumentHeader)
     */
    public void removeDocument(MTDocumentHeader document) {
        // Mirrors addDocument with the same repository and saved-ID checks.
        valueMap.assertFull();
        if (document instanceof MTDocumentImpl && ((MTDocumentImpl) document).getRepositoryID() != repositoryID) {
            throw new IllegalArgumentException("The document does not belong to the same repository as the model.");
        }
        if (document.getID() <= 0L) {
            throw new IllegalArgumentException("Cannot remove a document before it has been saved.");
        }
        disconnectDocument(DocumentBridge.mockDocument(document));
    }

    public void disconnectDocument(Document document) {
        if (!document.getID().isPresent()) {
            throw new IllegalArgumentException("Cannot remove a document that has no valid id.");
        }

        disconnectDocument(document.getGlobalID());
    }

    public void disconnectDocument(Document.DocumentID id) {
        valueMap.assertFull();
        // Queued as operation -1. Both directions share documentOperations, so a connect and a
        // disconnect of one document are sent in the order they were made.
        documentOperations.add(new CollectionOperation((byte) -1, id.getSource(), id.getId()));
    }

    /**
     * @see MTModel#save()
     */
    public void save() throws MTAccessException, MTRemoteChangeException {
        try {
            // Order matters: prepareSave stamps the time and user and serializes, the server
            // returns the ID, postSave clears the sent changes and fires events, and only then are
            // the attributes reloaded.
            postSave(service(ModelService.class).saveModel(workspaceID(), prepareSave()));
            // The local attribute list is replaced by the objects just loaded from the server.
            List<MTAttribute> newAttributes = findAttributes();
            synchronized (attributes) {
                attributes.clear();
                attributes.addAll(newAttributes);
            }
        } catch (LockException ex) {
            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
            throw new MTRemoteChangeException(1,
                    ex.getUserID(), ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
        } catch (OutOfDateException ex) {
            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
            throw new MTRemoteChangeException(0,
                    ex.getUserID(), ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error saving model", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * @see MTModel#lock()
     */
    public void lock() throws MTAccessException, MTRemoteChangeException {
        // The lock request carries the last-modified date stored in the value map, as loaded or as
        // toValueMap last wrote it, not the field set by setLastModified.
        Map<Long, Date> singleMap = Collections.singletonMap(getID(), valueMap.getDate("lastModified"));
        try {
            service(ModelService.class).lockModels(singleMap);
        } catch (LockException ex) {
            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
            throw new MTRemoteChangeException(1,
                    ex.getUserID(), ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
        } catch (OutOfDateException ex) {
            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
            throw new MTRemoteChangeException(0,
                    ex.getUserID(), ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
        }
    }

    public void lock(long duration) throws MTAccessException, MTRemoteChangeException {
        Map<Long, Date> singleMap = Collections.singletonMap(getID(), valueMap.getDate("lastModified"));
        try {
            // Same request, with the duration passed on to the service.
            service(ModelService.class).lockModelsForDuration(singleMap, duration);
        } catch (LockException ex) {
            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
            throw new MTRemoteChangeException(1,
                    ex.getUserID(), ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
        } catch (OutOfDateException ex) {
            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
            throw new MTRemoteChangeException(0,
                    ex.getUserID(), ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
        }
    }

    /**
     * @see MTModel#releaseLock()
     */
    public void releaseLock() {
        // An unsaved model has no server lock to release.
        if (getID() > 0L) {
            service(ModelService.class).releaseLocksOnModels(idSet(getID()));
        }
    }

    /**
     * @see MTModel#setReferenceID(java.lang.String)
     */
    public void setReferenceID(String referenceID) {
        // Blank input is stored as null, and getReferenceID then falls back to the UUID.
        referenceID = validate(referenceID);
        if (referenceID != null && referenceID.trim().isEmpty()) {
            referenceID = null;
        }
        this.referenceID = referenceID;
    }

    /**
     * @see MTModel#setPrefix(java.lang.String)
     */
    public void setPrefix(String prefix) {
        prefix = validate(prefix);
        // While the prefix is locked the call only logs a warning; otherwise a blank prefix is
        // stored as null.
        if (!isPrefixLocked()) {
            if (prefix != null && prefix.trim().isEmpty()) {
                prefix = null;
            }
            this.prefix = prefix;
        } else {
            LOG.warning("setPrefix() ignored. Tried to set prefix to " + prefix + ", but prefix is locked.");
        }
    }

    public void setPrefixLocked(boolean locked) {
        prefixLocked = locked;
    }

    /**
     * @see MTModel#setNotify(boolean)
     */
    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public void setWorkflowState(WorkflowState state) {
        valueMap.assertFull();
        // Requires a full map; null is rejected.
        if (state == null) {
            throw new IllegalArgumentException("Workflow state cannot be null.");
        }
        workflowState = state;
    }

    /**
     * @see MTModel#setGroup(se.pelrabex.extensions.store.MTPermissionGroup)
     */
    public void setGroup(MTPermissionGroup group) {
        valueMap.assertFull();
        // Replacing the group also replaces the permissions with the group's own, discarding any
        // set earlier; call setPermissions afterwards to keep custom ones.
        this.group = group;
        setPermissions(group.getPermissions());
    }

    /**
     * @see MTModel#setOwner(se.pelrabex.extensions.store.MTUserHeader)
     */
    public void setOwner(MTUserHeader owner) {
        valueMap.assertFull();
        // The header is cast to MTUserImpl, so other MTUserHeader implementations fail here with
        // ClassCastException.
        this.owner = (MTUserImpl) owner;
    }

    /**
     * @see MTModel#setTitle(java.lang.String)
     */
    public void setTitle(String title) {
        setTitle(getStore().getCurrentLanguage(), title);
    }

    /**
     * @see MTModel#setTitle(se.pelrabex.extensions.store.MTLanguageHeader,
     * java.lang.String)
     */
    public void setTitle(MTLanguageHeader language, String title) {
        title = validate(title);
        valueMap.assertFull();
        // The placeholder check reads the title in the store's current language, not the given
        // one. While that title still equals NEW_TITLE, the new title is written to every current
        // language; otherwise only to the given language. So the first title given to a new model
        // fills all of its languages.
        if (NEW_TITLE.equals(getTitle())) {
            for (MTLanguage lang : getStore().getCurrentLanguages()) {
                getLangMap(lang.getID()).put("languageMapTitle", title);
            }
        } else {
            getLangMap(language.getID()).put("languageMapTitle", title);
        }
    }

    /**
     * Creates and stores an untranslated entry for a language that has none yet.
     */
    private Map<String, Object> getLangMap(long languageID) {
        Map<String, Object> langMapEntry = langMap.get(languageID);
        if (langMapEntry == null) {
            langMapEntry = new HashMap<>();
            langMapEntry.put("languageMapTranslated", Boolean.FALSE);
            langMap.put(languageID, langMapEntry);
        }
        return langMapEntry;
    }

    /**
     * @see MTModel#setPermissions(se.pelrabex.extensions.store.MTPermissions)
     */
    public void setPermissions(MTPermissions permissions) {
        valueMap.assertFull();
        // Stores a new MTPermissionsImpl built from the argument.
        this.permissions = new MTPermissionsImpl(permissions);
    }

    /**
     * @see MTModel#setPermissions(int)
     */
    public void setPermissions(int permissions) {
        valueMap.assertFull();
        this.permissions = new MTPermissionsImpl(permissions);
    }

    /**
     * @see MTModel#setLastModifiedBy(se.pelrabex.extensions.store.MTUserHeader)
     */
    public void setLastModifiedBy(MTUserHeader user) {
        valueMap.assertFull();
        lastModifiedBy = (MTUserImpl) user;
        // The flag makes prepareSave keep this user for the next save only.
        overrideLastModifiedBy = true;
    }

    /**
     * @see MTModel#setCreatedBy(se.pelrabex.extensions.store.MTUserHeader)
     */
    public void setCreatedBy(MTUserHeader user) {
        valueMap.assertFull();
        createdBy = (MTUserImpl) user;
    }

    /**
     * @see MTModel#getProperty(java.lang.String, java.lang.String)
     */
    public String getProperty(String provider, String name) {
        valueMap.assertFull();
        // A provider without properties gives null.
        Map<String, String> map = properties.get(provider);
        if (map == null) {
            return null;
        }
        return map.get(name);
    }

    /**
     * @see MTModel#getPropertyKeys(java.lang.String)
     */
    public Set<String> getPropertyKeys(String provider) {
        valueMap.assertFull();
        Map<String, String> map = properties.get(provider);
        if (map == null) {
            // A missing provider gives a new modifiable empty set, while a known one gives a
            // read-only view of its keys.
            return new HashSet<>();
        }
        return Collections.unmodifiableSet(map.keySet());
    }

    /**
     * @see MTModel#getPropertyProviders()
     */
    public Set<String> getPropertyProviders() {
        valueMap.assertFull();
        return Collections.unmodifiableSet(properties.keySet());
    }

    /**
     * @see MTModel#setProperty(java.lang.String, java.lang.String,
     * java.lang.String)
     */
    public void setProperty(String provider, String name, String value) {
        valueMap.assertFull();
        provider = validate(provider);
        name = validate(name);
        value = validate(value);
        // The value is written both to properties and to updatedProperties, each creating the
        // provider's map on first use.
        setProperty(properties, provider, name, value);
        setProperty(updatedProperties, provider, name, value);
    }

    /**
     * @see MTModel#removeProperty(java.lang.String, java.lang.String)
     */
    public void removeProperty(String provider, String name) {
        valueMap.assertFull();
        // Only the properties map is changed; a missing provider is ignored.
        Map inner = properties.get(provider);
        if (inner != null) {
            inner.remove(name);
        }
    }

    /**
     * @see MTModel#lockRevision()
     */
    public MTRevisionOperation lockRevision() {
        try {
            // Each revision method only builds an MTRevisionOperationImpl of its own operation
            // type; errors from building it are mapped as in the finders.
            return new MTRevisionOperationImpl(getStore(), this, MTRevisionOperation.OperationType.LOCK_REVISION);
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Failed to prepare lock operation on model.", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * @see MTModel#changeRevision()
     */
    public MTRevisionOperation changeRevision() {
        try {
            return new MTRevisionOperationImpl(getStore(), this, MTRevisionOperation.OperationType.CHANGE_REVISION);
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Failed to prepare lock operation on model.", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * @see MTModel#createRevision()
     */
    public MTRevisionOperation createRevision() {
        try {
            return new MTRevisionOperationImpl(getStore(), this, MTRevisionOperation.OperationType.CREATE_REVISION);
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Failed to prepare lock operation on model.", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * @see MTModel#revertToRevision(se.pelrabex.extensions.store.MTRevisionInfo)
     */
    public MTRevisionOperation revertToRevision(MTRevisionInfo rev) {
        try {
            // The target revision is passed to the operation.
            return new MTRevisionOperationImpl(getStore(), this,
                    MTRevisionOperation.OperationType.REVERT_TO_REVISION, rev);
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Failed to prepare lock operation on symbol.", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * @see MTModel#getPluginDataBulkOperations()
     */
    public MTPluginDataOperations getPluginDataBulkOperations() {
        // A new bulk operations object bound to this model is made on each call.
        return new MTPluginDataOperationsImpl(getStore(), this);
    }

    /**
     * Get the new plugin data that has been created using the store directly
     * for this model
     *
     * @return the new plugin data
     */
    public List<MTPluginDataOperations.Data> getNewPluginData() {
        return newPluginData;
    }

    /**
     * Set the new plugin data to be saved with the model
     *
     * @param data the new plugin data
     */
    public void setNewPluginData(List<MTPluginDataOperations.Data> data) {
        newPluginData = data;
    }

    /**
     * Get the new plugin relations that has been created using the store
     * directly for this model
     *
     * @return the new plugin relations
     */
    public List<MTPluginDataOperations.Relation> getNewPluginRelations() {
        return newPluginRelations;
    }

    /**
     * Set the new plugin relations to be saved with the model
     *
     * @param relations the new plugin relations
     */
    public void setNewPluginRelations(List<MTPluginDataOperations.Relation> relations) {
        newPluginRelations = relations;
    }

    public boolean hasPluginData() {
        // Read from the value map; a new model starts with false.
        return valueMap.getBoolean("hasPluginData");
    }

    public Collection<MTSubscriber> getSubscribers() {
        valueMap.assertFull();
        return Collections.unmodifiableCollection(subscribers);
    }

    public void setSubscribers(Set<MTSubscriber> subscribers) {
        // Replaces the subscribers; unlike the getter it does not require a full map.
        this.subscribers.clear();
        this.subscribers.addAll(subscribers);
    }

    @Override
    public Collection<MTUserHeader> getMaintainers() {
        valueMap.assertFull();
        // Only users who are enabled and have access to this repository are returned.
        return getEnabledUsersWithRepositoryAccess(maintainers);
    }

    public void setMaintainers(Set<MTUserHeader> users) {
        updateVisibleWorkflowUsers(maintainers, users);
    }

    public Collection<MTUserHeader> getApprovers() {
        valueMap.assertFull();
        return getEnabledUsersWithRepositoryAccess(approvers);
    }

    public void setApprovers(Set<MTUserHeader> users) {
        updateVisibleWorkflowUsers(approvers, users);
    }

    public Collection<MTUserHeader> getReviewers() {
        valueMap.assertFull();
        return getEnabledUsersWithRepositoryAccess(reviewers);
    }

    public void setReviewers(Set<MTUserHeader> users) {
        updateVisibleWorkflowUsers(reviewers, users);
    }

    // Replaces the users visible in this repository with the selection; others stay assigned
    private void updateVisibleWorkflowUsers(Set<MTUserHeader> assigned, Set<MTUserHeader> selected) {
        // For example, assigned {A, B} with only A visible and selection {C} gives {B, C}; users
        // hidden from the repository survive the edit.
        Set<String> visibleUserIds = getStore().getEnabledUserIdsWithRepositoryAccess(repositoryID);
        assigned.removeIf((user) -> visibleUserIds.contains(user.getUserId()));
        assigned.addAll(selected);
    }

    private Collection<MTUserHeader> getEnabledUsersWithRepositoryAccess(Set<MTUserHeader> users) {
        // Empty sets skip the store lookup; the result is an immutable list in both cases.
        if (users.isEmpty()) {
            return List.of();
        }

        Set<String> enabledUserIdsWithRepositoryAccess = getStore().getEnabledUserIdsWithRepositoryAccess(repositoryID);
        return users.stream()
                .filter((user) -> enabledUserIdsWithRepositoryAccess.contains(user.getUserId()))
                .toList();
    }

    @Override
    public ValueMap getBulkSaveValueMap() {
        // Same preparation as save; the UUID lets postBulkSave find this model's ID in the bulk
        // result.
        ValueMap vm = prepareSave();
        vm.putString("uuid", uuid);
        return vm;
    }

    @Override
    public void postBulkSave(BulkOperationResult result) {
        // The ID is looked up in the bulk result by UUID.
        postSave(result.getID(getUUID()));
    }

    public void setRevisionLocked(boolean revisionLocked) {
        this.revisionLocked = revisionLocked;
    }

    public void addToRevisionLog(MTRevisionLogEntry entry) {
        revisionLog.add(entry);
    }

    public void setType(ModelType type) {
        // The old type is kept in the value map under previousModelType and sent with the next
        // save. postSave removes it after saving an existing model when the model store is an
        // MTModelStoreImpl.
        valueMap.putString("previousModelType", modelType);
        modelType = type.getID();
    }

    private void setProperty(Map<String, Map> propertyMap, String provider, String name, String value) {
        // Creates the provider's inner map on first use.
        Map map = propertyMap.get(provider);
        if (map == null) {
            map = new HashMap<String, String>();
            propertyMap.put(provider, map);
        }
        map.put(name, value);
    }

    private ValueMap prepareSave() {
        // Requires a full map and the current repository, then stamps the time and, unless
        // overridden, the current user before serializing.
        valueMap.assertFull();
        if (repositoryID != repoID()) {
            throw new IllegalStateException("The model does not belong to the current repository!");
        }
        lastModified = new Date();
        if (!overrideLastModifiedBy) {
            lastModifiedBy = (MTUserImpl) getStore().getCurrentUser();
        }
        return toValueMap();
    }

    private void postSave(Long newID) {
        // Decided before the ID is replaced, so a first save fires an add event and later saves
        // fire change events.
        boolean newModel = getID() == 0l;

        // A null ID from the service leaves the current ID unchanged.
        if (newID != null) {
            id = newID;
        }

        // The pending changes sent with this save are dropped. Otherwise the next save would send
        // the same document operations and attribute changes again. Attribute changes made while
        // the save waited for the server stay for the next save. The override keys and the
        // lastModifiedBy override last for one save only.
        documentOperations.clear();
        synchronized (attributes) {
            // The two-argument Map.remove drops an entry only while it still maps to the value map
            // that was sent. An attribute updated again during the save got a fresh serialization,
            // so its entry stays pending.
            valueMap.getMap("updatedAttributes").forEach(updatedAttributes::remove);
            // removeAll drops only the IDs that were sent.
            removedAttributes.removeAll(valueMap.getList("removedAttributes"));
        }
        valueMap.remove("overrideCreated");
        valueMap.remove("overrideLastModified");
        overrideLastModifiedBy = false;

        // Events fire only when the model store is an MTModelStoreImpl; the cleanup above runs
        // either way.
        if (getStore().getModelStore() instanceof MTModelStoreImpl) {
            MTModelStoreImpl modelStore = (MTModelStoreImpl) getStore().getModelStore();
            if (newModel) {
                modelStore.fireModelAdded(this);
            } else {
                // An existing model gets one model-level change event with code 2, then one code 3
                // event per changed attribute type with its data.
                modelStore.fireModelChanged(this, new ModelChangeEventImpl(2, this, null, (MTEdgeHeader) null));
                Map<MTAttributeType, String> changed;
                synchronized (attributes) {
                    // The changed attributes are copied and cleared under the lock, so the events
                    // fire outside it, and changes recorded after the clear wait for the next
                    // save.
                    changed = new HashMap<>(changedAttributes);
                    changedAttributes.clear();
                }
                for (Map.Entry<MTAttributeType, String> changeEntry : changed.entrySet()) {
                    modelStore.fireModelChanged(this, new ModelChangeEventImpl(3, this, changeEntry.getKey(), changeEntry.getValue()));
                }

                // The previous type is dropped once the save that carried it has completed.
                if (valueMap.containsKey("previousModelType")) {
                    valueMap.remove("previousModelType");
                }
            }
        }
    }
}
