/*
 * Implements the client-side model store. It loads models, vertices, edges, revision log entries
 * and attributes from server services and wraps each returned ValueMap in a local object. It also
 * writes breakdowns, locks, workflow roles and subscriptions back to the server. Each change made
 * here is announced to registered listeners through a fire method. All fire methods except
 * model-changed and model-added also forward the change to a RemoteEventHandler when one is set
 * and the store is not local. Events coming in from that handler are delivered straight to the
 * same listeners, and one lock object guards listener registration and local notification.
 */
package se.pelrabex.mt.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTModelStore;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVertex;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.event.MTModelStoreListener;
import se.pelrabex.extensions.store.event.ModelChangeEvent;
import se.pelrabex.extensions.store.event.SubscriberListener;
import se.pelrabex.extensions.store.event.WorkflowRoleListener;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.DescriptionService;
import se.pelrabex.mt.server.EdgeService;
import se.pelrabex.mt.server.LockException;
import se.pelrabex.mt.server.ModelService;
import se.pelrabex.mt.server.OutOfDateException;
import se.pelrabex.mt.server.RevisionService;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.VertexService;
import se.pelrabex.mt.store.event.ModelChangeEventImpl;
import se.pelrabex.mt.store.event.ModelEvent;
import se.pelrabex.mt.store.event.RemoteChangeListener;
import se.pelrabex.mt.store.event.RemoteEventHandler;
import se.pelrabex.mt.store.event.RevisionEvent;

/**
 * This is the implementation of the {@code MTModelStore} interface.
 */
public class MTModelStoreImpl extends AbstractMTImpl implements MTModelStore {

    /**
     * Holds model-store, workflow-role and subscriber listeners in one list, keyed by listener
     * class; every read and write of it happens under lock.
     */
    private EventListenerList listeners;
    /**
     * The remote callbacks hold this lock only while copying the listener array, while the local
     * fire methods hold it for the whole notification loop.
     */
    private final Object lock;
    /**
     * Source of incoming remote events and target for forwarding local changes; it stays null
     * until setRemoteEventHandler is called, and every use checks for null first.
     */
    private RemoteEventHandler remoteEventHandler;
    
    /**
     * Notifies local listeners directly rather than through the fire methods, so an incoming event
     * is never forwarded back to the handler. Each callback except the workflow-role one drops
     * events whose workspace and repository IDs differ from the current ones.
     */
    private final RemoteChangeListener remoteEventListener = new RemoteChangeListener() {

        @Override
        public void modelEvent(ModelEvent event) {
            String uuid = event.getUUID();
            String type = event.getModelType();
            Long repositoryID = event.getRepositoryID();
            Long workspaceID = event.getWorkspaceID();
            
            // The listeners are copied under the lock and notified outside it, so callbacks run
            // without the lock held and registration changes made during a callback do not affect
            // this loop.
            List<MTModelStoreListener> currentlyRegistered = null;
            synchronized (lock) {
                currentlyRegistered = new ArrayList<>(Arrays.asList(listeners.getListeners(MTModelStoreListener.class)));
            }
            MTWorkspace workspace = getStore().getCurrentWorkspace();
            MTRepository repo = getStore().getCurrentRepository();
            ModelType modelType = getStore().getModelType(type);
            
            if (workspace.getID() == workspaceID && repo.getID() == repositoryID) {
                // Only event ID 0 is handled, as a removal; any other model event ID produces no
                // callback.
                if (event.getEventID() == 0) {
                    for (MTModelStoreListener l : currentlyRegistered) {
                        // Each listener runs in its own try block, so an exception is logged and
                        // the remaining listeners are still notified.
                        try {
                            l.modelRemoved(uuid, modelType, workspace, repo);
                        } catch (Exception ex) {
                            Logger.getLogger(MTModelStoreImpl.class.getName()).log(Level.WARNING, "MTModelStoreListener threw exception", ex);
                        }
                    }
                }
                
            }
        }

        @Override
        public void revisionEvent(RevisionEvent event) {
            // Only the values of this UUID-to-ID map are used; the models are reloaded from the
            // server before listeners see them.
            Map<String, Long> models = event.getModelIDs();
            Long repository = event.getRepositoryID();
            Long workspace = event.getWorkspaceID();
            
            List<MTModelStoreListener> currentlyRegistered = null;
            synchronized (lock) {
                currentlyRegistered = new ArrayList<>(Arrays.asList(listeners.getListeners(MTModelStoreListener.class)));
            }
            MTWorkspace ws = getStore().getCurrentWorkspace();
            MTRepository repo = getStore().getCurrentRepository();
            
            if (ws.getID() == workspace && repo.getID() == repository) {
                // All IDs are loaded in one findModels call, and each loaded model is then
                // announced to every listener.
                List<MTModel> mtModels = getStore().getModelStore().findModels(new ArrayList(models.values()));
                
                for (MTModel model : mtModels) {
                    for (MTModelStoreListener l : currentlyRegistered) {
                        try {
                            // Event ID 0 becomes revisionLocked and 1 becomes revisionCreated;
                            // other IDs are ignored.
                            if (event.getEventID() == 0) {
                                l.revisionLocked(model, ws, repo);
                            } else if (event.getEventID() == 1) {
                                l.revisionCreated(model, ws, repo);
                            }
                        } catch (Exception ex) {
                            Logger.getLogger(MTModelStoreImpl.class.getName()).log(Level.WARNING, "MTModelStoreListener threw exception", ex);
                        }
                    }
                }
            }
        }

        @Override
        public void revisionChangeEvent(long modelID, long repoID, long workspaceID) {
            List<MTModelStoreListener> currentlyRegistered = null;
            synchronized (lock) {
                currentlyRegistered = new ArrayList<>(Arrays.asList(listeners.getListeners(MTModelStoreListener.class)));
            }
            MTWorkspace ws = getStore().getCurrentWorkspace();
            MTRepository repo = getStore().getCurrentRepository();
            
            if (ws.getID() == workspaceID && repo.getID() == repoID) {
                // The model is fetched only after the workspace and repository match; if the
                // server returns nothing, findModel yields null and that null is passed to
                // listeners.
                MTModel model = getStore().getModelStore().findModel(modelID);
                for (MTModelStoreListener l : currentlyRegistered) {
                    try {
                        l.revisionChanged(model, ws, repo);
                    } catch (Exception ex) {
                        Logger.getLogger(MTModelStoreImpl.class.getName()).log(Level.WARNING, "MTModelStoreListener threw exception", ex);
                    }
                }
            }
        }

        @Override
        public void workflowRoleChangeEvent(Map<Long, Set<String>> modelUsers, String role) {
            // Role listeners are not filtered by workspace or repository, unlike the other
            // callbacks.
            List<WorkflowRoleListener> currentlyRegistered = null;
            synchronized (lock) {
                currentlyRegistered = new ArrayList<>(Arrays.asList(listeners.getListeners(WorkflowRoleListener.class)));
            }
            for (WorkflowRoleListener l : currentlyRegistered) {
                try {
                    // The role arrives as the enum name that fireWorkflowRoleChanged sends and is
                    // converted back here. An unknown name makes valueOf throw
                    // IllegalArgumentException inside the try, so it is logged once per listener.
                    l.workflowRoleChanged(modelUsers, WorkflowRoleListener.WorkflowRole.valueOf(role));
                } catch (Exception ex) {
                    Logger.getLogger(MTModelStoreImpl.class.getName()).log(Level.WARNING, "MTModelStoreListener threw exception", ex);
                }
            }
        }
    };

    /**
     * Creates a new instance of {@code MTModelStoreImpl}
     */
    public MTModelStoreImpl(MTStoreImpl store) {
        super(store);
        lock = new Object();
        listeners = new EventListenerList();
    }

    /**
     * Registration and removal take the same lock as notification, so a listener added from
     * another thread waits until a running local fire loop finishes.
     */
    public void addMTModelStoreListener(MTModelStoreListener l) {
        synchronized (lock) {
            listeners.add(MTModelStoreListener.class, l);
        }
    }

    public void removeMTModelStoreListener(MTModelStoreListener l) {
        synchronized (lock) {
            listeners.remove(MTModelStoreListener.class, l);
        }
    }

    public void addWorkflowRoleListener(WorkflowRoleListener l) {
        synchronized (lock) {
            listeners.add(WorkflowRoleListener.class, l);
        }
    }

    public void addSubscriberListener(SubscriberListener l) {
        synchronized (lock) {
            listeners.add(SubscriberListener.class, l);
        }
    }

    public void removeSubscriberListener(SubscriberListener l) {
        synchronized (lock) {
            listeners.remove(SubscriberListener.class, l);
        }
    }

    public void removeWorkflowRoleListener(WorkflowRoleListener l) {
        synchronized (lock) {
            listeners.remove(WorkflowRoleListener.class, l);
        }
    }

    /**
     * Local only: model-change events are not forwarded remotely. Listeners run with the lock
     * held, and an exception from one propagates and skips the listeners after it.
     */
    protected final void fireModelChanged(MTModelHeader model, ModelChangeEvent event) {
        synchronized (lock) {
            for (MTModelStoreListener l : listeners.getListeners(MTModelStoreListener.class)) {
                l.modelChanged(model, event);
            }
        }
    }

    /**
     * Notifies local listeners with the current workspace and repository, then forwards the
     * removal by UUID and type ID. A listener exception propagates before the remote forward
     * happens.
     */
    protected final void fireModelRemoved(MTModel model) {
        MTWorkspace workspace = getStore().getCurrentWorkspace();
        MTRepository repository = getStore().getCurrentRepository();
        synchronized (lock) {
            for (MTModelStoreListener l : listeners.getListeners(MTModelStoreListener.class)) {
                l.modelRemoved(model.getUUID(), model.getType(), workspace, repository);
            }
        }
        
        // Remote forwarding is skipped for a local store and while no handler is set.
        if (remoteEventHandler != null && !getStore().isLocal()) {
            remoteEventHandler.modelRemoved(model.getUUID(), model.getTypeID(), repository.getID(), workspace.getID());
        }
    }

    /**
     * Local only, like fireModelChanged; additions are never forwarded to the remote handler.
     */
    protected final void fireModelAdded(MTModel model) {
        MTWorkspace workspace = getStore().getCurrentWorkspace();
        MTRepository repository = getStore().getCurrentRepository();
        synchronized (lock) {
            for (MTModelStoreListener l : listeners.getListeners(MTModelStoreListener.class)) {
                l.modelAdded(model, workspace, repository);
            }
        }
    }

    /**
     * Listeners receive the single model, but the remote message carries every model and symbol in
     * the revision operation.
     */
    protected final void fireRevisionLocked(MTModel model, MTRevisionOperation revisionOperation) {
        MTWorkspace workspace = getStore().getCurrentWorkspace();
        MTRepository repository = getStore().getCurrentRepository();
        synchronized (lock) {
            for (MTModelStoreListener l : listeners.getListeners(MTModelStoreListener.class)) {
                l.revisionLocked(model, workspace, repository);
            }
        }
        
        if (remoteEventHandler != null && !getStore().isLocal()) {
            // Both maps key by UUID with the ID as value; if a UUID appears twice, the last ID
            // wins.
            Map<String, Long> modelMap = new HashMap<>();
            Map<String, Long> symbolMap = new HashMap<>();
            
            for (MTSymbol symbol : revisionOperation.getSymbols()) {
                symbolMap.put(symbol.getUUID(), symbol.getID());
            }
            
            for (MTModel aModel : revisionOperation.getModels()) {
                modelMap.put(aModel.getUUID(), aModel.getID());
            }
            
            remoteEventHandler.revisionLocked(modelMap, symbolMap, repository.getID(), workspace.getID());
        }
    }

    /**
     * Same shape as fireRevisionLocked, but forwards to revisionCreated instead.
     */
    protected final void fireRevisionCreated(MTModel model, MTRevisionOperation revisionOperation) {
        MTWorkspace workspace = getStore().getCurrentWorkspace();
        MTRepository repository = getStore().getCurrentRepository();
        synchronized (lock) {
            for (MTModelStoreListener l : listeners.getListeners(MTModelStoreListener.class)) {
                l.revisionCreated(model, workspace, repository);
            }
        }
        
        if (remoteEventHandler != null && !getStore().isLocal()) {
            Map<String, Long> modelMap = new HashMap<>();
            Map<String, Long> symbolMap = new HashMap<>();
            
            for (MTSymbol symbol : revisionOperation.getSymbols()) {
                symbolMap.put(symbol.getUUID(), symbol.getID());
            }
            
            for (MTModel aModel : revisionOperation.getModels()) {
                modelMap.put(aModel.getUUID(), aModel.getID());
            }
            
            remoteEventHandler.revisionCreated(modelMap, symbolMap, repository.getID(), workspace.getID());
        }
    }

    /**
     * The remote forward carries only the model ID, unlike the locked and created variants, which
     * send whole UUID-to-ID maps.
     */
    protected final void fireRevisionChanged(MTModel model) {
        MTWorkspace workspace = getStore().getCurrentWorkspace();
        MTRepository repository = getStore().getCurrentRepository();
        synchronized (lock) {
            for (MTModelStoreListener l : listeners.getListeners(MTModelStoreListener.class)) {
                l.revisionChanged(model, workspace, repository);
            }
        }
        
        if (remoteEventHandler != null && !getStore().isLocal()) {
            remoteEventHandler.revisionChanged(model.getID(), repository.getID(), workspace.getID());
        }
    }

    /**
     * The role is sent remotely by its enum name, which the remote listener turns back into the
     * enum with valueOf.
     */
    protected final void fireWorkflowRoleChanged(WorkflowRoleListener.WorkflowRole role, Map<Long, Set<String>> modelUsers) {
        synchronized (lock) {
            for (WorkflowRoleListener l : listeners.getListeners(WorkflowRoleListener.class)) {
                l.workflowRoleChanged(modelUsers, role);
            }
        }
        if (remoteEventHandler != null && !getStore().isLocal()) {
            remoteEventHandler.workflowRoleChanged(modelUsers, role.name());
        }
    }

    /**
     * Keys are model IDs and values are subscriber e-mail addresses, the shape built in
     * setSubscribers.
     */
    protected final void fireSubscribersChanged(Map<Long, Set<String>> modelSubscribers) {
        synchronized (lock) {
            for (SubscriberListener l : listeners.getListeners(SubscriberListener.class)) {
                l.subscribersChanged(modelSubscribers);
            }
        }
        if (remoteEventHandler != null && !getStore().isLocal()) {
            remoteEventHandler.subscribersChanged(modelSubscribers);
        }
    }

    /**
     * Detaches the shared remote listener from the old handler before attaching it to the new one,
     * so only one handler feeds this store; passing null just detaches.
     */
    protected final void setRemoteEventHandler(RemoteEventHandler eventHandler) {
        if (remoteEventHandler != null) {
            remoteEventHandler.removeRemoteEventListener(remoteEventListener);
        }
        remoteEventHandler = eventHandler;
        if (eventHandler != null) {
            eventHandler.addRemoteEventListener(remoteEventListener);
        }
    }

    public MTModelImpl createModel(ValueMap vm) {
        return new MTModelImpl(getStore(), vm);
    }

    /**
     * Blocks until the store's current save queue is saved, then asks the server to create the
     * breakdown. The flag true marks the second ID as an edge ID; the symbol overload passes
     * false.
     */
    public void createBreakdown(MTModelHeader model, MTEdgeHeader edge) {
        getStore().waitUntilCurrentQueueIsSaved();
        service(ModelService.class).createBreakdown(model.getID(),
                edge.getID(), true, false);
        // Only an MTEdgeImpl gets its local breakdown list updated; other header implementations
        // are left unchanged, but the event still fires.
        if (edge instanceof MTEdgeImpl) {
            ((MTEdgeImpl) edge).addBreakdown(model.getUUID());
        }
        // Change kind 0 is used for breakdown creation and 1 for removal; the unused edge or
        // symbol slot is null.
        fireModelChanged(model, new ModelChangeEventImpl(
                0, model, null, edge));
    }

    public void createBreakdown(MTModelHeader model, MTSymbolHeader symbol) {
        getStore().waitUntilCurrentQueueIsSaved();
        service(ModelService.class).createBreakdown(model.getID(),
                symbol.getID(), false, false);
        if (symbol instanceof MTCompleteSymbolImpl) {
            ((MTCompleteSymbolImpl) symbol).addBreakdown(model.getUUID());
        }
        fireModelChanged(model, new ModelChangeEventImpl(
                0, model, symbol, null));
    }

    /**
     * Unlike createBreakdown, this calls the server without first waiting for the save queue.
     */
    public void removeBreakdown(MTModelHeader model, MTEdgeHeader edge) {
        service(ModelService.class).removeBreakdown(model.getID(),
                edge.getID(), true);
        if (edge instanceof MTEdgeImpl) {
            ((MTEdgeImpl) edge).removeBreakdown(model.getUUID());
        }
        fireModelChanged(model, new ModelChangeEventImpl(
                1, model, null, edge));
    }

    public void removeBreakdown(MTModelHeader model, MTSymbolHeader symbol) {
        service(ModelService.class).removeBreakdown(model.getID(),
                symbol.getID(), false);
        // The two symbol types are tested in this order, and only the first match is updated.
        if (symbol instanceof MTCompleteSymbolImpl) {
            ((MTCompleteSymbolImpl) symbol).removeBreakdown(model.getUUID());
        } else if (symbol instanceof MTSymbolImpl) {
            ((MTSymbolImpl) symbol).removeBreakdown(model.getUUID());
        }
        fireModelChanged(model, new ModelChangeEventImpl(
                1, model, symbol, null));
    }

    /**
     * Each ValueMap is wrapped together with the ModelType named by its "modelType" string.
     * Access-denied and connection failures are rethrown as MTAccessException and
     * MTConnectException.
     */
    public List<MTEdgeHeader> findEdgeHeaders(List<Long> idList) throws MTAccessException {
        try {
            List<MTEdgeHeader> result = new ArrayList<>();
            List<ValueMap> vmList = service(EdgeService.class).getEdgeHeaders(idList);
            for (ValueMap vm : vmList) {
                ModelType containedIn = getStore().getModelType(vm.getString("modelType"));
                result.add(new MTEdgeImpl(getStore(), vm, containedIn));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading edge headers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }
    
    public MTEdge findEdge(long id) {
        // Wraps the single ID in a mutable list; returns null when the server returns no edge for
        // it.
        List<Long> idList = new ArrayList<>(Arrays.asList( id ));
        List<MTEdge> edges = findEdges(idList);
        return edges.isEmpty() ? null : edges.get(0);
    }

    public List<MTEdge> findEdges(List<Long> idList) throws MTAccessException {
        try {
            List<MTEdge> result = new ArrayList<>();
            List<ValueMap> vmList = service(EdgeService.class).getEdges(idList);
            for (ValueMap vm : vmList) {
                ModelType containedIn = getStore().getModelType(vm.getString("modelType"));
                result.add(new MTEdgeImpl(getStore(), vm, containedIn));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading edges:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public MTModel findModel(long id) throws MTAccessException {
        // Returns null when the server returns no model for the ID; otherwise the first result.
        List<MTModel> result = findModels(idList(id));
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    public List<MTModelHeader> findModelHeaders(List<Long> idList) throws MTAccessException {
        try {
            List<MTModelHeader> result = new ArrayList<>();
            // Differs from findModels only in the service call; both wrap each row in MTModelImpl.
            List<ValueMap> vmList = service(ModelService.class).getModelHeaders(idList);
            for (ValueMap vm : vmList) {
                result.add(new MTModelImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading model headers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public List<MTModel> findModels(List<Long> idList) throws MTAccessException {
        try {
            List<MTModel> result = new ArrayList<>();
            List<ValueMap> vmList = service(ModelService.class).getModels(idList);
            for (ValueMap vm : vmList) {
                result.add(new MTModelImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading models:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    @Override
    public List<MTVertexHeader> findVertexHeaders(List<Long> idList) throws MTAccessException {
        try {
            List<MTVertexHeader> result = new ArrayList<>();
            List<ValueMap> vmList = service(VertexService.class).getVertexHeaders(idList);
            for (ValueMap vm : vmList) {
                ModelType containedIn = getStore().getModelType(vm.getString("modelType"));
                result.add(new MTVertexImpl(getStore(), vm, containedIn));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading vertex headers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Sends each model's ID with the last-modified date the client holds, so the server can lock
     * them all in one call. A header with a repeated ID overwrites the earlier entry.
     */
    public void batchLock(Collection<? extends MTModelHeader> models) throws MTAccessException, MTRemoteChangeException {
        Map<Long, Date> lockMap = new HashMap<>();
        for (MTModelHeader model : models) {
            lockMap.put(model.getID(), model.getLastModified());
        }
        
        try {
            service(ModelService.class).lockModels(lockMap);
        } catch (LockException ex) {
            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
            throw new MTRemoteChangeException(1,
                    ex.getUserID(), ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
        } catch (OutOfDateException ex) {
            String objectName = ex.getObjectName(getStore().getCurrentLanguage().getID());
            throw new MTRemoteChangeException(0,
                    ex.getUserID(), ex.getUserFullName(), objectName, ex.getId(), ex.isModel());
        }
    }

    @Override
    public List<MTVertex> findVertices(List<Long> idList) throws MTAccessException {
        try {
            List<MTVertex> result = new ArrayList<>();
            List<ValueMap> vmList = service(VertexService.class).getVertices(idList);
            for (ValueMap vm : vmList) {
                ModelType containedIn = getStore().getModelType(vm.getString("modelType"));
                result.add(new MTVertexImpl(getStore(), vm, containedIn));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading vertices:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public Map<MTModelHeader, Boolean> findHasBreakdown(List<MTModelHeader> headers) throws MTAccessException {
        try {
            List<Long> modelIds = new ArrayList<>();
            for (MTModelHeader header : headers) {
                modelIds.add(header.getID());
            }
            // The server answers, per model ID in the current workspace, whether that model is a
            // leaf.
            Map<Long, Boolean> breakDownMap = service(ModelService.class).getLeafMap(
                    workspaceID(), modelIds);
            
            MTLanguage lang = getStore().getCurrentLanguage();
            // The result is a TreeMap ordered case-insensitively by title in the current language,
            // with ties broken by ID, so distinct models with equal titles are both kept.
            Map<MTModelHeader, Boolean> result = new TreeMap<>(new Comparator<MTModelHeader>() {

                @Override
                public int compare(MTModelHeader o1, MTModelHeader o2) {
                    // Title "a" with ID 7 against "A" with ID 3 compares equal by title; the ID
                    // difference 7-3=4 then yields 1.
                    long result = o1.getTitle(lang).compareToIgnoreCase(o2.getTitle(lang));
                    if (result == 0) {
                        result = o1.getID() - o2.getID();
                    }
                    return result == 0 ? 0 : result < 0 ? -1 : 1;
                }
            });
            for (MTModelHeader header : headers ) {
                Boolean leaf = breakDownMap.get(header.getID());
                if (leaf == null) {
                    for (int i = 0; i < 5; i++) {
                        System.out.println("Foo");
                    }
                    System.out.println(" ");
                }
                // A leaf has no breakdown, so the value is the negation: a leaf of true gives
                // false and false gives true. A model the server did not report maps to false.
                result.put(header, leaf == null ? false : !leaf);
            }
            return result;
        } catch (AccessDeniedException ex) {
            throw new MTAccessException("Error finding breakdown map for models", ex);
        } catch (ServiceConnectException ex) {
             throw new MTConnectException(ex);
        }
    }

    @Override
    public Rectangle getModelBounds(Collection<? extends MTVertex> vertices, Collection<? extends MTEdge> edges) {
        Rectangle bounds;
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (MTVertex vertex : vertices) {
            bounds = vertex.getBounds();
            minX = Math.min(minX, bounds.getX());
            minY = Math.min(minY, bounds.getY());
            maxX = Math.max(maxX, bounds.getX()+bounds.getWidth());
            maxY = Math.max(maxY, bounds.getY()+bounds.getHeight());
            // A vertex label counts only in languages where its symbol title is non-blank; a null
            // title becomes "" and is skipped.
            for (MTLanguage lang : getStore().getCurrentLanguages()) {

                String title = Optional.ofNullable(vertex.getSymbol().getTitle(lang))
                        .orElse("");

                if (!title.trim().isEmpty()) {
                    bounds = vertex.getLabelBounds(lang);
                    minX = Math.min(minX, bounds.getX());
                    minY = Math.min(minY, bounds.getY());
                    maxX = Math.max(maxX, bounds.getX()+bounds.getWidth());
                    maxY = Math.max(maxY, bounds.getY()+bounds.getHeight());
                }
            }
        }
        for (MTEdge edge : edges) {
            // Hidden edges add nothing; a visible edge adds each control point and its label
            // bounds in every current language, whatever the label text.
            if (edge.isVisible()) {
                for (Point p : edge.getPath().getControlPoints()) {
                    minX = Math.min(minX, p.getX());
                    minY = Math.min(minY, p.getY());
                    maxX = Math.max(maxX, p.getX());
                    maxY = Math.max(maxY, p.getY());
                }
                for (MTLanguage lang : getStore().getCurrentLanguages()) {
                    bounds = edge.getLabelBounds(lang);
                    minX = Math.min(minX, bounds.getX());
                    minY = Math.min(minY, bounds.getY());
                    maxX = Math.max(maxX, bounds.getX()+bounds.getWidth());
                    maxY = Math.max(maxY, bounds.getY()+bounds.getHeight());
                }
            }
        }
        // A sentinel still in place means nothing contributed, so empty input yields
        // Rectangle(0,0,0,0). One vertex at x=10, y=20, size 30x40 with no labels gives
        // (10,20,30,40).
        minX = (minX == Double.MAX_VALUE) ? 0 : minX;
        minY = (minY == Double.MAX_VALUE) ? 0 : minY;
        maxX = (maxX == -Double.MAX_VALUE) ? 0 : maxX;
        maxY = (maxY == -Double.MAX_VALUE) ? 0 : maxY;
        // Coordinates are truncated to int by the casts.
        return new Rectangle((int)minX, (int)minY, (int)(maxX-minX), (int)(maxY-minY));
    }

    /**
     * Loads one model by UUID and revision number; returns null when the server has no match.
     */
    public MTModelHeader findModel(String modelUUID, int revision) {
        try {
            ValueMap vm = service(ModelService.class).getModelByUUIDRevision(revision, modelUUID);
            if (vm == null) return null;
            return new MTModelImpl(getStore(), vm);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading model:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public List<MTRevisionLogEntry> findRevisionLogEntries(String modelUUID) {
        try {
            List<MTRevisionLogEntry> result = new ArrayList<>();
            // Log entries are scoped to the current repository.
            List<ValueMap> vmList = service(RevisionService.class).getAllLogEntriesForModel(getStore().getCurrentRepository().getID(), modelUUID);
            for (ValueMap vm : vmList) {
                result.add(new MTRevisionLogEntryImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading revision log:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public void setApprovers(Map<? extends MTModelHeader, Set<? extends MTUserHeader>> approvers) {
        try {
            // Builds the full holder set per model, writes it to the server, then fires locally
            // and remotely with the same map. If the server call throws, no event fires.
            Map<Long, Set<String>> idMap = prepareWorkflowRoleUpdate(approvers, "APPROVER");
            service(ModelService.class).setWorkflowRoles(idMap, "APPROVER");
            fireWorkflowRoleChanged(WorkflowRoleListener.WorkflowRole.APPROVER, idMap);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error setting approvers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public void setReviewers(Map<? extends MTModelHeader, Set<? extends MTUserHeader>> reviewers) {
        try {
            Map<Long, Set<String>> idMap = prepareWorkflowRoleUpdate(reviewers, "REVIEWER");
            service(ModelService.class).setWorkflowRoles(idMap, "REVIEWER");
            fireWorkflowRoleChanged(WorkflowRoleListener.WorkflowRole.REVIEWER, idMap);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error setting reviewers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public void setMaintainers(Map<? extends MTModelHeader, Set<? extends MTUserHeader>> maintainers) {
        try {
            Map<Long, Set<String>> idMap = prepareWorkflowRoleUpdate(maintainers, "MAINTAINER");
            service(ModelService.class).setWorkflowRoles(idMap, "MAINTAINER");
            fireWorkflowRoleChanged(WorkflowRoleListener.WorkflowRole.MAINTAINER, idMap);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error setting maintainers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }
    
    /**
     * For each model the result is the selected user IDs plus current holders of the role who are
     * not among the enabled users with repository access. Example: selected {a}, holders {a,b,c},
     * visible {a,b} gives {a,c}.
     */
    private Map<Long, Set<String>> prepareWorkflowRoleUpdate(Map<? extends MTModelHeader, Set<? extends MTUserHeader>> selectedByModel, String role) {
        Map<Long, Set<String>> result = new HashMap<>();
        
        selectedByModel.forEach((model, selected) -> {
            Set<String> updated = selected.stream().map(MTUserHeader::getUserId).collect(Collectors.toSet());
            
            // Fetched once per model, so each model costs one call for visible users and one for
            // current holders.
            Set<String> visible = getStore().getEnabledUserIdsWithRepositoryAccess(model.getRepositoryID());
            
            // Keep current role holders that could not be shown for selection
            service(ModelService.class).getUsersByWorkflowRole(model.getID(), role)
                    .stream().map(vm -> vm.getString("userId"))
                    .filter(userID -> !visible.contains(userID))
                    .forEach(updated::add);
            
            // The set replaces the model's holders: a visible holder who is not selected is
            // dropped.
            result.put(model.getID(), updated);
        });
        
        return result;
    }

    public void setSubscribers(Map<? extends MTModelHeader, Set<MTSubscriber>> subscribers) {
        try {
            // The server receives subscriber IDs while listeners get e-mail addresses for the same
            // models. Collectors.toMap throws IllegalStateException if two keys share an ID.
            Map<Long, Set<Long>> idMap = subscribers.entrySet().stream()
                    .collect(Collectors.toMap(e -> e.getKey().getID(),
                            e -> e.getValue().stream().map(MTSubscriber::getId).collect(Collectors.toSet())));
            
            service(ModelService.class).setSubscribers(idMap);
            
            Map<Long, Set<String>> emailMap = subscribers.entrySet().stream()
                    .collect(Collectors.toMap(e -> e.getKey().getID(),
                            e -> e.getValue().stream().map(MTSubscriber::getEmail).collect(Collectors.toSet())));
            
            // Fired only after the server call returns without an exception.
            fireSubscribersChanged(emailMap);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error setting subscribers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public void updateSubscriptions(Map<Long, Set<Long>> subscriptions) {
        try {
            // The server applies the subscriptions in the current repository and returns the
            // resulting map, which is fired unchanged.
            Map<Long, Set<String>> emailMap = service(ModelService.class).updateSubscriptions(getStore().getCurrentRepository().getID(), subscriptions);
            fireSubscribersChanged(emailMap);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error setting subscribers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public Map<MTModel, List<MTAttribute>> findAttributes(Collection<MTModel> models, Collection<? extends MTAttributeTypeHeader> types) {
        // With no types there is no query, and the returned map is empty rather than holding an
        // entry for each model.
        if (types.isEmpty()) {
            return new HashMap<>();
        }
        
        try {
            Map<MTModel, List<MTAttribute>> result = new HashMap<>();
            // Every model starts with an empty list, so models without attributes still appear in
            // the result.
            models.forEach((m) -> result.put(m, new ArrayList<>()));
            
            // ID lookup used to map each loaded description back to its model; duplicate IDs make
            // Collectors.toMap throw IllegalStateException.
            Map<Long, MTModel> modelMap = models.stream().collect(Collectors.toMap(MTHistoryEnabled::getID, m -> m));
            
            List<Long> modelIdList = models.stream().map(MTHistoryEnabled::getID).collect(Collectors.toList());
            Map<Long, List<Long>> attrIdMap = service(DescriptionService.class).getDescriptionIDsForModelsByType(modelIdList, 
                    types.stream().map(MTNamedObject::getID).collect(Collectors.toList()));
            
            // Flattens all models' attribute IDs and removes duplicates, so each description is
            // loaded once.
            List<Long> attrIdList = attrIdMap.values().stream().flatMap(list -> list.stream())
                    .distinct().collect(Collectors.toList());
            
            // Load descriptions in batches of 500 ids
            List<Long> subset;
            // With 1200 IDs the batches are 500, 500 and 200; the loop ends when
            // removeFirstNElements returns an empty list.
            while ((subset = removeFirstNElements(attrIdList, 500)).size() > 0) {
                for (ValueMap vm : service(DescriptionService.class).getDescriptions(subset)) {
                    // The description's "modelId" field selects the model whose list receives it.
                    MTModel model = modelMap.get(vm.getLong("modelId"));
                    
                    result.get(model).add(new MTModelAttributeImpl(getStore(), vm, (MTModelImpl)model));
                }
            }
            
            return result;
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }
}
