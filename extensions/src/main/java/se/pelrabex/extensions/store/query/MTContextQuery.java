package se.pelrabex.extensions.store.query;

/**
 * A query that can keep, per result entity, the contexts (such as models) it was found in.
 */
public interface MTContextQuery {

    MTQuery storeContexts(MTQuery.ResultContext... contexts);

    /**
     * As storeContexts, with the contexts taken from locked revisions.
     */
    MTQuery storeContextsLockedRevisions(boolean includeInitialRevisions, MTQuery.ResultContext... contexts);
}
