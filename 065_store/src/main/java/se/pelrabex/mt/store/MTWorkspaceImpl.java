/*
 * Wraps one server-side snapshot record, a ValueMap whose entity type must be "SnapshotEntity", as
 * a workspace object, and runs every workspace-level lookup, replacement and factory call against
 * the remote services. The constructor copies the map's scalar fields into Java fields, and
 * toValueMap writes them back into the same map just before save sends it. A map is either a
 * header or full: parent and configuration exist only in full maps, so their getters, the setters
 * and save call assertFull, and expand fetches the full form. Most finders get a service through
 * service(...) and turn AccessDeniedException into MTAccessException and ServiceConnectException
 * into MTConnectException. Several ID finders take a sorted, language-aware query when this is the
 * store's current workspace and a plain snapshot query otherwise.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.DocumentService;
import se.pelrabex.mt.server.HistoryService;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.ModelService;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.PluginDataService;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.RevisionService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.SymbolService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.store.event.DocumentChangeEventImpl;
import se.pelrabex.mt.store.event.ModelChangeEventImpl;

/**
 * A workspace handle built from one ValueMap. Equality and hashing use only the numeric ID, so a
 * header instance and an expanded instance of the same workspace compare equal and land in the
 * same hash bucket.
 */
public class MTWorkspaceImpl
        extends AbstractMTImpl
        implements MTWorkspace {

    /**
     * The backing map is kept for the object's whole life. Its isFull flag decides whether parent
     * and configuration were loaded and whether the setters and save may be used, and toValueMap
     * writes into this same instance rather than a new one.
     */
    private ValueMap valueMap;

    private long id;
    private String title;
    private boolean active;
    private Date creationDate;
    private boolean locked;
    private MTWorkspaceImpl parent;
    private long repositoryID;
    private String configuration;

    /**
     * Purely in-memory data keyed by the provider UUID string. It is never written by toValueMap
     * or save, and it is separate from the server-side records handled by createPluginData and
     * findPluginData.
     */
    private final Map<String, Object> pluginData = new HashMap<>();

    MTWorkspaceImpl(final MTStoreImpl store,
            final ValueMap valueMap) {
        super(store);

        this.valueMap = valueMap;

        // The entity type is checked before any field is read, so a map of another kind fails here
        // with the actual and expected names rather than yielding a workspace with wrong values.
        if (!"SnapshotEntity".equals(valueMap.getEntityTypeName())) {
            throw new IllegalArgumentException(
                    "Wrong entity type name: " + valueMap.getEntityTypeName() + ": Expected \"SnapshotEntity\"");
        }

        id = valueMap.getLong("id");
        title = valueMap.getString("name");
        active = valueMap.getBoolean("active");
        creationDate = valueMap.getDate("creationDate");
        locked = valueMap.getBoolean("locked");
        repositoryID = valueMap.getLong("repositoryID");

        // Header maps leave parent and configuration null. The parent is built by a recursive
        // constructor call, so a chain of nested full parent maps becomes a chain of workspace
        // objects, each of which checks its own entity type.
        if (valueMap.isFull()) {
            final ValueMap vm = valueMap.getValueMap("parent");
            if (vm != null) {
                parent = new MTWorkspaceImpl(getStore(), vm);
            }
            configuration = valueMap.getString("configuration");
        }
    }

    /**
     * Returns the live backing map, not a copy, after overwriting its fields from the current Java
     * fields. For full maps the parent is written recursively through its own toValueMap, and a
     * null parent is stored as a null entry.
     */
    ValueMap toValueMap() {
        valueMap.putLong("id", id);
        valueMap.putString("name", title);
        valueMap.putBoolean("active", active);
        valueMap.putDate("creationDate", creationDate);
        valueMap.putBoolean("locked", locked);
        if (valueMap.isFull()) {
            valueMap.putValueMap("parent", (parent == null ? null : parent.toValueMap()));
            valueMap.putString("configuration", configuration);
        }
        return valueMap;
    }

    /**
     * Unlike the other setters this does not call assertFull, so it works on header instances too.
     * The value only lives in memory until save, and createChild reads it to decide whether a
     * child may be created.
     */
    public void setLocked(final boolean locked) {
        this.locked = locked;
    }

    @Override
    public long getRepositoryID() {
        return repositoryID;
    }

    /**
     * Any MTWorkspaceHeader implementation can be equal to this object, not only this class. An
     * identical reference short-circuits, and otherwise the two IDs are compared through equalsID.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof MTWorkspaceHeader) {
            final MTWorkspaceHeader other = (MTWorkspaceHeader) obj;
            return (this == other) || equalsID(getID(), other.getID());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Boxing the long and using Long.hashCode keeps hashing consistent with the ID-only
        // equals.
        return ((Long) getID()).hashCode();
    }

    @Override
    public long getID() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    /**
     * A full instance returns itself. A header asks the repository service for the snapshot with
     * this ID, wraps the first returned map in a new instance and leaves this one a header;
     * callers must use the returned object. An empty result gives null.
     */
    public MTWorkspace expand()
            throws MTAccessException {
        if (valueMap.isFull()) {
            return this;
        }

        try {
            final List<ValueMap> result = service(RepositoryService.class).getSnapshots(repositoryID, idList(getID()));
            return (result.isEmpty() ? null : new MTWorkspaceImpl(getStore(), result.get(0)));
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error expanding workspace with id=" + getID(), t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Asks the repository service whether the given reference ID is already in use within this
     * workspace. The answer comes straight from the server, with the usual translation of access
     * and connection failures.
     */
    public boolean findIsReferenceIDExisting(final String referenceID) {
        try {
            return service(RepositoryService.class).referenceIdExists(getID(), referenceID);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading child workspaces:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * One service call, scoped by repositoryID and this ID, returns full maps of the child
     * workspaces, and each is wrapped in a new instance. An empty server list gives an empty
     * result list.
     */
    public List<MTWorkspace> findChildren()
            throws MTAccessException {
        try {
            final List<MTWorkspace> result = new ArrayList<>();
            for (ValueMap vm : service(RepositoryService.class).getChildSnapshots(repositoryID, getID())) {
                result.add(new MTWorkspaceImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading child workspaces:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Same as findChildren but with header maps, so calling getParent or getConfiguration on the
     * results fails assertFull until they are expanded.
     */
    public List<MTWorkspaceHeader> findChildHeaders()
            throws MTAccessException {
        try {
            final List<MTWorkspaceHeader> result = new ArrayList<>();
            for (ValueMap vm : service(RepositoryService.class).getChildSnapshotHeaders(repositoryID, getID())) {
                result.add(new MTWorkspaceImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading child workspace headers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * For the current workspace the IDs come from the sorted query, which also needs the store's
     * repository and language IDs. Any other workspace gets the snapshot's model list by ID alone,
     * in whatever order the server returns.
     */
    public List<Long> findModelIDs()
            throws MTAccessException {
        try {
            if (isCurrentWorkspace()) {
                return service(ModelService.class).getSortedModelIDs(repoID(), getID(), langID());
            }
            return service(ModelService.class).getSnapshotModelIDs(getID());
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading model IDs:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Same branching as findModelIDs, filtered by the model type's ID. modelType must be non-null
     * because its ID is read on either path before any call is made.
     */
    public List<Long> findModelIDs(final ModelType modelType)
            throws MTAccessException {
        try {
            if (isCurrentWorkspace()) {
                return service(ModelService.class).getSortedModelIDsByModelType(repoID(), getID(), langID(),
                        modelType.getID());
            }
            return service(ModelService.class).getSnapshotModelIDsByModelType(getID(), modelType.getID());
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading model IDs:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Counts come back keyed by a String per model type. This finder has no current-workspace
     * branch and always asks by this workspace's ID.
     */
    public Map<String, Integer> findModelCounts()
            throws MTAccessException {
        try {
            return service(ModelService.class).getModelCountPerModelType(getID());
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading model IDs:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public List<String> findModelUUIDs()
            throws MTAccessException {
        try {
            return service(ModelService.class).getSnapshotModelUUIDs(getID());
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading model UUIDs:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Looks the model up by UUID within this workspace only. A null map from the server means no
     * match and gives null instead of an exception.
     */
    @Override
    public MTModel findModel(final String uuid)
            throws MTAccessException {
        try {
            final ValueMap vm = service(ModelService.class).getModelByUUID(getID(), uuid);
            return (vm == null) ? null : new MTModelImpl(getStore(), vm);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error finding model by UUID:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * The ID list is fetched in full at call time and handed to MTBatchIterator, so later changes
     * on the server do not change which IDs the iterator walks. The sorting rules of findModelIDs
     * apply.
     */
    public MTIterator<MTModelHeader> findModelHeaders()
            throws MTAccessException {
        return new MTBatchIterator.ModelHeaders(getStore(), findModelIDs());
    }

    /**
     * Same as findModelHeaders but over the IDs of one model type, with the same
     * sorted-versus-snapshot choice.
     */
    public MTIterator<MTModelHeader> findModelHeaders(final ModelType modelType)
            throws MTAccessException {
        return new MTBatchIterator.ModelHeaders(getStore(), findModelIDs(modelType));
    }

    /**
     * Same ID list as findModelHeaders, but the iterator yields models instead of headers.
     */
    public MTIterator<MTModel> findModels()
            throws MTAccessException {
        return new MTBatchIterator.Models(getStore(), findModelIDs());
    }

    public MTIterator<MTModel> findModels(final ModelType modelType)
            throws MTAccessException {
        return new MTBatchIterator.Models(getStore(), findModelIDs(modelType));
    }

    /**
     * No IDs are fetched here; the workspace ID and the UUID list are passed to the iterator,
     * which does the lookup itself.
     */
    public MTIterator<MTModelHeader> findModelHeadersByUUID(final List<String> uuidList)
            throws MTAccessException {
        return new MTBatchIterator.ModelHeadersByUUID(getStore(), getID(), uuidList);
    }

    public MTIterator<MTModel> findModelsByUUID(final List<String> uuidList)
            throws MTAccessException {
        return new MTBatchIterator.ModelsByUUID(getStore(), getID(), uuidList);
    }

    /**
     * The removed-model IDs come from the history service for this workspace. This method has no
     * try/catch, so whatever the service call throws is passed on unchanged.
     */
    public MTIterator<MTModel> findRemovedModels() {
        return new MTBatchIterator.Models(getStore(), service(HistoryService.class).getRemovedModels(getID()));
    }

    /**
     * Same as findRemovedModels but for symbols, wrapped in a symbol iterator.
     */
    public MTIterator<MTSymbol> findRemovedSymbols() {
        return new MTBatchIterator.Symbols(getStore(), service(HistoryService.class).getRemovedSymbols(getID()));
    }

    /**
     * Copies the caller's collection into an ArrayList for the service and passes false as the
     * last argument. Scope is this repository and workspace.
     */
    public List<Long> findBreakdowns(final Collection<Long> rootModels) {
        try {
            return service(ModelService.class).getBreakdownModelIDs(repositoryID, getID(),
                    new ArrayList<>(rootModels),
                    false);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error finding breakdowns:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Hands the set straight to the service with repositoryID, this ID and false, and returns the
     * server's set.
     */
    public Set<Long> findSubset(final Set<Long> rootModels)
            throws MTAccessException {
        try {
            return service(ModelService.class).getSubset(repositoryID, getID(), rootModels, false);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error finding subset:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Takes two round trips: first the UUIDs are resolved to IDs within this snapshot, then the
     * subset is computed from those IDs, the same way findSubset does it.
     */
    public Set<Long> findSubsetByUUID(final Set<String> rootModels)
            throws MTAccessException {
        try {
            final List<Long> idList = service(ModelService.class).getModelsFromSnapshot(getID(),
                    new ArrayList<>(rootModels));
            return service(ModelService.class).getSubset(repositoryID, getID(), new HashSet<>(idList), false);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading symbol IDs:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * For the current workspace, symbol type, variant and filter are all null and the order is by
     * title. Other workspaces get the snapshot symbol list by ID.
     */
    public List<Long> findSymbolIDs()
            throws MTAccessException {
        try {
            if (isCurrentWorkspace()) {
                return service(SymbolService.class).getSortedSymbolIDs(repoID(), getID(), langID(), null, null,
                        SymbolService.OrderBy.TITLE,
                        null);
            }
            return service(SymbolService.class).getSnapshotSymbolIDs(getID());
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading symbol IDs:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * orderBy must match a SymbolService.OrderBy constant name exactly, since valueOf throws
     * IllegalArgumentException, which is not caught here. null means TITLE. For a workspace other
     * than the current one, only the symbol type narrows the result, and variant, order and filter
     * are not sent.
     */
    public List<Long> findSymbolIDs(final SymbolType symbolType,
            final String variant,
            final String orderBy,
            String filter)
            throws MTAccessException {
        try {

            SymbolService.OrderBy ob = SymbolService.OrderBy.TITLE;
            if (orderBy != null) {
                ob = SymbolService.OrderBy.valueOf(orderBy);
            }
            // A blank filter such as "   " becomes null, so the sorted query treats it the same as
            // no filter at all rather than matching on whitespace.
            if ((filter != null) && (filter.trim().length() == 0)) {
                filter = null;
            }

            if (isCurrentWorkspace()) {
                return service(SymbolService.class).getSortedSymbolIDs(repoID(), getID(), langID(), symbolType.getID(),
                        variant,
                        ob, filter);
            }
            return service(SymbolService.class).getSnapshotSymbolIDsByObjectType(getID(), symbolType.getID());
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading symbol IDs:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Unlike findModel, which calls a constructor, the symbol object is produced by the symbol
     * store's createSymbol. A null map gives null.
     */
    @Override
    public MTSymbol findSymbol(final String uuid)
            throws MTAccessException {
        try {
            final ValueMap vm = service(SymbolService.class).getSymbolByUUID(getID(), uuid);
            return (vm == null) ? null : getStore().getSymbolStore().createSymbol(vm);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error finding symbol by UUID:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * UUIDs come from the snapshot query by ID, with no current-workspace branch.
     */
    public List<String> findSymbolUUIDs()
            throws MTAccessException {
        try {
            return service(SymbolService.class).getSnapshotSymbolUUIDs(getID());
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading symbol UUIDs:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * The full ID list from findSymbolIDs, with its sorting rules, is fetched now and handed to
     * the iterator.
     */
    public MTIterator<MTSymbolHeader> findSymbolHeaders()
            throws MTAccessException {
        return new MTBatchIterator.SymbolHeaders(getStore(), findSymbolIDs());
    }

    public MTIterator<MTSymbol> findSymbols()
            throws MTAccessException {
        return new MTBatchIterator.Symbols(getStore(), findSymbolIDs());
    }

    public List<Long> findUnusedSymbolIDs()
            throws MTAccessException {
        try {
            if (!isCurrentWorkspace()) {
                throw new RuntimeException("Not yet implemented");
            }
            // Only reached for the current workspace. The unused symbols are queried sorted, using
            // the store's repository and language IDs.
            return service(SymbolService.class).getUnusedSortedSymbolIDs(repoID(), getID(), langID());
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading symbol IDs:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * The symbol headers are reduced to IDs, and the server does the replacement and returns the
     * IDs of the models it touched. Events are fired only after that call returns normally, so on
     * any exception no listener hears of a change.
     */
    public void replaceSymbols(final Collection<MTSymbolHeader> symbolsToReplace,
            final MTSymbolHeader replaceWith)
            throws MTRemoteChangeException {
        final List<Long> sr = new ArrayList<>();
        for (final MTSymbolHeader symbol : symbolsToReplace) {
            sr.add(symbol.getID());
        }
        final List<Long> affectedModels = new ArrayList<>();
        try {
            affectedModels.addAll(service(SymbolService.class).replaceSymbols(getID(), sr, replaceWith.getID()));
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error replacing symbols:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        } catch (LockException ex) {
            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
            throw new MTRemoteChangeException(1, ex.getUserID(), ex.getUserFullName(),
                    objectName, ex.getId(),
                    ex.isModel());
        } catch (OutOfDateException ex) {
            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
            throw new MTRemoteChangeException(0, ex.getUserID(), ex.getUserFullName(),
                    objectName, ex.getId(),
                    ex.isModel());
        }

        // Fire change events for the affected models
        if (!affectedModels.isEmpty()) {
            // All affected model headers are loaded in one call. Each event carries the replaced
            // symbols and their replacement, and the cast is needed because fireModelChanged is on
            // the implementation class.
            final List<MTModelHeader> models = getStore().getModelStore().findModelHeaders(affectedModels);
            for (final MTModelHeader model : models) {
                ModelChangeEvent evt = new ModelChangeEventImpl(
                        4,
                        model,
                        symbolsToReplace, replaceWith);
                ((MTModelStoreImpl) getStore().getModelStore()).fireModelChanged(model, evt);
            }
        }

    }

    /**
     * The replacement is scoped to the store's current workspace ID, taken from the store and not
     * from this object. The document IDs are gathered with a stream in the collection's iteration
     * order.
     */
    public void replaceDocuments(final Collection<MTDocumentHeader> documentsToReplace,
            MTDocumentHeader replaceWith)
            throws MTRemoteChangeException {
        final List<Long> replacementIds = documentsToReplace.stream().map(doc -> doc.getID())
                .collect(Collectors.toList());
        final List<Long> affectedModels = new ArrayList<>();
        try {
            affectedModels.addAll(service(DocumentService.class).replaceDocuments(getStore().getCurrentWorkspace().getID(),
                    replacementIds, replaceWith.getID()));
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error replacing documents:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        } catch (LockException ex) {
            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
            throw new MTRemoteChangeException(1, ex.getUserID(), ex.getUserFullName(),
                    objectName, ex.getId(),
                    ex.isModel());
        } catch (OutOfDateException ex) {
            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
            throw new MTRemoteChangeException(0, ex.getUserID(), ex.getUserFullName(),
                    objectName, ex.getId(),
                    ex.isModel());
        }

        // Each affected model gets an event built only from code 2 and the model header, with no
        // document details attached.
        if (!affectedModels.isEmpty()) {
            final List<MTModelHeader> models = getStore().getModelStore().findModelHeaders(affectedModels);
            for (final MTModelHeader model : models) {
                ModelChangeEvent evt = new ModelChangeEventImpl(
                        2,
                        model);
                ((MTModelStoreImpl) getStore().getModelStore()).fireModelChanged(model, evt);
            }
        }
    }

    /**
     * Scoped to the store's current repository. Here the server returns the IDs of affected
     * documents, not models, so document events are fired instead of model events.
     */
    public void replaceDocumentTypes(Collection<MTDocumentTypeHeader> documentTypesToReplace, MTDocumentTypeHeader replaceWith)
            throws MTRemoteChangeException {
        final List<Long> replacementIds = documentTypesToReplace.stream().map(docType -> docType.getID())
                .collect(Collectors.toList());
        final List<Long> affectedDocuments = new ArrayList<>();
        try {
            affectedDocuments.addAll(service(DocumentService.class).replaceDocumentTypes(getStore().getCurrentRepository().getID(),
                    replacementIds, replaceWith.getID()));
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error replacing document types:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        } catch (LockException ex) {
            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
            throw new MTRemoteChangeException(1, ex.getUserID(), ex.getUserFullName(),
                    objectName, ex.getId(),
                    ex.isModel());
        } catch (OutOfDateException ex) {
            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
            throw new MTRemoteChangeException(0, ex.getUserID(), ex.getUserFullName(),
                    objectName, ex.getId(),
                    ex.isModel());
        }

        if (!affectedDocuments.isEmpty()) {
            final List<MTDocumentHeader> documents = getStore().getDocumentStore().findDocumentHeaders(affectedDocuments);
            // A new change map is built for each document, so listeners never share one instance.
            // Keys 8, 7 and 9 are each set to true, and forEachOrdered fires the events in the
            // order the headers came back.
            documents.stream().map((doc) -> {
                final Map<Integer, Boolean> changesMap = new HashMap<>();
                changesMap.put(8, true);
                changesMap.put(7, true);
                changesMap.put(9, true);
                return new DocumentChangeEventImpl(
                        getStore().getCurrentRepository(),
                        doc,
                        changesMap);
            }).forEachOrdered((evt) -> {
                getStore().fireDocumentChanged(evt);
            });

        }
    }

    /**
     * Returns a new bulk-operations object bound to this workspace on each call; nothing is
     * cached.
     */
    @Override
    public MTBulkOperations getBulkOperations() {
        return new MTBulkOperationsImpl(getStore(), this);
    }

    /**
     * Restores a symbol from the removed entity history
     */
    public Long restoreSymbol(String uuid) {
        // Sends this workspace's ID and the UUID and returns the server's Long unchanged, with no
        // exception translation in this method.
        return service(SymbolService.class).restoreSymbol(getID(), uuid);
    }

    public MTPluginData createPluginData(final MTDataProvider provider,
            final String key) {
        // An ID of 0 is taken to mean the workspace was never saved. After save stores the
        // server-assigned ID, this check passes.
        if (getID() == 0) {
            throw new IllegalStateException("Trying to create plugin data for a workspace that has not been saved.");
        }
        if (provider == null) {
            throw new IllegalArgumentException("No data provider supplied.");
        }
        // The record is built locally from the provider's UUID string, the key, four null values,
        // this workspace's ID and true. Nothing is sent to the server by this method.
        return new MTPluginDataImpl(getStore(), provider.getProviderUUID().toString(), key,
                null, null, null, null, getID(), true);
    }

    /**
     * provider must be non-null because its UUID is read before the call. Each returned map is
     * wrapped together with the same provider UUID string, and no match gives an empty collection.
     */
    public Collection<MTPluginData> findPluginData(final MTDataProvider provider,
            final String key)
            throws MTAccessException {
        try {
            final List<MTPluginData> result = new ArrayList<>();
            final List<ValueMap> valueMaps = service(PluginDataService.class).getPluginDataForSnapshot(
                    provider.getProviderUUID().toString(),
                    key, getID());
            for (final ValueMap map : valueMaps) {
                result.add(new MTPluginDataImpl(getStore(), provider.getProviderUUID().toString(), map));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading plugin data", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * A new operations object bound to this workspace is returned on each call.
     */
    public MTPluginDataOperations getPluginDataBulkOperations() {
        return new MTPluginDataOperationsImpl(getStore(), this);
    }

    public String getConfiguration() {
        // Configuration is loaded only from full maps, so a header instance must be expanded first
        // or assertFull rejects the call.
        valueMap.assertFull();
        return configuration;
    }

    public MTWorkspaceHeader getParent() {
        // The parent is only known for full maps and is null when the full map has no parent
        // entry.
        valueMap.assertFull();
        return parent;
    }

    public MTWorkspace createSnapshot(final String snapshotTitle) {
        // The server creates the snapshot from this workspace's ID and returns its map. This
        // object is left as it was, and the caller gets the new one.
        final ValueMap nuevo = service(RevisionService.class).createSnapshot(id, snapshotTitle);
        return new MTWorkspaceImpl(getStore(), nuevo);
    }

    /**
     * Creates a child workspace.
     *
     * @exception java.lang.IllegalStateException If this workspace is not locked
     */
    public MTWorkspace createChild(final String childTitle)
            throws IllegalStateException {
        // Children may only be created while the lock flag is set. Otherwise the
        // IllegalStateException says the workspace is still open.
        if (isLocked()) {
            final ValueMap nuevo = service(RevisionService.class).createWorkspace(id, childTitle);
            return new MTWorkspaceImpl(getStore(), nuevo);
        }
        throw new IllegalStateException("Can not create child workspace while open.");
    }

    /**
     * Only a full instance may be saved. toValueMap refreshes the backing map, and the ID the
     * server returns replaces this one; for a new workspace with ID 0 this gives it a real ID.
     * Because hashCode follows the ID, the hash value changes when the ID does.
     */
    public void save()
            throws MTAccessException {
        valueMap.assertFull();
        try {
            id = service(RepositoryService.class).saveSnapshot(toValueMap());
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error saving workspace:", t);
        }
    }

    /**
     * Title, active flag and configuration can only be changed on full instances. The change stays
     * in memory until save.
     */
    public void setTitle(final String title) {
        valueMap.assertFull();
        this.title = title;
    }

    public void setActive(final boolean active) {
        valueMap.assertFull();
        this.active = active;
    }

    public void setConfiguration(final String configuration) {
        valueMap.assertFull();
        // What is stored is the value returned by validate, not the raw argument.
        this.configuration = validate(configuration);
    }

    /**
     * Each query is bound to this workspace and gets the store's current attribute filters and
     * document sources.
     */
    @Override
    public MTQuery createQuery() {
        return new MTQueryImpl(getStore(), this, getStore().getAttributeFilters(), getStore().getDocumentSources());
    }

    /**
     * Same as createQuery() but also passes the DOM element to the query.
     */
    public MTQuery createQuery(final Element queryElement) {
        return new MTQueryImpl(getStore(), this, getStore().getAttributeFilters(), getStore().getDocumentSources(),
                queryElement);
    }

    public MTCompleteSymbol createSymbol(final SymbolVariant variant,
            final String uuid) {
        // Creates an unsaved in-memory symbol with the given variant and UUID; "new-symbol" is
        // always passed as the last argument.
        return new MTCompleteSymbolImpl(getStore(), variant, uuid, "new-symbol");
    }

    public MTCompleteModel createModel(final ModelType modelType,
            final String uuid) {
        // Only the exact type ID "SWIMLANE_MODEL" gets the swimlane model class. Any other ID,
        // including an unknown one, gets the general model class.
        if ("SWIMLANE_MODEL".equals(modelType.getID())) {
            return new MTCompleteSwimlaneModelImpl(getStore(), modelType.getID(), uuid);
        }
        return new MTCompleteModelImpl(getStore(), modelType.getID(), uuid);
    }

    public List<Long> findModelsByName(final String searchString,
            final Collection<? extends MTLanguage> searchedLanguages,
            final boolean exactMatch,
            final boolean caseSensitive) {
        // The languages are reduced to their IDs in iteration order. An empty collection sends an
        // empty list, and the server decides what that matches.
        final List<Long> langIDs = new ArrayList<>();
        for (final MTLanguage lang : searchedLanguages) {
            langIDs.add(lang.getID());
        }

        try {
            return service(ModelService.class).getModelsByName(getID(), searchString, langIDs,
                    exactMatch,
                    caseSensitive);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error searching for models by name:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public List<Long> findSymbolsByName(final String searchString,
            final Collection<? extends MTLanguage> searchedLanguages,
            final boolean exactMatch,
            final boolean caseSensitive) {
        // Same language-ID reduction as findModelsByName, but the search goes to the symbol
        // service.
        final List<Long> langIDs = new ArrayList<>();
        for (final MTLanguage lang : searchedLanguages) {
            langIDs.add(lang.getID());
        }

        try {
            return service(SymbolService.class).getSymbolsByName(getID(), searchString, langIDs,
                    exactMatch,
                    caseSensitive);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error searching for symbols by name:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Returns the paths of removed symbols and models in this workspace, keyed by entity UUID.
     */
    public Map<String, String> findRemovedEntities() {
        try {
            // The history is asked for a one-element list holding only this workspace's ID.
            final List<ValueMap> vmList = service(HistoryService.class).getRemovalHistoryForSnapshots(
                    idList(getID()));

            final Map<String, String> result = new HashMap<>();

            // One path is kept per UUID. If the history holds two entries with the same
            // entityUUID, the later one in the list overwrites the earlier.
            for (final ValueMap vm : vmList) {
                result.put(vm.getString("entityUUID"), vm.getString("path"));
            }

            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error searching for symbols by name:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public MTModel findModelByReferenceID(final String referenceID) {
        // Takes two steps: the service returns only an ID, or null when nothing matches, and the
        // model store then loads the model. This method has no exception translation.
        final Long modelID = service(ModelService.class).getModelByReferenceID(referenceID, getID());
        return (modelID == null) ? null : getStore().getModelStore().findModel(modelID);
    }

    public MTModel findModelByPrefix(final String prefix) {
        // Same two-step lookup as findModelByReferenceID, but matching on a prefix instead of a
        // reference ID.
        final Long modelID = service(ModelService.class).getModelByPrefix(prefix, getID());
        return (modelID == null) ? null : getStore().getModelStore().findModel(modelID);
    }

    public MTSymbol findSymbolByReferenceID(final String referenceID) {
        // Same two-step lookup for symbols, with the symbol store loading the symbol from the
        // returned ID.
        final Long symbolID = service(SymbolService.class).getSymbolByReferenceID(referenceID, getID());
        return (symbolID == null) ? null : getStore().getSymbolStore().findSymbol(symbolID);
    }

    public MTSymbol findSymbolByPrefix(final String prefix) {
        // Same prefix-based two-step lookup as findModelByPrefix, but for symbols.
        final Long symbolID = service(SymbolService.class).getSymbolByPrefix(prefix, getID());
        return (symbolID == null) ? null : getStore().getSymbolStore().findSymbol(symbolID);
    }

    public List<Map<String, Object>> findRelationships(final Collection<Long> symbolIDs,
            final Collection<Long> searchModelsID,
            final MTLanguage language,
            final Collection<? extends MTLayerTypeHeader> includedLayers) {
        // A null includedLayers sends null for the layers, while an empty collection sends an
        // empty set, so callers must keep those two cases apart. language must be non-null.
        Set<Long> layers = null;
        if (includedLayers != null) {
            layers = new HashSet<>();
            for (final MTLayerTypeHeader layer : includedLayers) {
                layers.add(layer.getID());
            }
        }
        // This overload searches only the given models and does not pass this workspace's ID.
        return service(ModelService.class).getRelationshipsInModels(symbolIDs, searchModelsID, language.getID(), layers);
    }

    public List<Map<String, Object>> findRelationships(final Collection<Long> symbolIDs,
            final MTLanguage language,
            final Collection<? extends MTLayerTypeHeader> includedLayers) {
        Set<Long> layers = null;
        if (includedLayers != null) {
            layers = new HashSet<>();
            for (final MTLayerTypeHeader layer : includedLayers) {
                layers.add(layer.getID());
            }
        }
        // Without a model list, the search covers the whole snapshot identified by this
        // workspace's ID.
        return service(ModelService.class).getRelationshipsInSnapshot(symbolIDs, getID(), language.getID(), layers);
    }

    public Object getPluginData(final MTDataProvider provider) {
        // Returns null when this provider has stored nothing. provider must be non-null.
        return pluginData.get(provider.getProviderUUID().toString());
    }

    public void setPluginData(final MTDataProvider provider,
            final Object data) {
        // A second call for the same provider replaces its earlier value.
        pluginData.put(provider.getProviderUUID().toString(), data);
    }

    private boolean isCurrentWorkspace() {
        // False when the store has no workspace open. Otherwise the two IDs are compared, so a
        // header and an expanded instance of the current workspace both count as current.
        final MTWorkspace ws = getStore().getCurrentWorkspace();
        return ws != null && getID() == ws.getID();
    }

}
