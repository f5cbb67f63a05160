/*
 * Represents one repository directory with its id, UUID, name and optional parent id, and saves or
 * removes it through RepositoryService. An id of 0 marks an unsaved directory: the public
 * constructor starts there and remove returns to it, while save stores the id the service hands
 * back. Fields are written into the backing ValueMap only when toValueMap runs, and service
 * failures are rethrown as MTAccessException or MTConnectException.
 */
package se.pelrabex.mt.store;

import java.util.UUID;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTDirectory;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;

public class MTDirectoryImpl extends AbstractMTImpl implements MTDirectory {

    private ValueMap valueMap;
    private long id;
    private String uuid;
    private String name;
    private Long directoryId;

    /**
     * New Directory, parentId may be <code>null</code> for root level.
     */
    public MTDirectoryImpl(final MTStoreImpl store, final String name, final Long parentId) {
        super(store);
        valueMap = new ValueMap(ValueMap.Type.FULL, "DirectoryEntity");
        id = 0;
        uuid = UUID.randomUUID().toString();
        this.name = name;
        this.directoryId = parentId;
    }

    /**
     * Accepts only "DirectoryEntity" maps; ancestor may be null for a root directory.
     */
    MTDirectoryImpl(final MTStoreImpl store, final ValueMap valueMap) {
        super(store);
        this.valueMap = valueMap;
        if (!"DirectoryEntity".equals(valueMap.getEntityTypeName())) {
            throw new IllegalArgumentException(
                    "Wrong entity type name: "
                    + valueMap.getEntityTypeName()
                    + ": Expected \"DirectoryEntity\"");
        }
        id = valueMap.getLong("id");
        uuid = valueMap.getString("uuid");
        name = valueMap.getString("name");
        directoryId = valueMap.getLong("ancestor");
    }

    @Override
    public long getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUUID() {
        return uuid;
    }

    /**
     * May return <code>null</code> if the directory is at root level.
     */
    public Long getAncestorDirectoryId() {
        return directoryId;
    }

    public void setName(final String name) {
        this.name = validate(name);
    }

    /**
     * May be <code>null</code> for root level.
     */
    public void setAncestorDirectory(final MTDirectory directory) {
        this.directoryId = (directory == null) ? null : directory.getID();
    }

    /**
     * May be <code>null</code> for root level.
     */
    public void setAncestorDirectoryId(final Long directoryId) {
        this.directoryId = directoryId;
    }

    public void save() throws MTAccessException {
        try {
            // The field id is replaced by whatever id the service returns for the saved map.
            id = service(RepositoryService.class).saveDirectory(toValueMap());
        } catch (AccessDeniedException e) {
            throw new MTAccessException("Error saving directory", e);
        } catch (final ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public void remove() {
        try {
            service(RepositoryService.class).removeDirectory(getID());
            // Reset only after the service call returns, so a failed removal keeps the old id.
            id = 0;
        } catch (AccessDeniedException e) {
            throw new MTAccessException("Error removing directory", e);
        } catch (final ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    ValueMap toValueMap() {
        // Writes into the same map instance on every call, so the returned map reflects the
        // current fields and is shared with this object.
        valueMap.putLong("id", id);
        valueMap.putString("uuid", uuid);
        valueMap.putString("name", name);
        valueMap.putLong("ancestor", directoryId);
        return valueMap;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Depends only on id: id 1 gives 53 * 3 + 1 = 160, and all unsaved directories share the
        // hash for id 0.
        hash = 53 * hash + (int) (this.id ^ (this.id >>> 32));
        return hash;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof MTDirectoryImpl) {
            final MTDirectoryImpl other = (MTDirectoryImpl) obj;
            // Directories are equal when they are the same object or when equalsID accepts their
            // ids.
            return this == other || equalsID(getID(), other.getID());
        } else {
            return false;
        }
    }
}
