/*
 * Describes which versions in a repository's default workspace a search covers: one model context,
 * approved versions (optionally with initial versions), or default versions. The static factories
 * choose the mode, and the private constructor caches the repository and workspace ids and the
 * UUID. Query code reads the mode through the is-methods. The boolean-argument overloads let a
 * per-query flag decide when the search space itself leaves a flag null.
 */
package se.pelrabex.mt.backend.ejb.beans;

import java.util.Objects;
import java.util.UUID;

import se.pelrabex.mt.backend.dto.MtbModelContextDto;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SnapshotEntity;

public class SearchSpace {

    /**
     * Precedence is model context first, then approved versions, and approvedVersions counts only
     * when it is exactly TRUE. For example, create(repo, null, false, true) yields default
     * versions and drops includeInitialVersions.
     */
    public static SearchSpace create(RepositoryEntity repository, MtbModelContextDto.Id modelContextId, Boolean approvedVersions, Boolean includeInitialVersions) {
        SnapshotEntity workspace = repository.getDefaultWorkspace();
        if (modelContextId != null) {
            return modelContext(workspace, modelContextId);
        } else if (Boolean.TRUE.equals(approvedVersions)) {
            return approvedVersions(workspace, includeInitialVersions);
        } else {
            return defaultVersions(workspace);
        }
    }

    public static SearchSpace defaultVersions(SnapshotEntity workspace) {
        return new SearchSpace(workspace, null, null, null);
    }

    public static SearchSpace approvedVersions(SnapshotEntity workspace, Boolean includeInitialVersions) {
        return new SearchSpace(workspace, null, true, includeInitialVersions);
    }

    /**
     * Rejects both null and ids below 1, so an id value of 0 throws IllegalArgumentException.
     */
    public static SearchSpace modelContext(SnapshotEntity workspace, MtbModelContextDto.Id modelContextId) {
        if (modelContextId == null || modelContextId.value() < 1) {
            throw new IllegalArgumentException("modelContextId must be greater than 0");
        } else {
            return new SearchSpace(workspace, modelContextId, null, null);
        }
    }

    private final SnapshotEntity workspace;
    private final RepositoryEntity repository;
    private final long repositoryId;
    private final UUID repositoryUUID;
    private final long workspaceId;
    /**
     * Each mode sets a distinct pattern. Model context sets only modelContextId, approved versions
     * sets approvedVersions to TRUE, and default versions leaves all three null.
     */
    private final MtbModelContextDto.Id modelContextId;
    private final Boolean approvedVersions;
    private final Boolean includeInitialVersions;

    /**
     * workspace must be non-null. Its repository must carry a UUID string that UUID.fromString
     * accepts, otherwise construction throws IllegalArgumentException.
     */
    private SearchSpace(SnapshotEntity workspace, MtbModelContextDto.Id modelContextId, Boolean approvedVersions, Boolean includeInitialVersions) {
        Objects.requireNonNull(workspace);
        this.repository = workspace.getRepository();
        this.repositoryId = workspace.getRepositoryID();
        this.repositoryUUID = UUID.fromString(workspace.getRepository().getUuid());
        this.workspace = workspace;
        this.workspaceId = workspace.getId();
        this.modelContextId = modelContextId;
        this.approvedVersions = approvedVersions;
        this.includeInitialVersions = includeInitialVersions;
    }

    public RepositoryEntity getRepository() {
        return repository;
    }

    public SnapshotEntity getWorkspace() {
        return workspace;
    }

    public long getRepositoryId() {
        return repositoryId;
    }

    public UUID getRepositoryUUID() {
        return repositoryUUID;
    }

    public long getWorkspaceId() {
        return workspaceId;
    }

    public boolean isModelContext() {
        return modelContextId != null;
    }

    /**
     * Throws IllegalStateException outside model-context mode, so callers check isModelContext
     * first.
     */
    public long getModelContextId() {
        if (isModelContext()) {
            return modelContextId.value();
        } else {
            throw new IllegalStateException("search space is default versions, modelContextId is not valid");
        }
    }

    /**
     * Only a SearchSpace built by defaultVersions has both fields null, since approvedVersions
     * always stores TRUE.
     */
    public boolean isDefaultVersions() {
        return modelContextId == null && approvedVersions == null;
    }

    public boolean isApprovedVersions() {
        return Boolean.TRUE.equals(approvedVersions);
    }

    public boolean isIncludeInitialVersions() {
        return Boolean.TRUE.equals(includeInitialVersions);
    }

    /**
     * Model context always yields false. Otherwise a stored flag overrides the query flag: in
     * default mode isApprovedVersions(true) returns true, and in approved mode the result is true
     * whatever the argument.
     */
    public boolean isApprovedVersions(boolean approvedVersionsInQuery) {
        if (isModelContext()) {
            return false;
        }
        return (approvedVersions != null) ? approvedVersions : approvedVersionsInQuery;
    }

    /**
     * In approved mode created with includeInitialVersions null, the query flag decides. In
     * model-context mode the result is always false.
     */
    public boolean isIncludeInitialVersions(boolean includeInitialVersionsInQuery) {
        if (isModelContext()) {
            return false;
        }
        return (includeInitialVersions != null) ? includeInitialVersions : includeInitialVersionsInQuery;
    }
}
