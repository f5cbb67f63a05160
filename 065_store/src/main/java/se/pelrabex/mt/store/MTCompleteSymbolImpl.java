/*
 * Wraps an MTSymbolImpl delegate and forwards almost every call to it, so all symbol state lives
 * in that one delegate object. The constructors differ only in how the store's symbol store builds
 * the delegate: from a value map, from a variant, UUID and title, or from a complete result that
 * also carries connected documents and extension documents. The main logic of its own is copy(),
 * which builds a fresh value map from this symbol's value map and wraps it. It then takes the
 * group, permissions and users from the store's current session, and copies documents, breakdowns
 * and non-empty attributes onto the new symbol. Bulk saving, equality and hashing also go through
 * the delegate.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeHeader;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTEditState;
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
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVertex;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.CompleteSymbolResult;
import se.pelrabex.mt.server.ValueMap;

/**
 * A complete symbol that also takes part in bulk saves through getBulkSaveValueMap and
 * postBulkSave.
 */
public class MTCompleteSymbolImpl implements MTCompleteSymbol, MTSymbolInternal, BulkSaveable {

    /**
     * The single holder of this symbol's state; every forwarding method reads or writes it, and
     * setDelegate can replace it.
     */
    private MTSymbolImpl delegate;

    /**
     * The boolean only selects this overload and is not read; unlike the (store, vm) constructor,
     * it calls treatAsNew on the delegate, which copy() relies on for a map whose id is 0.
     */
    private MTCompleteSymbolImpl(MTStoreImpl store, ValueMap vm, boolean dummyForCopy) {
        this.delegate = store.getSymbolStore().createSymbol(vm);
        this.delegate.treatAsNew();
    }

    /**
     * After creation, the same title is written for each current language of the store, so all of
     * them start with identical text.
     */
    MTCompleteSymbolImpl(MTStoreImpl store, SymbolVariant symbolVariant, String uuid, String title) {
        this.delegate = store.getSymbolStore().createSymbol(symbolVariant, uuid, title);
        for(MTLanguage lang : delegate.getStore().getCurrentLanguages()) {
            delegate.setTitle(lang, title);
        }
    }

    /**
     * Wraps a value map as given, with no treatAsNew call, unlike the copy constructor above.
     */
    MTCompleteSymbolImpl(MTStoreImpl store, ValueMap vm) {
        this.delegate = store.getSymbolStore().createSymbol(vm);
    }

    /**
     * Builds the delegate from the result's symbol map first, because the document and extension
     * document setters below write into that delegate.
     */
    MTCompleteSymbolImpl(MTStoreImpl store, CompleteSymbolResult result) {
        this(store, result.getSymbol());
        // Each document entry is turned into a DocumentID by the delegate; entries for which
        // createDocumentID returns null are dropped, and the raw List cast lets the stream's
        // result be passed as the ID list.
        delegate.setConnectedDocumentIDs((List)result.getDocuments().stream().map(this.delegate::createDocumentID)
                .filter(d -> d != null).collect(Collectors.toList()));
        List<MTExtensionDocument> extensionDocuments = new ArrayList<>();
        // Each extension document value map becomes its own MTExtensionDocumentImpl bound to the
        // same store.
        for(ValueMap vm : result.getExtensionDocuments()) {
            extensionDocuments.add(new MTExtensionDocumentImpl(store, vm));
        }
        delegate.setExtensionDocuments(extensionDocuments);
    }

    /**
     * The map to send in a bulk save comes from the delegate; postBulkSave below hands the
     * server's result back to it.
     */
    @Override
    public ValueMap getBulkSaveValueMap() {
        return delegate.getBulkSaveValueMap();
    }

    @Override
    public void postBulkSave(BulkOperationResult result) {
        delegate.postBulkSave(result);
    }

    public void clearBreakDowns() {
        delegate.clearBreakDowns();
    }

    public void addBreakdown(String uuid) {
        delegate.addBreakdown(uuid);
    }

    public void removeBreakdown(String uuid) {
        delegate.removeBreakdown(uuid);
    }

    public void setRevisionLocked(boolean revisionLocked) {
        delegate.setRevisionLocked(revisionLocked);
    }

    public void setOwnerVertexID(long id) {
        delegate.setOwnerVertexID(id);
    }

    /**
     * Exposes the wrapped MTSymbolImpl; changes made through it show up in this wrapper.
     */
    public MTSymbolImpl getDelegate() {
        return delegate;
    }

    /**
     * Swaps out the whole state at once; every later call goes to the new delegate.
     */
    public void setDelegate(MTSymbolImpl delegate) {
        this.delegate = delegate;
    }

    public Object getPluginData(MTDataProvider provider) {
        return delegate.getPluginData(provider);
    }

    @Override
    public void setPluginData(MTDataProvider provider, Object data) {
        delegate.setPluginData(provider, data);
    }

    /**
     * Title lookup by numeric language ID, next to the MTLanguageHeader overload further down.
     */
    @Override
    public String getTitle(long languageID){
        return delegate.getTitle(languageID);
    }

    public List<MTDocument> getDocuments() {
        return delegate.getDocuments();
    }

    public List<Document> findConnectedDocuments() {
        return delegate.findConnectedDocuments();
    }

    public List<Document.DocumentID> getConnectedDocumentIDs() {
        return delegate.getConnectedDocumentIDs();
    }

    /**
     * Package-private and final, so only store code can replace the connected document ID list.
     */
    final void setConnectedDocumentIDs(List<Document.DocumentID> ids) {
        delegate.setConnectedDocumentIDs(ids);
    }

    final void setExtensionDocuments(List<MTExtensionDocument> extensionDocuments) {
        delegate.setExtensionDocuments(extensionDocuments);
    }

    public void addExtensionDocument(MTExtensionDocument doc) {
        delegate.addExtensionDocument(doc);
    }

    public void removeExtensionDocument(MTExtensionDocument doc) {
        delegate.removeExtensionDocument(doc);
    }

    public List<MTAttribute> getAttributes(Predicate<MTAttribute> predicate) {
        return delegate.getAttributes(predicate);
    }

    public MTAttribute getAttribute(MTAttributeTypeHeader type) throws IllegalArgumentException {
        return delegate.getAttribute(type);
    }

    /**
     * A null provider returns every extension document; otherwise only those whose provider equals
     * it exactly. For example, with providers "a", "b", "a" and provider "a", two documents come
     * back. The list is newly built, so adding to or removing from it leaves the delegate's list
     * unchanged.
     */
    public List<MTExtensionDocument> getExtensionDocuments(String provider) {
        List<MTExtensionDocument> docs = new ArrayList<>();
        for(MTExtensionDocument doc : delegate.getExtensionDocuments()) {
            if(provider != null) {
                if(!provider.equals(doc.getProvider())) {
                    continue;
                }
            }
            docs.add(doc);
        }
        return docs;
    }

    /**
     * The provider names come from the store as a whole, not from this symbol's documents, and are
     * placed in a new HashSet, so duplicates collapse and the caller may change the set.
     */
    public Set<String> getExtensionDocumentProviders() {
        Set<String> providers = new HashSet<>();
        providers.addAll(delegate.getStore().getExtensionDocumentProviders());
        return providers;
    }

    public MTHistory getHistory() {
        return delegate.getHistory();
    }

    /**
     * Builds a new, unsaved symbol in the current repository that shares this one's content but
     * has a new identity. Nothing is saved here; the caller must save the returned copy.
     */
    public MTCompleteSymbol copy() {
        ValueMap newVM = new ValueMap(ValueMap.Type.FULL, "SymbolEntity");

        newVM.setLastSeenDate(new Date());

        MTUserImpl currentUser = (MTUserImpl)delegate.getStore().getCurrentUser();

        Date now = new Date();

        // A snapshot of this symbol's current state, used as the source for titles, properties and
        // user and group maps.
        ValueMap thisVM = delegate.toValueMap();

        long repoID = delegate.getStore().getCurrentRepository().getID();

        // An id of 0 and a random UUID make the copy a separate entity instead of another view of
        // this one.
        newVM.putLong("id", 0L);
        newVM.putString("uuid", UUID.randomUUID().toString());
        newVM.putBoolean("_editable", true);

        // The same instant is used for both created and lastModified; lastModified is set again to
        // it after construction.
        newVM.putDate("lastModified", now);
        newVM.putDate("created", now);

        newVM.putString("objectType", delegate.getTypeID());


        // The variant's ID is stored under the alternativeSymbol key.
        newVM.putString("alternativeSymbol", delegate.getVariant().getID());
        // Each language entry gets its title followed by a space and the bundle's "(Copy)" text.
        // For example, a title "Pump" becomes "Pump", a space, then that text. The raw title is
        // suffixed the same way only when present, and every language is marked untranslated.
        HashMap<Long, Map> newLangMap = new HashMap<>();
        Map<Long, Map> langMap = thisVM.getMap("languageMap");
        // ResourceBundle.getBundle and getString throw MissingResourceException if the LangBundle
        // bundle or its "(Copy)" key cannot be found, which aborts the copy.
        ResourceBundle langBundle = ResourceBundle.getBundle("LangBundle");
        for(Map.Entry<Long, Map> entry : langMap.entrySet()){
            HashMap<String, Object> newValue = new HashMap<>();
            String extra = " " + langBundle.getString("(Copy)");
            newValue.put("languageMapTitle", entry.getValue().get("languageMapTitle") + extra);
            if(entry.getValue().get("languageMapRawTitle") != null){
                newValue.put("languageMapRawTitle", entry.getValue().get("languageMapRawTitle") + extra);
            }
            newValue.put("languageMapTranslated", false);
            newLangMap.put(entry.getKey(), newValue);
        }
        newVM.putMap("languageMap", newLangMap);
        // The reference ID starts empty rather than being carried over from the source.
        newVM.putString("referenceID", "");

        newVM.putBoolean("lockedForEditing", Boolean.TRUE);

        // The copy starts at revision 0 and unlocked, with empty breakdown and revision log lists.
        // Breakdowns are filled in after construction.
        newVM.putInteger("revision", 0);
        newVM.putBoolean("revisionLocked", Boolean.FALSE);

        newVM.putLong("repositoryID", repoID);

        newVM.putList("breakDownModelUUIDs", new ArrayList<String>());
        newVM.putList("revisionLog", new ArrayList<Map>());

        // A new top-level map of the properties, so adding or removing entries on one symbol does
        // not change the other; the values inside are the same objects.
        newVM.putMap("properties", new HashMap<>(thisVM.getMap("properties")));

        // The owner taken from the source is only a starting value; setOwner below replaces it
        // with the current user.
        newVM.putValueMap("owner", thisVM.getValueMap("owner"));

        // When the source group map lacks a permissions entry, the default permissions are written
        // into it as an int. This edits the group map taken from the source snapshot, which is
        // then passed to the new map.
        ValueMap groupMap = thisVM.getValueMap("group");
        if(groupMap != null && groupMap.getInteger("permissions") == null) {
            groupMap.putInteger("permissions",
                    new MTPermissionsImpl(MTPermissions.getDefault()).getInt());
        }
        newVM.putValueMap("group", thisVM.getValueMap("group"));
        newVM.putValueMap("lastModifiedBy", thisVM.getValueMap("lastModifiedBy"));
        newVM.putValueMap("createdBy", thisVM.getValueMap("createdBy"));


        // The boolean overload is used so the delegate is created through treatAsNew.
        MTCompleteSymbolImpl copy = new MTCompleteSymbolImpl(delegate.getStore(), newVM, true);
        // The store's current permission group and its permissions replace whatever came from the
        // source map, so there must be a current permission group. The current user then becomes
        // owner, creator and last modifier.
        MTPermissionGroup pg = delegate.getStore().getCurrentPermissionGroup();
        copy.setGroup(pg);
        copy.setPermissions(pg.getPermissions());
        copy.setOwner(currentUser);
        copy.setCreatedBy(currentUser);
        copy.setLastModifiedBy(currentUser);
        copy.setLastModified(now);

        // Documents are attached to the copy by reference; they are not duplicated.
        for(MTDocument doc : getDocuments()) {
            copy.addDocument(doc);
        }

        // The breakdown UUIDs replace the empty list that was placed in the value map above.
        copy.setBreakdownUUIDs(getBreakdownUUIDs());

        // Only non-empty attributes are carried over. The copy's attribute of the same type is
        // fetched, and its data and translated flag are set for each current language of the
        // store. Languages outside that set are not copied.
        for(MTAttribute attr : getAttributes((MTAttribute attribute) -> !attribute.isEmpty())) {
            MTAttribute attrCopy = copy.getAttribute(attr.getType());

            for(MTLanguage lang : delegate.getStore().getCurrentLanguages()) {
                attrCopy.setData(lang, attr.getData(lang));
                attrCopy.setTranslated(lang, attr.isTranslated(lang));
            }
        }

        return copy;
    }

    public Set<String> getPropertyProviders() {
        return delegate.getPropertyProviders();
    }

    public Set<String> getPropertyKeys(String provider) {
        return delegate.getPropertyKeys(provider);
    }

    public String getProperty(String provider, String name) {
        return delegate.getProperty(provider, name);
    }

    public void setProperty(String provider, String name, String value) {
        delegate.setProperty(provider, name, value);
    }

    public void removeProperty(String provider, String name) {
        delegate.removeProperty(provider, name);
    }

    public List<MTRevisionLogEntry> getRevisionLog() {
        return delegate.getRevisionLog();
    }

    public Collection<String> getBreakdownUUIDs() {
        return delegate.getBreakdownUUIDs();
    }

    public void setBreakdownUUIDs(Collection<String> models) {
        delegate.setBreakdownUUIDs(models);
    }

    public void setTitle(String title) {
        delegate.setTitle(title);
    }

    public void setTitle(MTLanguageHeader lang, String title) {
        delegate.setTitle(lang, title);
    }

    public void setReferenceID(String referenceID) {
        delegate.setReferenceID(referenceID);
    }

    public void setPrefix(String prefix) {
        delegate.setPrefix(prefix);
    }

    public void setPrefixLocked(boolean locked) {
        delegate.setPrefixLocked(locked);
    }

    public void setVariant(SymbolVariant variant) {
        delegate.setVariant(variant);
    }

    public void setOwner(MTUserHeader owner) {
        delegate.setOwner(owner);
    }

    public void setGroup(MTPermissionGroup group) {
        delegate.setGroup(group);
    }

    public void setTranslated(MTLanguage lang, boolean translated) {
        delegate.setTranslated(lang, translated);
    }

    public void addDocument(MTDocument document) {
        delegate.addDocument(document);
    }

    public void removeDocument(MTDocumentHeader document) {
        delegate.removeDocument(document);
    }

    public void connectDocument(Document document) {
        delegate.connectDocument(document);
    }

    public void connectDocument(Document.DocumentID id) {
        delegate.connectDocument(id);
    }

    public void disconnectDocument(Document document) {
        delegate.disconnectDocument(document);
    }

    public void disconnectDocument(Document.DocumentID id) {
        delegate.disconnectDocument(id);
    }

    /**
     * Queues the save and passes errorHandler to the delegate, while save below has no handler and
     * can throw MTRemoteChangeException to its caller.
     */
    public void queueSave(MTRemoteChangeHandler errorHandler) throws MTAccessException {
        delegate.queueSave(errorHandler);
    }

    public void lock() throws MTAccessException, MTRemoteChangeException {
        delegate.lock();
    }

    public void releaseLock() {
        delegate.releaseLock();
    }

    public void save() throws MTAccessException, MTRemoteChangeException {
        delegate.save();
    }

    public boolean remove() throws MTAccessException, MTRemoteChangeException {
        return delegate.remove();
    }

    public void setType(SymbolType type) {
        delegate.setType(type);
    }

    @Override
    public SymbolType getType() {
        return delegate.getType();
    }

    @Override
    public SymbolVariant getVariant() {
        return delegate.getVariant();
    }

    public String getGroupTitle() {
        return delegate.getGroupTitle();
    }

    public MTRevisionInfo getRevision() {
        return delegate.getRevision();
    }

    /**
     * This object is already the complete form, so expanding returns it unchanged.
     */
    public MTSymbol expand() throws MTAccessException {
        return this;
    }

    public List<MTAttribute> findAttributes() throws MTAccessException {
        return delegate.findAttributes();
    }

    public MTAttribute findAttributeByType(String typeUUID) throws MTAccessException {
        return delegate.findAttributeByType(typeUUID);
    }

    public List<MTAttributeHeader> findAttributeHeaders() throws MTAccessException {
        return delegate.findAttributeHeaders();
    }

    public List<MTModel> findBreakdowns() throws MTAccessException {
        return delegate.findBreakdowns();
    }

    public List<MTModelHeader> findBreakdownHeaders() throws MTAccessException {
        return delegate.findBreakdownHeaders();
    }

    public List<Long> findDocumentIDs() throws MTAccessException {
        return delegate.findDocumentIDs();
    }

    public MTIterator<MTDocument> findDocuments() throws MTAccessException {
        return delegate.findDocuments();
    }

    public MTIterator<MTDocumentHeader> findDocumentHeaders() throws MTAccessException {
        return delegate.findDocumentHeaders();
    }

    public List<MTExtensionDocument> findExtensionDocuments(String provider) throws MTAccessException {
        return delegate.findExtensionDocuments(provider);
    }

    public MTIterator<MTVertex> findVertices() throws MTAccessException{
        return delegate.findVertices();
    }

    public MTIterator<MTVertexHeader> findVertexHeaders() throws MTAccessException{
        return delegate.findVertexHeaders();
    }

    public Map<Long, Boolean> findParticipatesInModelIDs() throws MTAccessException{
        return delegate.findParticipatesInModelIDs();
    }

    public Map<MTModelHeader, Boolean> findParticipatesInModels() throws MTAccessException{
        return delegate.findParticipatesInModels();
    }

    public List<Long> findEdgeIDs() throws MTAccessException {
        return delegate.findEdgeIDs();
    }

    public List<Long> findResponsibleForDocumentIDs() throws MTAccessException {
        return delegate.findResponsibleForDocumentIDs();
    }

    public MTPluginData createPluginData(MTDataProvider provider, String key) {
        return delegate.createPluginData(provider, key);
    }

    public Collection<MTPluginData> findPluginData(MTDataProvider provider, String key) throws MTAccessException {
        return delegate.findPluginData(provider, key);
    }

    public MTPluginDataOperations getPluginDataBulkOperations() {
        return delegate.getPluginDataBulkOperations();
    }

    @Override
    public long getID() {
        return delegate.getID();
    }

    @Override
    public String getUUID() {
        return delegate.getUUID();
    }

    public String getTitle() {
        return delegate.getTitle();
    }

    @Override
    public String getTitle(MTLanguageHeader language) {
        return delegate.getTitle(language);
    }

    public String getRawTitle(){
        return delegate.getRawTitle();
    }

    @Override
    public String getRawTitle(MTLanguageHeader lang){
        return delegate.getRawTitle(lang);
    }

    @Override
    public String getTypeID() {
        return delegate.getTypeID();
    }

    public String getReferenceID() {
        return delegate.getReferenceID();
    }

    public String getPrefix() {
        return delegate.getPrefix();
    }

    public boolean isPrefixLocked() {
        return delegate.isPrefixLocked();
    }

    public boolean isTranslated() {
        return delegate.isTranslated();
    }

    public boolean isTranslated(MTLanguage lang) {
        return delegate.isTranslated(lang);
    }

    public MTPermissions getPermissions() {
        return delegate.getPermissions();
    }

    public void setPermissions(MTPermissions permissions) {
        delegate.setPermissions(permissions);
    }

    /**
     * Int form of the permissions; the MTPermissions overload above takes the object form.
     */
    public void setPermissions(int permissions) {
        delegate.setPermissions(permissions);
    }

    public MTUserHeader getOwner() {
        return delegate.getOwner();
    }

    public MTPermissionGroup getGroup() {
        return delegate.getGroup();
    }

    public MTUserHeader getLastModifiedBy() {
        return delegate.getLastModifiedBy();
    }

    public void setLastModifiedBy(MTUserHeader user) {
        delegate.setLastModifiedBy(user);
    }

    public MTUserHeader getCreatedBy() {
        return delegate.getCreatedBy();
    }

    public void setCreatedBy(MTUserHeader user) {
        delegate.setCreatedBy(user);
    }

    @Override
    public Date getLastModified() {
        return delegate.getLastModified();
    }

    public Date getCreated() {
        return delegate.getCreated();
    }

    public String getOwnerName() {
        return delegate.getOwnerName();
    }

    @Override
    public boolean isRevisionLocked() {
        return delegate.isRevisionLocked();
    }

    public String getLastModifiedByName() {
        return delegate.getLastModifiedByName();
    }

    @Override
    public ValueMap toValueMap() {
        return delegate.toValueMap();
    }

    /**
     * Both equality and the hash come from the delegate; obj is passed on as given, not unwrapped.
     */
    @Override
    public boolean equals(Object obj) {
        return delegate.equals(obj);
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public Long ownerVertexID() {
        return delegate.ownerVertexID();
    }

    @Override
    public void removeOwnerVertexID() {
        delegate.removeOwnerVertexID();
    }


    /**
     * A new MTEditStateImpl is built on every call from the store and the delegate; nothing is
     * cached here.
     */
    public MTEditState getEditState() {
        return new MTEditStateImpl(delegate.getStore(), this.delegate);
    }

    public void setLastModified(Date date) {
        this.delegate.setLastModified(date);
    }

    /**
     * Package-private, so only store code reads the last-seen date.
     */
    Date getLastSeenDate() {
        return delegate.getLastSeenDate();
    }

    public boolean canUserRead() {
        return delegate.canUserRead();
    }

    @Override
    public boolean canUserWrite() {
        return delegate.canUserWrite();
    }

    /**
     * The revision operations below are all produced by the delegate; this wrapper only returns
     * them.
     */
    public MTRevisionOperation changeRevision(){
        return delegate.changeRevision();
    }

    public MTRevisionOperation createRevision() {
        return delegate.createRevision();
    }

    public MTRevisionOperation revertToRevision(MTRevisionInfo revision) {
        return delegate.revertToRevision(revision);
    }

    public MTRevisionOperation lockRevision() {
        return delegate.lockRevision();
    }

    public List<MTRevisionInfo> findRevisions() {
        return delegate.findRevisions();
    }

    /**
     * Returns whatever the delegate's load yields, which need not be this wrapper instance.
     */
    @Override
    public MTCompleteSymbol load() {
        return delegate.load();
    }

    /**
     * The plugin data and relations below are the pending lists kept on the delegate;
     * hasPluginData is also answered by the delegate.
     */
    public List<MTPluginDataOperations.Data> getNewPluginData() {
        return delegate.getNewPluginData();
    }

    public void setNewPluginData(List<MTPluginDataOperations.Data> data) {
        delegate.setNewPluginData(data);
    }

    public List<MTPluginDataOperations.Relation> getNewPluginRelations() {
        return delegate.getNewPluginRelations();
    }

    public void setNewPluginRelations(List<MTPluginDataOperations.Relation> relations) {
        delegate.setNewPluginRelations(relations);
    }

    public boolean hasPluginData() {
        return delegate.hasPluginData();
    }

    /**
     * Lets callers overwrite the creation date; copy() does not use it because the date is already
     * in the new value map.
     */
    public void setCreated(Date date) {
        delegate.setCreated(date);
    }
}
