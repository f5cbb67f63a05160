package se.pelrabex.extensions.importservice;

import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.merge.MergeDifferences;

/**
 * Follows an import and decides its conflicts.
 */
public interface MTImportCallback {

    void update(String message, boolean indeterminate, int percent);

    /**
     * Decides what happens to an entity of the file that differs from the one in the repository.
     */
    <T> MTMerger.MergeResult conflict(MTMerger merger, Class<T> type, MergeDifferences<T> differences);

    /**
     * Called for each entity that the import creates.
     */
    default <T> void entityCreated(Class<T> type, T entity) {
    }
}
