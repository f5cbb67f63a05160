/*
 * Reads, writes and deletes, in bulk, the plug-in data items under one root object and the
 * relations between them, all through the plug-in data service. Each public constructor fixes the
 * root's entity type name and binds a supplier of its ID, which is read again on each operation.
 * Writing takes two steps: createData sends one row per item and returns the new database IDs by
 * UUID, and createRelations needs that map to turn UUID pairs into ID pairs. Reading mirrors this:
 * findPluginData iterates the items by ID, and findRelations needs an ID-to-UUID map to turn
 * relation rows back into UUID pairs. Service access and connection errors are rethrown as the
 * store's own exceptions.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.PluginDataService;
import se.pelrabex.mt.server.ServiceConnectException;

/**
 * Bulk access to all plug-in data of one root object (model, symbol, document, repository or
 * workspace), as used by export, import and merge. Data is matched to relations by UUID.
 */
public class MTPluginDataOperationsImpl extends AbstractMTImpl implements MTPluginDataOperations {

    /**
     * The server's entity type name of the root object; it picks which of the five root ID columns
     * createData fills.
     */
    private final String entityType;
    /**
     * Bound to the root's getID through a method reference, so each call sees the ID the root has
     * at that time.
     */
    private final LongSupplier ownerID;

    /**
     * The public constructors differ only in the entity type name and the object whose ID is
     * bound.
     */
    public MTPluginDataOperationsImpl(MTStoreImpl store, MTModelImpl model) {
        this(store, "ChartModelEntity", model::getID);
    }

    public MTPluginDataOperationsImpl(MTStoreImpl store, MTSymbolImpl symbol) {
        this(store, "SymbolEntity", symbol::getID);
    }

    public MTPluginDataOperationsImpl(MTStoreImpl store, MTDocumentImpl document) {
        this(store, "ExternalDocEntity", document::getID);
    }

    public MTPluginDataOperationsImpl(MTStoreImpl store, MTRepositoryImpl repository) {
        this(store, "RepositoryEntity", repository::getID);
    }

    public MTPluginDataOperationsImpl(MTStoreImpl store, MTWorkspaceImpl workspace) {
        this(store, "SnapshotEntity", workspace::getID);
    }

    /**
     * @param entityType the server's entity type name of the root object
     * @param ownerID gives the root object's ID, read on every call
     */
    private MTPluginDataOperationsImpl(MTStoreImpl store, String entityType, LongSupplier ownerID) {
        super(store);
        this.entityType = entityType;
        this.ownerID = ownerID;
    }

    @Override
    public void fireRefresh() {
        getStore().firePluginDataRefresh(repoID());
    }

    /**
     * A detached copy that keeps the UUID, so relations found for the original apply to it.
     */
    @Override
    public MTPluginDataOperations.Data copyData(MTPluginData data) {
        // The copy is a new DataImpl, so the caller can change it without touching the stored
        // item.
        DataImpl copy = new DataImpl();
        copy.setUUID(data.getUUID());
        copy.setProviderUUID(data.getProviderUUID());
        copy.setKey(data.getKey());
        copy.setRoot(data.isRoot());
        copy.setTextContent(data.getTextContent());
        byte[] binary = data.getBinaryContent();
        // Cloning keeps the copy and the source from sharing one byte array; null stays null.
        copy.setBinaryContent(binary == null ? null : binary.clone());
        return copy;
    }

    /**
     * Creates the data under the root object, with no root lock taken.
     */
    @Override
    public Map<String, Long> createData(List<MTPluginDataOperations.Data> data) {
        // The owner ID is read once, so every row of this call names the same root.
        long id = ownerID.getAsLong();
        List<Object[]> rows = new ArrayList<>();
        for (MTPluginDataOperations.Data d : data) {
            // Only the root column that matches entityType gets the owner ID and the other four
            // get null: for a symbol with ID 42 these columns are null, 42, null, null, null.
            rows.add(new Object[] {
                d.getProviderUUID(), d.getUUID(), d.getKey(), d.getBinaryContent(), d.getTextContent(),
                rootID("ChartModelEntity", id), rootID("SymbolEntity", id), rootID("ExternalDocEntity", id),
                rootID("RepositoryEntity", id), rootID("SnapshotEntity", id), d.isRoot()
            });
        }
        try {
            // The returned map gives each new item's database ID by its UUID and is the map
            // createRelations expects.
            return service(PluginDataService.class).createPluginData(rows);
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error creating plugin data:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Relations whose parent or child UUID is not in the map are skipped.
     *
     * @param ids the database ID of each data item, by UUID
     */
    @Override
    public void createRelations(List<MTPluginDataOperations.Relation> relations, Map<String, Long> ids) {
        List<Object[]> rows = new ArrayList<>();
        for (MTPluginDataOperations.Relation relation : relations) {
            Long parent = ids.get(relation.getParentUUID());
            Long child = ids.get(relation.getChildUUID());
            // Both ends must be among the items just created. With ids {a=5}, a relation from a to
            // b is dropped because b has no ID.
            if (parent != null && child != null) {
                rows.add(new Object[] {
                    parent, child, relation.getRelationType(), relation.getPosition(), relation.isStrong()
                });
            }
        }
        // When nothing is left to send, the service is not called.
        if (rows.isEmpty()) {
            return;
        }
        try {
            service(PluginDataService.class).createPluginRelations(rows);
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error creating plugin data relations:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public MTIterator<MTPluginData> findPluginData() {
        try {
            List<Long> ids = service(PluginDataService.class).getAllPluginData(entityType, ownerID.getAsLong());
            // The iterator gets its own copy of the ID list, apart from the list the service
            // returned.
            return new MTBatchIterator.PluginData(getStore(), new ArrayList<>(ids));
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error loading plugin data:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * @param uuids the UUID of each data item whose relations are wanted, by database ID
     * @return the relations among those items
     */
    @Override
    public List<MTPluginDataOperations.Relation> findRelations(Map<Long, String> uuids) {
        List<MTPluginDataOperations.Relation> result = new ArrayList<>();
        // With no items there can be no relations, so the service is not called.
        if (uuids.isEmpty()) {
            return result;
        }
        try {
            Collection<Object[]> rows = service(PluginDataService.class).getAllRelations(new ArrayList<>(uuids.keySet()));
            for (Object[] row : rows) {
                // Each row holds parent ID, child ID, relation type, position and strong flag, the
                // same order createRelations sends.
                String parent = uuids.get((Long) row[0]);
                String child = uuids.get((Long) row[1]);
                // Relations reaching an item outside the given map are left out, so only relations
                // among those items remain.
                if (parent != null && child != null) {
                    RelationImpl relation = new RelationImpl();
                    relation.setParentUUID(parent);
                    relation.setChildUUID(child);
                    relation.setRelationType((String) row[2]);
                    // A missing position becomes 0.
                    relation.setPosition(row[3] == null ? 0 : (Integer) row[3]);
                    // A null or false flag both read as not strong.
                    relation.setStrong(Boolean.TRUE.equals(row[4]));
                    result.add(relation);
                }
            }
            return result;
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error loading plugin data relations:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public void removeData() {
        try {
            // Removes every item stored under this root object, whatever its provider.
            service(PluginDataService.class).removeAllPluginData(entityType, ownerID.getAsLong());
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error removing plugin data:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Returns the owner ID when type is this root's entity type, else null; this fills one root
     * column per row.
     */
    private Long rootID(String type, long id) {
        return entityType.equals(type) ? id : null;
    }

    /**
     * A plug-in data item detached from the store.
     */
    static class DataImpl implements MTPluginDataOperations.Data {

        /**
         * Set only through the package-private setUUID, so callers of the interface cannot change
         * it.
         */
        private String uuid;
        private String providerUUID;
        private String key;
        private boolean root;
        private String textContent;
        private byte[] binaryContent;

        /**
         * Package-private: copyData uses it so a copy keeps its source's UUID.
         */
        void setUUID(String uuid) {
            this.uuid = uuid;
        }

        @Override
        public String getUUID() {
            return uuid;
        }

        @Override
        public String getProviderUUID() {
            return providerUUID;
        }

        @Override
        public void setProviderUUID(String providerUUID) {
            this.providerUUID = providerUUID;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public void setKey(String key) {
            this.key = key;
        }

        @Override
        public boolean isRoot() {
            return root;
        }

        @Override
        public void setRoot(boolean root) {
            this.root = root;
        }

        @Override
        public String getTextContent() {
            return textContent;
        }

        @Override
        public void setTextContent(String textContent) {
            this.textContent = textContent;
        }

        @Override
        public byte[] getBinaryContent() {
            return binaryContent;
        }

        @Override
        public void setBinaryContent(byte[] binaryContent) {
            this.binaryContent = binaryContent;
        }
    }

    /**
     * A relation between two plug-in data items, named by their UUIDs.
     */
    static class RelationImpl implements MTPluginDataOperations.Relation {

        private String parentUUID;
        private String childUUID;
        private String relationType;
        private int position;
        private boolean strong;

        @Override
        public String getParentUUID() {
            return parentUUID;
        }

        @Override
        public void setParentUUID(String parentUUID) {
            this.parentUUID = parentUUID;
        }

        @Override
        public String getChildUUID() {
            return childUUID;
        }

        @Override
        public void setChildUUID(String childUUID) {
            this.childUUID = childUUID;
        }

        @Override
        public String getRelationType() {
            return relationType;
        }

        @Override
        public void setRelationType(String relationType) {
            this.relationType = relationType;
        }

        @Override
        public int getPosition() {
            return position;
        }

        @Override
        public void setPosition(Integer position) {
            // A null position is stored as 0, the same default findRelations uses.
            this.position = (position == null) ? 0 : position;
        }

        @Override
        public boolean isStrong() {
            return strong;
        }

        @Override
        public void setStrong(boolean strong) {
            this.strong = strong;
        }
    }
}
