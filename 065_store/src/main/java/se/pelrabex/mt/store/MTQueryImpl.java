package se.pelrabex.mt.store;

import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTEntityProperty;
import se.pelrabex.extensions.store.MTGroupHeader;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.query.MTAttributeFilter;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTAttributeServerFilter;
import se.pelrabex.extensions.store.query.MTAttributeTypeQuery;
import se.pelrabex.extensions.store.query.MTColorSchemeQuery;
import se.pelrabex.extensions.store.query.MTDocumentQuery;
import se.pelrabex.extensions.store.query.MTDocumentSourceQuery;
import se.pelrabex.extensions.store.query.MTDocumentTypeQuery;
import se.pelrabex.extensions.store.query.MTEntityPropertyQuery;
import se.pelrabex.extensions.store.query.MTImageQuery;
import se.pelrabex.extensions.store.query.MTLayerTypeQuery;
import se.pelrabex.extensions.store.query.MTListQuery;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPluginDataQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryProvider;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.store.query.MTSubscriberQuery;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.store.query.MTTimestampQuery;
import se.pelrabex.extensions.store.query.MTUserQuery;
import se.pelrabex.extensions.store.query.MTVariableQuery;
import se.pelrabex.extensions.store.query.MutablePublishProfileQuery;

/**
 * Serves both as the root query handed out per workspace and as the base class of every typed
 * sub-query, which override hasSelection, executeSubQuery and serializeSubQuery and reuse the
 * write/read helpers below.
 */
public class MTQueryImpl extends AbstractMTImpl implements MTQuery {

    /**
     * Guards the static store reference and every cache load, so a lookup never runs while
     * initialize() or dispose() is swapping the store.
     */
    private static Object lock = new Object();
    /**
     * Store used by the cache lookups and by readMTList; null before initialize() and after
     * dispose(), and in that state the cache loaders return empty maps.
     */
    private static MTStore store = null;

    /**
     * Declared above the cache fields so that, by static initialisation order, it is already set
     * when createCache reads it. It is both the size limit of each cache and the threshold past
     * which the lookups stop returning every entry.
     */
    private static int MAX_CACHE_SIZE = 10000;

    /**
     * Must be called with a live store before the read helpers can resolve users, groups, document
     * types or attribute types. It runs under the same lock as the loaders, so no load sees a
     * half-filled cache.
     */
    static final void initialize(MTStore store) {
        synchronized (lock) {
            // Clears any entries from a previous store before preloading, so headers from an
            // earlier repository are not served.
            docTypeCache.invalidateAll();
            userCache.invalidateAll();
            groupCache.invalidateAll();
            attributeCache.invalidateAll();
            // Preloads every entry with direct puts rather than through the loaders, because the
            // static store field still holds the previous value (or null) at this point.
            store.getCurrentRepository().findDocumentTypeHeaders().stream().forEach((type) -> {
                docTypeCache.put(type.getUUID(), type);
            });
            store.getUserStore().findUserHeaders().forEach((user) -> {
                userCache.put(user.getUserId(), user);
            });
            store.getCurrentRepository().findPermissionGroups().forEach((group) -> {
                groupCache.put(group.getUUID(), group);
            });
            store.getCurrentRepository().findAttributeTypes().forEach((attrType) -> {
                attributeCache.put(attrType.getUUID(), attrType);
            });
            // The store is published last, so loaders that wait on the lock afterwards see both
            // the filled caches and the new store.
            MTQueryImpl.store = store;
        }
    }

    /**
     * After this call every cache miss resolves to nothing, because loadAll returns an empty map
     * while the store is null.
     */
    static final void dispose() {
        synchronized (lock) {
            docTypeCache.invalidateAll();
            userCache.invalidateAll();
            groupCache.invalidateAll();
            attributeCache.invalidateAll();
            store = null;
        }
    }

    /**
     * Builds a size-bounded cache whose entries expire 30 seconds after being written, with the
     * given bulk lookup doing every load. Single-key loads are routed through the same bulk
     * lookup.
     */
    private static <T> LoadingCache<String, T> createCache(Function<Iterable<? extends String>, Map<String, T>> lookup) {
        return Caffeine.newBuilder()
                .maximumSize(MAX_CACHE_SIZE)
                .refreshAfterWrite(30, TimeUnit.SECONDS)
                .expireAfterWrite(30, TimeUnit.SECONDS)
                .build(new CacheLoader<String, T>() {
                    @Override
                    public T load(String key) throws Exception {
                        // Wraps the key in a one-element list and picks it out of the bulk result.
                        // When the lookup has no entry for the key, null is returned and Caffeine
                        // treats the key as absent.
                        return loadAll(Arrays.asList(key)).get(key);
                    }

                    public Map<String, T> loadAll(final Iterable<? extends String> keys) throws Exception {
                        // Holding the lock stops initialize() or dispose() from changing the store
                        // in the middle of a lookup.
                        synchronized (lock) {
                            // With no store there is nothing to query, so an empty map makes every
                            // requested key read as missing rather than failing.
                            if (store == null) {
                                return new HashMap<>();
                            }
                            return lookup.apply(keys);
                        }
                    }
                });
    }

    /**
     * Document type headers by UUID. The lookup first reads every header in the current
     * repository, ignoring which UUIDs were asked for. Caffeine stores the extra entries too, so
     * one miss fills the whole cache. For example, with 50 types, getAll(["x"]) loads all 50 and
     * returns "x" if it exists.
     */
    private static final LoadingCache<String, MTDocumentTypeHeader> docTypeCache = createCache((uuids) -> {
        Map<String, MTDocumentTypeHeader> result = store.getCurrentRepository()
                .findDocumentTypeHeaders()
                .stream()
                .collect(Collectors.toMap((type) -> {
                    return type.getUUID();
                }, (type) -> {
                    return type;
                }));
        // Up to MAX_CACHE_SIZE entries the full map is returned and cached whole; beyond that only
        // the requested keys are loaded, keeping the cache within its bound.
        if (result.size() <= MAX_CACHE_SIZE) {
            return result;
        }
        List<String> keyList = new ArrayList<>();
        uuids.spliterator().forEachRemaining(keyList::add);
        // For larger repositories the requested UUIDs are fetched through a document type query on
        // the current workspace instead of the full listing.
        return store.getCurrentWorkspace().createQuery().documentTypes().selectByUUID(keyList).execute()
                .getHeaderIterator(MTDocumentTypeHeader.class)
                .stream()
                .collect(Collectors.toMap((type) -> {
                    return type.getUUID();
                }, (type) -> {
                    return type;
                }));
    });

    /**
     * User headers keyed by user id, loaded the same way as the document type cache: the full user
     * list when it fits, otherwise only the requested ids.
     */
    private static final LoadingCache<String, MTUserHeader> userCache = createCache((unames) -> {
        Map<String, MTUserHeader> result = store.getUserStore()
                .findUserHeaders()
                .stream()
                .collect(Collectors.toMap((user) -> {
                    return user.getUserId();
                }, (user) -> {
                    return user;
                }));
        if (result.size() <= MAX_CACHE_SIZE) {
            return result;
        }
        List<String> keyList = new ArrayList<>();
        unames.spliterator().forEachRemaining(keyList::add);
        // Over the size limit, the full user list is still read but filtered down to the requested
        // ids before being returned.
        return store.getUserStore()
                .findUserHeaders()
                .stream()
                .filter((user) -> {
                    return keyList.contains(user.getUserId());
                })
                .collect(Collectors.toMap((user) -> {
                    return user.getUserId();
                }, (user) -> {
                    return user;
                }));
    });

    /**
     * Permission group headers by UUID, with the same full-list-or-requested-keys rule as the user
     * cache.
     */
    private static final LoadingCache<String, MTGroupHeader> groupCache = createCache((uuids) -> {
        Map<String, MTGroupHeader> result = store.getCurrentRepository()
                .findPermissionGroups()
                .stream()
                .collect(Collectors.toMap((group) -> {
                    return group.getUUID();
                }, (group) -> {
                    return group;
                }));
        if (result.size() <= MAX_CACHE_SIZE) {
            return result;
        }
        List<String> keyList = new ArrayList<>();
        uuids.spliterator().forEachRemaining(keyList::add);
        return store.getCurrentRepository()
                .findPermissionGroups()
                .stream()
                .filter((group) -> {
                    return keyList.contains(group.getUUID());
                })
                .collect(Collectors.toMap((group) -> {
                    return group.getUUID();
                }, (user) -> {
                    return user;
                }));
    });

    /**
     * Attribute types by UUID. Over the size limit it runs an attribute type query for just the
     * requested UUIDs on the current workspace. findAttributeType reads it when attribute filters
     * are restored from XML.
     */
    private static final LoadingCache<String, MTAttributeType> attributeCache = createCache((uuids) -> {
        Map<String, MTAttributeType> result = store.getCurrentRepository()
                .findAttributeTypes()
                .stream()
                .collect(Collectors.toMap((attrType) -> {
                    return attrType.getUUID();
                }, (attrType) -> {
                    return attrType;
                }));
        if (result.size() <= MAX_CACHE_SIZE) {
            return result;
        }
        List<String> keyList = new ArrayList<>();
        uuids.spliterator().forEachRemaining(keyList::add);
        return store
                .getCurrentWorkspace()
                .createQuery()
                .attributeTypes()
                .selectByUUID(keyList)
                .execute()
                .getIterator(MTAttributeType.class)
                .stream()
                .collect(Collectors.toMap((attrType) -> {
                    return attrType.getUUID();
                }, (user) -> {
                    return user;
                }));
    });

    /**
     * Result type to sub-query. A sub-query copies its parent's map and adds itself, so the newest
     * sub-query in a chain holds every earlier one and can execute or serialize all of them.
     */
    private final Map<Class, MTQueryImpl> queryMap;
    private final MTWorkspace workspace;
    /**
     * Filter types handed to model and symbol sub-queries and used to rebuild attribute filters
     * from XML.
     */
    private final Collection<MTAttributeFilterType> attributeFilters;
    /**
     * All known document sources; the document source sub-query is built from these.
     */
    private final Collection<DocumentSource> documentSources;
    /**
     * Per-instance state object exposed through getState(); it is never replaced.
     */
    private final State state = new DefaultQueryState();

    /**
     * Root query with no sub-queries, as returned by clear().
     */
    MTQueryImpl(
            MTStoreImpl store,
            MTWorkspace workspace,
            Collection<MTAttributeFilterType> attributeFilters,
            Collection<DocumentSource> documentSources) {

        super(store);
        this.queryMap = new HashMap<>();
        this.workspace = workspace;
        this.attributeFilters = attributeFilters;
        this.documentSources = documentSources;
    }

    /**
     * Sub-query constructor. The parent's map is copied, not shared, so adding this sub-query does
     * not change the parent; the parent keeps returning fresh sub-queries from its accessors.
     */
    MTQueryImpl(
            Class resultType,
            MTQueryImpl other,
            Collection<MTAttributeFilterType> attributeFilters,
            Collection<DocumentSource> documentSources) {

        super(other.getStore());
        this.queryMap = new HashMap<>(other.queryMap);
        // Registering itself under its result type replaces any earlier sub-query of the same type
        // that was inherited from the parent.
        this.queryMap.put(resultType, this);
        this.workspace = other.workspace;
        this.attributeFilters = attributeFilters;
        this.documentSources = documentSources;
    }

    /**
     * Restores a root query from XML previously written by serialize(); the map is filled by
     * deserialize after the plain constructor has set the fields deserialize relies on.
     */
    MTQueryImpl(
            MTStoreImpl store,
            MTWorkspace workspace,
            Collection<MTAttributeFilterType> attributeFilters,
            Collection<DocumentSource> documentSources,
            Element queryElement) {

        this(store, workspace, attributeFilters, documentSources);
        deserialize(queryElement);
    }

    public State getState() {
        return this.state;
    }

    MTWorkspace getWorkspace() {
        return this.workspace;
    }

    /**
     * Workspace and repository ids come from the workspace this query was created for.
     */
    @Override
    protected long workspaceID() {
        return this.workspace.getID();
    }

    @Override
    protected long repoID() {
        return this.workspace.getRepositoryID();
    }

    public Collection<MTAttributeFilterType> getAttributeFilters() {
        return this.attributeFilters;
    }

    public Collection<DocumentSource> getDocumentSources() {
        return this.documentSources;
    }

    /**
     * Returns a fresh root query on the same workspace, filters and sources with no sub-queries;
     * this instance is left untouched.
     */
    public MTQuery clear() {
        return new MTQueryImpl(
                this.getStore(),
                this.workspace,
                this.attributeFilters,
                this.documentSources);
    }

    /**
     * Each typed accessor follows this pattern: if a sub-query for the result type is already in
     * the map it is returned, so further calls refine it; otherwise a new sub-query is built from
     * this query, which copies this query's map.
     */
    @Override
    public MTModelQuery models() {
        if (this.queryMap.containsKey(MTModel.class)) {
            return (MTModelQueryImpl) this.queryMap.get(MTModel.class);
        } else {
            return new MTModelQueryImpl(this, this.attributeFilters);
        }
    }

    @Override
    public MTDocumentQuery documents() {
        if (this.queryMap.containsKey(MTDocument.class)) {
            return (MTDocumentQueryImpl) this.queryMap.get(MTDocument.class);
        } else {
            return new MTDocumentQueryImpl(this);
        }
    }

    @Override
    public MTDocumentSourceQuery documentSources() {
        // Document sources are keyed by Document.class, so that key, not the source query type,
        // identifies this sub-query in the map and in serialized XML.
        Class docType = Document.class;
        if (this.queryMap.containsKey(docType)) {
            return (MTDocumentSourceQueryImpl) this.queryMap.get(docType);
        } else {
            return new MTDocumentSourceQueryImpl(this, this.documentSources);
        }
    }

    @Override
    public MTSymbolQuery symbols() {
        if (this.queryMap.containsKey(MTSymbol.class)) {
            return (MTSymbolQueryImpl) this.queryMap.get(MTSymbol.class);
        } else {
            return new MTSymbolQueryImpl(this, this.attributeFilters);
        }
    }

    @Override
    public MTColorSchemeQuery colorSchemes() {
        if (this.queryMap.containsKey(MTColorScheme.class)) {
            return (MTColorSchemeQueryImpl) this.queryMap.get(MTColorScheme.class);
        } else {
            return new MTColorSchemeQueryImpl(this);
        }
    }

    public MutablePublishProfileQuery publishProfiles() {
        if (this.queryMap.containsKey(MutablePublishProfile.class)) {
            return (MutablePublishProfileQueryImpl) this.queryMap.get(MutablePublishProfile.class);
        } else {
            return new MutablePublishProfileQueryImpl(this);
        }
    }

    @Override
    public MTAttributeTypeQuery attributeTypes() {
        if (this.queryMap.containsKey(MTAttributeType.class)) {
            return (MTAttributeTypeQueryImpl) this.queryMap.get(MTAttributeType.class);
        } else {
            return new MTAttributeTypeQueryImpl(this);
        }
    }

    @Override
    public MTDocumentTypeQuery documentTypes() {
        if (this.queryMap.containsKey(MTDocumentType.class)) {
            return (MTDocumentTypeQueryImpl) this.queryMap.get(MTDocumentType.class);
        } else {
            return new MTDocumentTypeQueryImpl(this);
        }
    }

    @Override
    public MTLayerTypeQuery layerTypes() {
        if (this.queryMap.containsKey(MTLayerType.class)) {
            return (MTLayerTypeQueryImpl) this.queryMap.get(MTLayerType.class);
        } else {
            return new MTLayerTypeQueryImpl(this);
        }
    }

    @Override
    public MTListQuery lists() {
        if (this.queryMap.containsKey(MTList.class)) {
            return (MTListQueryImpl) this.queryMap.get(MTList.class);
        } else {
            return new MTListQueryImpl(this);
        }
    }

    @Override
    public MTImageQuery images() {
        if (this.queryMap.containsKey(MTImage.class)) {
            return (MTImageQueryImpl) this.queryMap.get(MTImage.class);
        } else {
            return new MTImageQueryImpl(this);
        }
    }

    @Override
    public MTVariableQuery variables() {
        if (this.queryMap.containsKey(MTVariable.class)) {
            return (MTVariableQueryImpl) this.queryMap.get(MTVariable.class);
        } else {
            return new MTVariableQueryImpl(this);
        }
    }

    @Override
    public MTTimestampQuery timestamps() {
        if (this.queryMap.containsKey(MTTimestamp.class)) {
            return (MTTimestampQueryImpl) this.queryMap.get(MTTimestamp.class);
        } else {
            return new MTTimestampQueryImpl(this);
        }
    }

    @Override
    public MTPluginDataQuery pluginData() {
        if (this.queryMap.containsKey(MTPluginData.class)) {
            return (MTPluginDataQueryImpl) this.queryMap.get(MTPluginData.class);
        } else {
            // Plugin data query over the repository (false flag); it shares the MTPluginData key
            // with workspacePluginData(), so whichever was created first is returned by both.
            return new MTPluginDataQueryImpl(this, false);
        }
    }

    public MTPluginDataQuery workspacePluginData() {
        if (this.queryMap.containsKey(MTPluginData.class)) {
            return (MTPluginDataQueryImpl) this.queryMap.get(MTPluginData.class);
        } else {
            // Same as pluginData() but built with the workspace flag set; a chain holds at most
            // one plugin data sub-query.
            return new MTPluginDataQueryImpl(this, true);
        }
    }

    public MTUserQuery users() {
        if (this.queryMap.containsKey(MTUser.class)) {
            return (MTUserQueryImpl) this.queryMap.get(MTUser.class);
        } else {
            return new MTUserQueryImpl(this);
        }
    }

    public MTSubscriberQuery subscribers() {
        if (this.queryMap.containsKey(MTSubscriber.class)) {
            return (MTSubscriberQueryImpl) this.queryMap.get(MTSubscriber.class);
        } else {
            return new MTSubscriberQueryImpl(this);
        }
    }

    public MTEntityPropertyQuery entityProperties() {
        if (this.queryMap.containsKey(MTEntityProperty.class)) {
            return (MTEntityPropertyQueryImpl) this.queryMap.get(MTEntityProperty.class);
        } else {
            return new MTEntityPropertyQueryImpl(this);
        }
    }

    /**
     * Lists only result types whose sub-query reports a selection; the base class returns false,
     * so a type appears only if its subclass says it selects something.
     */
    public Collection<Class> getResultTypes() {
        Set<Class> result = new HashSet<>();
        this.queryMap
                .entrySet()
                .stream()
                .filter((entry) -> {
                    return entry.getValue().hasSelection();
                })
                .forEach((entry) -> {
                    result.add(entry.getKey());
                });
        return result;
    }

    /**
     * All sub-queries write into one result object; they run in HashMap order, so no sub-query may
     * rely on another having run first.
     */
    @Override
    public MTQueryResult execute() throws MTAccessException {
        MTQueryResultImpl result = new MTQueryResultImpl(this.getStore());
        this.queryMap
                .entrySet()
                .stream()
                .forEach((entry) -> {
                    entry.getValue().executeSubQuery(result);
                });
        return result;
    }

    /**
     * Writes one "sub-query" element per map entry holding the sub-query's class name and its
     * result type's class name. deserialize() and instantiate() read these two attributes back.
     */
    public final void serialize(Element queryElement) {
        org.w3c.dom.Document doc = queryElement.getOwnerDocument();
        Node child;
        // Existing children are removed first so serializing twice into the same element does not
        // leave duplicate sub-queries.
        while ((child = queryElement.getFirstChild()) != null) {
            queryElement.removeChild(child);
        }
        for (Map.Entry<Class, MTQueryImpl> entry : this.queryMap.entrySet()) {
            Class resultType = entry.getKey();
            MTQueryImpl subQuery = entry.getValue();
            Class queryType = subQuery.getClass();
            Element subQueryElement = doc.createElement("sub-query");
            subQueryElement.setAttribute("query-type", queryType.getName());
            subQueryElement.setAttribute("result-type", resultType.getName());
            queryElement.appendChild(subQueryElement);
            subQuery.serializeSubQuery(subQueryElement);
        }
    }

    /**
     * Default for the root query, which selects nothing by itself.
     */
    protected boolean hasSelection() {
        return false;
    }

    /**
     * Root query contributes nothing to the result; sub-queries add their matches here.
     */
    protected void executeSubQuery(MTQueryResultImpl result) {
        //To be overridden
    }

    protected void serializeSubQuery(Element queryElement) {
        //To be overridden
    }

    /**
     * Null text writes no element, so the matching read helper returns null for it; an empty
     * string still writes an empty element.
     */
    protected void writeText(Element parentElement, String elementName, String text) {
        if (text != null) {
            Element element = parentElement.getOwnerDocument().createElement(elementName);
            element.setTextContent(text);
            parentElement.appendChild(element);
        }
    }

    /**
     * Stored as "true" or "false"; readBooleanObject parses it back.
     */
    protected void writeBoolean(Element parentElement, String elementName, Boolean value) {
        if (value != null) {
            writeText(parentElement, elementName, Boolean.toString(value));
        }
    }

    /**
     * Stored as milliseconds since the epoch, which readDate parses with Long.parseLong.
     */
    protected void writeDate(Element parentElement, String elementName, Date value) {
        if (value != null) {
            writeText(parentElement, elementName, Long.toString(value.getTime()));
        }
    }

    /**
     * Only the list's script is saved; readMTList creates a new list from it.
     */
    protected void writeMTList(Element parentElement, String elementName, MTList value) {
        if (value != null) {
            writeText(parentElement, elementName, value.getScript());
        }
    }

    /**
     * A named query is saved by UUID only; readNamedQuery looks it up again among query providers.
     */
    protected void writeNamedQuery(Element parentElement, String elementName, MTNamedQuery value) {
        if (value != null) {
            writeText(parentElement, elementName, value.getUUID().toString());
        }
    }

    /**
     * An empty list writes nothing, which readNamedQueryList reads back as an empty list.
     */
    protected void writeNamedQueryList(Element parentElement, String elementName, List<MTNamedQuery> values) {
        if (values != null && !values.isEmpty()) {
            this.writeStringList(
                    parentElement,
                    elementName,
                    values.stream().map((value) -> {
                        return value.getUUID().toString();
                    }).collect(Collectors.toList()));
        }
    }

    /**
     * Joins with "|" and no trailing separator, e.g. [3, 7, 12] becomes "3|7|12"; an empty list
     * writes an empty element, which readLongList returns as an empty list.
     */
    protected void writeLongList(Element parentElement, String elementName, List<Long> list) {
        if (list != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                sb.append(Long.toString(list.get(i)));
                if (i < list.size() - 1) {
                    sb.append("|");
                }
            }
            writeText(parentElement, elementName, sb.toString());
        }
    }

    /**
     * Joins items with "|" and no escaping, e.g. ["a","b"] becomes "a|b". readStringList splits on
     * "|", so a list reads back unchanged only when no item contains "|".
     */
    protected void writeStringList(Element parentElement, String elementName, List<String> list) {
        if (list != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                sb.append(list.get(i));
                if (i < list.size() - 1) {
                    sb.append("|");
                }
            }
            writeText(parentElement, elementName, sb.toString());
        }
    }

    /**
     * Models, users, groups and document types are saved by UUID or id only; the read side
     * resolves them again through queries or the caches.
     */
    protected void writeModels(Element parentElement, String elementName, List<MTModelHeader> models) {
        if (models != null) {
            List<String> uuidList = new ArrayList<>();
            models.stream().forEach((model) -> {
                uuidList.add(model.getUUID());
            });
            this.writeStringList(parentElement, elementName, uuidList);
        }
    }

    protected void writeUsers(Element parentElement, String elementName, List<MTUserHeader> users) {
        if (users != null) {
            List<String> idList = new ArrayList<>();
            users.stream().forEach((user) -> {
                idList.add(user.getUserId());
            });
            this.writeStringList(parentElement, elementName, idList);
        }
    }

    /**
     * Subscribers are saved by numeric id and resolved again by readSubscribers through the
     * notification store.
     */
    protected void writeSubscribers(Element parentElement, String elementName, List<MTSubscriber> subscribers) {
        if (subscribers != null) {
            List<Long> idList = new ArrayList<>();
            subscribers.stream().forEach((subscriber) -> {
                idList.add(subscriber.getId());
            });
            this.writeLongList(parentElement, elementName, idList);
        }
    }

    protected void writeGroups(Element parentElement, String elementName, List<MTGroupHeader> groups) {
        if (groups != null) {
            List<String> idList = new ArrayList<>();
            groups.stream().forEach((group) -> {
                idList.add(group.getUUID());
            });
            this.writeStringList(parentElement, elementName, idList);
        }
    }

    protected void writeDocumentTypes(Element parentElement, String elementName, List<MTDocumentTypeHeader> types) {
        if (types != null) {
            List<String> uuidList = new ArrayList<>();
            types.stream().forEach((type) -> {
                uuidList.add(type.getUUID());
            });
            this.writeStringList(parentElement, elementName, uuidList);
        }
    }

    protected void writeVariables(Element parentElement, String elementName, List<MTVariable> variables) {
        if (variables != null) {
            List<String> keyList = new ArrayList<>();
            variables.stream().forEach((variable) -> {
                keyList.add(variable.getKey());
            });
            this.writeStringList(parentElement, elementName, keyList);
        }
    }

    /**
     * Workflow states, subscriber types and contexts are saved by enum constant name; the read
     * side restores them with valueOf.
     */
    protected void writeWorkflowStates(Element parentElement, String elementName, List<WorkflowState> states) {
        if (states != null) {
            List<String> nameList = new ArrayList<>();
            states.stream().forEach((s) -> {
                nameList.add(s.name());
            });
            this.writeStringList(parentElement, elementName, nameList);
        }
    }

    protected void writeSubscriberTypes(Element parentElement,
            String elementName,
            Collection<MTSubscriberQuery.SubscriberType> states) {
        if (states != null) {
            List<String> nameList = new ArrayList<>();
            states.stream().forEach((s) -> {
                nameList.add(s.name());
            });
            this.writeStringList(parentElement, elementName, nameList);
        }
    }

    protected void writeContexts(Element parentElement, String elementName, List<ResultContext> states) {
        if (states != null) {
            List<String> nameList = new ArrayList<>();
            states.stream().forEach((s) -> {
                nameList.add(s.name());
            });
            this.writeStringList(parentElement, elementName, nameList);
        }
    }

    /**
     * Stored as "uuid|iso", e.g. a language with UUID "u1" and code "sv" becomes "u1|sv";
     * readLanguage tries the UUID first and the code second.
     */
    protected void writeLanguage(Element parentElement, String elementName, MTLanguage language) {
        if (language != null) {
            writeText(parentElement, elementName, language.getUUID() + "|" + language.getLocale().getLanguageISOCode());
        }
    }

    /**
     * Saved as a BCP 47 language tag so Locale.forLanguageTag can rebuild it.
     */
    protected void writeLocale(Element parentElement, String elementName, Locale locale) {
        if (locale != null) {
            writeText(parentElement, elementName, locale.toLanguageTag());
        }
    }

    protected void writeSortColumn(Element parentElement, String elementName, SortColumn sortColumn) {
        if (sortColumn != null) {
            writeText(parentElement, elementName, sortColumn.name());
        }
    }

    /**
     * Each filter becomes an "attribute-filter" element whose attributes name the filter type and
     * attribute type and whose text is the filter string. The collection must not be null, as it
     * is streamed without a check.
     */
    protected void writeAttributeFilters(Element parentElement, Collection<MTAttributeFilter> filters) {
        filters.stream().forEach((filter) -> {
            Element e = parentElement.getOwnerDocument().createElement("attribute-filter");
            e.setAttribute("filter-type", filter.getFilterType().getFilterTypeID());
            e.setAttribute("attribute-type", filter.getAttributeType().getUUID());
            e.setTextContent(filter.getFilterString());
            parentElement.appendChild(e);
        });
    }

    /**
     * Each id adds two items, source then id, e.g. (s1,a),(s2,b) becomes "s1|a|s2|b";
     * readDocuments pairs them back in order.
     */
    protected void writeDocuments(
            Element parentElement,
            String elementName,
            Collection<Document.DocumentID> documents) {

        if (documents != null) {
            writeStringList(parentElement, elementName, documents
                    .stream()
                    .flatMap((docId) -> {
                        return Arrays.asList(docId.getSource(), docId.getId()).stream();
                    })
                    .collect(Collectors.toList()));
        }
    }

    protected void writeDocumentSources(Element parentElement,
            String elementName,
            Collection<DocumentSource> sources) {
        if (sources != null) {
            writeStringList(parentElement,
                    elementName,
                    sources
                    .stream()
                    .map(DocumentSource::getID)
                    .collect(Collectors.toList()));
        }
    }

    /**
     * One "document-filter" element per filter, keyed by filter type id; readDocumentFilters
     * matches the id against known filter types.
     */
    protected void writeDocumentFilters(Element parentElement, Collection<DocumentFilter> filters) {
        if (filters != null) {
            filters.stream().forEach((filter) -> {
                Element e = parentElement.getOwnerDocument().createElement("document-filter");
                e.setAttribute("filter-type", filter.getFilterType().getID());
                e.setTextContent(filter.getFilterString());
                parentElement.appendChild(e);
            });
        }
    }

    /**
     * Groups ids by source, one "document-ids" element each, e.g. (s1,a),(s1,b),(s2,c) gives
     * source "s1" with "a|b" and source "s2" with "c". The order of the elements follows the
     * HashMap, not the input list.
     */
    protected void writeDocumentIds(Element parentElement, List<Document.DocumentID> ids) {
        if (ids != null) {
            Map<String, List<String>> idMap = new HashMap<>();
            ids.forEach((docId) -> {
                idMap.computeIfAbsent((docId.getSource()), (k) -> new ArrayList<>())
                        .add(docId.getId());
            });
            idMap.entrySet().stream().forEach((entry) -> {
                Element e = parentElement.getOwnerDocument().createElement("document-ids");
                e.setAttribute("source", entry.getKey());
                e.setTextContent(entry.getValue().stream().collect(Collectors.joining("|")));
                parentElement.appendChild(e);
            });
        }
    }

    protected void writeMetaDataType(Element parentElement, String elementName, MetaDataType dataType) {
        if (dataType != null) {
            writeText(parentElement, elementName, dataType.getID());
        }
    }

    /**
     * The element name is used as an XPath expression relative to the parent, so the first
     * matching child is read. Both a missing element and an invalid expression give null.
     */
    protected static String readText(Element parentElement, String elementName) {
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            Element el = (Element) xpath.evaluate(elementName, parentElement, XPathConstants.NODE);
            return el == null ? null : el.getTextContent();
        } catch (XPathExpressionException ex) {
            return null;
        }
    }

    /**
     * Boolean.parseBoolean yields true only for "true", ignoring case; any other stored text reads
     * as false, and a missing element gives the default.
     */
    protected static Boolean readBooleanObject(Element parentElement, String elementName, Boolean defaultValue) {
        String text = readText(parentElement, elementName);
        if (text != null) {
            return Boolean.parseBoolean(text);
        }
        return defaultValue;
    }

    protected static Boolean readBooleanObject(Element parentElement, String elementName) {
        return readBooleanObject(parentElement, elementName, null);
    }

    /**
     * Missing element reads as false.
     */
    protected static boolean readBoolean(Element parentElement, String elementName) {
        Boolean defaultValue = Boolean.FALSE;
        return readBooleanObject(parentElement, elementName, defaultValue);
    }

    /**
     * A missing element gives null; text that is not a whole number makes Long.parseLong throw.
     */
    protected static Date readDate(Element parentElement, String elementName) {
        String text = readText(parentElement, elementName);
        if (text != null) {
            return new Date(Long.parseLong(text));
        }
        return null;
    }

    /**
     * Each call creates a new list in the repository with a random UUID as its name and marks it
     * UI-generated. The stored script is passed through ListScriptUpdater with the static store
     * before being set.
     */
    protected static MTList readMTList(
            MTRepository repository,
            Element parentElement,
            String elementName) {

        String script = readText(parentElement, elementName);
        if (script != null) {
            MTList list = repository.createList(true, UUID.randomUUID().toString());
            list.setScript(ListScriptUpdater.update(store, script));
            list.setUIGenerated(true);
            return list;

        }
        return null;
    }

    /**
     * Providers are asked in iteration order and the first match wins; null when the element is
     * missing or no provider knows the UUID.
     */
    protected static MTNamedQuery readNamedQuery(Element parentElement,
            String elementName,
            Collection<MTQueryProvider> queryProviders) {

        String queryUUID = readText(parentElement, elementName);

        if (queryUUID != null) {
            for (MTQueryProvider provider : queryProviders) {
                List<MTNamedQuery> matches = provider.getQueries(uuid -> uuid.equals(queryUUID));
                if (!matches.isEmpty()) {
                    return matches.get(0);
                }
            }
        }
        return null;
    }

    /**
     * Returns an empty list, never null. Results come in provider order, not in stored order.
     */
    protected static List<MTNamedQuery> readNamedQueryList(Element parentElement,
            String elementName,
            Collection<MTQueryProvider> queryProviders) {

        List<MTNamedQuery> result = new ArrayList<>();
        List<String> uuids = readStringList(parentElement, elementName);
        if (uuids != null && !uuids.isEmpty()) {
            for (MTQueryProvider provider : queryProviders) {
                for (MTNamedQuery query : provider.getQueries(uuid -> uuids.contains(uuid))) {
                    result.add(query);
                    // A matched UUID is removed from the list that later providers' predicate
                    // reads, so they are filtered only against still unmatched UUIDs. Once the
                    // list is empty, no more providers are asked.
                    uuids.remove(query.getUUID().toString());
                    if (uuids.isEmpty()) {
                        return result;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Absent element gives null, empty text an empty list; any part that is not a number makes
     * Long.parseLong throw.
     */
    protected static List<Long> readLongList(Element parentElement, String elementName) {
        String text = readText(parentElement, elementName);
        if (text != null) {
            List<Long> result = new ArrayList<>();
            if (!text.isEmpty()) {
                for (String part : text.split("\\|")) {
                    result.add(Long.parseLong(part));
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Absent element gives null and empty text an empty list; otherwise the text is split on "|".
     * Because String.split drops trailing empty parts, "a||" reads as ["a"] while "a||b" reads as
     * ["a","","b"].
     */
    protected static List<String> readStringList(Element parentElement, String elementName) {
        String text = readText(parentElement, elementName);
        if (text != null) {
            List<String> result = new ArrayList<>();
            if (!text.isEmpty()) {
                result.addAll(Arrays.asList(text.split("\\|")));
            }
            return result;
        }
        return null;
    }

    /**
     * Reads the fixed "select-by-models" element and resolves the UUIDs with a fresh model query
     * on the workspace. UUIDs no longer present are dropped, and an empty outcome is returned as
     * null.
     */
    protected static List<MTModelHeader> readModels(MTWorkspace workspace,
            Element parentElement) {
        List<String> uuidList = readStringList(parentElement, "select-by-models");
        if (uuidList != null) {
            List<MTModelHeader> result = new ArrayList<>();
            MTIterator<MTModelHeader> it = workspace
                    .createQuery()
                    .models()
                    .selectByUUID(uuidList)
                    .execute()
                    .getHeaderIterator(MTModelHeader.class);
            while (it.hasNext()) {
                result.add(it.next());
            }
            return result.isEmpty() ? null : result;
        }
        return null;
    }

    /**
     * Same as readModels for the "select-by-symbols" element, using a symbol query.
     */
    protected static List<MTSymbolHeader> readSymbols(MTWorkspace workspace,
            Element parentElement) {

        List<String> uuidList = readStringList(parentElement, "select-by-symbols");
        if (uuidList != null) {
            List<MTSymbolHeader> result = new ArrayList<>();
            MTIterator<MTSymbolHeader> it = workspace
                    .createQuery()
                    .symbols()
                    .selectByUUID(uuidList)
                    .execute()
                    .getHeaderIterator(MTSymbolHeader.class);
            while (it.hasNext()) {
                result.add(it.next());
            }
            return result.isEmpty() ? null : result;
        }
        return null;
    }

    /**
     * Resolves ids through the user cache in one bulk call, keeping the stored order and dropping
     * ids the cache cannot resolve, including all ids when no store is set. If none resolve, the
     * result is null rather than an empty list.
     */
    protected static List<MTUserHeader> readUsers(Element parentElement, String elementName) {
        List<String> unames = readStringList(parentElement, elementName);
        if (unames != null) {
            Map<String, MTUserHeader> all = userCache.getAll(unames);
            List<MTUserHeader> result = unames
                    .stream()
                    .map((uname) -> {
                        return all.get(uname);
                    })
                    .filter((u) -> {
                        return u != null;
                    })
                    .collect(Collectors.toList());
            return result.isEmpty() ? null : result;
        }
        return null;
    }

    /**
     * Delegates id resolution to the store's notification store; an absent element gives null.
     */
    protected static List<MTSubscriber> readSubscribers(MTStore store,
            Element parentElement,
            String elementName) {

        List<Long> idList = readLongList(parentElement, elementName);
        if (idList != null) {
            return store.getNotificationStore().findSubscribers(idList);
        }
        return null;
    }

    /**
     * Same pattern as readUsers, using the permission group cache keyed by UUID.
     */
    protected static List<MTGroupHeader> readGroups(Element parentElement, String elementName) {
        List<String> idList = readStringList(parentElement, elementName);
        if (idList != null) {
            Map<String, MTGroupHeader> all = groupCache.getAll(idList);
            List<MTGroupHeader> result = idList.stream()
                    .map((uuid) -> {
                        return all.get(uuid);
                    })
                    .filter((g) -> {
                        return g != null;
                    })
                    .collect(Collectors.toList());
            return result.isEmpty() ? null : result;
        }
        return null;
    }

    /**
     * Scans every repository variable and keeps those whose key is listed. The result follows
     * repository order, and an empty result is null.
     */
    protected static List<MTVariable> readVariables(MTStore store,
            Element parentElement,
            String elementName) {

        List<String> idList = readStringList(parentElement, elementName);
        if (idList != null) {
            List<MTVariable> result = new ArrayList<>();
            for (MTVariable variable : store.getCurrentRepository().findVariables()) {
                if (idList.contains(variable.getKey())) {
                    result.add(variable);
                }
            }
            return result.isEmpty() ? null : result;
        }
        return null;
    }

    /**
     * An unknown name makes valueOf throw IllegalArgumentException; an empty element yields an
     * empty list, not null.
     */
    protected static List<WorkflowState> readWorkflowStates(Element parentElement, String elementName) {
        List<String> nameList = readStringList(parentElement, elementName);
        return nameList == null ? null
                : nameList
                .stream()
                .map((name) -> {
                    return WorkflowState.valueOf(name);
                })
                .collect(Collectors.toList());
    }

    /**
     * Same rules as readWorkflowStates, for subscriber type names.
     */
    protected static Collection<MTSubscriberQuery.SubscriberType> readSubscriberTypes(
            Element parentElement,
            String elementName) {

        List<String> nameList = readStringList(parentElement, elementName);
        return nameList == null ? null
                : nameList
                .stream()
                .map((name) -> {
                    return MTSubscriberQuery.SubscriberType.valueOf(name);
                })
                .collect(Collectors.toList());
    }

    /**
     * Same rules as readWorkflowStates, for context names.
     */
    protected static List<ResultContext> readContexts(Element parentElement, String elementName) {
        List<String> nameList = readStringList(parentElement, elementName);
        return nameList == null ? null
                : nameList
                .stream()
                .map((name) -> {
                    return ResultContext.valueOf(name);
                })
                .collect(Collectors.toList());
    }

    /**
     * Same pattern as readUsers, using the document type cache keyed by UUID.
     */
    protected static List<MTDocumentTypeHeader> readDocumentTypes(Element parentElement, String elementName) {
        List<String> uuidList = readStringList(parentElement, elementName);
        if (uuidList != null) {
            Map<String, MTDocumentTypeHeader> all = docTypeCache.getAll(uuidList);
            List<MTDocumentTypeHeader> result = uuidList.stream()
                    .map((uuid) -> {
                        return all.get(uuid);
                    })
                    .filter((t) -> {
                        return t != null;
                    })
                    .collect(Collectors.toList());
            return result.isEmpty() ? null : result;
        }
        return null;
    }

    protected static MTLanguage readLanguage(
            MTStore store,
            Element parentElement,
            String elementName) {

        //Match by UUID first, then by ISO code, else fall back to the current language
        String text = readText(parentElement, elementName);
        if (text != null) {
            String[] parts = text.split("\\|");
            String uuid = parts[0];
            for (MTLanguage lang : store.getCurrentLanguages()) {
                if (uuid.equals(lang.getUUID())) {
                    return lang;
                }
            }
            // The ISO code is only consulted after no current language matched the stored UUID.
            String iso = parts[1];
            for (MTLanguage lang : store.getCurrentLanguages()) {
                if (iso.equals(lang.getLocale().getLanguageISOCode())) {
                    return lang;
                }
            }
            // When neither UUID nor code matches, the store's current language is returned rather
            // than null.
            return store.getCurrentLanguage();
        }
        return null;
    }

    protected static Locale readLocale(Element parentElement, String elementName) {
        String text = readText(parentElement, elementName);
        if (text != null) {
            // Locale.forLanguageTag does not throw on malformed tags, so odd text still yields a
            // Locale.
            return Locale.forLanguageTag(text);
        }
        return null;
    }

    protected static SortColumn readSortColumn(Element parentElement, String elementName) {
        String text = readText(parentElement, elementName);
        if (text != null) {
            // An unknown column name makes valueOf throw IllegalArgumentException.
            return SortColumn.valueOf(text);
        }
        return null;
    }

    /**
     * Always returns a set, empty when nothing could be rebuilt. An element is skipped when its
     * filter type id is unknown, its attribute type cannot be found, or the filter type is not
     * applicable to that attribute type. Equal filters collapse in the set.
     */
    protected static Collection<MTAttributeFilter> readAttributeFilters(MTWorkspace ws,
            Element parentElement,
            Collection<MTAttributeFilterType> filterTypes) {

        Set<MTAttributeFilter> filters = new HashSet<>();

        XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            NodeList filterNodes = (NodeList) xpath.evaluate("attribute-filter", parentElement, XPathConstants.NODESET);
            for (int i = 0; i < filterNodes.getLength(); i++) {
                String typeUUID = ((Element) filterNodes.item(i)).getAttribute("attribute-type");
                String filterId = ((Element) filterNodes.item(i)).getAttribute("filter-type");
                String filterString = ((Element) filterNodes.item(i)).getTextContent();
                filterTypes.stream()
                        .filter((filterType) -> {
                            return filterType.getFilterTypeID().equals(filterId);
                        })
                        .findAny()
                        .ifPresent((filterType) -> {
                            // Attribute types are resolved through the static attribute cache, so
                            // they come from the store set by initialize().
                            findAttributeType(ws, typeUUID).ifPresent((attrType) -> {
                                if (filterType.isApplicable(attrType)) {
                                    filters.add(filterType.createFilter(attrType, filterString));
                                }
                            });
                        });
            }
        } catch (XPathExpressionException ex) {
            Logger.getLogger(MTQueryImpl.class.getName()).log(
                    Level.WARNING, "Failed to parse attribute filters from query xml.");
        }
        return filters;
    }

    /**
     * Rebuilds ids from the flat source/id pairs written by writeDocuments.
     */
    protected static Collection<Document.DocumentID> readDocuments(
            Element parentElement,
            String elementName) {

        List<String> docList = readStringList(parentElement, elementName);
        if (docList != null) {
            Collection<Document.DocumentID> result = new ArrayList<>();
            // Steps two items at a time and stops before the last index, so with an odd count the
            // final unpaired item is skipped; e.g. "s1|a|s2" yields only (s1,a).
            for (int i = 0; i < docList.size() - 1; i += 2) {
                result.add(new Document.DocumentID(
                        docList.get(i),
                        docList.get(i + 1)));
            }
            return result;
        }
        return null;
    }

    /**
     * Keeps the known sources whose id is listed, in the order of allSources; ids with no matching
     * source are dropped.
     */
    protected static Collection<DocumentSource> readDocumentSources(
            Element parentElement,
            String elementName,
            Collection<DocumentSource> allSources) {

        List<String> idList = readStringList(parentElement, elementName);
        if (idList != null) {
            return allSources.stream().filter(s -> {
                return idList.contains(s.getID());
            }).collect(Collectors.toList());
        }
        return null;
    }

    /**
     * Null when no "document-filter" element exists; otherwise a set of the filters whose type id
     * is known, which may be empty.
     */
    protected static Collection<DocumentFilter> readDocumentFilters(
            Element parentElement,
            Collection<DocumentFilterType> filterTypes) {

        XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            NodeList filterNodes = (NodeList) xpath.evaluate("document-filter", parentElement, XPathConstants.NODESET);
            if (filterNodes.getLength() == 0) {
                return null;
            }
            Set<DocumentFilter> filters = new HashSet<>();
            for (int i = 0; i < filterNodes.getLength(); i++) {
                String filterId = ((Element) filterNodes.item(i)).getAttribute("filter-type");
                String filterString = ((Element) filterNodes.item(i)).getTextContent();
                filterTypes
                        .stream()
                        .filter((filterType) -> {
                            return filterType.getID().equals(filterId);
                        })
                        .findAny()
                        .ifPresent((filterType) -> {
                            filters.add(filterType.createFilter(filterString));
                        });
            }
            return filters;
        } catch (XPathExpressionException ex) {
            Logger.getLogger(MTQueryImpl.class.getName()).log(
                    Level.WARNING, "Failed to parse attribute filters from query xml.");
        }
        return null;
    }

    /**
     * Null when no "document-ids" element exists; otherwise all ids for every source element in
     * document order.
     */
    protected static List<Document.DocumentID> readDocumentIds(
            Element parentElement,
            Collection<DocumentSource> documentSources) {

        XPath xpath = XPathFactory.newInstance().newXPath();
        try {
            NodeList idNodes = (NodeList) xpath.evaluate("document-ids", parentElement, XPathConstants.NODESET);
            if (idNodes.getLength() == 0) {
                return null;
            }
            List<Document.DocumentID> result = new ArrayList<>();
            for (int i = 0; i < idNodes.getLength(); i++) {
                String sourceId = ((Element) idNodes.item(i)).getAttribute("source");
                String idString = ((Element) idNodes.item(i)).getTextContent();
                // Ids within one source pass through a set, so duplicates collapse and their order
                // inside that source is not kept.
                List<String> idList = Arrays.asList(idString.split("\\|"));
                result.addAll(
                        idList.stream().map(id -> {
                            return new Document.DocumentID(sourceId, id);
                        }).collect(Collectors.toSet()));
            }
            return result;
        } catch (XPathExpressionException ex) {
            Logger.getLogger(MTQueryImpl.class.getName()).log(
                    Level.WARNING, "Failed to parse document id:s from query xml.");
        }
        return null;
    }

    /**
     * Searches the metadata types of every known source for the stored id; null when the element
     * is missing or no source has that type.
     */
    protected static MetaDataType readMetaDataType(
            Element parentElement,
            String elementName,
            Collection<DocumentSource> allSources) {

        String id = readText(parentElement, elementName);
        if (id != null) {
            return allSources.stream().flatMap((s) -> {
                return s.getMetaDataTypes().stream();
            }).filter((type) -> {
                return type.getID().equals(id);
            }).findAny().orElse(null);
        }
        return null;
    }

    /**
     * Only server filters that report isFiltering are kept. Each becomes
     * "filterTypeID:attributeTypeID:languageID:expression" using the store's current language,
     * e.g. "eq:42:3:x>1"; equal strings collapse in the set.
     */
    protected Collection<String> generateAttributeFilterStrings(Collection<MTAttributeFilter> filters) {
        return filters.stream()
                .filter(MTAttributeFilter::isFiltering)
                .filter((filter) -> {
                    return filter instanceof MTAttributeServerFilter;
                })
                .map((queryFilter) -> {
                    return queryFilter.getFilterType().getFilterTypeID()
                    + ":"
                    + queryFilter.getAttributeType().getID()
                    + ":"
                    + getStore().getCurrentLanguage().getID()
                    + ":"
                    + ((MTAttributeServerFilter) queryFilter).getBooMExpression();
                })
                .collect(Collectors.toSet());
    }

    /**
     * Goes through getAll so a miss triggers the bulk loader and fills the cache; empty when the
     * UUID is unknown or no store is set.
     */
    private static Optional<MTAttributeType> findAttributeType(MTWorkspace ws, String uuid) {
        return Optional.ofNullable(attributeCache.getAll(Arrays.asList(uuid)).get(uuid));
    }

    /**
     * Each "sub-query" element is built by instantiate and stored under the class named in its
     * result-type attribute. On a failure the error is logged and the sub-queries read so far stay
     * in the map.
     */
    private void deserialize(Element queryElement) {
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            NodeList subQueryNodes = (NodeList) xpath.evaluate("sub-query", queryElement, XPathConstants.NODESET);
            for (int i = 0; i < subQueryNodes.getLength(); i++) {
                Element subQueryElement = (Element) subQueryNodes.item(i);
                MTQueryImpl subQuery = this.instantiate(
                        subQueryElement.getAttribute("query-type"),
                        subQueryElement);

                Class resultType = Class.forName(subQueryElement.getAttribute("result-type"));
                this.queryMap.put(resultType, subQuery);
            }
        } catch (XPathExpressionException | ClassNotFoundException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Known query classes are built directly with their XML constructor. Model, symbol and
     * document source sub-queries also receive the root's attribute filters or document sources.
     */
    private MTQueryImpl instantiate(String value, Element subQuery) {
        final String base = "se.pelrabex.mt.store";
        // Class names under se.pelrabex.extender.store.impl are mapped onto this package before
        // matching, so XML that names that package still resolves to these classes.
        value = value.replace("se.pelrabex.extender.store.impl", base);
        MTQueryImpl result;
        if (value.equals(base + ".MTAttributeTypeQueryImpl")) {
            result = new MTAttributeTypeQueryImpl(this, subQuery);
        } else if (value.equals(base + ".MTColorSchemeQueryImpl")) {
            result = new MTColorSchemeQueryImpl(this, subQuery);
        } else if (value.equals(base + ".MTDocumentQueryImpl")) {
            result = new MTDocumentQueryImpl(this, subQuery);
        } else if (value.equals(base + ".MTDocumentTypeQueryImpl")) {
            result = new MTDocumentTypeQueryImpl(this, subQuery);
        } else if (value.equals(base + ".MTImageQueryImpl")) {
            result = new MTImageQueryImpl(this, subQuery);
        } else if (value.equals(base + ".MTLayerTypeQueryImpl")) {
            result = new MTLayerTypeQueryImpl(this, subQuery);
        } else if (value.equals(base + ".MTListQueryImpl")) {
            result = new MTListQueryImpl(this, subQuery);
        } else if (value.equals(base + ".MTModelQueryImpl")) {
            result = new MTModelQueryImpl(this, this.attributeFilters, subQuery);
        } else if (value.equals(base + ".MTPluginDataQueryImpl")) {
            result = new MTPluginDataQueryImpl(this, subQuery);
        } else if (value.equals(base + ".MTSymbolQueryImpl")) {
            result = new MTSymbolQueryImpl(this, this.attributeFilters, subQuery);
        } else if (value.equals(base + ".MTTimestampQueryImpl")) {
            result = new MTTimestampQueryImpl(this, subQuery);
        } else if (value.equals(base + ".MTUserQueryImpl")) {
            result = new MTUserQueryImpl(this, subQuery);
        } else if (value.equals(base + ".MTVariableQueryImpl")) {
            result = new MTVariableQueryImpl(this, subQuery);
        } else if (value.equals(base + ".MutablePublishProfileQueryImpl")) {
            result = new MutablePublishProfileQueryImpl(this, subQuery);
        } else if (value.equals(base + ".MTSubscriberQueryImpl")) {
            result = new MTSubscriberQueryImpl(this, subQuery);
        } else if (value.equals(base + ".MTDocumentSourceQueryImpl")) {
            result = new MTDocumentSourceQueryImpl(this, this.documentSources, subQuery);
        } else {
            //Load the class & invoke the extension query constructor
            try {
                // Any other class must declare a constructor taking (MTQueryImpl, Element).
                Class queryType = Class.forName(value);
                Constructor cons = queryType
                        .getDeclaredConstructor(MTQueryImpl.class, Element.class);

                result = (MTQueryImpl) cons.newInstance(this, subQuery);
            } catch (ClassNotFoundException | NoSuchMethodException
                    | IllegalAccessException | InstantiationException ex) {
                // Loading and lookup failures become IllegalArgumentException, which deserialize
                // catches and logs.
                throw new IllegalArgumentException(
                        value + " does not have a recognized constructor or it threw an exception.", ex);
            } catch (InvocationTargetException ex) {
                // An exception thrown inside the extension constructor is rethrown unwrapped in a
                // RuntimeException, which deserialize does not catch.
                throw new RuntimeException(ex.getTargetException());
            }
        }
        return result;
    }
}
