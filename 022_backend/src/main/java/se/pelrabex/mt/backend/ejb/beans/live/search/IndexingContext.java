/*
 * Keeps a per-thread flag, false until set, that code raises around indexing work so other code on
 * the same thread can check whether indexing is under way.
 */
package se.pelrabex.mt.backend.ejb.beans.live.search;

public final class IndexingContext {

    private static final ThreadLocal<Boolean> INDEXING = ThreadLocal.withInitial(() -> false);

    private IndexingContext() {
        // static-only utility
    }

    public static void startIndexing() {
        INDEXING.set(true);
    }

    public static void endIndexing() {
        INDEXING.set(false);
    }

    public static boolean isIndexing() {
        return INDEXING.get();
    }
}
