/*
 * Publishes one stored query as a list, with its title and IDs read from the stored query. The
 * result method looks in a map keyed by the requested context and, on a miss, calls execute and
 * stores what it returns. execute runs the query, collects the rows of the result type and groups
 * them by context ID. It takes the groups from the contexts the query stores or, for the model
 * context, from the models each row belongs to. lockedVersions gives a second list over the same
 * query that runs with locked revisions and keeps its own map.
 */
package se.pelrabex.mt.publish.lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTEntityProperty;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTContextQuery;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.storage.StoredQuery;

/**
 * A stored query published as a list. Its query is run when a result is first asked for; the
 * results are kept for the life of the list.
 */
class StoredList implements PublishListProvider.PublishedList {

    private final MTStore store;
    private final AttributeHelper attributes;
    private final StoredQuery stored;
    /**
     * Set only through lockedVersions. When true, model and symbol queries use
     * withLockedRevisions, and context queries use storeContextsLockedRevisions.
     */
    private final boolean lockedRevisions;
    private final boolean includeInitialRevisions;
    /**
     * Optional.empty() is the key for the result asked for without a context; the synchronized
     * result method guards this map.
     */
    private final Map<Optional<MTQuery.ResultContext>, StoredListResult> results = new LinkedHashMap<>();

    StoredList(MTStore store, AttributeHelper attributes, StoredQuery stored) {
        this(store, attributes, stored, false, false);
    }

    private StoredList(MTStore store, AttributeHelper attributes, StoredQuery stored, boolean lockedRevisions,
            boolean includeInitialRevisions) {
        this.store = store;
        this.attributes = attributes;
        this.stored = stored;
        this.lockedRevisions = lockedRevisions;
        this.includeInitialRevisions = includeInitialRevisions;
    }

    @Override
    public long getID() {
        return stored.getID();
    }

    @Override
    public Optional<Long> getLegacyID() {
        return stored.getLegacyId();
    }

    @Override
    public String getUUID() {
        return stored.getUUID();
    }

    @Override
    public String getTitle() {
        return stored.getTitle();
    }

    @Override
    public String getTitle(MTLanguage language) {
        return stored.getTitle(language);
    }

    /**
     * Queries on documents of any source give document lists; queries on anything but models,
     * symbols, documents and entity properties can not be published as lists.
     */
    @Override
    public MTListHeader.ResultType getResultType() {
        Optional<QueryBuilderFactory.QueryType> type = stored.getResultType();
        if (type.isEmpty()) {
            return MTListHeader.ResultType.UNCOMPILABLE;
        }
        switch (type.get()) {
            case MODEL:
                return MTListHeader.ResultType.MODEL;
            case SYMBOL:
                return MTListHeader.ResultType.SYMBOL;
            case DOCUMENT:
            case DOCUMENT_SOURCES:
                return MTListHeader.ResultType.DOCUMENT;
            case ENTITY_PROPERTY:
                return MTListHeader.ResultType.ENTITY_PROPERTY;
            default:
                return MTListHeader.ResultType.UNCOMPILABLE;
        }
    }

    @Override
    public PublishListProvider.ListResult getResult() {
        return result(Optional.empty());
    }

    @Override
    public PublishListProvider.ListResult getResult(MTQuery.ResultContext context) {
        return result(Optional.of(context));
    }

    @Override
    public PublishListProvider.PublishedList lockedVersions(boolean includeInitialRevisions) {
        // Shares the store, attribute helper and stored query but starts with an empty map, so
        // locked and unlocked rows are never mixed.
        return new StoredList(store, attributes, stored, true, includeInitialRevisions);
    }

    /**
     * Synchronized so two callers cannot both miss and write the map at once. On an
     * MTAccessException nothing is stored, so a later call runs the query again.
     */
    private synchronized StoredListResult result(Optional<MTQuery.ResultContext> context) {
        StoredListResult result = results.get(context);
        if (result == null) {
            try {
                // An empty Optional becomes a null context, which execute reads as no context.
                result = execute(context.orElse(null));
            } catch (MTAccessException ex) {
                throw new IllegalStateException("The list " + getTitle() + " can not be run", ex);
            }
            results.put(context, result);
        }
        return result;
    }

    /**
     * Runs the query. Queries that keep contexts give them through the store; otherwise the models
     * of a row are the model itself, the models a symbol takes part in, or those of the symbol of
     * an entity property.
     */
    private StoredListResult execute(MTQuery.ResultContext context) throws MTAccessException {
        // Columns are worked out even for an uncompilable query, so such a list has its columns
        // but no rows and no contexts.
        List<String> columns = StoredListResult.columns(stored.getColumnFilter(), attributes);
        if (getResultType() == MTListHeader.ResultType.UNCOMPILABLE) {
            return new StoredListResult(store, attributes, columns, new ArrayList<>(), new LinkedHashMap<>());
        }
        // get() holds here because an empty result type returned as uncompilable above.
        Class<?> type = stored.getResultType().get().getResultType();
        MTQuery query = stored.getQuery();
        // Only model and symbol queries get a locked form; other queries run as stored even on a
        // locked list.
        if (lockedRevisions && query instanceof MTModelQuery) {
            query = ((MTModelQuery) query).withLockedRevisions(includeInitialRevisions);
        } else if (lockedRevisions && query instanceof MTSymbolQuery) {
            query = ((MTSymbolQuery) query).withLockedRevisions(includeInitialRevisions);
        }
        // Stored contexts need both a requested context and a query that can store them. Otherwise
        // the grouping falls to the model case below, or to none at all.
        boolean storedContexts = context != null && query instanceof MTContextQuery;
        if (storedContexts) {
            MTContextQuery contextQuery = (MTContextQuery) query;
            query = lockedRevisions
                    ? contextQuery.storeContextsLockedRevisions(includeInitialRevisions, context)
                    : contextQuery.storeContexts(context);
        }
        MTQueryResult result = query.execute();
        List<Object> entities = new ArrayList<>();
        for (Object entity : result.getIterator(type)) {
            entities.add(entity);
        }

        Map<Long, List<Object>> contexts = new LinkedHashMap<>();
        if (storedContexts) {
            // Rows whose key is among a context's IDs are added in row order. A row can fall under
            // several contexts, and a context with no matching row gets no entry. Example: context
            // 7 with IDs {1, 3} over rows keyed 1, 2 and 3 gives 7 → [row 1, row 3].
            for (Long contextID : result.getAvailableContexts(type, context)) {
                // contains uses equals, so key must return the same kind of object the result
                // gives as IDs.
                Set<Object> ids = new HashSet<>(result.getContextIDs(type, context, contextID));
                for (Object entity : entities) {
                    if (ids.contains(key(entity))) {
                        contexts.computeIfAbsent(contextID, c -> new ArrayList<>()).add(entity);
                    }
                }
            }
        } else if (context == MTQuery.ResultContext.MODEL) {
            for (Object entity : entities) {
                for (Long modelID : models(entity)) {
                    contexts.computeIfAbsent(modelID, c -> new ArrayList<>()).add(entity);
                }
            }
        }
        return new StoredListResult(store, attributes, columns, entities, contexts);
    }

    /**
     * The identity matched against context IDs is a document's global ID, an entity property's ID,
     * or a named object's ID.
     */
    private static Object key(Object entity) {
        if (entity instanceof Document) {
            return ((Document) entity).getGlobalID();
        } else if (entity instanceof MTEntityProperty) {
            return ((MTEntityProperty) entity).getID();
        }
        return ((MTNamedObject) entity).getID();
    }

    /**
     * A property recurses once through its symbol. Example: a property whose symbol takes part in
     * models 4 and 9 gives {4, 9}. Any other object gives an empty set.
     */
    private static Set<Long> models(Object entity) throws MTAccessException {
        if (entity instanceof MTModelHeader) {
            return Set.of(((MTModelHeader) entity).getID());
        } else if (entity instanceof MTSymbolHeader) {
            return ((MTSymbolHeader) entity).findParticipatesInModelIDs().keySet();
        } else if (entity instanceof MTEntityProperty) {
            return models(((MTEntityProperty) entity).getSymbol());
        }
        return Set.of();
    }
}
