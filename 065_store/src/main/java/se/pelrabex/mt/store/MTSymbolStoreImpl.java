/*
 * Keeps one in-memory MTSymbolImpl per symbol and workspace by caching symbols weakly and reusing
 * them whenever the symbol service returns data for an already-loaded symbol, refreshing that
 * object's state instead of building a new one. A background task waits on a shared ReferenceQueue
 * and drops cache entries and vertex owner-change registrations once their referents are
 * collected. Local changes reach registered MTSymbolStoreListener instances through the fire
 * methods. Revision locks and creations are also forwarded to a remote event handler when the
 * store is not local, and revision events arriving from that handler are turned back into listener
 * callbacks. Further methods load headers, entity properties, revision logs and attributes through
 * server services and wrap their failures in store exceptions.
 */
package se.pelrabex.mt.store;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTEntityProperty;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.event.MTAttributeTypeListener;
import se.pelrabex.extensions.store.event.MTRepositoryStateListener;
import se.pelrabex.extensions.store.event.MTSymbolStoreListener;
import se.pelrabex.extensions.store.event.SymbolChangeEvent;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.infomodeling.storage.EntityProperty;
import se.pelrabex.mt.infomodeling.storage.InfoDataProvider;
import se.pelrabex.mt.infomodeling.storage.InfoEntity;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.DescriptionService;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.PluginDataService;
import se.pelrabex.mt.server.RevisionService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.SymbolService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.store.event.ModelEvent;
import se.pelrabex.mt.store.event.RemoteChangeListener;
import se.pelrabex.mt.store.event.RemoteEventHandler;
import se.pelrabex.mt.store.event.RevisionEvent;
import se.pelrabex.mt.store.event.SymbolChangeEventImpl;

/**
 * The machinery used in the <code>MTSymbolStore</code> interface.
 */
public class MTSymbolStoreImpl extends AbstractMTImpl implements MTSymbolStoreInternal {

    /**
     * Registered MTSymbolStoreListener instances; every access, including dispatch in the fire
     * methods, is guarded by listenerLock.
     */
    private EventListenerList listeners;
    /**
     * A separate monitor that the remote revision handler uses to copy the listeners, so it can
     * call them after releasing the lock.
     */
    private final Object listenerLock;
    // Symbols are cached through weak references; collected entries are purged by the GC thread.
    private final Map<SymbolCacheKey,WeakReference<MTSymbolImpl>> symbolCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Attribute type found by a fixed UUID when a repository opens. It is null when no repository
     * is open or after that type is removed, and in that case createSymbol skips filling the
     * attribute.
     */
    private MTAttributeType textAttributeType;
    /**
     * Vertices that want owning-symbol updates, held weakly and registered with refQueue so that
     * collected vertices are removed by the background task rather than kept alive by this list.
     */
    private final List<WeakReference<MTVertexImpl>> ownerChangeListeners = Collections.synchronizedList(new ArrayList<>());

    /**
     * Runs the single cleanup task started in the constructor; that task never returns, so this
     * executor's thread stays busy with it for the life of the store.
     */
    private final ExecutorService gcThread = Executors.newSingleThreadExecutor();
    /**
     * Shared by the symbol cache references and the owner-change references; the cleanup task
     * tells the two apart by searching the cache first.
     */
    private ReferenceQueue refQueue = new ReferenceQueue();

    /**
     * Starts the cleanup task and subscribes to repository and attribute type events that keep
     * textAttributeType in step with the open repository.
     */
    public MTSymbolStoreImpl(MTStoreImpl store) {
        super(store);
        listenerLock = new Object();
        listeners = new EventListenerList();
        gcThread.submit(() -> {
            while(true) {
                // An interrupt only leaves the inner loop; the outer loop resumes waiting, so
                // interruption never ends the task.
                try {
                    while(true) {
                        // Blocks until the collector enqueues a reference whose referent is gone.
                        Reference ref = refQueue.remove();
                        SymbolCacheKey key = null;
                        // The map is searched by value because the cache is keyed by
                        // SymbolCacheKey, not by reference; iterating a synchronized map requires
                        // holding its monitor.
                        synchronized (symbolCache) {
                            for(Map.Entry<SymbolCacheKey,WeakReference<MTSymbolImpl>> er : symbolCache.entrySet()) {
                                if(er.getValue() == ref) {
                                    key = er.getKey();
                                    break;
                                }
                            }
                        }
                        if(key != null) {
                            // The two-argument remove deletes the entry only if it still maps to
                            // this dead reference, so a fresh symbol cached under the same key in
                            // the meantime is kept.
                            symbolCache.remove(key, ref);
                            continue;
                        }
                        // A reference not found in the cache is treated as a vertex registration;
                        // removing an unknown reference leaves the list unchanged, which also
                        // covers references dropped earlier by clearCache.
                        ownerChangeListeners.remove((WeakReference) ref);
                    }
                } catch(InterruptedException e) { }
            }
        });
        store.addRepositoryStateListener(new MTRepositoryStateListener() {

            @Override public void repositoryOpened(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
                // Looks the attribute type up in the newly current repository; the result may be
                // null if that repository has no such type.
                textAttributeType = getStore().getCurrentRepository().findAttributeType("f21aef69-9772-49bd-b6c1-4f3e55fc3887");
            }
            @Override
            public void repositoryClosing(MTRepositoryHeader repository, MTWorkspaceHeader workspace) {
                textAttributeType = null;
            }

        });
        store.addMTAttributeTypeListener(new MTAttributeTypeListener() {

            @Override public void attributeTypeRemoved(MTAttributeType type, MTRepository repository) {
                // Only the removal of this one attribute type matters here; other removals and all
                // additions or changes are ignored.
                if(type.getUUID().equals("f21aef69-9772-49bd-b6c1-4f3e55fc3887"))
                    textAttributeType = null;
            }

            @Override
            public void attributeTypeAdded(MTAttributeType type, MTRepository repository) {
            }
            @Override
            public void attributeTypeChanged(MTAttributeType type, MTRepository repository) {
            }
        });
    }

    @Override
    public void addMTSymbolStoreListener(MTSymbolStoreListener l) {
        synchronized(listenerLock) {
            listeners.add(MTSymbolStoreListener.class, l);
        }
    }

    @Override
    public void removeMTSymbolStoreListener(MTSymbolStoreListener l) {
        synchronized(listenerLock) {
            listeners.remove(MTSymbolStoreListener.class, l);
        }
    }

    /**
     * Removes each listener one by one from a snapshot array, leaving listeners of other types in
     * the shared EventListenerList untouched.
     */
    public void removeAllMTSymbolStoreListener() {
        synchronized(listenerLock) {
            for(MTSymbolStoreListener l : listeners.getListeners(MTSymbolStoreListener.class))
                listeners.remove(MTSymbolStoreListener.class, l);
        }
    }

    /**
     * Source of remote revision events and target of the local ones forwarded by the revision fire
     * methods; null until setRemoteEventHandler is called.
     */
    private RemoteEventHandler remoteEventHandler;

    /**
     * Turns revision events from other clients into listener callbacks, but only for the current
     * repository and workspace.
     */
    private final RemoteChangeListener remoteChangeListener = new RemoteChangeListener() {

        // Model events cause no callbacks here.
        @Override public void modelEvent(ModelEvent event) { }

        @Override public void revisionEvent(RevisionEvent event) {
            Map<String, Long> symbols = event.getSymbolIDs();
            Long repository = event.getRepositoryID();
            Long workspace = event.getWorkspaceID();
            List<MTSymbolStoreListener> currentlyRegistered;
            // The listeners are copied under the lock and invoked after it is released, so a slow
            // listener does not block registration and the server lookups below run unlocked.
            synchronized(listenerLock) {
                currentlyRegistered
                        = new ArrayList(Arrays.asList(listeners.getListeners(MTSymbolStoreListener.class)));
            }
            MTWorkspace ws = getStore().getCurrentWorkspace();
            MTRepository repo = getStore().getCurrentRepository();
            // Events for a repository or workspace other than the current one are dropped before
            // any server lookup.
            if(ws.getID() != workspace || repo.getID() != repository)
                return;
            // Symbols and models are fetched by ID; already loaded symbols come back from the
            // cache, so listeners receive the same instances that local code holds.
            List<MTSymbol> mtSymbols = getStore().getSymbolStore().findSymbols(new ArrayList<Long>(symbols.values()));
            List<MTModel> mtModels = getStore().getModelStore().findModels(new ArrayList<Long>(event.getModelIDs().values()));
            for(MTSymbol symbol : mtSymbols) {
                for(MTSymbolStoreListener l : currentlyRegistered) {
                    try {
                        // Event ID 0 gives a revisionLocked callback and 1 a revisionCreated
                        // callback; any other ID produces no callback.
                        if(event.getEventID() == 0)
                            l.revisionLocked(symbol,ws,repo);
                        else
                            if(event.getEventID() == 1) l.revisionCreated(symbol,mtModels,ws,repo);
                    }catch(Exception ex) {
                        // Each listener call is wrapped so that a throwing listener is logged and
                        // the remaining listeners and symbols still get the event.
                        Logger.getLogger(MTModelStoreImpl.class.getName()).log(Level.WARNING, "MTModelStoreListener threw exception", ex);
                    }
                }
            }
        }
    };

    /**
     * Detaches the shared listener from the previous handler before attaching it to the new one,
     * so events are never received twice; passing null just detaches.
     */
    protected final void setRemoteEventHandler(RemoteEventHandler eventHandler) {
        if(remoteEventHandler != null) 
            remoteEventHandler.removeRemoteEventListener(remoteChangeListener);
        remoteEventHandler = eventHandler;
        if(eventHandler != null) {
            eventHandler.addRemoteEventListener(remoteChangeListener);
        }
    }

    /**
     * Unlike the remote path, these fire methods call listeners while holding listenerLock, so
     * another thread adding or removing a listener waits until dispatch ends.
     */
    protected final void fireSymbolChanged(MTSymbol symbol, int eventType) {
        SymbolChangeEvent event =  new SymbolChangeEventImpl(symbol, eventType);
        synchronized(listenerLock) {
            for(MTSymbolStoreListener l : listeners.getListeners(MTSymbolStoreListener.class))
                l.symbolChanged(symbol,event);
        }
    }
    
    /**
     * Same dispatch, with the given boundsMap carried inside the event.
     */
    protected final void fireSymbolChanged(MTSymbol symbol, Map<Long, Map> boundsMap, int eventType) {
        SymbolChangeEvent event =  new SymbolChangeEventImpl(symbol, boundsMap, eventType);
        synchronized(listenerLock) {
            for(MTSymbolStoreListener l : listeners.getListeners(MTSymbolStoreListener.class))
                l.symbolChanged(symbol,event);
        }
    }
    
    /**
     * Variant whose event records which attribute type changed together with the data passed in.
     */
    protected final void fireSymbolChanged(MTSymbol symbol, MTAttributeType changed, String attributeData, int eventType) {
        SymbolChangeEvent event =  new SymbolChangeEventImpl(symbol, changed, attributeData, eventType);
        synchronized(listenerLock) {
            for(MTSymbolStoreListener l : listeners.getListeners(MTSymbolStoreListener.class))
                l.symbolChanged(symbol,event);
        }
    }

    /**
     * Workspace and repository are read once before dispatch, so every listener gets the same
     * pair.
     */
    protected final void fireSymbolRemoved(MTSymbol symbol) {
        MTWorkspace workspace = getStore().getCurrentWorkspace();
        MTRepository repository = getStore().getCurrentRepository();
        synchronized(listenerLock) {
            for(MTSymbolStoreListener l : listeners.getListeners(MTSymbolStoreListener.class)) {
                l.symbolRemoved(symbol,workspace,repository);
            }
        }
    }

    protected final void fireSymbolAdded(MTSymbol symbol) {
        MTWorkspace workspace = getStore().getCurrentWorkspace();
        MTRepository repository = getStore().getCurrentRepository();
        synchronized(listenerLock) {
            for(MTSymbolStoreListener l : listeners.getListeners(MTSymbolStoreListener.class))
                l.symbolAdded(symbol,workspace,repository);
        }
    }

    /**
     * Updates live vertex registrations first, then tells store listeners through a plain change
     * event of type 0.
     */
    protected final void fireSymbolOwnerChange(MTSymbol symbol, MTVertexImpl vertex) {
        synchronized(ownerChangeListeners) {
            for(WeakReference<MTVertexImpl> ref : ownerChangeListeners) {
                // A referent may already be collected while its reference is not yet removed by
                // the cleanup task; such entries are skipped.
                MTVertexImpl listener = ref.get();
                if(listener != null) {
                    // The vertex that changed takes its own owning flag; when it now owns the
                    // symbol, every other fully loaded vertex of the same symbol is set to not
                    // owning.
                    if(listener.equals(vertex))
                        listener.updateClientSideOwningSymbol(vertex.isOwningSymbol());
                    else if(vertex.isOwningSymbol() && listener.toValueMap().isFull() && listener.getSymbol().equals(symbol))
                        listener.updateClientSideOwningSymbol(false);
                }
            }
        }
        synchronized(listenerLock) {
            for(MTSymbolStoreListener l : listeners.getListeners(MTSymbolStoreListener.class)) {
                l.symbolChanged(symbol, new SymbolChangeEventImpl(symbol, 0));
            }
        }
    }

    /**
     * Notifies local listeners, then broadcasts the whole operation to other clients when
     * connected to a server.
     */
    protected final void fireRevisionLocked(MTSymbol symbol, MTRevisionOperation op) {
        MTWorkspace workspace = getStore().getCurrentWorkspace();
        MTRepository repository = getStore().getCurrentRepository();
        synchronized(listenerLock) {
            for(MTSymbolStoreListener l : listeners.getListeners(MTSymbolStoreListener.class)) {
                l.revisionLocked(symbol, workspace, repository);
            }
        }
        // Only a non-local store with a handler forwards events; a local store keeps them
        // in-process.
        if (remoteEventHandler != null && !getStore().isLocal()) {
            Map<String, Long> modelMap = new HashMap<String, Long>();
            Map<String, Long> symbolMap = new HashMap<String, Long>();
            // Maps are keyed by UUID with the numeric ID as value, so a symbol appearing twice in
            // the operation collapses to one entry.
            for(MTSymbol aSymbol : op.getSymbols())
                symbolMap.put(aSymbol.getUUID(), aSymbol.getID());
            for(MTModel aModel : op.getModels())
                modelMap.put(aModel.getUUID(), aModel.getID());
            remoteEventHandler.revisionLocked(modelMap, symbolMap, repository.getID(), workspace.getID());
        }
    }

    /**
     * Single-symbol form: local listeners receive an empty model set, and the remote event carries
     * only this symbol and no models.
     */
    protected final void fireRevisionCreated(MTSymbol symbol) {
        MTWorkspace workspace = getStore().getCurrentWorkspace();
        MTRepository repository = getStore().getCurrentRepository();
        synchronized(listenerLock) {
            for(MTSymbolStoreListener l : listeners.getListeners(MTSymbolStoreListener.class)) {
                l.revisionCreated(symbol, new HashSet(), workspace, repository);
            }
        }
        if (remoteEventHandler != null && !getStore().isLocal()) {
            Map<String, Long> modelMap = new HashMap<String, Long>();
            Map<String, Long> symbolMap = new HashMap<String, Long>();
            symbolMap.put(symbol.getUUID(), symbol.getID());
            remoteEventHandler.revisionCreated(modelMap, symbolMap, repository.getID(), workspace.getID());
        }
    }

    /**
     * Local listeners get the given models, while the remote event is built from the operation's
     * symbols and models, which need not be the same collections.
     */
    protected final void fireRevisionCreated(MTSymbol symbol, Collection<MTModel> models, MTRevisionOperation op) {
        MTWorkspace workspace = getStore().getCurrentWorkspace();
        MTRepository repository = getStore().getCurrentRepository();
        synchronized(listenerLock) {
            for(MTSymbolStoreListener l : listeners.getListeners(MTSymbolStoreListener.class)) {
                l.revisionCreated(symbol, models, workspace, repository);
            }
        }
        if (remoteEventHandler != null && !getStore().isLocal()) {
            Map<String, Long> modelMap = new HashMap<String, Long>();
            Map<String, Long> symbolMap = new HashMap<String, Long>();
            for(MTSymbol aSymbol : op.getSymbols())
                symbolMap.put(aSymbol.getUUID(), aSymbol.getID());
            for(MTModel aModel : op.getModels())
                modelMap.put(aModel.getUUID(), aModel.getID());
            remoteEventHandler.revisionCreated(modelMap, symbolMap, repository.getID(), workspace.getID());
        }
    }

    /**
     * Local only; revision changes are never forwarded to the remote handler.
     */
    protected final void fireRevisionChanged(MTSymbol symbol) {
        MTWorkspace workspace = getStore().getCurrentWorkspace();
        MTRepository repository = getStore().getCurrentRepository();
        synchronized(listenerLock) {
            for(MTSymbolStoreListener l : listeners.getListeners(MTSymbolStoreListener.class))
                l.revisionChanged(symbol,workspace,repository);
        }
    }

    @Override
    public MTSymbolImpl createSymbol(SymbolVariant variant, String uuid, String title) throws MTAccessException {
        uuid = validate(uuid);
        title = validate(title);
        MTSymbolImpl symbol = new MTSymbolImpl(getStore(), variant, uuid);
        // Cached at once, so later loads of this symbol by ID and UUID reuse this object; put
        // replaces any entry already under the key.
        SymbolCacheKey cacheKey = SymbolCacheKey.keyFromSymbol(symbol, SymbolCacheKey.workspaceUUIDFrom(getStore()));
        symbolCache.put(cacheKey, new WeakReference(symbol, refQueue));
        // The same title is set for every current language.
        for(MTLanguage lang : getStore().getCurrentLanguages())
            symbol.setTitle(lang, title);
        // For symbols of the TEXT variant the title is also written into the attribute of
        // textAttributeType in each current language, but only while that type is known.
        if(variant.getID().equals("TEXT") && textAttributeType != null) {
            MTAttribute attribute = symbol.getAttribute(textAttributeType);
            for(MTLanguage language : getStore().getCurrentLanguages())
                attribute.setData(language, title);
        }
        return symbol;
    }
    
    @Override
    public MTSymbolImpl createSymbol(ValueMap vm) {
        MTSymbolImpl symbol;
        // Lookup and insertion happen under one lock, so two threads loading the same symbol
        // cannot both create instances. Example: a vm with id 42 and uuid "a" in workspace W gives
        // key (42, "a", W); the first call constructs and caches a symbol, and a later call with
        // the same values returns that same object refreshed from the new vm, unless it was
        // collected in between.
        synchronized(symbolCache) {
            SymbolCacheKey cacheKey
                    = SymbolCacheKey.keyFromValues(
                            vm.getLong("id"),
                            vm.getString("uuid"),
                            SymbolCacheKey.workspaceUUIDFrom(getStore()));
            symbol = getCached(cacheKey);
            if(symbol == null) {
                symbol = new MTSymbolImpl(getStore(), vm);
                symbolCache.put(cacheKey, new WeakReference(symbol, refQueue));
            } else {
                updateSymbol(symbol, vm);
            }
        }
        return symbol;
    }

    /**
     * Collects an ID to last-seen-date map for the whole batch and locks it in one service call.
     * Headers of neither implementation type are left out of the request without error.
     */
    public void batchLock(Collection<? extends MTSymbolHeader> symbols) throws MTAccessException, MTRemoteChangeException {
        Map<Long, Date> lockMap = new HashMap<Long, Date>();
        for(MTSymbolHeader symbol : symbols) {
            if(symbol instanceof MTSymbolImpl) {
                lockMap.put(symbol.getID(), ((MTSymbolImpl) symbol).getLastSeenDate());
            } else {
                if (symbol instanceof MTCompleteSymbolImpl) {
                    lockMap.put(symbol.getID(), ((MTCompleteSymbolImpl) symbol).getLastSeenDate());
                }
            }
        }
        try {
            service(SymbolService.class).lockSymbols(lockMap);
        } catch(LockException ex) {
            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
            throw new MTRemoteChangeException(1, ex.getUserID(),
                    ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
        } catch(OutOfDateException ex) {
            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
            throw new MTRemoteChangeException(0, ex.getUserID(),
                    ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
        }
    }

    /**
     * Builds one cached MTSymbolImpl per returned header map, in the order the service returns
     * them; already cached symbols are refreshed rather than replaced. Access and connection
     * failures are rethrown as MTAccessException and MTConnectException.
     */
    @Override
    public List<MTSymbolHeader> findSymbolHeaders(List<Long> idList) throws MTAccessException {
        try {
            List<MTSymbolHeader> result = new ArrayList<MTSymbolHeader>();
            List<ValueMap> valueMaps = service(SymbolService.class).getSymbolHeaders(idList);
            for(ValueMap map : valueMaps) {
                SymbolCacheKey id
                        = SymbolCacheKey.keyFromValues(
                                map.getLong("id"),
                                map.getString("uuid"),
                                SymbolCacheKey.workspaceUUIDFrom(getStore()));
                MTSymbolImpl symbol;
                synchronized(symbolCache) {
                    symbol = getCached(id);
                    if(symbol == null) {
                        symbol = new MTSymbolImpl(getStore(), map);
                        symbolCache.put(id, new WeakReference(symbol, refQueue));
                    } else {
                        updateSymbol(symbol, map);
                    }
                }
                result.add(symbol);
            }
            return  result;
        } catch(AccessDeniedException t) {
            throw new MTAccessException(
                    "Error loading symbol headers:", t);
        } catch(ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Returns the first symbol found for the ID, or null when the service returns none.
     */
    @Override
    public MTSymbol findSymbol(long id) throws MTAccessException {
        List<MTSymbol> result = findSymbols(idList(id));
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Same cache-reuse pattern as findSymbolHeaders but with full symbol data; the length of the
     * result follows the service's answer, not idList.
     */
    @Override
    public List<MTSymbol> findSymbols(List<Long> idList) throws MTAccessException {
        try {
            List<MTSymbol> result = new ArrayList<MTSymbol>();
            List<ValueMap> valueMaps = service(SymbolService.class).getSymbols(idList);
            for(ValueMap map : valueMaps) {
                SymbolCacheKey id
                        = SymbolCacheKey.keyFromValues(
                                map.getLong("id"),
                                map.getString("uuid"),
                                SymbolCacheKey.workspaceUUIDFrom(getStore()));
                MTSymbolImpl symbol;
                synchronized(symbolCache) {
                    symbol = getCached(id);
                    if(symbol == null) {
                        symbol = new MTSymbolImpl(getStore(), map);
                        symbolCache.put(id, new WeakReference(symbol, refQueue));
                    } else {
                        updateSymbol(symbol, map);
                    }
                }
                result.add(symbol);
            }
            return  result;
        } catch(AccessDeniedException t) {
            throw new MTAccessException(
                    "Error loading symbols:", t);
        } catch(ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Loads entity properties for the current workspace. Servers from version 5.1.13 embed symbol
     * and model data in each record; for older servers the referenced symbols and models are first
     * fetched in two bulk calls and then looked up by ID.
     */
    @Override
    public List<MTEntityProperty> findEntityProperties(List<Long> idList) {
        List<ValueMap> vmList
                = service(PluginDataService.class).getEntityProperties(
                        getStore().getCurrentWorkspace().getID(),
                        idList);
        boolean containsUsages = this.isServerVersionAtLeast(5, 1, 13);
        List<MTEntityProperty> properties = new ArrayList<>();
        // Distinct non-null IDs, so two properties on symbol 7 lead to a single lookup of 7.
        List<Long> symbolIds = vmList.stream()
                .map(vm -> vm.getLong("symbolID"))
                .filter(id -> id != null)
                .distinct()
                .collect(Collectors.toList());
        Map<Long, MTSymbol> symbolMap = null;
        if(!containsUsages) {
            symbolMap = (Map) getStore().getSymbolStore().findSymbols(symbolIds).stream()
                    .collect(Collectors.toMap(MTHistoryEnabled::getID, s -> s));
        }
        Map<Long, MTModel> modelMap = null;
        if(!containsUsages) {
            // Model IDs are the keys of each record's usages map, merged across all records.
            List<Long> modelIds = vmList.stream()
                    .map(vm -> (Map<Long, ?>) vm.getMap("usages"))
                    .filter(map -> map != null)
                    .flatMap(map -> map.keySet().stream())
                    .distinct()
                    .collect(Collectors.toList());
            modelMap = (Map) getStore().getModelStore().findModels(modelIds).stream()
                    .collect(Collectors.toMap(MTHistoryEnabled::getID, m -> m));
        }
        for(ValueMap vm : vmList) {
            Long id = vm.getLong("id");
            String providerId = vm.getString("pluginUUID");
            String dataKey = vm.getString("key");
            // Every record must carry the key "entityProperty"; any other key aborts the whole
            // call with IllegalStateException.
            if(!"entityProperty".equals(dataKey))
                throw new IllegalStateException("Id " + id + " is not an entity property!");
            // The property loads its fields from a plugin data wrapper built over the record.
            EntityProperty p = new EntityProperty(getStore(), null);
            p.load(new MTPluginDataImpl(getStore(), providerId, vm));
            MTSymbol symbol
                    = containsUsages
                    ? new MTSymbolImpl(getStore(), vm.getValueMap("symbolData"))
                    : symbolMap.get(vm.getLong("symbolID"));
            // An InfoEntity exists only when the record has entityData.
            Optional<InfoEntity> entity
                    = Optional.ofNullable(vm.getValueMap("entityData"))
                    .map(dataMap -> new MTPluginDataImpl(getStore(), InfoDataProvider.PROVIDER_UUID.toString(), dataMap))
                    .map(data -> new InfoEntity(getStore(), symbol, data));
            List<MTModel> usages = new ArrayList<>();
            MTModel homeModel = null;
            Map<Long, Boolean> usageMap = vm.getMap("usages");
            Map<Long, ValueMap> usageDataMap = vm.getMap("modelData");
            if(usageMap != null) {
                for(Map.Entry<Long, Boolean> entry : usageMap.entrySet()) {
                    // On newer servers models are built from modelData; on older ones they come
                    // from the bulk-loaded map, and IDs not found there are skipped.
                    MTModel model
                            = containsUsages
                            ? new MTModelImpl(getStore(), usageDataMap.get(entry.getKey()))
                            : modelMap.get(entry.getKey());
                    if(model != null) {
                        usages.add(model);
                        // A true value marks the home model; if several are true the last one
                        // iterated wins, and with none homeModel stays null.
                        if(entry.getValue())
                            homeModel = model;
                    }
                }
                // Sort by title
                Collections.sort(usages, (a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()));
            }
            properties.add(new MTEntityPropertyImpl(getStore(), p, entity, symbol, usages, homeModel));
        }
        return properties;
    }

    /**
     * Re-keys a cached symbol after its identity changed: the entry under the old key is removed
     * and the symbol is stored under a key built from its current values. Nothing happens if the
     * symbol is not cached or was already collected.
     */
    @Override
    public void idChanged(SymbolCacheKey oldCacheKey) {
        synchronized(symbolCache) {
            MTSymbolImpl symbol = getCached(oldCacheKey);
            if(symbol != null) {
                symbolCache.remove(oldCacheKey);
                SymbolCacheKey cacheKey = SymbolCacheKey.keyFromSymbol(symbol, SymbolCacheKey.workspaceUUIDFrom(getStore()));
                symbolCache.put(cacheKey, new WeakReference(symbol, refQueue));
            }
        }
    }

    @Override
    public void addWeakOwnerChangeListener(MTVertexImpl vertex) {
        // The shared queue lets the cleanup task drop this registration once the vertex is
        // collected.
        ownerChangeListeners.add(new WeakReference(vertex, refQueue));
    }
    
    /**
     * Returns log entries in service order for the given symbol UUID in the current repository,
     * wrapping access and connection failures the same way as the find methods.
     */
    public List<MTRevisionLogEntry> findRevisionLogEntries(String symbolUUID) {
        try {
            List<MTRevisionLogEntry> result = new ArrayList<MTRevisionLogEntry>();
            List<ValueMap> vmList
                    = service(RevisionService.class).getAllLogEntriesForSymbol(
                            getStore().getCurrentRepository().getID(), symbolUUID);
            for(ValueMap vm : vmList)
                result.add(new MTRevisionLogEntryImpl(getStore(), vm));
            return result;
        } catch(AccessDeniedException t) {
            throw new MTAccessException(
                    "Error loading revision log:", t);
        } catch(ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Groups attributes of the given types by symbol. With no types the result is an empty map;
     * otherwise every symbol is a key, with an empty list when it has no matching attributes.
     */
    public Map<MTSymbol, List<MTAttribute>> findAttributes(
            Collection<MTSymbol> symbols,
            Collection<? extends MTAttributeTypeHeader> types) {
        if(types.isEmpty())
            return new HashMap<>();
        try {
            Map<MTSymbol, List<MTAttribute>> result = new HashMap<>();
            symbols.forEach(s -> result.put(s, new ArrayList<>()));
            // Symbol IDs must be unique, since toMap throws IllegalStateException on a duplicate
            // key; each description is later attached to its symbol through this map.
            Map<Long, MTSymbol> symbolMap   // Needed later.
                    = symbols.stream().collect(Collectors.toMap(MTHistoryEnabled::getID, s -> s));
            List<Long> symbolIdList = symbols.stream()
                    .map(MTHistoryEnabled::getID)
                    .collect(Collectors.toList());
            Map<Long, List<Long>> attrIdMap // Maps symbol IDs to attribute IDs.
                    = service(DescriptionService.class).getDescriptionIDsForSymbolsByType(
                            symbolIdList,
                            types.stream()
                                    .map(MTNamedObject::getID)
                                    .collect(Collectors.toList()));
            // Attribute IDs flattened and deduplicated across all symbols.
            List<Long> attrIdList = attrIdMap.values().stream()
                    .flatMap(list -> list.stream())
                    .distinct()
                    .collect(Collectors.toList());
            List<Long> subset;
            // The loop ends when the helper returns an empty list, so it relies on
            // removeFirstNElements taking elements out of attrIdList.
            while((subset = removeFirstNElements(attrIdList, 500)).size() > 0) { // Load in batches of 500.
                for(ValueMap vm : service(DescriptionService.class).getDescriptions(subset)) {
                    MTSymbol symbol = symbolMap.get(vm.getLong("symbolId"));
                    // The cast requires every symbol passed in to be an MTSymbolImpl.
                    result.get(symbol).add(
                            new MTSymbolAttributeImpl(getStore(), vm, (MTSymbolImpl) symbol));
                }
            }
            return result;
        } catch(ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }
    
    /**
     * Drops all cached symbols and owner-change registrations; their references may still be
     * enqueued later, which the cleanup task handles as no-ops.
     */
    void clearCache() {
        symbolCache.clear();
        ownerChangeListeners.clear();
    }

    /**
     * Returns null both when no entry exists and when the entry's symbol was collected but its
     * stale reference is not yet removed.
     */
    private MTSymbolImpl getCached(SymbolCacheKey cacheKey) {
        WeakReference<MTSymbolImpl> weakRef = symbolCache.get(cacheKey);
        if(weakRef == null)
            return null;
        return weakRef.get();
    }

    /**
     * Keeps the cached instance and hands the new value map to it instead of creating another
     * object.
     */
    private void updateSymbol(MTSymbolImpl symbol, ValueMap valueMap) {
        symbol.updateLastKnowState(valueMap);
    }
}
