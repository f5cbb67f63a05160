/*
 * Holds one extension document: a named, provider-tagged item with a UUID, href and icon that can
 * be linked to one model and one symbol. It is backed by a ValueMap that is sent to
 * DocumentService. A document is either loaded from a stored ValueMap or built by the field
 * constructor, which starts it at ID 0 in the current repository. Links are made through
 * connectTo, which also registers the document with complete models and symbols. Before any save
 * the value map is refreshed with the current ID and link IDs. Saves run directly, through a
 * queued edit, or in a bulk save that hands back the new ID by UUID.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTEdit;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRemoteChangeHandler;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.mt.server.BulkOperationResult;
import se.pelrabex.mt.server.DocumentService;
import se.pelrabex.mt.server.ValueMap;

/**
 * Represents a MTExtensionDocument.
 */
public class MTExtensionDocumentImpl extends AbstractMTImpl implements MTExtensionDocument, BulkSaveable {

    /**
     * Record sent to the service; toValueMap refreshes its id, modelID and symbolID before each
     * save, while other entries stay as set at construction.
     */
    private ValueMap valueMap;
    /**
     * Zero means not yet stored; the save paths set it from the service and remove resets it to
     * zero.
     */
    private long id;
    private String href;
    private String name;
    private String provider;
    private String uuid;
    private Date created;
    private boolean leaf;
    private Boolean _new;
    private byte[] icon;
    /**
     * Once a model object is linked, its ID takes precedence over modelID in getModelID; modelID
     * alone comes from a loaded value map.
     */
    private MTModelHeader model;
    private Long modelID;
    private MTSymbolHeader symbol;
    private Long symbolID;
    private Long repositoryID;
    /**
     * Guards the link-ID updates in connectTo against the snapshot taken in queueSave.
     */
    private final Object editLock = new Object();

    /**
     * Model and symbol objects stay null here until connectTo, so getModelID and getSymbolID fall
     * back to the IDs read from the map.
     */
    public MTExtensionDocumentImpl(MTStoreImpl store, ValueMap vm) {
        super(store);
        this.valueMap = vm;
        id = vm.getLong("id");
        href = vm.getString("href");
        name = vm.getString("name");
        provider = vm.getString("provider");
        uuid = vm.getString("uuid");
        created = vm.getDate("created");
        leaf = vm.getBoolean("isLeaf");
        _new = vm.getBoolean("isNew");
        icon = vm.getByteArray("icon");
        modelID = vm.getLong("modelID");
        symbolID = vm.getLong("symbolID");
        repositoryID = vm.getLong("repositoryID");
    }

    MTExtensionDocumentImpl(MTStoreImpl store, String uuid, String href, String name, String provider, Date created,
            boolean isLeaf, byte[] icon) {
        super(store);
        // The four strings pass through validate before they are stored in fields and in the value
        // map.
        uuid = validate(uuid);
        href = validate(href);
        name = validate(name);
        provider = validate(provider);
        this.href = href;
        this.name = name;
        this.provider = provider;
        this.uuid = uuid;
        this.created = created;
        this.leaf = isLeaf;
        this._new = false;
        this.icon = icon;
        // Binds the new document to the repository current at construction; the save paths throw
        // IllegalStateException once the current repository differs.
        repositoryID = repoID();
        valueMap = new ValueMap(ValueMap.Type.FULL, "ExtensionDocumentEntity");
        valueMap.putString("href", this.href);
        valueMap.putString("name", this.name);
        valueMap.putString("provider", this.provider);
        valueMap.putDate("created", this.created);
        valueMap.putBoolean("isLeaf", leaf);
        valueMap.putByteArray("icon", this.icon);
        // ID 0 marks an unsaved document until a save writes back the ID returned by the service.
        valueMap.putLong("id", 0L);
        valueMap.putString("uuid", this.uuid);
        valueMap.putBoolean("isNew", false);
        valueMap.putLong("repositoryID", repositoryID);
    }

    @Override
    public void connectTo(MTModelHeader model) {
        this.model = model;
        synchronized (editLock) {
            modelID = model.getID();
        }

        // Only complete models keep a list of their documents; other model headers are linked one
        // way, through this document's fields.
        if (model instanceof MTCompleteModelImpl) {
            ((MTCompleteModelImpl) model).addExtensionDocument(this);
        }
    }

    @Override
    public void connectTo(MTSymbolHeader symbol) {
        this.symbol = symbol;
        synchronized (editLock) {
            symbolID = symbol.getID();
        }

        if (symbol instanceof MTCompleteSymbolImpl) {
            ((MTCompleteSymbolImpl) symbol).addExtensionDocument(this);
        } else if (symbol instanceof MTSymbolImpl) {
            ((MTSymbolImpl) symbol).addExtensionDocument(this);
        }
    }

    @Override
    public boolean equals(Object object) {
        // Equal UUIDs and providers are required first, with both null counting as a match. Both
        // objects must then be this class with equal symbol and model links. hashCode uses only
        // UUID and provider, which equal objects always share.
        if (!(object instanceof MTExtensionDocument)) {
            return false;
        }

        var other = (MTExtensionDocument) object;

        if ((other.getUUID() != null) && (uuid == null)) {
            return false;
        } else if ((other.getUUID() == null) && (uuid != null)) {
            return false;
        } else if ((other.getUUID() != null) && (uuid != null) && !other.getUUID().equals(uuid)) {
            return false;
        }

        if ((other.getProvider() != null) && (provider == null)) {
            return false;
        } else if ((other.getProvider() == null) && (provider != null)) {
            return false;
        } else if ((other.getProvider() != null) && (provider != null) && !other.getProvider().equals(provider)) {
            return false;
        }

        // Any other MTExtensionDocument implementation is unequal here, even with the same UUID
        // and provider.
        if (!(object instanceof MTExtensionDocumentImpl)) {
            return false;
        } else {
            var otherImpl = (MTExtensionDocumentImpl) object;

            if ((otherImpl.symbol != null) && (symbol == null)) {
                return false;
            } else if ((otherImpl.symbol == null) && (symbol != null)) {
                return false;
            } else if ((otherImpl.symbol != null) && (symbol != null) && !otherImpl.symbol.equals(symbol)) {
                return false;
            }

            if ((otherImpl.model != null) && (model == null)) {
                return false;
            } else if ((otherImpl.model == null) && (model != null)) {
                return false;
            } else if ((otherImpl.model != null) && (model != null) && !otherImpl.model.equals(model)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, provider);
    }

    public Long getModelID() {
        return (model == null) ? modelID : Long.valueOf(model.getID());
    }

    public Long getRepositoryID() {
        return repositoryID;
    }

    public Long getSymbolID() {
        return (symbol == null) ? symbolID : Long.valueOf(symbol.getID());
    }

    /**
     * A link ID that is no longer known is removed from the map rather than left at an older
     * value.
     */
    ValueMap toValueMap() {
        valueMap.putLong("id", getID());

        if (getModelID() != null) {
            valueMap.putLong("modelID", getModelID());
        } else {
            valueMap.remove("modelID");
        }

        if (getSymbolID() != null) {
            valueMap.putLong("symbolID", getSymbolID());
        } else {
            valueMap.remove("symbolID");
        }

        return valueMap;
    }

    public Date getCreated() {
        return created;
    }

    public String getHref() {
        return href;
    }

    @Override
    public long getID() {
        return id;
    }

    public byte[] getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getProvider() {
        return provider;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    public boolean isLeaf() {
        return leaf;
    }

    /**
     * Runs the same checks as prepareSave. The snapshot and queueing happen under editLock, so a
     * concurrent connectTo cannot change modelID or symbolID in the middle of the snapshot.
     */
    public void queueSave() {
        valueMap.assertFull();

        if (getRepositoryID().longValue() != repoID()) {
            throw new IllegalStateException("The document does not belong to the current repository!");
        }

        synchronized (editLock) {
            MTExtensionDocumentEdit edit = new MTExtensionDocumentEdit(toValueMap());
            getStore().queueEdit(edit);
        }
    }

    public void save() throws MTAccessException {
        // prepareSave checks the document and refreshes the map; the ID returned by the service
        // then replaces id.
        postSave(service(DocumentService.class).saveExtensionDocument(prepareSave()));
    }

    public void remove() {
        valueMap.assertFull();

        // Detaches from the symbol when there is one. The model is detached as well when it is a
        // complete model.
        if (symbol instanceof MTCompleteSymbolImpl) {
            ((MTCompleteSymbolImpl) symbol).removeExtensionDocument(this);
        } else if (symbol instanceof MTSymbolImpl) {
            ((MTSymbolImpl) symbol).removeExtensionDocument(this);
        }
        if (model instanceof MTCompleteModelImpl) {
            ((MTCompleteModelImpl) model).removeExtensionDocument(this);
        }

        // A document never stored (ID 0) is only detached. Otherwise it is deleted on the server
        // and its ID is reset to zero, so a later save sends ID 0.
        if (id != 0) {
            List<Long> idList = new ArrayList<>(Arrays.asList(getID()));
            service(DocumentService.class).removeExtensionDocuments(idList);
            id = 0L;
        }
    }

    @Override
    public ValueMap getBulkSaveValueMap() {
        // Bulk entries also carry the UUIDs of the linked model and symbol, when there are any.
        ValueMap vm = prepareSave();

        if (model != null) {
            vm.putString("modelUUID", model.getUUID());
        }

        if (symbol != null) {
            vm.putString("symbolUUID", symbol.getUUID());
        }

        return vm;
    }

    @Override
    public void postBulkSave(BulkOperationResult result) {
        // The new ID is looked up in the bulk result by this document's UUID; a null ID leaves the
        // current one unchanged.
        postSave(result.getID(getUUID()));
    }

    private ValueMap prepareSave() {
        valueMap.assertFull();

        if (getRepositoryID().longValue() != repoID()) {
            throw new IllegalStateException("The document does not belong to the current repository!");
        }

        return toValueMap();
    }

    private void postSave(Long newID) {
        if (newID != null) {
            id = newID;
        }
    }

    /**
     * Queued snapshot of the document; it never merges with another edit and ignores the exception
     * handler it is given.
     */
    private class MTExtensionDocumentEdit implements MTEdit {

        private ValueMap editVM = new ValueMap(ValueMap.Type.FULL, "ExtensionDocumentEntity");

        public MTExtensionDocumentEdit(ValueMap editVM) {
            // Fills its own fresh map with the given entries instead of holding the passed map.
            this.editVM.putAll(editVM);
        }

        @Override
        public void setExceptionHandler(MTRemoteChangeHandler exceptionHandler) {
        }

        @Override
        public boolean merge(MTEdit other) {
            return false;
        }

        @Override
        public void save() {
            // The new ID goes into both the document's value map and its id field, so later saves
            // address the same record.
            long newID = service(DocumentService.class).saveExtensionDocument(editVM);
            valueMap.putLong("id", newID);
            id = newID;
        }

        public ValueMap getEditValueMap() {
            return editVM;
        }
    }
}
