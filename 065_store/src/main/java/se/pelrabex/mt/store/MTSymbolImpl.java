/*
 * Holds one symbol entity on the client as a ValueMap and mirrors each local change into a pending
 * edit map that is later sent to the SymbolService. Setters write both to the symbol's map and to
 * the current MTSymbolEdit, which getCurrentEdit creates lazily under editLock. prepareSave
 * detaches that edit, so later changes start a fresh one, and the edit is then saved through the
 * store's queue or, for bulk saves, through getBulkSaveValueMap and postBulkSave. After a save,
 * postSave adopts the server ID, rekeys the store's cache and fires added or changed events,
 * including the per-attribute changes collected in changedAttributes. Query methods call the
 * server services for breakdowns, documents, vertices, plugin data and revisions. They turn
 * AccessDeniedException and ServiceConnectException into MTAccessException and MTConnectException,
 * and many accessors first call assertFull.
 */
package se.pelrabex.mt.store;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeHeader;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTEdit;
import se.pelrabex.extensions.store.MTExtensionDocument;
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
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVertex;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.CollectionOperation;
import se.pelrabex.mt.server.DocumentService;
import se.pelrabex.mt.server.HistoryService;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.PluginDataService;
import se.pelrabex.mt.server.RevisionService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.SymbolService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.VertexService;
import se.pelrabex.mt.tools.text.TextPainter;

/**
 * Owner, group, the two user references, permissions, attributes and the revision log are kept as
 * objects beside vm. toValueMap writes them back into it, and setMemberVariablesFromValueMap
 * rebuilds them from a full map.
 */
public class MTSymbolImpl extends AbstractMTImpl implements MTSymbol, MTSymbolInternal, BulkSaveable {

  private static final ResourceBundle langBundle = ResourceBundle.getBundle("Strings");

  /**
   * Placeholder title given to every current language of a newly created symbol.
   */
  private static final String NEW_TITLE = langBundle.getString("MTSymbolImpl.newSymbol");

  /**
   * Last known state of the symbol. Whether it is full decides which accessors work, and
   * updateLastKnowState merges server responses into it while holding its monitor.
   */
  private final ValueMap vm;
  /**
   * Set when a caller chooses the last-modified user. prepareSave then keeps that user instead of
   * the current one and resets the flag for the next save.
   */
  private boolean overrideLastModifiedBy = false;
  private MTHistory history;
  private MTUserImpl owner;
  private MTPermissionGroup group;
  private MTUserImpl lastModifiedBy;
  private MTUserImpl createdBy;
  /**
   * Rebuilt from the map's "revisionLog" list on each full refresh. addToRevisionLog appends to it
   * locally.
   */
  private List<MTRevisionLogEntry> revisionLog = new ArrayList<>();
  /**
   * Local view of connected documents. The server learns of changes only through the
   * documentOperations recorded in the edit.
   */
  private List<Document.DocumentID> connectedDocumentIds = new ArrayList<>();
  private final List<MTExtensionDocument> extensionDocuments = new ArrayList<>();
  private final List<MTAttribute> attributes = new ArrayList<>();
  /**
   * First title seen per language before a setTitle in the current save cycle. isLabelChanged
   * reads it, and postSave clears it after every save.
   */
  private final Map<MTLanguageHeader, String> oldTitles = Collections.synchronizedMap(new HashMap<>());
  private MTPermissionsImpl permissions;
  private final Map<String, Object> pluginData = new HashMap<>(); // Data associated with this entity by data providers.

  private final Object editLock = new Object();
  /**
   * Pending edit that collects changes until prepareSave hands it off. It is read and replaced
   * only under editLock.
   */
  private MTSymbolEdit currentEdit;
  private List<MTPluginDataOperations.Data> newPluginData;
  private List<MTPluginDataOperations.Relation> newPluginRelations;
  /**
   * Attribute type mapped to its latest data, or "" for a removed attribute. postSave turns it
   * into per-attribute change events for existing symbols.
   */
  private final Map<MTAttributeType, String> changedAttributes = Collections.synchronizedMap(new HashMap<>());

  /**
   * Create new, empty symbol. Note that some metaData has already been filled in. The symbol may not be considered
   * "full" until all meta data is available (symbol ID, permissions etc are still missing at this point).
   */
  MTSymbolImpl(MTStoreImpl store, SymbolVariant symbolVariant, String uuid) {
    super(store);

    uuid = validate(uuid);

    // The map starts as FULL so that assertFull-guarded setters work before the first save. An id
    // of 0 marks the symbol as unsaved, which postSave uses to fire an added event instead of a
    // changed one.
    vm = new ValueMap(ValueMap.Type.FULL, "SymbolEntity");
    vm.putBoolean("hasPluginData", false);
    // new symbol is empty
    vm.putLong("id", 0L);
    vm.putString("uuid", uuid);

    // languageMap is keyed by language ID. Each entry holds the display title, the raw title (null
    // unless it contains soft hyphens, see setTitle) and a translated flag, which starts false
    // here for every current language.
    HashMap langMap = new HashMap();
    for (MTLanguage lang : store.getCurrentLanguages()) {
      Map langMapEntry = new HashMap<>();
      langMapEntry.put("languageMapTitle", NEW_TITLE);
      langMapEntry.put("languageMapRawTitle", null);

      langMapEntry.put("languageMapTranslated", false);
      langMap.put(lang.getID(), langMapEntry);
    }

    final Date now = new Date();

    vm.putMap("languageMap", langMap);
    vm.putString("objectType", symbolVariant.getType().getID());
    vm.putString("alternativeSymbol", symbolVariant.getID());
    vm.putDate("lastModified", now);
    vm.putDate("created", now);

    history = new MTHistoryImpl(store, "SymbolEntity", this);
    // Owner, group and the two user fields come from the store's current user and permission
    // group, so a new symbol starts with that group's permissions.
    owner = (MTUserImpl) store.getCurrentUser();
    group = store.getCurrentPermissionGroup();
    permissions = new MTPermissionsImpl(group.getPermissions());

    lastModifiedBy = (MTUserImpl) store.getCurrentUser();
    createdBy = (MTUserImpl) store.getCurrentUser();

    // hack for now, because the getters (used for validation) have different value when this value is null or false.
    vm.putBoolean("lockedForEditing", Boolean.FALSE);
    // Stored revisions start at 0, and getRevision shows this one as revision 1.
    vm.putInteger("revision", 0);
    vm.putBoolean("revisionLocked", Boolean.FALSE);
    vm.putLong("repositoryID", store.getCurrentRepository().getID());
    vm.putList("breakDownModelUUIDs", new ArrayList<>());
    vm.putMap("properties", new HashMap());
    vm.putList("attributes", new ArrayList<>());
    vm.putInteger("permissions", permissions.getInt());

    // for a new symbol, we place the whole vm in the edit.
    synchronized (editLock) {
      // The edit must be created after owner, group, lastModifiedBy and createdBy are set, because
      // the MTSymbolEdit constructor serializes them. putAll then copies every other key so the
      // first save sends the whole symbol.
      MTSymbolEdit edit = getCurrentEdit();
      edit.getEditValueMap().putAll(vm);
    }
  }

  /**
   * Create symbol from value map. Should not be used if valuemap is new or edited, since it takes ownership of value
   * map.
   */
  MTSymbolImpl(MTStoreImpl store, ValueMap valueMap) {
    super(store);
    vm = valueMap;
    // Only maps with the entity type name "SymbolEntity" are accepted. Any other map fails here,
    // before any field is derived from it.
    if (!"SymbolEntity".equals(valueMap.getEntityTypeName())) {
      throw new IllegalArgumentException(
              "Wrong entity type name: " + valueMap.getEntityTypeName() + ": Expected \"SymbolEntity\"");
    }
    // A map that is not full leaves owner, group, the users and permissions null. The name getters
    // then fall back to plain strings in the map, while the assertFull-guarded getters refuse.
    if (vm.isFull()) {
      setMemberVariablesFromValueMap(valueMap);
    }
  }

  /**
   * Compared with the store's current repository by the service methods and by prepareSave, which
   * reject symbols from another repository.
   */
  long getRepositoryID() {
    return vm.getLong("repositoryID");
  }

  /**
   * Records an attribute change in three places: the in-memory list, the edit's updatedAttributes
   * map and changedAttributes for events. It also cancels a pending removal of the same attribute
   * ID.
   */
  void updatedAttribute(MTSymbolAttributeImpl attribute) {
    // We need to remove the attribute from "removeAttributes" (if it is there) in case we have removed and added it again.
    List<Long> removed = getCurrentEdit().getEditValueMap().getList("removedAttributes");
    if (removed != null) {
      removed.remove(attribute.getID());
    }

    MTSymbolAttributeImpl valid = null;

    // Matching is by attribute type UUID. If several entries match, the last one wins, because the
    // loop does not break.
    synchronized (attributes) {
      for (MTAttribute potential : attributes) {
        if (potential.getAttributeTypeUUID().equals(attribute.getAttributeTypeUUID())) {
          valid = (MTSymbolAttributeImpl) potential; // push valid all the way out of the loop
        }
      }

      // An unknown type is still added after logging a warning when the type is not connected to
      // this symbol's type, so the check never blocks the update.
      if (valid == null) {
        if (!attribute.getType().getConnectedSymbolTypes().containsKey(getType())) { // optimize?
          String message = "Adding attribute that should not be connected to this type: %s -> %s";
          Logger.getLogger(getClass().getName())
                  .log(Level.WARNING, String.format(message, attribute.getType().getTitle(), getTypeID()));
        }
        attributes.add(valid = attribute);
      }
      else {
        // An existing entry is updated in place with copyOf, so callers that hold it see the new
        // data.
        valid.copyOf(attribute);
      }
    }

    // Keyed by attribute UUID, so a second update of the same attribute replaces the first one in
    // the edit. The map is created if the current edit lacks it.
    Map<String, ValueMap> map = getCurrentEdit().getEditValueMap().getMap("updatedAttributes");
    if (map == null) {
      map = new HashMap<>();
      getCurrentEdit().getEditValueMap().putMap("updatedAttributes", map);
    }
    map.put(valid.getUUID(), valid.toValueMap());
    changedAttributes.put(valid.getType(), valid.getData());
  }

  /**
   * Undoes a pending update, queues a server-side removal for saved attributes and drops the
   * attribute from the in-memory list.
   */
  void removeAttribute(MTSymbolAttributeImpl attribute) {
    Map<String, ValueMap> map = getCurrentEdit().getEditValueMap().getMap("updatedAttributes");
    if (null != map) {
      map.remove(attribute.getUUID());
    }

    // An attribute with ID 0 was never saved, so there is nothing to delete on the server. Only
    // removing it from updatedAttributes is needed.
    if (attribute.getID() != 0) {
      List<Long> list = getCurrentEdit().getEditValueMap().getList("removedAttributes");
      // We have a remove attributes list that we might need to create.
      if (list == null) {
        list = new ArrayList<>();
        getCurrentEdit().getEditValueMap().putList("removedAttributes", list);
      }

      // We can have two remove operations for the same attribute.
      if (!list.contains(attribute.getID())) {
        list.add(attribute.getID());
      }
    }
    // An empty string stands for removed data in the per-attribute change event that postSave
    // fires.
    changedAttributes.put(attribute.getType(), "");

    synchronized (attributes) {
      attributes.remove(attribute);
    }
  }

  /**
   * Clears the break down model list.
   */
  void clearBreakDowns() {
    // Replaces the list in vm only. Nothing is written to the current edit.
    vm.putList("breakDownModelUUIDs", new ArrayList<String>());
  }

  /**
   * Appends to the live list in vm and calls no edit setter, unlike setBreakdownUUIDs. The call is
   * ignored when the map has no breakdown list.
   */
  @Override
  public void addBreakdown(String uuid) {
    uuid = validate(uuid);
    List<String> list = vm.getList("breakDownModelUUIDs");
    if (list != null) {
      list.add(uuid);
    }
  }

  @Override
  public void removeBreakdown(String uuid) {
    List<String> list = vm.getList("breakDownModelUUIDs");
    if (list != null) {
      list.remove(uuid);
    }
  }

  /**
   * Refreshes the object-valued keys of vm from the member fields and returns vm itself, not a
   * copy. A map that is not full is returned unchanged.
   */
  @Override
  public ValueMap toValueMap() {
    if (vm.isFull()) {
      vm.putValueMap("owner", owner.toValueMap());
      if (group instanceof MTGroupImpl) {
        vm.putValueMap("group", ((MTGroupImpl) group).toValueMap());
      }
      vm.putValueMap("lastModifiedBy", lastModifiedBy.toValueMap());
      vm.putValueMap("createdBy", createdBy.toValueMap());

      List<ValueMap> list;
      // The attribute list is serialized under the attributes lock, so a concurrent
      // updatedAttribute cannot change it halfway.
      synchronized (attributes) {
        list = new ArrayList<>();
        for (MTAttribute d : attributes) {
          MTSymbolAttributeImpl attribute = (MTSymbolAttributeImpl) d;
          list.add(attribute.toValueMap());
        }
        vm.putList("attributes", list);
      }

      if (permissions != null) {
        vm.putInteger("permissions", permissions.getInt());
      }
    }
    return vm;
  }

  /**
   * Merges a server response into vm. Edit maps and maps of type OTHER are ignored, and the member
   * fields are rebuilt only when the incoming map is full.
   */
  void updateLastKnowState(ValueMap newVM) {
    if (newVM.getType() == ValueMap.Type.EDIT) {
      return;
    }

    if (newVM.getType() == ValueMap.Type.OTHER) {
      return;
    }

    synchronized (vm) {
      ValueMap.Type currentType = vm.getType();
      ValueMap.Type newType = newVM.getType();

      // Once vm is FULL it stays FULL. Example: a full symbol that receives a partial map takes
      // the new values through putAll and keeps type FULL, but its owner and attribute objects are
      // not rebuilt.
      if (currentType == ValueMap.Type.FULL) {
        newType = ValueMap.Type.FULL;
      }

      vm.putAll(newVM);
      vm.setType(newType);

      if (newVM.getType() == ValueMap.Type.FULL) {
        setMemberVariablesFromValueMap(newVM);
      }
    }
  }

  @Override
  public boolean equals(Object obj) {
    // Any MTSymbolHeader with the same UUID counts as equal, so a header and a full symbol for one
    // entity match. hashCode uses the same UUID.
    if (obj == this) {
      return true;
    }
    if (obj instanceof MTSymbolHeader) {
      final MTSymbolHeader other = (MTSymbolHeader) obj;
      return getUUID().equals(other.getUUID());
    }

    return false;
  }

  @Override
  public String toString() {
    // Missing id or UUID keys are shown as "no ID" or "no UUID" instead of failing.
    String id = (vm.getLong("id") != null ? vm.getLong("id").toString() : "no ID");
    String uuid = (vm.getString("uuid") != null ? vm.getString("uuid") : "no UUID");
    return String.format("MTSymbol ID: %s, UUID: %s.", id, uuid);
  }

  @Override
  public int hashCode() {
    return getUUID().hashCode();
  }

  /**
   * Plugin data is kept only in memory, keyed by the provider's UUID as a string, and is not part
   * of vm or the edit.
   */
  @Override
  public Object getPluginData(MTDataProvider provider) {
    return pluginData.get(provider.getProviderUUID().toString());
  }

  @Override
  public void setPluginData(MTDataProvider provider, Object data) {
    pluginData.put(provider.getProviderUUID().toString(), data);
  }

  @Override
  public MTHistory getHistory() {
    return history;
  }

  /**
   * Expects languageMap to hold an entry for the given language ID. The overload that takes an
   * MTLanguageHeader returns "" when the entry is missing.
   */
  @Override
  public String getTitle(long languageID) {
    Map langMap = vm.getMap("languageMap");
    Map langMapEntry = (Map) langMap.get(languageID);

    return (String) langMapEntry.get("languageMapTitle");
  }

  /**
   * Documents that DocumentBridge cannot present as MTDocument are dropped, so the result can be
   * shorter than the list of connected IDs.
   */
  List<MTDocument> getDocuments() {
    return findConnectedDocuments().stream()
            .map(DocumentBridge::asMTDocument)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList());
  }

  List<Document> findConnectedDocuments() {
    return createDocuments(connectedDocumentIds);
  }

  /**
   * Returns the live list. Changing it bypasses the documentOperations that connectDocument and
   * disconnectDocument record.
   */
  public List<Document.DocumentID> getConnectedDocumentIDs() {
    return connectedDocumentIds;
  }

  /**
   * Replaces the list reference without recording any document operation in the edit.
   */
  final void setConnectedDocumentIDs(List<Document.DocumentID> ids) {
    this.connectedDocumentIds = ids;
  }

  List<MTExtensionDocument> getExtensionDocuments() {
    return extensionDocuments;
  }

  /**
   * The current list is emptied first, then connectTo is called with this symbol on each given
   * document.
   */
  public void setExtensionDocuments(List<MTExtensionDocument> extensionDocuments) {
    this.extensionDocuments.clear();

    for (MTExtensionDocument doc : extensionDocuments) {
      doc.connectTo(this);
    }
  }

  public void addExtensionDocument(MTExtensionDocument doc) {
    extensionDocuments.add(doc);
  }

  public void removeExtensionDocument(MTExtensionDocument doc) {
    extensionDocuments.remove(doc);
  }

  /**
   * Returns a snapshot. The predicate runs while the attributes lock is held.
   */
  @Override
  public List<MTAttribute> getAttributes(Predicate<MTAttribute> predicate) {
    List<MTAttribute> ret = new ArrayList<>();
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
   * Never returns null. A missing type gets a new attribute, which is added only to the in-memory
   * list here and reaches the edit only through updatedAttribute.
   */
  @Override
  public MTAttribute getAttribute(final MTAttributeTypeHeader type) {
    synchronized (attributes) {
      // if the attribute already exists, we return it
      for (MTAttribute descr : attributes) {
        if (descr.getAttributeTypeUUID().equals(type.getUUID())) {
          return descr;
        }
      }

      // If the attribute does not exist, we create it.
      MTSymbolAttributeImpl descr = new MTSymbolAttributeImpl(getStore(), this, (MTAttributeTypeImpl) type, getRepositoryID());
      attributes.add(descr);
      return descr;
    }
  }

  /**
   * Set a whole attribute list. Every attribute must be an MTSymbolAttributeImpl, otherwise an
   * IllegalArgumentException is thrown.
   */
  @Override
  public void setAttribute(List<MTAttribute> attributes) {
    // Every element is checked before syncAttributes runs, so one bad element leaves the current
    // list untouched.
    for (MTAttribute descr : attributes) {
      if (!(descr instanceof MTSymbolAttributeImpl)) {
        throw new IllegalArgumentException("One of the attributes is not an attribute for a symbol");
      }
    }
    syncAttributes(attributes);
  }

  /**
   * Replaces attribute list with the one supplied.
   *
   * @param toSync New list.
   */
  private void syncAttributes(List<MTAttribute> toSync) {
    // Update and add new ones
    synchronized (attributes) {
      for (MTAttribute dbAttribute : toSync) {
        // We check for non-existing attributes, eg when database unique key has changed
        boolean isNew = true;
        for (MTAttribute old : attributes) {
          if (old.getType().getUUID().equals(dbAttribute.getType().getUUID())) {
            isNew = false;
            attributes.set(attributes.indexOf(old), dbAttribute);
          }
        }
        if (isNew) {
          attributes.add(dbAttribute);
        }
      }
      // Remove old attributes (that have been removed)
      List<MTAttribute> removedAttributes = new ArrayList<>();
      // Elements missing from toSync are dropped only if saved. Example: the list holds saved A
      // (id 5) and new B (id 0), and toSync holds only A2 of A's type; A2 replaces A and B stays.
      for (MTAttribute old : attributes) {
        if (!toSync.contains(old) && old.getID() != 0L) {
          removedAttributes.add(old);
        }
      }
      attributes.removeAll(removedAttributes);
    }
  }

  @Override
  public Date getCreated() {
    return vm.getDate("created");
  }

  @Override
  public Date getLastModified() {
    return vm.getDate("lastModified");
  }

  /**
   * The field is null only for symbols built from a non-full map. The stored "lastModifiedByName"
   * string is used then.
   */
  @Override
  public String getLastModifiedByName() {
    if (lastModifiedBy == null) {
      return vm.getString("lastModifiedByName");
    }
    return lastModifiedBy.getFullName();
  }

  @Override
  public String getOwnerName() {
    if (owner == null) {
      return vm.getString("ownerName");
    }
    return owner.getFullName();
  }

  /**
   * Without a group object, the stored group title is used, or "All users" when that is also
   * missing.
   */
  @Override
  public String getGroupTitle() {
    if (group == null) {
      return Objects.toString(vm.getString("groupTitle"), "All users");
    }
    return group.getTitle();
  }

  public String getRawTitle() {
    return getRawTitle(getStore().getCurrentLanguage());
  }

  @Override
  public String getRawTitle(MTLanguageHeader language) {
    Map<Long, Map> langMap = vm.getMap("languageMap");
    if (langMap != null) {
      final Map inner = langMap.get(language.getID());
      final String result = inner == null ? null : (String) inner.get("languageMapRawTitle");
      return result == null ? getTitle(language) : result;
    }
    else {
      return "";
    }
  }

  public String getTitle() {
    return getTitle(getStore().getCurrentLanguage());
  }

  /**
   * An absent languageMap or language entry yields "", never null.
   */
  @Override
  public String getTitle(MTLanguageHeader language) {
    Map<Long, Map> langMap = vm.getMap("languageMap");
    if (langMap != null) {
      final Map inner = langMap.get(language.getID());
      return inner == null ? "" : (String) inner.get("languageMapTitle");
    }
    else {
      return "";
    }
  }

  @Override
  public String getTypeID() {
    return vm.getString("objectType");
  }

  /**
   * Resolved through the store's REST bridge from the type ID in the map on each call. The same
   * applies to getVariant.
   */
  @Override
  public SymbolType getType() {
    return getStore().getRestBridge().getSymbolType(getTypeID());
  }

  @Override
  public long getID() {
    return vm.getLong("id");
  }

  @Override
  public String getUUID() {
    return vm.getString("uuid");
  }

  @Override
  public SymbolVariant getVariant() {
    final String altSymbolString = vm.getString("alternativeSymbol");
    return getStore().getRestBridge().getSymbolVariant(getTypeID(), altSymbolString);
  }

  /**
   * A missing or blank reference ID falls back to the UUID. Example: "  " gives the UUID, while
   * "R-1" is returned as stored.
   */
  @Override
  public String getReferenceID() {
    final String referenceID = vm.getString("referenceID");
    return referenceID == null || referenceID.trim().isEmpty() ? getUUID() : referenceID;
  }

  /**
   * A blank prefix is reported as null, matching how setPrefix stores blanks.
   */
  @Override
  public String getPrefix() {
    String prefix = vm.getString("prefix");
    return prefix == null || prefix.trim().isEmpty() ? null : prefix;
  }

  @Override
  public boolean isPrefixLocked() {
    // A missing key counts as unlocked.
    return Optional.ofNullable(vm.getBoolean("prefixLocked")).orElse(false);
  }

  /**
   * The revision number is read once when this object is made. The parent revision and lock state
   * are read from the symbol on each call.
   */
  @Override
  public MTRevisionInfo getRevision() {
    final int revNum = vm.getInteger("revision");

    return new MTRevisionInfo() {
      @Override
      public long getID() {
        return MTSymbolImpl.this.getID();
      }

      @Override
      public int getRevision() {
        // Stored revisions are zero-based, exposed revisions start at 1.
        return revNum + 1;
      }

      @Override
      public Integer getParentRevision() {
        final Integer parent = MTSymbolImpl.this.vm.getInteger("parentRevision");
        // Shifted like getRevision: a stored parent of 2 is exposed as 3. A missing parent stays
        // null.
        return parent == null ? null : parent + 1;
      }

      @Override
      public boolean isLocked() {
        return MTSymbolImpl.this.isRevisionLocked();
      }

      @Override
      public WorkflowState getWorkflowState() {
        return null;
      }
    };
  }

  /**
   * Unboxes the stored flag. Both constructors' maps are expected to carry it, and the new-symbol
   * constructor sets it to false.
   */
  @Override
  public boolean isRevisionLocked() {
    return vm.getBoolean("revisionLocked");
  }

  /**
   * Missing map data is logged as SEVERE and treated as translated, so incomplete data never marks
   * a symbol untranslated.
   */
  @Override
  public boolean isTranslated(MTLanguage lang) {
    if (lang == null) {
      throw new IllegalArgumentException("lang can not be null");
    }

    // the default language can't be untranslated
    if (lang.isDefaultLanguage()) {
      return true;
    }

    Map<Long, Map> langMap = vm.getMap("languageMap");
    if (langMap == null) {
      Logger.getLogger(MTSymbolImpl.class.getName())
              .log(Level.SEVERE, String.format("No langMap for language '%s' (id=%s)", lang.getTitle(), lang.getID()));
      return true;
    }

    Map l = langMap.get(lang.getID());
    if (l == null) {
      Logger.getLogger(MTSymbolImpl.class.getName()).log(Level.SEVERE,
              String.format("symbol (id=%s) does not have an entry in langMap for language '%s' (id=%s)", getID(), lang.getTitle(), lang.getID()));
      return true;
    }
    Boolean translated = (Boolean) l.get("languageMapTranslated");

    if (translated == null) {
      Logger.getLogger(MTSymbolImpl.class.getName())
              .log(Level.SEVERE, String.format("symbol (id=%s) does not have an entry for translated for language '%s' (id=%s)", getID(), lang
                      .getTitle(), lang.getID()));
      return true;
    }

    return translated;
  }

  /**
   * True only when every current language is translated. An empty language list gives true.
   */
  @Override
  public boolean isTranslated() {
    for (MTLanguage lang : getStore().getCurrentLanguages()) {
      if (!isTranslated(lang)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Expects an entry for the language. setLanguageMap writes the map back and gives the edit its
   * own copy.
   */
  @Override
  public void setTranslated(MTLanguage lang, boolean translated) {
    Map<Long, Map> langMap = vm.getMap("languageMap");
    langMap.get(lang.getID()).put("languageMapTranslated", translated);
    setLanguageMap("languageMap", langMap);
  }

  /**
   * A full symbol returns itself without a server call. Otherwise the symbol is fetched by ID and
   * merged through updateLastKnowState, and null is returned when the server finds nothing.
   */
  @Override
  public MTSymbol expand() throws MTAccessException {
    if (vm.isFull()) {
      return this;
    }

    try {
      List<ValueMap> result = service(SymbolService.class).getSymbols(idList(getID()));
      if (result.isEmpty()) {
        return null;
      }

      final ValueMap fetchedVM = result.get(0);
      updateLastKnowState(fetchedVM);
      return this;
    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error expanding symbol with id=" + getID(), t);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  /**
   * Loads the breakdown model IDs for the current repository and workspace, resolves them to
   * headers and sorts them by their displayed label.
   */
  @Override
  public List<MTModelHeader> findBreakdownHeaders() throws MTAccessException {
    if (getRepositoryID() != repoID()) {
      throw new MTAccessException("The symbol does not belong to the current repository!");
    }

    try {
      List<Long> idList = service(SymbolService.class).getBreakdownModelIDs(repoID(), workspaceID(), getID());
      // An empty ID list skips the model store call and yields an empty list.
      List<MTModelHeader> result = idList.isEmpty() ? new ArrayList<MTModelHeader>() : getStore().getModelStore().findModelHeaders(
              idList);

      // TODO: use collator instead, this gives a NPE for some values
      Collections.sort(result, (a, b) -> {
        // The sort key puts the prefix before the title. Example: prefix "A1" and title "Sales"
        // compare as "A1 Sales", ignoring case.
        String s1 = a.getTitle();
        if (a.getPrefix() != null) {
          s1 = a.getPrefix() + ' ' + s1;
        }

        String s2 = b.getTitle();
        if (b.getPrefix() != null) {
          s2 = b.getPrefix() + ' ' + s2;
        }

        return s1.compareToIgnoreCase(s2);
      });
      return result;
    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error loading breakdown model headers for symbol:", t);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  /**
   * Same lookup as findBreakdownHeaders, but sorted by title alone, ignoring case.
   */
  @Override
  public List<MTModel> findBreakdowns() throws MTAccessException {
    if (getRepositoryID() != repoID()) {
      throw new MTAccessException("The symbol does not belong to the current repository!");
    }

    try {
      List<Long> idList = service(SymbolService.class).getBreakdownModelIDs(repoID(), workspaceID(), getID());
      List<MTModel> result = idList.isEmpty() ? new ArrayList<MTModel>() : getStore().getModelStore().findModels(idList);
      Collections.sort(result, new Comparator<MTModel>() {

        @Override
        public int compare(MTModel o1, MTModel o2) {
          return o1.getTitle().compareToIgnoreCase(o2.getTitle());
        }
      });
      return result;
    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error loading breakdown models for symbol:", t);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  /**
   * Loads every attribute from the server each time and returns the first whose type UUID matches,
   * or null.
   */
  @Override
  public MTAttribute findAttributeByType(String typeUUID) throws MTAccessException {
    // TODO: Should only load the attribute we are asking for
    for (MTAttribute attribute : findAttributes()) {
      if (attribute.getAttributeTypeUUID().equals(typeUUID)) {
        return attribute;
      }
    }
    return null;
  }

  /**
   * Returns new attribute objects built from the server's description headers. They are not added
   * to the in-memory attribute list.
   */
  public List<MTAttributeHeader> findAttributeHeaders() throws MTAccessException {

    try {
      List<MTAttributeHeader> result = new ArrayList<>();
      List<ValueMap> valueMaps = service(SymbolService.class).getDescriptionHeaders(getID());

      for (ValueMap map : valueMaps) {
        result.add(new MTSymbolAttributeImpl(getStore(), map, this));
      }

      return result;
    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error loading attribute headers for symbol:", t);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  /**
   * Like findAttributeHeaders but with full descriptions. postSave uses it to resync the in-memory
   * list after an edit is saved.
   */
  @Override
  public List<MTAttribute> findAttributes() throws MTAccessException {

    try {
      List<MTAttribute> result = new ArrayList<>();
      List<ValueMap> valueMaps = service(SymbolService.class).getDescriptions(getID());

      for (ValueMap map : valueMaps) {
        result.add(new MTSymbolAttributeImpl(getStore(), map, this));
      }

      return result;
    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error loading attributes for symbol:", t);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  @Override
  public List<Long> findDocumentIDs() throws MTAccessException {
    try {
      return service(SymbolService.class).getDocuments(getID(), getRepositoryID());
    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error loading document IDs for symbol:", t);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  @Override
  public MTIterator<MTDocumentHeader> findDocumentHeaders() throws MTAccessException {
    return new MTBatchIterator.DocumentHeaders(getStore(), findDocumentIDs());
  }

  @Override
  public MTIterator<MTDocument> findDocuments() throws MTAccessException {
    return new MTBatchIterator.Documents(getStore(), findDocumentIDs());
  }

  /**
   * Two calls: the first finds the symbol's extension document IDs for the provider, the second
   * loads those documents by ID.
   */
  @Override
  public List<MTExtensionDocument> findExtensionDocuments(String provider) throws MTAccessException {
    try {
      List<MTExtensionDocument> result = new ArrayList<>();

      List<Long> idList = service(SymbolService.class).getExtensionDocuments(getID(), provider);
      List<ValueMap> valueMaps = service(DocumentService.class).getExtensionDocuments(idList);

      for (ValueMap map : valueMaps) {
        result.add(new MTExtensionDocumentImpl(getStore(), map));
      }

      return result;
    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error loading extension documents for symbol: ", t);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  /**
   * Relations are looked up in the current repository and workspace, which is why the symbol must
   * belong to the current repository.
   */
  @Override
  public List<Long> findEdgeIDs() throws MTAccessException {

    if (getRepositoryID() != repoID()) {
      throw new MTAccessException("The symbol does not belong to the current repository!");
    }

    try {
      return service(SymbolService.class).getRelationsInSnapshot(getID(), repoID(), workspaceID());
    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error loading edge IDs for symbol:", t);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  @Override
  public Map<Long, Boolean> findParticipatesInModelIDs() throws MTAccessException {
    if (getRepositoryID() != repoID()) {
      throw new MTAccessException("The symbol does not belong to the current repository!");
    }

    try {
      return service(SymbolService.class).getParticipatesIn(getID(), repoID(), workspaceID());
    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error loading 'Participates in' model IDs for symbol:", t);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  @Override
  public Map<MTModelHeader, Boolean> findParticipatesInModels() throws MTAccessException {
    if (getRepositoryID() != repoID()) {
      throw new MTAccessException("The symbol does not belong to the current repository!");
    }

    try {
      Map<MTModelHeader, Boolean> result = new LinkedHashMap<>();
      Map<Long, Boolean> idMap = findParticipatesInModelIDs();

      if (!idMap.isEmpty()) {
        List<MTModelHeader> models = getStore().getModelStore().findModelHeaders(new ArrayList<>(idMap.keySet()))
                .stream()
                .sorted((o1, o2) -> o1.getTitle().compareToIgnoreCase(o2.getTitle()))
                .collect(Collectors.toList());
        // The LinkedHashMap keeps the title order of the sorted headers. Each value is the flag
        // the server returned for that model ID.
        models.forEach(model -> result.put(model, idMap.get(model.getID())));
      }

      return result;
    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error loading 'Participates in' model IDs for symbol:", t);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  @Override
  public List<Long> findResponsibleForDocumentIDs() throws MTAccessException {
    try {
      return service(SymbolService.class).getResponsibleForDocuments(getID(), getRepositoryID());
    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error loading 'Responsible for' document IDs for symbol:", t);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  @Override
  public MTIterator<MTVertexHeader> findVertexHeaders() throws MTAccessException {
    return new MTBatchIterator.VertexHeaders(getStore(), findVertexIDs());
  }

  @Override
  public MTIterator<MTVertex> findVertices() throws MTAccessException {
    return new MTBatchIterator.Vertices(getStore(), findVertexIDs());
  }

  /**
   * Needs a saved symbol, because the new data refers to the symbol ID. It takes the symbol's
   * last-seen date.
   */
  @Override
  public MTPluginData createPluginData(MTDataProvider provider, String key) {
    if (getID() == 0) {
      throw new IllegalStateException("Trying to create plugin data for a symbol that has not been saved.");
    }
    if (provider == null) {
      throw new IllegalArgumentException("No data provider supplied.");
    }
    MTPluginDataImpl newData = new MTPluginDataImpl(getStore(), provider.getProviderUUID().toString(), key, null, getID(), null, null, null, true);
    newData.setLastSeenDate(vm.getLastSeenDate());
    return newData;
  }

  @Override
  public Collection<MTPluginData> findPluginData(MTDataProvider provider, String key) throws MTAccessException {
    try {
      List<MTPluginData> result = new ArrayList<>();
      List<ValueMap> valueMaps = service(PluginDataService.class).getPluginDataForSymbol(provider.getProviderUUID().toString(), key, getID());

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
   * Queries by the repository ID stored in the map, not the current one, so it has no repository
   * check.
   */
  @Override
  public List<MTRevisionInfo> findRevisions() {
    try {
      List<MTRevisionInfo> result = new ArrayList<>();
      List<ValueMap> valueMaps = service(RevisionService.class).getSymbolRevisions(vm.getLong("repositoryID"), getUUID());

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

  /**
   * These getters refuse a map that is not full, because the fields are only derived from full
   * maps.
   */
  @Override
  public MTPermissionGroup getGroup() {
    vm.assertFull();
    return group;
  }

  @Override
  public MTUserHeader getLastModifiedBy() {
    vm.assertFull();
    return lastModifiedBy;
  }

  @Override
  public MTUserHeader getOwner() {
    vm.assertFull();
    return owner;
  }

  /**
   * A map that is not full is logged and yields an empty list instead of an exception. Otherwise
   * the caller gets a read-only view of the live list in vm.
   */
  @Override
  public Collection<String> getBreakdownUUIDs() {
    synchronized (vm) {
      try {
        vm.assertFull();
      } catch (Exception ex) {
        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
        return new ArrayList<>();
      }
      List<String> breakdownUUIDs = vm.getList("breakDownModelUUIDs");
      return Collections.unmodifiableCollection(breakdownUUIDs);
    }
  }

  /**
   * Writes the full list under both keys. Each key gets its own copy of the given collection.
   */
  public void setBreakdownUUIDs(Collection<String> models) {
    vm.assertFull();
    setList("breakDownModelUUIDs", new ArrayList<String>(models));
    setList("newBreakDownModelUUIDs", new ArrayList<String>(models));
  }

  /**
   * Hands the detached edit to the store's queue without waiting. Remote-change and other errors
   * then go to the given handler.
   */
  @Override
  public void queueSave(MTRemoteChangeHandler exceptionHandler) {
    MTSymbolEdit edit = prepareSave();
    edit.setExceptionHandler(exceptionHandler);
    getStore().queueEdit(edit);
  }

  /**
   * Sends this symbol's ID with its last-seen date. Lock conflicts and out-of-date conflicts both
   * become MTRemoteChangeException, told apart by its first argument.
   */
  @Override
  public void lock() throws MTAccessException, MTRemoteChangeException {
    Map<Long, Date> singleMap = Collections.singletonMap(getID(), vm.getLastSeenDate());
    try {
      service(SymbolService.class).lockSymbols(singleMap);
    } catch (LockException ex) {
      String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
      throw new MTRemoteChangeException(1, ex.getUserID(), ex.getUserFullName(),
              objectName, ex.getId(), ex.isModel());
    } catch (OutOfDateException ex) {
      String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
      throw new MTRemoteChangeException(0, ex.getUserID(),
              ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
    }
  }

  @Override
  public void releaseLock() {
    // Unsaved symbols (ID 0) hold no server lock, so no call is made for them.
    if (getID() > 0) {
      service(SymbolService.class).releaseLocksOnSymbols(idSet(getID()));
    }
  }

  /**
   * Detaches the pending edit and blocks until the store has processed it.
   */
  public void save() throws MTAccessException, MTRemoteChangeException {
    try {
      MTSymbolEdit edit = prepareSave();
      getStore().queueAndBlockEdit(edit);

    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error saving symbol:", t);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  /**
   * setType may first switch the variant to the type's first one if the current one does not fit;
   * the given variant then overwrites it.
   */
  @Override
  public void setVariant(SymbolVariant variant) {
    vm.assertFull();
    setType(variant.getType());
    setString("alternativeSymbol", variant.getID());
  }

  public void addDocument(MTDocument document) {
    vm.assertFull();
    // The repository check applies only to MTDocumentImpl, because other document types do not
    // expose a repository ID here.
    if (document instanceof MTDocumentImpl && ((MTDocumentImpl) document).getRepositoryID() != getRepositoryID()) {
      throw new IllegalArgumentException("The document does not belong to the same repository as the symbol.");
    }

    if (document.getID() <= 0) {
      throw new IllegalArgumentException("Cannot add a document before it has been saved.");
    }

    connectDocument(DocumentBridge.mockDocument(document));
  }

  /**
   * A duplicate ID is not added twice to the local list, but each call still records a
   * CollectionOperation with code 1 in the edit's documentOperations.
   */
  @Override
  public void connectDocument(final Document.DocumentID id) {
    vm.assertFull();
    synchronized (editLock) {
      if (!connectedDocumentIds.contains(id)) {
        connectedDocumentIds.add(id);
      }

      getCurrentEdit().getEditValueMap().getList("documentOperations")
              .add(new CollectionOperation((byte) 1, id.getSource(), id.getId()));
    }
  }

  /**
   * Documents without an ID are rejected. Otherwise the call goes through the document's global
   * ID.
   */
  @Override
  public void connectDocument(Document document) {
    if (!document.getID().isPresent()) {
      throw new IllegalArgumentException("Cannot add a document before it has a valid id.");
    }
    connectDocument(document.getGlobalID());
  }

  @Override
  public void setTitle(String title) {
    setTitle(getStore().getCurrentLanguage(), title);
  }

  @Override
  public void setTitle(MTLanguageHeader lang, String title) {
    title = validate(title);
    vm.assertFull();
    if (title.length() > 254) {
      title = title.substring(0, 254);
    }
    // The raw title is compared, so adding or removing only a soft hyphen still counts as a
    // change.
    String currentTitle = getRawTitle(lang);
    if (!currentTitle.equals(title)) {
      // Only the first title before a save is kept, so isLabelChanged compares against the state
      // the server last saw.
      if (!oldTitles.containsKey(lang)) {
        oldTitles.put(lang, currentTitle);
      }
      Map<Long, Map> langMap = vm.getMap("languageMap");
      String raw = title;
      title = title.replaceAll("\u00ad", "");

      langMap.get(lang.getID()).put("languageMapTitle", title);
      if (raw.contains("\u00ad")) {
        langMap.get(lang.getID()).put("languageMapRawTitle", raw);
      }
      else {
        langMap.get(lang.getID()).put("languageMapRawTitle", null);
      }
      setLanguageMap("languageMap", langMap);
    }
  }

  @Override
  public MTUserHeader getCreatedBy() {
    vm.assertFull();
    return createdBy;
  }

  @Override
  public List<MTRevisionLogEntry> getRevisionLog() {
    vm.assertFull();
    return Collections.unmodifiableList(revisionLog);
  }

  /**
   * Returns a new MTPermissionsImpl built from the field, not the field itself.
   */
  @Override
  public MTPermissions getPermissions() {
    vm.assertFull();
    return new MTPermissionsImpl(permissions);
  }

  /**
   * Read is granted to admins, to everyone when all-read is set, to members of the symbol's group
   * (or the default group when none is set) with group-read, or to the owner with owner-read. A
   * missing user, repository or permission set denies access.
   */
  @Override
  public boolean canUserRead() {
    vm.assertFull();
    MTUser user = getStore().getCurrentUser();

    if (user == null || permissions == null || getStore().getCurrentRepository() == null) {
      return false;
    }

    return user.isAdmin()
            || permissions.isAllRead()
            || (permissions.isGroupRead() && user.getGroups().contains(Objects.requireNonNullElse(getGroup(), MTPermissionGroup.getDefault()).getUUID()))
            || (permissions.isOwnerRead() && getOwner().equals(user));
  }

  /**
   * Same rules as canUserRead, applied to the write flags.
   */
  @Override
  public boolean canUserWrite() {
    vm.assertFull();
    MTUser user = getStore().getCurrentUser();

    if (user == null || permissions == null || getStore().getCurrentRepository() == null) {
      return false;
    }

    return user.isAdmin()
            || permissions.isAllWrite()
            || (permissions.isGroupWrite() && user.getGroups().contains(Objects.requireNonNullElse(getGroup(), MTPermissionGroup.getDefault()).getUUID()))
            || (permissions.isOwnerWrite() && getOwner().equals(user));
  }

  /**
   * The server returns the IDs it actually removed. If this ID is missing, false is returned and
   * no removal event is fired.
   */
  @Override
  public boolean remove() throws MTAccessException, MTRemoteChangeException {
    if (getRepositoryID() != repoID()) {
      throw new IllegalStateException("The symbol does not belong to the current repository!");
    }

    try {
      if (!service(SymbolService.class).removeSymbols(repoID(), workspaceID(), idList(getID())).contains(getID())) {
        return false;
      }

      if (getStore().getSymbolStore() instanceof MTSymbolStoreImpl) {
        ((MTSymbolStoreImpl) getStore().getSymbolStore()).fireSymbolRemoved(this);
      }
      return true;
    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error removing symbol:", t);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    } catch (LockException ex) {
      String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
      throw new MTRemoteChangeException(1, ex.getUserID(), ex.getUserFullName(),
              objectName, ex.getId(), ex.isModel());
    } catch (OutOfDateException ex) {
      String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
      throw new MTRemoteChangeException(0, ex.getUserID(),
              ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
    }
  }

  /**
   * Asks the history service to restore the symbol in the current workspace and returns the Long
   * it replies with.
   */
  @Override
  public Long restore() {
    try {
      return service(HistoryService.class).restoreSymbol(workspaceID(), getID());
    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error restoring symbol", t);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  @Override
  public void removeDocument(MTDocumentHeader document) {
    vm.assertFull();
    if (document instanceof MTDocumentImpl && ((MTDocumentImpl) document).getRepositoryID() != getRepositoryID()) {
      throw new IllegalArgumentException("The document does not belong to the same repository as the symbol.");
    }

    // Unsaved documents have no server connection to remove.
    if (document.getID() <= 0) {
      throw new IllegalArgumentException("Cannot remove a document before it has been saved.");
    }

    disconnectDocument(DocumentBridge.mockDocument(document));
  }

  /**
   * Each call records a CollectionOperation with code -1, even if the ID was not in the local
   * list.
   */
  @Override
  public void disconnectDocument(final Document.DocumentID id) {
    vm.assertFull();
    synchronized (editLock) {
      connectedDocumentIds.remove(id);

      getCurrentEdit().getEditValueMap().getList("documentOperations")
              .add(new CollectionOperation((byte) -1, id.getSource(), id.getId()));
    }
  }

  @Override
  public void disconnectDocument(Document document) {
    if (!document.getID().isPresent()) {
      throw new IllegalArgumentException("Cannot remove a document that has no valid id.");
    }
    disconnectDocument(document.getGlobalID());
  }

  /**
   * Stored through setString, so the change reaches both vm and the edit.
   */
  public void setReferenceID(String referenceID) {
    referenceID = validate(referenceID);
    // Blank reference IDs are stored as null.
    referenceID = referenceID == null || referenceID.trim().isEmpty() ? null : referenceID;
    setString("referenceID", referenceID);
  }

  /**
   * While the prefix is locked, the call does nothing.
   */
  @Override
  public void setPrefix(String prefix) {
    prefix = validate(prefix);
    if (!isPrefixLocked()) {
      // Blank prefixes are stored as null.
      prefix = prefix == null || prefix.trim().isEmpty() ? null : prefix;
      setString("prefix", prefix);
    }
  }

  public void setPrefixLocked(boolean locked) {
    setBoolean("prefixLocked", locked);
  }

  /**
   * Changing the group also replaces the permissions with the group's own. A group that is not an
   * MTGroupImpl is stored as a null map.
   */
  public void setGroup(MTPermissionGroup group) {
    vm.assertFull();
    this.group = group;
    if (group instanceof MTGroupImpl) {
      setValueMap("group", ((MTGroupImpl) group).toValueMap());
    }
    else {
      setValueMap("group", null);
    }
    setPermissions(group.getPermissions());
  }

  public void setOwner(MTUserHeader owner) {
    vm.assertFull();
    this.owner = (MTUserImpl) owner;
    setValueMap("owner", this.owner.toValueMap());
  }

  /**
   * Both overloads keep a fresh MTPermissionsImpl and store its integer form in vm and in the
   * edit.
   */
  public void setPermissions(MTPermissions permissions) {
    vm.assertFull();
    this.permissions = new MTPermissionsImpl(permissions);
    setInteger("permissions", this.permissions.getInt());
  }

  public void setPermissions(int permissions) {
    vm.assertFull();
    this.permissions = new MTPermissionsImpl(permissions);
    setInteger("permissions", this.permissions.getInt());
  }

  /**
   * Sets the override flag so that the next prepareSave keeps this user instead of the current
   * one.
   */
  public void setLastModifiedBy(MTUserHeader user) {
    vm.assertFull();
    lastModifiedBy = (MTUserImpl) user;
    setValueMap("lastModifiedBy", lastModifiedBy.toValueMap());
    overrideLastModifiedBy = true;
  }

  public void setCreatedBy(MTUserHeader user) {
    vm.assertFull();
    createdBy = (MTUserImpl) user;
    setValueMap("createdBy", createdBy.toValueMap());
  }

  /**
   * Properties are nested as provider, then name, then value. A provider with no map yields null.
   */
  public String getProperty(String provider, String name) {
    vm.assertFull();
    Map<String, Map> properties = vm.getMap("properties");
    Map<String, String> map = properties.get(provider);
    if (map == null) {
      return null;
    }
    else {
      return map.get(name);
    }
  }

  /**
   * Returns a copy of the key set, or an empty set for an unknown provider.
   */
  public Set<String> getPropertyKeys(String provider) {
    vm.assertFull();
    Map<String, Map> properties = vm.getMap("properties");
    Map<String, String> map = properties.get(provider);
    if (map == null) {
      return new HashSet<>();
    }
    else {
      return new HashSet<>(map.keySet());
    }
  }

  public Set<String> getPropertyProviders() {
    vm.assertFull();
    Map<String, Map> properties = vm.getMap("properties");
    return new HashSet<>(properties.keySet());
  }

  /**
   * Creates the provider's inner map when needed, then writes the whole properties map to vm and
   * the edit.
   */
  public void setProperty(String provider, String name, String value) {
    provider = validate(provider);
    name = validate(name);
    value = validate(value);
    vm.assertFull();
    Map<String, Map> properties = vm.getMap("properties");
    setProperty(properties, provider, name, value);
    setMap("properties", properties);
  }

  /**
   * Removing from an unknown provider leaves the map unchanged, but it is still written back to vm
   * and the edit.
   */
  public void removeProperty(String provider, String name) {
    vm.assertFull();
    Map<String, Map> properties = vm.getMap("properties");
    removeProperty(properties, provider, name);
    setMap("properties", properties);
  }

  /**
   * Each revision method only builds an MTRevisionOperationImpl of the matching type. Constructor
   * errors are translated like service errors.
   */
  @Override
  public MTRevisionOperation lockRevision() {
    try {
      return new MTRevisionOperationImpl(getStore(), this, MTRevisionOperation.OperationType.LOCK_REVISION);
    } catch (AccessDeniedException ex) {
      throw new MTAccessException("Failed to prepare lock operation on symbol.", ex);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  @Override
  public MTRevisionOperation changeRevision() {
    try {
      return new MTRevisionOperationImpl(getStore(), this, MTRevisionOperation.OperationType.CHANGE_REVISION);
    } catch (AccessDeniedException ex) {
      throw new MTAccessException("Failed to prepare lock operation on symbol.", ex);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  @Override
  public MTRevisionOperation createRevision() {
    try {
      return new MTRevisionOperationImpl(getStore(), this, MTRevisionOperation.OperationType.CREATE_REVISION);
    } catch (AccessDeniedException ex) {
      throw new MTAccessException("Failed to prepare lock operation on symbol.", ex);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  @Override
  public MTRevisionOperation revertToRevision(MTRevisionInfo rev) {
    try {
      return new MTRevisionOperationImpl(getStore(), this, MTRevisionOperation.OperationType.REVERT_TO_REVISION,
              rev);
    } catch (AccessDeniedException ex) {
      throw new MTAccessException("Failed to prepare lock operation on symbol.", ex);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  /**
   * Waits for the store's queued saves first, so the complete symbol fetched by ID includes them.
   * An empty result becomes MTAccessException.
   */
  @Override
  public MTCompleteSymbol load() {
    try {
      getStore().waitUntilCurrentQueueIsSaved();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }

    try {
      return new MTBatchIterator.CompleteSymbols(getStore(), Arrays.asList(getID())).next();
    } catch (NoSuchElementException e) {
      throw new MTAccessException(e);
    }
  }

  @Override
  public MTPluginDataOperations getPluginDataBulkOperations() {
    return new MTPluginDataOperationsImpl(getStore(), this);
  }

  /**
   * The pending plugin data and relations are only held here for whoever sets and reads them.
   */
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
    return vm.getBoolean("hasPluginData");
  }

  /**
   * Writes the date into vm and the edit, plus an "overrideLastModified" key that carries the
   * chosen date in the edit. setCreated works the same way.
   */
  public void setLastModified(Date date) {
    vm.putDate("lastModified", date);
    getCurrentEdit().getEditValueMap().putDate("lastModified", date);
    getCurrentEdit().getEditValueMap().putDate("overrideLastModified", date);
  }

  public void setCreated(Date date) {
    vm.putDate("created", date);
    getCurrentEdit().getEditValueMap().putDate("created", date);
    getCurrentEdit().getEditValueMap().putDate("overrideCreated", date);
  }

  /**
   * Updates vm only. Nothing goes to the current edit.
   */
  public void setRevisionLocked(boolean revisionLocked) {
    vm.putBoolean("revisionLocked", revisionLocked);
  }

  public void addToRevisionLog(MTRevisionLogEntry entry) {
    revisionLog.add(entry);
  }

  public void setOwnerVertexID(long id) {
    vm.putLong("ownerVertexID", id);
  }

  /**
   * Switching the type checks the stored variant against the new type's variants. Example: if the
   * variant is not among them, the first one is chosen, so the type must have at least one
   * variant.
   */
  final public void setType(SymbolType type) {
    setString("objectType", type.getID());
    // type changed, so we need to check that current variant is ok.
    List<SymbolVariant> variants = type.getVariants();
    boolean currentVariantOk = false;

    for (SymbolVariant variant : variants) {
      if (variant.getID().equals(vm.getString("alternativeSymbol"))) {
        currentVariantOk = true;
      }
    }

    // original variant is not ok, set it to something valid.
    if (!currentVariantOk) {
      setString("alternativeSymbol", variants.get(0).getID());
    }
  }

  @Override
  public Long ownerVertexID() {
    return vm.getLong("ownerVertexID");
  }

  @Override
  public void removeOwnerVertexID() {
    // Like setOwnerVertexID, this touches vm only, not the edit.
    vm.putLong("ownerVertexID", null);
  }

  /**
   * Prepare to resend symbol as a part of a group of new symbols. Put entire valuemap in edit map.
   */
  protected void treatAsNew() {
    // Used to resend a symbol with a group of new ones, so every key goes into the edit map, not
    // only the changed ones.
    synchronized (editLock) {
      getCurrentEdit().getEditValueMap().putAll(vm);
    }
  }

  /**
   * Bulk saves skip the queue. The detached edit map is returned with the UUID so the result can
   * be matched back in postBulkSave.
   */
  @Override
  public ValueMap getBulkSaveValueMap() {
    MTSymbolEdit edit = prepareSave();
    ValueMap editVM = edit.getEditValueMap();
    editVM.putString("uuid", getUUID());
    return editVM;
  }

  @Override
  public void postBulkSave(BulkOperationResult result) {
    // The server ID is looked up by UUID in the bulk result. Attributes are not resynced from the
    // server here, unlike a single save.
    postSave(this, result.getID(getUUID()), false);
  }

  private MTSymbolEdit prepareSave() {
    vm.assertFull();
    // A type ID of "UNREADABLE" blocks saving with a permission error.
    if ("UNREADABLE".equals(getTypeID())) {
      throw new IllegalStateException("Cannot save symbol: Permission denied.");
    }

    if (getRepositoryID() != repoID()) {
      throw new IllegalStateException("The symbol does not belong to the current repository!");
    }

    MTSymbolEdit edit;

    synchronized (editLock) {
      // Update the "last modified by" user unless it has been set explicitly.
      if (!overrideLastModifiedBy) {
        // The cast picks the package-private MTUserImpl overload. It updates only the field and
        // the edit map and leaves the override flag alone.
        setLastModifiedBy((MTUserImpl) getStore().getCurrentUser());
      }
      overrideLastModifiedBy = false;

      edit = getCurrentEdit();
      // Clearing the field detaches the edit, so changes made from here on go into a new edit
      // created by getCurrentEdit.
      currentEdit = null;
    }

    return edit;
  }

  private void postSave(MTSymbolImpl symbol, Long newID, boolean syncAttributes) {
    // Taken before setID, so a first save is reported as added and later saves as changed.
    boolean newSymbol = getID() == 0;

    if (newID != null) {
      // The cache key is built before the ID changes, so the symbol store can move the cached
      // entry to the new key.
      final SymbolCacheKey oldCacheKey = SymbolCacheKey.keyFromSymbol(symbol, SymbolCacheKey.workspaceUUIDFrom(getStore()));

      setID(newID);
      if (syncAttributes) {
        // Attributes are reloaded from the server to pick up IDs assigned during the save.
        // syncAttributes keeps any local attributes that are still unsaved.
        syncAttributes(symbol.findAttributes());
      }

      getStore().getSymbolStore().idChanged(oldCacheKey);
    }

    if (getStore().getSymbolStore() instanceof MTSymbolStoreImpl) {
      Map<MTAttributeType, String> changedSnapshot;
      synchronized (changedAttributes) {
        changedSnapshot = new HashMap<>(changedAttributes);
        // changedAttributes is cleared only when events are fired; oldTitles is always cleared.
        changedAttributes.clear();
      }
      if (newSymbol) {
        ((MTSymbolStoreImpl) getStore().getSymbolStore()).fireSymbolAdded(symbol);
      }
      else {
        ((MTSymbolStoreImpl) getStore().getSymbolStore()).fireSymbolChanged(symbol, 1);

        // Existing symbols first get a general change event, then one event per changed attribute
        // type with its data, or "" for a removal.
        for (MTAttributeType changed : changedSnapshot.keySet()) {
          String attributeData = changedSnapshot.get(changed);
          ((MTSymbolStoreImpl) getStore().getSymbolStore()).fireSymbolChanged(symbol, changed, attributeData, 2);
        }
      }
    }
    oldTitles.clear();
  }

  Date getLastSeenDate() {
    return vm.getLastSeenDate();
  }

  /**
   * Creates the edit lazily under editLock, so concurrent setters share one edit until prepareSave
   * detaches it.
   */
  final MTSymbolEdit getCurrentEdit() {
    synchronized (editLock) {
      if (currentEdit == null) {
        currentEdit = new MTSymbolEdit(this);
      }
      return currentEdit;
    }
  }

  private void setID(long id) {
    vm.putLong("id", id);
  }

  /**
   * Mutates the given properties map in place and creates the provider's inner map on first use.
   */
  private void setProperty(Map<String, Map> propertyMap, String pluginUUID, String name, String value) {
    Map map = propertyMap.get(pluginUUID);
    if (map == null) {
      map = new HashMap();
      propertyMap.put(pluginUUID, map);
    }
    map.put(name, value);
  }

  private void removeProperty(Map<String, Map> propertyMap, String pluginUUID, String name) {
    Map map = propertyMap.get(pluginUUID);
    if (map != null) {
      map.remove(name);
    }
  }

  private List<Long> findVertexIDs() throws MTAccessException {
    if (getRepositoryID() != repoID()) {
      throw new MTAccessException("The symbol does not belong to the current repository!");
    }

    try {
      // Vertex IDs are looked up in the current workspace. The vertex header and vertex iterators
      // are built from them.
      return service(VertexService.class).getVertexIDsForSymbol(workspaceID(), getID());
    } catch (AccessDeniedException t) {
      throw new MTAccessException("Error loading vertex IDs for symbol:", t);
    } catch (ServiceConnectException ex) {
      throw new MTConnectException(ex);
    }
  }

  /**
   * Removes the key from vm and the edit. An earlier value already queued in the edit is therefore
   * not sent.
   */
  void removeKey(String key) {
    vm.remove(key);
    getCurrentEdit().getEditValueMap().remove(key);
  }

  /**
   * Unlike the public overload, this leaves vm and the override flag untouched. toValueMap later
   * writes the field into vm.
   */
  void setLastModifiedBy(MTUserImpl user) {
    lastModifiedBy = user;
    getCurrentEdit().getEditValueMap().putValueMap("lastModifiedBy", user.toValueMap());
  }

  /**
   * These helpers write the same value to vm and to the current edit, so local reads and the next
   * save agree.
   */
  void setDate(String key, Date d) {
    vm.putDate(key, d);
    getCurrentEdit().getEditValueMap().putDate(key, d);
  }

  void setBoolean(String key, boolean b) {
    vm.putBoolean(key, b);
    getCurrentEdit().getEditValueMap().putBoolean(key, b);
  }

  void setList(String key, List list) {
    vm.putList(key, list);
    getCurrentEdit().getEditValueMap().putList(key, list);
  }

  private void setInteger(String key, Integer value) {
    vm.putInteger(key, value);
    getCurrentEdit().getEditValueMap().putInteger(key, value);
  }

  private void setString(String key, String value) {
    vm.putString(key, value);
    getCurrentEdit().getEditValueMap().putString(key, value);
  }

  private void setLanguageMap(String key, Map<Long, Map> map) {
    vm.putMap("languageMap", map);
    // The edit gets a deep copy so later changes to the symbol do not leak into it.
    Map<Long, Map> clone = new HashMap<>();
    for (Map.Entry<Long, Map> entry : map.entrySet()) {
      Map inner = new HashMap<>();
      inner.putAll(entry.getValue());
      clone.put(entry.getKey(), inner);
    }
    getCurrentEdit().getEditValueMap().putMap(key, clone);
  }

  private void setValueMap(String key, ValueMap vm) {
    this.vm.putValueMap(key, vm);
    getCurrentEdit().getEditValueMap().putValueMap(key, vm);
  }

  private void setMap(String key, Map map) {
    vm.putMap(key, map);
    getCurrentEdit().getEditValueMap().putMap(key, map);
  }

  private void setMemberVariablesFromValueMap(ValueMap symbolVM) {
    MTStoreImpl store = getStore();
    owner = new MTUserImpl(store, symbolVM.getValueMap("owner"));
    // Permission groups are built through MTGroupImpl.create with the PERMISSIONS type from the
    // "group" map.
    group = (MTPermissionGroup) MTGroupImpl.create(store, symbolVM.getValueMap("group"), MTGroupImpl.Type.PERMISSIONS);
    lastModifiedBy = new MTUserImpl(store, symbolVM.getValueMap("lastModifiedBy"));
    createdBy = new MTUserImpl(store, symbolVM.getValueMap("createdBy"));
    revisionLog = new ArrayList<>();
    List<ValueMap> revisionVmList = symbolVM.getList("revisionLog");
    if (revisionVmList != null) {
      for (ValueMap logVM : revisionVmList) {
        revisionLog.add(new MTRevisionLogEntryImpl(store, logVM));
      }
    }
    List<ValueMap> attributesVmList = symbolVM.getList("attributes");
    List<MTAttribute> dbAttributes = new ArrayList<>();
    if (attributesVmList != null) {
      for (ValueMap attributeVM : attributesVmList) {
        dbAttributes.add(new MTSymbolAttributeImpl(store, attributeVM, this));
      }
    }
    // Merged with the in-memory list instead of replacing it, so unsaved local attributes survive
    // a refresh.
    syncAttributes(dbAttributes);

    history = new MTHistoryImpl(store,
            "SymbolEntity",
            this,
            symbolVM.getString("path"),
            symbolVM.getBoolean("edited"));

    // Explicit permissions in the map win. Without them, the group's permissions are used.
    Integer perm = symbolVM.getInteger("permissions");
    if (perm != null) {
      permissions = new MTPermissionsImpl(perm.intValue());
    }
    else {
      permissions = new MTPermissionsImpl(group.getPermissions());
    }
  }

  /**
   * One batch of pending changes for the enclosing symbol. save sends the batch and then runs the
   * outer postSave.
   */
  class MTSymbolEdit implements MTEdit {

    private ValueMap vm;
    private MTSymbolImpl symbol;
    private MTRemoteChangeHandler exceptionHandler;

    public MTSymbolEdit(MTSymbolImpl symbol) {
      synchronized (this) {
        vm = new ValueMap(ValueMap.Type.EDIT, "SymbolEntity");

        // The symbol id is needed both for the update of existing symbols and for creation of new symbols.
        vm.putLong("id", symbol.getID());

        // When creating a new symbol, the UUID must be set.
        vm.putString("uuid", symbol.getUUID());

        // Repository ID is used when saving.
        vm.putLong("repositoryID", symbol.getRepositoryID());

        // Owner, group and the user fields come from the enclosing symbol, so they must be set
        // before an edit is first created.
        vm.putValueMap("owner", owner.toValueMap());

        if (group instanceof MTGroupImpl) {
          vm.putValueMap("group", ((MTGroupImpl) group).toValueMap());
        }
        vm.putValueMap("lastModifiedBy", lastModifiedBy.toValueMap());
        vm.putValueMap("createdBy", createdBy.toValueMap());
        // Empty collections are prepared so that connectDocument, disconnectDocument,
        // updatedAttribute and removeAttribute can append without null checks.
        vm.putList("documentOperations", new ArrayList<CollectionOperation>());
        vm.putMap("updatedAttributes", new HashMap());
        vm.putList("removedAttributes", new ArrayList<Long>());
        // The symbol's last-seen date is copied onto the edit map when one is known.
        if (symbol.vm.hasLastSeenDate()) {
          vm.setLastSeenDate(symbol.vm.getLastSeenDate());
        }

        this.symbol = symbol;
      }
    }

    @Override
    public void setExceptionHandler(MTRemoteChangeHandler exceptionHandler) {
      this.exceptionHandler = exceptionHandler;
    }

    public synchronized ValueMap getEditValueMap() {
      return vm;
    }

    @Override
    public String symbolTitle() {
      return symbol.getTitle();
    }

    @Override
    public Long symbolID() {
      return symbol.getID();
    }

    @Override
    public void save() throws MTRemoteChangeException {

      // Make sure we have a correct symbol ID. This may not be the case when we
      // try to save the symbol a second time without re-fetching it first.
      vm.putLong("id", symbol.getID());

      // Recalculate the label bounds of every non-text vertex when the title has changed.
      if (vm.containsKey("languageMap") && isLabelChanged()) {
        // Label bounds are recomputed per non-TEXT vertex and per language, giving vertex ID to
        // language ID to rectangle. A stored raw title is preferred over the display title.
        Map<Long, Map> boundsMap = new HashMap<>();
        Map<Long, Map> langMap = vm.getMap("languageMap");
        MTIterator<MTVertexHeader> vertexHeaders = findVertexHeaders();
        for (MTVertexHeader vertex : vertexHeaders) {
          if (!"TEXT".equals(vertex.getType().getID())) {
            Map<Long, Rectangle> labelBoundsMap = new HashMap<>();
            langMap.entrySet().forEach(entry -> {
              Long langId = entry.getKey();
              MTLanguage language = getStore().getLanguage(langId);
              Map langMapEntry = entry.getValue();
              String title = (String) langMapEntry.get("languageMapTitle");
              String raw = (String) langMapEntry.get("languageMapRawTitle");
              labelBoundsMap.put(langId, TextPainter.calculateNewLabelBounds(raw != null ? raw : title, vertex.getLabelFont(), vertex
                      .getLabelBounds(language), vertex.getBounds()));
            });
            boundsMap.put(vertex.getID(), labelBoundsMap);
          }
        }
        vm.putMap("languageBoundsMap", boundsMap);
        // The event is fired only if at least one non-text vertex got new bounds.
        if (!boundsMap.isEmpty()) {
          ((MTSymbolStoreImpl) getStore().getSymbolStore()).fireSymbolChanged(symbol, boundsMap, 3);
        }
      }

      List<Long> idList = null;
      try {
        idList = service(SymbolService.class).saveSymbols(workspaceID(), Arrays.asList(vm));
      } catch (OutOfDateException ex) {
        // With a handler set, conflicts are passed to it and not thrown. idList then stays null,
        // so postSave skips the ID update and the attribute resync but still fires events.
        handleException(ex);
      } catch (LockException ex) {
        handleException(ex);
      } catch (Throwable t) {
        // Any other failure is reported to the handler, if one is set, and is always rethrown.
        if (exceptionHandler != null) {
          exceptionHandler.unknownError(t);
        }
        throw t;
      }

      // One map is sent, so the first returned ID belongs to this symbol.
      Long newID = idList == null ? null : idList.get(0);

      postSave(symbol, newID, true);
    }

    /**
     * Merge this edit object with the supplied one, if possible. We cannot merge with changes to other symbols.
     *
     * @param other Other edit object with possible changes.
     * @return True if the edits could be merged.
     */
    @Override
    public boolean merge(MTEdit other) {
      return false; // Not implemented.
    }

    // TODO: This should be in entity
    private boolean isLabelChanged() {
      Map<Long, Map> langMap = vm.getMap("languageMap");

      for (Map.Entry<Long, Map> entry : langMap.entrySet()) {
        Long langId = entry.getKey();
        MTLanguage language = getStore().getLanguage(langId);

        Map langMapEntry = entry.getValue();
        String newTitle = (String) langMapEntry.get("languageMapTitle");

        String oldTitle = oldTitles.get(language);

        if (oldTitle != null && !Objects.equals(newTitle, oldTitle)) {
          return true;
        }
      }

      return false;
    }

    /**
     * Turns the out-of-date conflict into MTRemoteChangeException. It is given to the handler when
     * one is set and thrown otherwise, and the lock variant below works the same way.
     */
    private void handleException(OutOfDateException ex) throws MTRemoteChangeException {
      String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
      MTRemoteChangeException remoteEx = new MTRemoteChangeException(0, ex
              .getUserID(), ex.getUserFullName(), objectName, ex.getId(), ex.isModel());

      if (exceptionHandler != null) {
        exceptionHandler.remoteChangeException(remoteEx);
      }
      else {
        throw remoteEx;
      }
    }

    private void handleException(LockException ex) throws MTRemoteChangeException {
      String objectName = ex.getObjectName(langID());
      MTRemoteChangeException remoteEx = new MTRemoteChangeException(1, ex
              .getUserID(), ex.getUserFullName(), objectName, ex.getId(), ex.isModel());

      if (exceptionHandler != null) {
        exceptionHandler.remoteChangeException(remoteEx);
      }
      else {
        throw remoteEx;
      }
    }
  }
}
