/*
 * Declares the hooks an import reports to and asks: an abort check, the start of each entity type
 * with its count, per-entity outcomes, skips with a reason, warnings, and prompts for merge and
 * revision decisions.
 */
package se.pelrabex.mt.imp;

import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;

public interface ImportCallback {
    public enum SkipReason {
        NEWER_IN_REPOSITORY,
        REVISION_LOCKED,
        PERMISSION_DENIED,
        LOCKED_OR_REMOVED,
        NO_CHANGES,
        KEEP_EXISTING
    }
    
    public enum WarningType {
        CREATED_USER,
        LOCKED_ENTITY,
        IMAGE_TOO_LARGE,
        MISSING_SYMBOL
    }

    public boolean isAborted();
    public void nextEntityType(Class entityType, int count);
    /**
     * The two-argument form carries no revision flag.
     */
    public void nextEntityType(Class entityType, int count, boolean hasRevisions);
    public void createdEntity(Object entity);
    public void updatedEntity(Object entity);
    public void mergedEntity(Object entity);
    public void processedEntity(Object entity);
    public void skippedEntity(Object entity, SkipReason reason);
    public void warning(WarningType type, Object subject);
    /**
     * Generic over the entity class so the merger's differences and the class passed in agree.
     */
    public <T> MTMerger.MergeResult showMergeUI(MTMerger merger, Class<T> entityClass, MergeDifferences<T> diffs);
    public <T> boolean showCreateRevisionUI(Class<T> entityClass, T entity);    
}
