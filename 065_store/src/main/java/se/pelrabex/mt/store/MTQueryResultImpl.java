/*
 * Keeps the outcome of a store query as lists of matching IDs, one list per entity kind, plus
 * optional groupings of those IDs by a surrounding context such as a model or symbol. Query code
 * fills it through the setters, and readers get the IDs back or an iterator that loads the
 * entities from the store by those IDs. Most public methods pick their branch with a chain of
 * isAssignableFrom tests on the requested class, so the order of the tests decides which list or
 * iterator a type gets. The inner ContextData keeps each context grouping as a two-way index, so
 * both directions of lookup are plain map reads.
 */
package se.pelrabex.mt.store;

import static java.util.Collections.unmodifiableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.Document.DocumentID;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTEntityProperty;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.query.MTQuery.ResultContext;
import se.pelrabex.extensions.store.query.MTQueryResult;

/**
 * Class holding a result after a query execution.
 * For each class of data requested, we hold the IDs of the matching entities.
 * Methods exist that provide means to navigate through the result:
 * <ul>
 * <li>getIDs(Class type) - returns the IDs of all matching entities</li>
 * <li>getIterator(Class type) - returns an iterator over the matching entities</li>
 * </ul>
 * <p>
 * To avoid storing all entities at once, the entities are fetched batch-wise
 * through the {@link se.pelrabex.mt.store.MTBatchIterator}.
 */
public class MTQueryResultImpl extends AbstractMTImpl 
    implements MTQueryResult {

    /**
     * Holds the context data between context keys and a set of matching result keys.
     * <p>
     * Note that we hold both direct indices to context for a result key, but also to results for a context.
     * Context key shall be seen as a group key.
     *
     * @param <ContextIdType> the type of index for the "context" entities
     * @param <SourceIdType> the type of index for the result entities
     */
    private class ContextData<ContextIdType, SourceIdType> {

        /**
         * Kept so the grouping can report which kind of context it was built for; the outer class
         * keys its maps by this same value.
         */
        private final ResultContext contextType;
        /**
         * Forward index from a context ID to the result IDs grouped under it. It is the map passed
         * to the constructor, not a copy, so add() writes into the caller's map.
         */
        private final Map<ContextIdType, Set<SourceIdType>> contextGroups;
        /**
         * Reverse index from a result ID to every context it appears in; it is derived from
         * contextGroups and must be kept in step with it on every change.
         */
        private final Map<SourceIdType, Set<ContextIdType>> resultContexts;

        /**
         * Builds the reverse index by walking every context entry. For example, data {1:{10,11},
         * 2:{11}} gives resultContexts {10:{1}, 11:{1,2}}, so result 11 reports both contexts.
         */
        public ContextData(ResultContext context, Map<ContextIdType, Set<SourceIdType>> data) {
            this.contextType = context;
            this.contextGroups = data;
            this.resultContexts = new HashMap<>();
            data.entrySet().forEach(e -> {
                ContextIdType contextID = e.getKey();
                e.getValue().forEach(resultID -> resultContexts.computeIfAbsent(resultID, k -> new HashSet<>()).add(contextID));
            });
        }

        /**
         * Merges more groupings into both indexes instead of replacing them. For example, with
         * {1:{a}} held, adding {1:{b}, 2:{a}} gives contextGroups {1:{a,b}, 2:{a}} and
         * resultContexts {a:{1,2}, b:{1}}; duplicate IDs collapse because both sides are sets.
         */
        public void add(Map<ContextIdType, Set<SourceIdType>> data) {
            for (Map.Entry<ContextIdType, Set<SourceIdType>> entry : data.entrySet()) {
                ContextIdType contextId = entry.getKey();
                Set<SourceIdType> resultIds = entry.getValue();

                // Unions into an existing group so that results already recorded under this
                // context from earlier calls are kept.
                contextGroups.computeIfAbsent(contextId, k -> new HashSet<>()).addAll(resultIds);

                // Updates the reverse side for each new result ID, which keeps getContexts
                // consistent with getMatches after a merge.
                resultIds.forEach(resultId -> resultContexts.computeIfAbsent(resultId, k -> new HashSet<>()).add(contextId));
            }
        }

        public ResultContext getContextType() {
            return contextType;
        }

        /**
         * Get all available context entities for this context.
         *
         * @return a list of context identifiers
         */
        public List<ContextIdType> getAvailableContexts() {
            // Returns a fresh list, so callers may change it freely; the order follows the HashMap
            // and is not defined.
            return new ArrayList<>(contextGroups.keySet());
        }

        /**
         * Get all matching result entities to this context.
         *
         * @param context the ID of the context
         * @return the identifiers of all matching result entities
         */
        public List<SourceIdType> getMatches(ContextIdType context) {
            // An unknown context yields an empty list rather than null. The copy also keeps
            // callers from changing the stored set.
            return new ArrayList<>(contextGroups.getOrDefault(context, new HashSet<>()));
        }

        /**
         * Return all context identifiers to the identified result entity.
         *
         * @param resultId the identifier of the result
         * @return all available contexts in which the result is present
         */
        public List<ContextIdType> getContexts(SourceIdType resultId) {
            // Same empty-on-unknown rule as getMatches, read from the reverse index.
            return new ArrayList<>(resultContexts.getOrDefault(resultId, new HashSet<>()));
        }

    }

    /**
     * Context groupings keyed first by the class they were stored under and then by the context
     * kind. Lookups use the exact class object as key, so data stored under MTSymbol.class is not
     * found under MTSymbolHeader.class.
     */
    private final Map<Class, Map<ResultContext, ContextData>> contextData = new HashMap<>();
    /**
     * Must be set through setDocumentSources before any Document.class size, ID or iterator
     * request, since those paths stream over it without a null check.
     */
    private Collection<DocumentSource> documentSources;
    /**
     * String document IDs per document source, keyed by the runtime class of the source. Two
     * sources of the same class therefore read the same list.
     */
    private final Map<Class<? extends DocumentSource>, List<String>> sourceDocuments = new HashMap<>();

    private List<Long> models;
    private List<Long> symbols;
    private List<Long> documents;
    /**
     * String IDs for MTDocument results, filled through setStringIDs alongside the numeric
     * documents list.
     */
    private List<String> documentUUIDs;
    private List<Long> colorSchemes;
    private List<Long> attributeTypes;
    private List<Long> documentTypes;
    private List<Long> layerTypes;
    private List<Long> lists;
    private List<Long> variables;
    private List<Long> timestamps;
    private List<Long> images;
    private List<Long> publishProfiles;
    private List<Long> pluginData;
    private List<String> users;
    private List<Long> subscribers;
    private List<Long> entityProperties;

    /**
     * Every list starts empty, so each getter returns an empty list rather than null for a kind
     * the query never set.
     */
    public MTQueryResultImpl(MTStoreImpl store) {
        super(store);
        models = new ArrayList<>();
        symbols = new ArrayList<>();
        documents = new ArrayList<>();
        documentUUIDs = new ArrayList<>();
        colorSchemes = new ArrayList<>();
        attributeTypes = new ArrayList<>();
        documentTypes = new ArrayList<>();
        layerTypes = new ArrayList<>();
        lists = new ArrayList<>();
        variables = new ArrayList<>();
        timestamps = new ArrayList<>();
        images = new ArrayList<>();
        publishProfiles = new ArrayList<>();
        pluginData = new ArrayList<>();
        users = new ArrayList<>();
        subscribers = new ArrayList<>();
        entityProperties = new ArrayList<>();
    }

    /**
     * Stores a copy of the given list, so later changes by the caller are not seen. A class not
     * listed here is ignored without error, and only exact class matches count, unlike the
     * getters' isAssignableFrom tests.
     */
    public void setIDs(Class type, List<Long> idList) {
        idList = new ArrayList<>(idList);
        if (type == MTModel.class) {
            this.models = idList;
        } else if (type == MTSymbol.class) {
            this.symbols = idList;
        } else if (type == MTDocument.class) {
            this.documents = idList;
        } else if (type == MTColorScheme.class) {
            this.colorSchemes = idList;
        } else if (type == MTAttributeType.class) {
            this.attributeTypes = idList;
        } else if (type == MTDocumentType.class) {
            this.documentTypes = idList;
        } else if (type == MTLayerType.class) {
            this.layerTypes = idList;
        } else if (type == MTList.class) {
            this.lists = idList;
        } else if (type == MTVariable.class) {
            this.variables = idList;
        } else if (type == MTImage.class) {
            this.images = idList;
        } else if (type == MTTimestamp.class) {
            this.timestamps = idList;
        } else if (type == MutablePublishProfile.class) {
            this.publishProfiles = idList;
        } else if (type == MTPluginData.class) {
            this.pluginData = idList;
        } else if (type == MTSubscriber.class) {
            this.subscribers = idList;
        } else if (type == MTEntityProperty.class) {
            this.entityProperties = idList;
        }
    }

    /**
     * Unlike setIDs, the list is stored as given, not copied. Document source lists are keyed by
     * the class passed in, which must be the source's runtime class for the Document.class paths
     * to find it.
     */
    void setStringIDs(Class type, List<String> idList) {
        if (type == MTUser.class) {
            this.users = idList;
        } else if (DocumentSource.class.isAssignableFrom(type)) {
            this.sourceDocuments.put(type, idList);
        } else if (type == MTDocument.class) {
            this.documentUUIDs = idList;
        }
    }

    /**
     * Replaces any grouping already stored for this type and context; it does not merge. The type
     * given here is the exact key the context lookups later use.
     */
    public void setContextData(Class type, ResultContext context, Map<Long, Set<Long>> data) {
        ContextData<Long, Long> cd = new ContextData(context, data);
        contextData.computeIfAbsent(type, t -> new HashMap<>()).put(context, cd);
    }

    /**
     * Set the relationship between document sources, context entities and their matching documents.
     *
     * @param source the document source
     * @param context the result context
     * @param data the context key to matching document keys
     */
    public void setDocumentSourceContextData(DocumentSource source, ResultContext context, Map<Long, Set<String>> data) {
        // Wraps each string ID with the source's ID, so documents from different sources stay
        // distinct once they share one grouping.
        Map<Long, Set<DocumentID>> idMap = new HashMap<>();
        data.entrySet().forEach(entry -> idMap.put(entry.getKey(), entry.getValue().stream().map(id -> new DocumentID(source.getID(), id)).collect(Collectors.toSet())));

        // Document.class is the single key for all document sources, so their groupings land in
        // one ContextData per context kind.
        Map<ResultContext, ContextData> map = contextData.computeIfAbsent(Document.class, k -> new HashMap<>());
        ContextData<Long, DocumentID> cd = map.get(context);
        // The first source creates the grouping, and later sources merge into it through add(), so
        // calling this once per source accumulates all of them.
        if (cd == null) {
            map.put(context, new ContextData<>(context, idMap));
        } else {
            cd.add(idMap);
        }

    }

    public void setDocumentSources(Collection<DocumentSource> documentSources) {
        this.documentSources = documentSources;
    }

    /**
     * For Document.class the count is the sum of the list sizes for each known source. For
     * example, a source with 3 IDs and one with no list give 3. User types count their string IDs;
     * all other types go through getIDs and share its exception for unsupported classes.
     */
    public int size(Class type) {
        if (type == Document.class) {
            return documentSources.stream().map(source -> sourceDocuments.get(source.getClass())).filter(ids -> ids != null).filter(ids -> !ids.isEmpty()).mapToInt(List::size).sum();
        } else if (MTUserHeader.class.isAssignableFrom(type)) {
            return getUserIDs().size();
        }
        return getIDs(type).size();
    }

    @Override
    public <T,S> List<S> getIDs(Class<T> type) {
        if (MTModelHeader.class.isAssignableFrom(type)) {
            return (List<S>)getModelIDs();
        } else if (MTSymbolHeader.class.isAssignableFrom(type)) {
            return (List<S>)getSymbolIDs();
        } else if (MTDocumentHeader.class.isAssignableFrom(type)) {
            return (List<S>)getDocumentIDs();
        } else if (MTColorSchemeHeader.class.isAssignableFrom(type)) {
            return (List<S>)getColorSchemeIDs();
        } else if (MTAttributeTypeHeader.class.isAssignableFrom(type)) {
            return (List<S>)getAttributeTypeIDs();
        } else if (MTDocumentTypeHeader.class.isAssignableFrom(type)) {
            return (List<S>)getDocumentTypeIDs();
        } else if (MTLayerTypeHeader.class.isAssignableFrom(type)) {
            return (List<S>)getLayerTypeIDs();
        } else if (MTListHeader.class.isAssignableFrom(type)) {
            return (List<S>)getListIDs();
        } else if (MTVariable.class.isAssignableFrom(type)) {
            return (List<S>)getVariableIDs();
        } else if (MTImage.class.isAssignableFrom(type)) {
            return (List<S>)getImageIDs();
        } else if (MTTimestamp.class.isAssignableFrom(type)) {
            return (List<S>)getTimestampIDs();
        } else if (MutablePublishProfile.class.isAssignableFrom(type)) {
            return (List<S>)getPublishProfileIDs();
        } else if (MTPluginData.class.isAssignableFrom(type)) {
            return (List<S>)getPluginDataIDs();
        } else if (MTSubscriber.class.isAssignableFrom(type)) {
            return (List<S>)getSubscriberIDs();
        } else if (MTEntityProperty.class.isAssignableFrom(type)) {
            return (List<S>)getEntityPropertyIDs();
        } else if (MTUserHeader.class.isAssignableFrom(type)) {
            return (List<S>)getUserIDs();
        } else if (type == Document.class) {
            return (List<S>)getDocumentSourceIDs();
        }

        // Reached for any class matching none of the tests above, including a plain interface
        // these chains do not list.
        throw new IllegalArgumentException("Cannot return ID:s for interface: " + type.getName());
    }

    @Override
    public <T> List<String> getStringIDs(Class<T> type) {
        if (MTUserHeader.class.isAssignableFrom(type)) {
            return getUserIDs();
        } else if (DocumentSource.class.isAssignableFrom(type)) {
            return (List)Optional.ofNullable(sourceDocuments.get(type)).orElse(new ArrayList<>());
        } else if (MTDocument.class.isAssignableFrom(type)) {
            return getDocumentUUIDs();
        }
        throw new IllegalArgumentException("Cannot return string ID:s for interface: " + type.getName());
    }

    @Override
    public <T> MTIterator<T> getCompleteIterator(Class<T> type) {
        if (MTModelHeader.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getCompleteModels();
        } else if (MTSymbolHeader.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getCompleteSymbols();
        }
        throw new IllegalArgumentException("Cannot return complete entities for interface: " + type.getName());
    }

    @Override
    public <T> MTIterator<T> getIterator(Class<T> type) {
        if (MTCompleteModel.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getCompleteModels();
        } else if (MTModel.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getModels();
        } else if (MTModelHeader.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getModelHeaders();
        } else if (MTCompleteSymbol.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getCompleteSymbols();
        } else if (MTSymbol.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getSymbols();
        } else if (MTSymbolHeader.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getSymbolHeaders();
        } else if (MTDocument.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getDocuments();
        } else if (MTDocumentHeader.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getDocumentHeaders();
        } else if (MTColorScheme.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getColorSchemes();
        } else if (MTColorSchemeHeader.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getColorSchemeHeaders();
        } else if (MTAttributeType.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getAttributeTypes();
        } else if (MTAttributeTypeHeader.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getAttributeTypeHeaders();
        } else if (MTDocumentType.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getDocumentTypes();
        } else if (MTDocumentTypeHeader.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getDocumentTypeHeaders();
        } else if (MTLayerType.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getLayerTypes();
        } else if (MTLayerTypeHeader.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getLayerTypeHeaders();
        } else if (MTListHeader.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getLists();
        } else if (MTVariable.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getVariables();
        } else if (MTImage.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getImages();
        } else if (MTTimestamp.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getTimestamps();
        } else if (MutablePublishProfile.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getPublishProfiles();
        } else if (MTPluginData.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getPluginData();
        } else if (MTUser.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getUsers();
        } else if (MTUserHeader.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getUserHeaders();
        } else if (MTSubscriber.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getSubscribers();
        } else if (MTEntityProperty.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getEntityProperties();
        } else if (type == Document.class) {
            // Document.class is compared by identity, so classes that only implement Document do
            // not reach this branch.
            return (MTIterator<T>)getDocumentSources();
        }

        throw new IllegalArgumentException("Cannot return iterator for interface: " + type.getName());
    }

    @Override
    public <T> MTIterator<T> getHeaderIterator(Class<T> type) {
        if (MTModelHeader.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getModelHeaders();
        } else if (MTSymbolHeader.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getSymbolHeaders();
        } else if (MTDocumentHeader.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getDocumentHeaders();
        } else if (MTColorSchemeHeader.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getColorSchemeHeaders();
        } else if (MTAttributeTypeHeader.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getAttributeTypeHeaders();
        } else if (MTDocumentTypeHeader.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getDocumentTypeHeaders();
        } else if (MTLayerTypeHeader.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getLayerTypeHeaders();
        } else if (MTUserHeader.class.isAssignableFrom(type)) {
            return (MTIterator<T>)getUserHeaders();
        } else if (type == Document.class) {
            return (MTIterator) getIterator(Document.class);
        }

        throw new IllegalArgumentException("Cannot return header iterator for interface: " + type.getName());
    }

    /**
     * Get all the headers (see MTModelHeader) of a specific surrounding context for a type.
     * At this point, only the MODEL context is supported.
     *
     * @param <U> type
     * @param type entity type
     * @param contextType MODEL
     * @return iterator over MTModelHeaders, or an empty iterator for other contexts
     */
    public <U> MTIterator<U> getAvailableContextHeaders(Class type, ResultContext contextType) {
        // Any context other than MODEL leaves the switch and returns an empty iterator instead of
        // throwing.
        switch (contextType) {
            case MODEL:
                return new MTBatchIterator.ModelHeaders(getStore(), this.getAvailableContexts(type, contextType));
        }
        return new MTBatchIterator.EmptyIterator();
    }

    @Override
    public List<Long> getAvailableContexts(Class type, ResultContext contextType) {
        // Yields an empty list when nothing was stored for the type or for the context kind, so
        // callers need not check for null.
        return (List<Long>)Optional.ofNullable(contextData.get(type)).
            map(m -> m.get(contextType)).
            map(data -> data.getAvailableContexts()).
            orElse(new ArrayList<>());
    }

    /**
     * Maps header interfaces to the class keys the groupings are stored under before the lookup.
     * Only MODEL is handled; another context, or a type outside the three listed, leaves the
     * switch and throws.
     */
    public List<Long> getResultContexts(Class type, ResultContext contextType, Object resultID) {
        switch (contextType) {
            case MODEL:
                if (MTSymbolHeader.class.isAssignableFrom(type)) {
                    return getContexts(MTSymbol.class, contextType, resultID);
                } else if (MTDocumentHeader.class.isAssignableFrom(type)) {
                    return getContexts(MTDocument.class, contextType, resultID);
                } else if (type == Document.class) {
                    return getContexts(Document.class, contextType, resultID);
                }
        }
        throw new IllegalArgumentException("The context [" + contextType.name() + "] is not available for query type [" + type.getSimpleName() + "]");
    }

    @Override
    public List getContextIDs(Class type, ResultContext contextType, long context) {
        switch (contextType) {
            case MODEL:
                if (MTSymbolHeader.class.isAssignableFrom(type)) {
                    return getIDs(MTSymbol.class, contextType, context);
                } else if (MTDocumentHeader.class.isAssignableFrom(type)) {
                    return getIDs(MTDocument.class, contextType, context);
                } else if (type == Document.class) {
                    return getIDs(Document.class, contextType, context);
                }
                break;
        case SYMBOL:
                if (MTSymbolHeader.class.isAssignableFrom(type)) {
                    return getIDs(MTSymbol.class, contextType, context);
                } else if (MTDocumentHeader.class.isAssignableFrom(type)) {
                    return getIDs(MTDocument.class, contextType, context);
                } else if (type == Document.class) {
                    return getIDs(Document.class, contextType, context);
                }
                break;
        }
        throw new IllegalArgumentException("The context [" + contextType.name() + "] is not available for query type [" + type.getSimpleName() + "]");
    }

    /**
     * Each call fetches the context's result IDs through getContextIDs and so inherits its
     * exception for unsupported combinations. For documents the filter passed accepts every entry.
     */
    public <T> MTIterator<T> getContextIterator(Class<T> type, ResultContext contextType, long context) {
        switch (contextType) {
            case MODEL:
                if (MTSymbolHeader.class.isAssignableFrom(type)) {
                    return new MTBatchIterator.Symbols(getStore(), getContextIDs(type, contextType, context));
                } else if (MTDocumentHeader.class.isAssignableFrom(type)) {
                    return new MTBatchIterator.Documents(getStore(), getContextIDs(type, contextType, context));
                } else if (type == Document.class) {
                    return new MTBatchIterator.DocumentSources(getStore(), getContextIDs(type, contextType, context), t -> true);
                }
                break;
            case SYMBOL:
                if (MTSymbolHeader.class.isAssignableFrom(type)) {
                    return new MTBatchIterator.Symbols(getStore(), getContextIDs(type, contextType, context));
                } else if (MTDocumentHeader.class.isAssignableFrom(type)) {
                    return new MTBatchIterator.Documents(getStore(), getContextIDs(type, contextType, context));
                } else if (type == Document.class) {
                    return new MTBatchIterator.DocumentSources(getStore(), getContextIDs(type, contextType, context), t -> true);
                }
                break;
        }
        throw new IllegalArgumentException("The context [" + contextType.name() + "] is not available for query type [" + type.getSimpleName() + "]");
    }

    /**
     * Only MODEL groupings have header iterators. Document.class reuses getContextIterator because
     * documents have no separate header form.
     */
    public <T> MTIterator<T> getContextHeaderIterator(Class<T> type, ResultContext contextType, long context) {
        switch (contextType) {
            case MODEL:
                if (MTSymbolHeader.class.isAssignableFrom(type)) {
                    return new MTBatchIterator.SymbolHeaders(getStore(), getContextIDs(type, contextType, context));
                } else if (MTDocumentHeader.class.isAssignableFrom(type)) {
                    return new MTBatchIterator.DocumentHeaders(getStore(), getContextIDs(type, contextType, context));
                } else if (type == Document.class) {
                    return getContextIterator(type, contextType, context);
                }
                break;
        }
        throw new IllegalArgumentException("Cannot return complete entities for interface: " + type.getName()
            + " and context " + contextType.name());
    }

    /**
     * Only symbols grouped by MODEL can be loaded in complete form; every other combination
     * throws.
     */
    public <T> MTIterator<T> getContextCompleteIterator(Class<T> type, ResultContext contextType, long context) {
        switch (contextType) {
            case MODEL:
                if (MTSymbolHeader.class.isAssignableFrom(type)) {
                    return new MTBatchIterator.CompleteSymbols(getStore(), getContextIDs(type, contextType, context));
                }
                break;
        }

        throw new IllegalArgumentException("The context [" + contextType.name() + "] is not available for query type [" + type.getSimpleName() + "]");
    }

    /**
     * Shared lookup behind the context ID methods; it returns the copy from getMatches, or an
     * empty list when no grouping exists.
     */
    private List getIDs(Class type, ResultContext contextType, long context) {
        return Optional.ofNullable(contextData.get(type)).
            map(m -> m.get(contextType)).
            map(data -> data.getMatches(context)).
            orElse(new ArrayList<>());
    }

    /**
     * resultID is typed Object because document groupings are keyed by DocumentID while the others
     * use Long.
     */
    private List<Long> getContexts(Class type, ResultContext contextType, Object resultID) {
        return (List<Long>)Optional.ofNullable(contextData.get(type)).
            map(m -> m.get(contextType)).
            map(data -> data.getContexts(resultID)).orElse(new ArrayList<>());
    }
    /**
     * The view wraps the list object held at call time. A later setIDs replaces the field with a
     * new list, so a view taken before it keeps showing the old IDs.
     */
    private List<Long> getModelIDs() {
        return unmodifiableList(models);
    }

    private MTIterator<MTModelHeader> getModelHeaders() {
        return new MTBatchIterator.ModelHeaders(getStore(), getModelIDs());
    }

    private MTIterator<MTModel> getModels() {
        return new MTBatchIterator.Models(getStore(), getModelIDs());
    }

    private MTIterator<MTCompleteModel> getCompleteModels() {
        return new MTBatchIterator.CompleteModels(getStore(), getModelIDs());
    }

    private List<Long> getSymbolIDs() {
        return unmodifiableList(symbols);
    }

    private MTIterator<MTSymbolHeader> getSymbolHeaders() {
        return new MTBatchIterator.SymbolHeaders(getStore(), getSymbolIDs());
    }

    private MTIterator<MTSymbol> getSymbols() {
        return new MTBatchIterator.Symbols(getStore(), getSymbolIDs());
    }

    private MTIterator<MTCompleteSymbol> getCompleteSymbols() {
        return new MTBatchIterator.CompleteSymbols(getStore(), getSymbolIDs());
    }

    private List<Long> getDocumentIDs() {
        return unmodifiableList(documents);
    }

    private List<String> getDocumentUUIDs() {
        return unmodifiableList(documentUUIDs);
    }

    private MTIterator<MTDocumentHeader> getDocumentHeaders() {
        return new MTBatchIterator.DocumentHeaders(getStore(), getDocumentIDs());
    }

    private MTIterator<MTDocument> getDocuments() {
        return new MTBatchIterator.Documents(getStore(), getDocumentIDs());
    }

    private List<DocumentID> getDocumentSourceIDs() {
        // Sources are visited in the iteration order of documentSources, and each source's string
        // IDs are paired with that source's ID. Sources without a stored list contribute nothing.
        return documentSources.stream().flatMap(source -> sourceDocuments.getOrDefault(source.getClass(), new ArrayList<>()).stream().map(id -> new DocumentID(source.getID(), id)))
            .collect(Collectors.toList());
    }

    private MTIterator<Document> getDocumentSources() {
        // Keyed by the source object itself, so the iterator knows which source to load each group
        // of IDs from.
        Map<DocumentSource, List<String>> idMap = new HashMap<>();
        documentSources.forEach(source -> {
            List<String> ids = sourceDocuments.get(source.getClass());
            // Sources with no list or an empty list are left out, so the iterator only sees
            // sources that have something to return.
            if (ids != null && !ids.isEmpty()) {
                idMap.put(source, ids);
            }
        });
        return new DocumentSourceIterator(idMap);
    }

    private List<Long> getColorSchemeIDs() {
        return unmodifiableList(colorSchemes);
    }

    private MTIterator<MTColorScheme> getColorSchemes() {
        return new MTBatchIterator.ColorSchemes(getStore(), getColorSchemeIDs());
    }

    private MTIterator<MTColorSchemeHeader> getColorSchemeHeaders() {
        return new MTBatchIterator.ColorSchemeHeaders(getStore(), getColorSchemeIDs());
    }

    private List<Long> getPublishProfileIDs() {
        return unmodifiableList(publishProfiles);
    }

    private MTIterator<MutablePublishProfile> getPublishProfiles() {
        return new MTBatchIterator.PublishProfiles(getStore(), getPublishProfileIDs());
    }

    private List<Long> getAttributeTypeIDs() {
        return unmodifiableList(attributeTypes);
    }

    private MTIterator<MTAttributeType> getAttributeTypes() {
        return new MTBatchIterator.AttributeTypes(getStore(), getAttributeTypeIDs());
    }

    private MTIterator<MTAttributeTypeHeader> getAttributeTypeHeaders() {
        return new MTBatchIterator.AttributeTypeHeaders(getStore(), getAttributeTypeIDs());
    }

    private List<Long> getDocumentTypeIDs() {
        return unmodifiableList(documentTypes);
    }

    private MTIterator<MTDocumentType> getDocumentTypes() {
        return new MTBatchIterator.DocumentTypes(getStore(), getDocumentTypeIDs());
    }

    private MTIterator<MTDocumentTypeHeader> getDocumentTypeHeaders() {
        return new MTBatchIterator.DocumentTypeHeaders(getStore(), getDocumentTypeIDs());
    }

    private List<Long> getLayerTypeIDs() {
        return unmodifiableList(layerTypes);
    }

    private MTIterator<MTLayerType> getLayerTypes() {
        return new MTBatchIterator.LayerTypes(getStore(), getLayerTypeIDs());
    }

    private MTIterator<MTLayerTypeHeader> getLayerTypeHeaders() {
        return new MTBatchIterator.LayerTypeHeaders(getStore(), getLayerTypeIDs());
    }

    private List<Long> getListIDs() {
        return unmodifiableList(lists);
    }

    private MTIterator<MTList> getLists() {
        return new MTBatchIterator.Lists(getStore(), getListIDs());
    }

    private List<Long> getVariableIDs() {
        return unmodifiableList(variables);
    }

    private MTIterator<MTVariable> getVariables() {
        return new MTBatchIterator.Variables(getStore(), getVariableIDs());
    }

    private List<Long> getImageIDs() {
        return unmodifiableList(images);
    }

    private MTIterator<MTImage> getImages() {
        return new MTBatchIterator.Images(getStore(), getImageIDs());
    }

    private List<Long> getTimestampIDs() {
        return unmodifiableList(timestamps);
    }

    private MTIterator<MTTimestamp> getTimestamps() {
        return new MTBatchIterator.Timestamps(getStore(), getTimestampIDs());
    }

    private List<Long> getPluginDataIDs() {
        return unmodifiableList(pluginData);
    }

    private MTIterator<MTPluginData> getPluginData() {
        // The iterator is given the field list directly rather than the unmodifiable view used for
        // most other kinds.
        return new MTBatchIterator.PluginData(getStore(), pluginData);
    }

    private List<Long> getSubscriberIDs() {
        return unmodifiableList(subscribers);
    }

    private MTIterator<MTSubscriber> getSubscribers() {
        return new MTBatchIterator.Subscribers(getStore(), subscribers);
    }

    private List<Long> getEntityPropertyIDs() {
        return unmodifiableList(entityProperties);
    }

    private MTIterator<MTEntityProperty> getEntityProperties() {
        return new MTBatchIterator.EntityProperties(getStore(), entityProperties);
    }

    private List<String> getUserIDs() {
        return unmodifiableList(users);
    }

    private MTIterator<MTUserHeader> getUserHeaders() {
        // User iterators are built from the string user IDs, which are the only form of ID stored
        // for users.
        return new MTBatchIterator.UserHeaders(getStore(), users);
    }

    private MTIterator<MTUser> getUsers() {
        return new MTBatchIterator.Users(getStore(), users);
    }


}
