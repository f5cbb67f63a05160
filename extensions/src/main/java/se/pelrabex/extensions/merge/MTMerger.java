package se.pelrabex.extensions.merge;

import java.awt.Window;
import java.util.Collection;

import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Compares two versions of an entity, such as the one in the repository and one being
 * imported, and merges the second into the first.
 */
public interface MTMerger {

    /**
     * How two histories of the same entity relate.
     */
    enum CompareResult {
        /**
         * The existing version is the newer one or the same.
         */
        KEEP_EXISTING,
        /**
         * The other version continues the existing one.
         */
        OVERWRITE_EXISTING,
        /**
         * Both versions have changes of their own.
         */
        CONFLICT
    }

    /**
     * How a merge ended.
     */
    enum MergeResult {
        MERGED,
        SKIPPED,
        ABORTED
    }

    CompareResult compareHistories(MTHistory existingHistory, MTHistory newHistory);

    <T> MergeDifferences<T> getDifferences(Class<T> type, T existingEntity, T newEntity, Collection<MTLanguage> languages);

    /**
     * Lets the user resolve the differences. Blocks until the user is done.
     */
    <T> MergeResult showMergeUI(Window parent, Class<T> type, MergeDifferences<T> differences);
}
