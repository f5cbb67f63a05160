package se.pelrabex.mt.store;

import java.util.Objects;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;

/**
 * Key of the symbol cache: the symbol's ID and UUID within one workspace. A new symbol has ID 0
 * until it is saved, so its key changes once the server hands out its ID.
 */
public final class SymbolCacheKey {

    private final long id;
    private final String uuid;
    private final String workspaceUUID;

    private SymbolCacheKey(long id, String uuid, String workspaceUUID) {
        this.id = id;
        this.uuid = uuid;
        this.workspaceUUID = workspaceUUID;
    }

    public static SymbolCacheKey keyFromSymbol(MTSymbolHeader symbol, String workspaceUUID) {
        return new SymbolCacheKey(symbol.getID(), symbol.getUUID(), workspaceUUID);
    }

    /**
     * A null ID counts as 0, the ID of an unsaved symbol.
     */
    public static SymbolCacheKey keyFromValues(Long id, String uuid, String workspaceUUID) {
        return new SymbolCacheKey(id == null ? 0L : id, uuid, workspaceUUID);
    }

    /**
     * Workspaces have no UUID of their own, so the current workspace is named by its repository's
     * UUID and its ID, for example "3f2a...:12".
     *
     * @return the name of the store's current workspace, or null when none is open
     */
    public static String workspaceUUIDFrom(MTStoreImpl store) {
        MTWorkspace workspace = store.getCurrentWorkspace();
        if (workspace == null) {
            return null;
        }
        MTRepository repository = store.getCurrentRepository();
        String repositoryUUID = repository == null ? "" : repository.getUUID();
        return repositoryUUID + ":" + workspace.getID();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SymbolCacheKey)) {
            return false;
        }
        SymbolCacheKey other = (SymbolCacheKey) obj;
        return id == other.id && Objects.equals(uuid, other.uuid)
                && Objects.equals(workspaceUUID, other.workspaceUUID);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, uuid, workspaceUUID);
    }

    @Override
    public String toString() {
        return "SymbolCacheKey[" + id + ", " + uuid + ", " + workspaceUUID + "]";
    }
}
