/*
 * Holds a fully loaded model in memory: symbols, vertices, edges, layers, layer types, connected
 * document IDs and extension documents, mostly keyed by UUID. The loading constructor builds these
 * from a server result in dependency order: symbols, then vertices, then edges resolved against
 * those vertices, then a fresh background layer plus the stored layers, layer types and documents,
 * and last it preloads vertex images. The vertex and edge maps are guarded by locking on the maps
 * themselves and are read through copies; the other maps are not synchronized. Most add and remove
 * paths notify the store's data providers after the maps change. Images go through a cache whose
 * map and thread pool are static, so all models share them.
 */
package se.pelrabex.mt.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerHeader;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.CompleteModelResult;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.tools.geom.ShapeTools;

public class MTCompleteModelImpl extends MTModelImpl implements MTCompleteModel {

    /**
     * Each model has its own ImageCache object, but the map behind it is static, so the cached
     * images are shared by every model.
     */
    private ImageCache imageCache = new ImageCache();
    /**
     * Edges keyed by UUID; outside the constructor, reads and writes lock on this map.
     */
    private final Map<String, MTCompleteEdge> edges = new HashMap<>();
    /**
     * Vertices keyed by UUID, held as the implementation type so layer, model and z-order setters
     * can be called on them; reads and writes lock on this map.
     */
    private final Map<String, MTCompleteVertexImpl> vertices = new HashMap<>();
    /**
     * Symbols keyed by UUID, filled during loading and whenever addSymbol or insertVertex meets a
     * new symbol; removing a vertex leaves its symbol here.
     */
    private Map<String, MTCompleteSymbol> symbolCache = new HashMap<>();
    /**
     * Both constructors put the background layer's type in this map, which is why findLayerTypeFor
     * can fall back to it.
     */
    private Map<String, MTLayerType> layerTypes = new HashMap<>();
    private Map<String, MTCompleteLayerImpl> layers = new HashMap<>();
    /**
     * Always created locally by the constructors rather than read from server data.
     */
    private MTCompleteLayerImpl backgroundLayer;
    private List<Document.DocumentID> connectedDocumentIds = new ArrayList<>();
    private List<MTExtensionDocument> extensionDocuments = new ArrayList<>();

    /**
     * Creates a new model of the specified type.
     *
     * @param modelType the type to create
     */
    MTCompleteModelImpl(MTStoreImpl store, String modelType, String uuid) {
        super(store, modelType, uuid);
        // The background layer goes into both maps so that getLayers and the layer type lookups
        // see it like any other layer.
        backgroundLayer = new MTCompleteLayerImpl(store, this);
        layers.put(backgroundLayer.getUUID(), backgroundLayer);
        layerTypes.put(backgroundLayer.getLayerType().getUUID(), backgroundLayer.getLayerType());
    }

    /**
     * Builds the model from one server result; each stage uses what earlier stages built, so the
     * loop order matters.
     */
    MTCompleteModelImpl(MTStoreImpl store, CompleteModelResult data) throws MTAccessException {
        super(store, data.getModel());
        try {
            // Maps the server's numeric symbol IDs to symbols, because document links in the
            // result are keyed by those IDs rather than by UUID.
            Map<Long, MTCompleteSymbolImpl> symbolIDMap = new HashMap<>();
            for (ValueMap vm : data.getSymbols()) {
                // A symbol without attributes aborts the whole load with an unchecked exception,
                // which the catch blocks below do not handle.
                if (!vm.containsKey("attributes")) {
                    throw new RuntimeException("missing attributes");
                }
                MTCompleteSymbolImpl symbol = new MTCompleteSymbolImpl(store, vm);
                symbolCache.put(symbol.getUUID(), symbol);
                symbolIDMap.put(symbol.getID(), symbol);
                // Starts every symbol with an empty list; the extension document loop below
                // replaces it only for symbols that have documents.
                symbol.setExtensionDocuments(new ArrayList<MTExtensionDocument>());
            }

            for (ValueMap vm : data.getVertices()) {
                MTCompleteVertexImpl vertex = new MTCompleteVertexImpl(store, this, vm);
                vertices.put(vertex.getUUID(), vertex);
            }

            for (ValueMap vm : data.getEdges()) {
                MTCompleteEdgeImpl edge = new MTCompleteEdgeImpl(store, this, vm);
                // Edges run after all vertices exist so their endpoints can be resolved; an edge
                // whose endpoints cannot be resolved is dropped without an error.
                if (edge.setCompleteVertices(vertices.values())) {
                    edges.put(edge.getUUID(), edge);
                }

            }

            backgroundLayer = new MTCompleteLayerImpl(store, this);
            layers.put(backgroundLayer.getUUID(), backgroundLayer);
            for (ValueMap vm : data.getLayers()) {
                MTCompleteLayerImpl layer = new MTCompleteLayerImpl(store, this, vm);
                layers.put(layer.getUUID(), layer);
            }

            layerTypes.put(backgroundLayer.getLayerType().getUUID(), backgroundLayer.getLayerType());

            for (ValueMap vm : data.getLayerTypes()) {
                MTLayerType layerType = new MTLayerTypeImpl(store, vm);
                layerTypes.put(layerType.getUUID(), layerType);
            }

            // Model document IDs that createDocumentID cannot turn into an ID (null) are left out.
            connectedDocumentIds = data.getModelDocuments().stream()
                    .map(this::createDocumentID)
                    .filter(d -> d != null)
                    .collect(Collectors.toList());

            data.getSymbolDocuments().entrySet().forEach(e -> {
                // Symbol documents are attached through the numeric symbol ID map built in the
                // first loop.
                symbolIDMap.get(e.getKey()).setConnectedDocumentIDs(e.getValue().stream()
                    .map(this::createDocumentID)
                    .collect(Collectors.toList()));
            });

            // Extension document IDs that have no entry in the document map are skipped.
            for (Long docID : data.getModelExtensionDocuments()) {
                ValueMap vm = data.getExtensionDocumentMap().get(docID);
                if (vm != null) {
                    MTExtensionDocument doc = new MTExtensionDocumentImpl(store, vm);
                    doc.connectTo(this);
                }
            }

            for (Map.Entry<Long, List<Long>> entry : data.getSymbolExtensionDocuments().entrySet()) {

                List<MTExtensionDocument> docList = new ArrayList<>();
                for (Long docID : entry.getValue()) {
                    ValueMap vm = data.getExtensionDocumentMap().get(docID);
                    if (vm != null) {
                        docList.add(new MTExtensionDocumentImpl(store, vm));
                    }
                }
                symbolIDMap.get(entry.getKey()).setExtensionDocuments(docList);
            }

            // Blocking preload, so the constructor returns only after each vertex image has been
            // read or its failure logged.
            for (MTCompleteVertex vertex : getVertices()) {
                if (vertex.getImageURL() != null) {
                    imageCache.preloadImage(vertex.getImageURL(), true);
                }
            }
        } catch (AccessDeniedException ex) {
            // Server exceptions are wrapped in the store's exception types for callers.
            throw new MTAccessException("Error loading layers:", ex);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }

    }

    /**
     * Returns a copy made under the lock, so callers can iterate or remove edges without holding
     * it.
     */
    public Collection<MTCompleteEdge> getEdges() {
        synchronized (edges) {
            return new ArrayList<>(edges.values());
        }
    }

    /**
     * Sorts a copy by numeric ID, ascending, with ID 0 edges placed after all others; for IDs 0,
     * 7, 3 the order is 3, 7, 0. The sort is stable, so ID 0 edges keep the hash map's order.
     */
    public List<MTCompleteEdge> getSortedEdges() {
        List<MTCompleteEdge> sortedEdges = new ArrayList<>(getEdges());
        Collections.sort(sortedEdges, new Comparator<MTCompleteEdge>() {
            @Override
            public int compare(MTCompleteEdge o1, MTCompleteEdge o2) {
                if (o1.getID() == 0) {
                    return o2.getID() == 0 ? 0 : 1;
                }
                if (o2.getID() == 0) {
                    return -1;
                }
                return Long.compare(o1.getID(), o2.getID());
            }
        });
        return sortedEdges;
    }

    @Override
    public Collection<MTCompleteSymbol> getSymbols() {
        Set<MTCompleteSymbol> result = new HashSet<>();
        for (MTCompleteVertex v : getVertices()) {
            result.add(v.getSymbol());
        }
        return Collections.unmodifiableCollection(result);
    }

    @Override
    public final Collection<MTCompleteVertex> getVertices() {
        synchronized (vertices) {
            return new ArrayList<>(vertices.values());
        }
    }

    @Override
    public Rectangle getBounds() {
        return getStore().getModelStore().getModelBounds(getVertices(), getEdges());
    }

    /**
     * A vertex counts when its layer's type is in the given collection, and an edge counts only
     * when both ends count; an edge from a vertex in an included layer to one in an excluded layer
     * is left out.
     */
    public Rectangle getBounds(Collection<MTLayerTypeHeader> layers) {
        Set<MTCompleteVertex> includedVertices = getVertices().stream()
                .filter(v -> layers.contains(v.getLayer().getLayerType()))
                .collect(Collectors.toSet());
        Set<MTCompleteEdge> includedEdges = getEdges().stream()
                .filter(e -> includedVertices.contains(e.getFrom()) && includedVertices.contains(e.getTo()))
                .collect(Collectors.toSet());
        return getStore().getModelStore().getModelBounds(includedVertices,
                includedEdges);
    }

    public Collection<MTLayerType> getLayerTypes() {
        // An unmodifiable view over the live map, so later additions and removals show through it.
        return Collections.unmodifiableCollection(layerTypes.values());
    }

    @Override
    public Collection<MTCompleteLayer> getLayers() {
        List<MTCompleteLayer> result = new ArrayList<>(layers.values());
        // Layers sort by ascending z-order of their layer type. A background layer always compares
        // greater than any other layer.
        Collections.sort(result, new Comparator<MTCompleteLayer>() {
            @Override
            public int compare(MTCompleteLayer o1, MTCompleteLayer o2) {
                if (o1.isBackgroundLayer()) {
                    return o2.isBackgroundLayer() ? 0 : 1;
                }
                if (o2.isBackgroundLayer()) {
                    return -1;
                }
                // Layers with equal z-order keep the hash map's iteration order, since the sort is
                // stable.
                return Integer.compare(o1.getLayerType().getZOrder(), o2.getLayerType().getZOrder());
            }
        });
        return Collections.unmodifiableCollection(result);
    }

    /**
     * Documents that DocumentBridge cannot express as an MTDocument are dropped from the result.
     */
    public List<MTDocument> getDocuments() {
        return findConnectedDocuments().stream()
                .map(DocumentBridge::asMTDocument)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    public List<Document.DocumentID> getConnectedDocumentIDs() {
        return new ArrayList<>(connectedDocumentIds);
    }

    public List<Document> findConnectedDocuments() {
        return createDocuments(connectedDocumentIds);
    }

    @Override
    public void connectDocument(Document.DocumentID id) {
        super.connectDocument(id);
        if (!connectedDocumentIds.contains(id)) {
            connectedDocumentIds.add(id);
        }
    }

    @Override
    public void disconnectDocument(Document.DocumentID id) {
        super.disconnectDocument(id);
        connectedDocumentIds.remove(id);
    }

    /**
     * A null provider returns all extension documents; otherwise only those whose provider equals
     * it, so documents with a null provider are skipped.
     */
    public List<MTExtensionDocument> getExtensionDocuments(String provider) {

        List<MTExtensionDocument> docs = new ArrayList<>();
        for (MTExtensionDocument doc : extensionDocuments) {
            if (provider != null && !provider.equals(doc.getProvider())) {
                continue;
            }
            docs.add(doc);
        }
        return docs;
    }

    /**
     * Can contain null if a document reports no provider.
     */
    public Set<String> getExtensionDocumentProviders() {
        Set<String> providers = new HashSet<>();
        for (MTExtensionDocument doc : extensionDocuments) {
            providers.add(doc.getProvider());
        }
        return providers;
    }

    public void addExtensionDocument(MTExtensionDocument doc) {
        extensionDocuments.add(doc);
    }

    public void removeExtensionDocument(MTExtensionDocument doc) {
        extensionDocuments.remove(doc);
    }

    public MTCompleteVertex addSymbol(MTSymbol symbol,
            Point location) throws MTAccessException {
        return addSymbol(symbol, location, UUID.randomUUID().toString());
    }

    /**
     * A symbol already cached under the same UUID is reused in place of the argument; a new symbol
     * that is not complete must be an MTSymbolImpl, since it is cast to one to copy its values.
     */
    public MTCompleteVertex addSymbol(MTSymbol symbol,
            Point location,
            String vertexUUID) throws MTAccessException {
        MTCompleteSymbol s = symbolCache.get(symbol.getUUID());
        if (s == null) {

            if (symbol instanceof MTCompleteSymbol) {
                s = (MTCompleteSymbol) symbol;
            } else {
                s = new MTCompleteSymbolImpl(getStore(), ((MTSymbolImpl) symbol).toValueMap());
            }
            symbolCache.put(s.getUUID(), s);
        }
        return createVertex(s, location, vertexUUID);
    }

    public MTCompleteEdge createEdge(String uuid,
            EdgeType type,
            EdgeRouter router,
            MTCompleteVertex from,
            MTCompleteVertex to,
            List<Point> points) throws MTAccessException {
        // The edge is put into the map before providers are told, so a provider that queries the
        // model sees it.
        MTCompleteEdge e = new MTCompleteEdgeImpl(getStore(), uuid, this, from, to, type, router, points);
        synchronized (edges) {
            edges.put(e.getUUID(), e);
        }
        for (MTDataProvider provider : getStore().getDataProviders()) {
            provider.edgeAdded(e);
        }
        return e;
    }

    public MTCompleteEdge createEdge(EdgeType type,
            EdgeRouter router,
            MTCompleteVertex from,
            MTCompleteVertex to,
            List<Point> points) throws MTAccessException {
        return createEdge(UUID.randomUUID().toString(), type, router, from, to, points);
    }

    public void addLayerType(MTLayerType layerType) {
        layerTypes.put(layerType.getUUID(), layerType);
    }

    /**
     * Matching keys are collected first and removed afterwards, because removing from a HashMap
     * while iterating its entry set would throw ConcurrentModificationException.
     */
    public void removeLayerType(MTLayerType layerType) {
        if (layerType == null) {
            return;
        }

        Set<String> layerToRemove = new HashSet<>();
        Set<String> typeToRemove = new HashSet<>();
        for (Map.Entry<String, MTCompleteLayerImpl> entry : layers.entrySet()) {
            if (layerType.equals(entry.getValue().getLayerType())) {
                layerToRemove.add(entry.getKey());
            }
        }

        for (Map.Entry<String, MTLayerType> entry : layerTypes.entrySet()) {
            if (layerType.equals(entry.getValue())) {
                typeToRemove.add(entry.getKey());
            }
        }

        for (String key : layerToRemove) {
            layers.remove(key);
        }
        for (String key : typeToRemove) {
            layerTypes.remove(key);
        }
    }

    /**
     * A null layer type, or one defined for another model type, is replaced by the type chosen
     * from the vertex's symbol type, which falls back to the background layer's type.
     */
    public void moveVertexToLayerType(MTCompleteVertex vertex, final MTLayerType layerType) {

        MTLayerType layerTypeToUse = layerType;

        if (layerTypeToUse == null || !layerTypeToUse.getModelType().equals(getType())) {
            layerTypeToUse = findLayerTypeFor(vertex.getSymbol().getType());
        }

        // Registers the chosen type with the model if it was not already known.
        if (layerTypeToUse != null && !layerTypes.containsKey(layerTypeToUse.getUUID())) {
            layerTypes.put(layerTypeToUse.getUUID(), layerTypeToUse);
        }

        MTCompleteLayerImpl layerToMoveTo = lookupLayer(layerTypeToUse);
        MTCompleteVertexImpl v = null;

        // Membership is checked by equality against a copy of the vertices, so a vertex must
        // already be in the map; insertVertex relies on this by adding before moving.
        if (getVertices().contains(vertex)) {
            if (vertex instanceof MTCompleteVertexImpl) {
                v = (MTCompleteVertexImpl) vertex;
            } else {
                throw new IllegalArgumentException("This model cannot perform this operation on "
                        + "the specified vertex since it is not a vertex created "
                        + "by this API.");
            }
        } else {
            throw new IllegalArgumentException("The vertex does not belong to this model.");
        }

        if (layerToMoveTo != null) {
            if (layerToMoveTo.isBackgroundLayer()
                    || layerToMoveTo.getLayerType().getModelType().equals(getType())) {
                v.setLayer(layerToMoveTo);
            } else {
                throw new IllegalArgumentException("Layer type is defined for model type: "
                        + layerToMoveTo.getLayerType().getModelType().getName()
                        + " and cannot be used for this model type: "
                        + getType().getName());
            }
        } else {
            // No layer of this type exists yet, so one is created and attached to the vertex.
            try {
                MTCompleteLayerImpl layer = new MTCompleteLayerImpl(getStore(), this, layerTypeToUse);
                // A model with ID 0 skips the immediate save; save() later stores every
                // non-background layer whose ID is still 0.
                if (getID() != 0) {
                    layer.save();
                }
                layers.put(layer.getUUID(), layer);
                v.setLayer(layer);
            } catch (MTAccessException ex) {
                // A failed save is only logged; the layer is then neither registered nor assigned,
                // and the vertex keeps its old layer.
                Logger.getLogger(MTCompleteModelImpl.class.getName()).log(Level.SEVERE, null, ex);
            } catch (MTRemoteChangeException ex) {
                Logger.getLogger(MTCompleteModelImpl.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * The vertex must be an MTCompleteVertexImpl, since it is cast for setModel and for the map.
     */
    public void insertVertex(MTCompleteVertex vertex) throws IllegalArgumentException, NullPointerException {
        // check to see if the symbol is missing
        MTCompleteSymbol existing = symbolCache.get(vertex.getSymbol().getUUID());
        if (existing == null) {
            symbolCache.put(vertex.getSymbol().getUUID(), vertex.getSymbol());
        }

        ((MTCompleteVertexImpl) vertex).setModel(this);

        synchronized (vertices) {
            // The vertex must be in the map before moveVertexToLayerType, which rejects vertices
            // this model does not contain.
            vertices.put(vertex.getUUID(), (MTCompleteVertexImpl) vertex);
        }

        // Passing null lets the layer follow the symbol's type.
        moveVertexToLayerType(vertex, null);
        for (MTDataProvider provider : getStore().getDataProviders()) {
            provider.vertexAdded(vertex);
        }

    }

    @Override
    public void insertEdge(MTCompleteEdge edge) throws IllegalStateException, IllegalArgumentException, NullPointerException {
        ((MTCompleteEdgeImpl) edge).setModel(this);

        synchronized (vertices) {
            ((MTCompleteEdgeImpl) edge).setCompleteVertices(vertices.values());
        }
        if (edge.getFrom() != null && edge.getTo() != null) {
            if (edge.getFrom().getModel().equals(this)
                    && edge.getTo().getModel().equals(this)) {
                synchronized (edges) {
                    edges.put(edge.getUUID(), (MTCompleteEdgeImpl) edge);
                }

                for (MTDataProvider provider : getStore().getDataProviders()) {
                    provider.edgeAdded(edge);
                }
            } else {
                ((MTCompleteEdgeImpl) edge).setModel(null);
                throw new IllegalStateException("The edge's vertices must "
                        + "belong to the same model as the edge.");
            }

        } else {
            ((MTCompleteEdgeImpl) edge).setModel(null);
            throw new IllegalStateException("Edges cannot have null "
                    + "vertex references (to/from).");
        }
    }

    @Override
    public void save() throws MTAccessException, MTRemoteChangeException {
        // The model is saved first so getID() returns its stored ID, which each new layer receives
        // as its model ID.
        super.save();
        for (MTCompleteLayerImpl layer : layers.values()) {
            if (!layer.isBackgroundLayer()) {
                // Only layers with ID 0 are saved here; the background layer is never stored.
                if (layer.getID() == 0) {
                    layer.setModelID(getID());
                    layer.save();
                }
            }
        }
    }

    public MTEditState getEditState() {
        // Builds a new edit state on each call.
        return new MTEditStateImpl(getStore(), this);
    }

    /**
     * Groups edges by their current router so each router adjusts its group in one call; with two
     * edges on router R1 and one on R2, R1 gets two infos and R2 one. The edges parameter hides
     * the field of the same name.
     */
    public void alignEdges(final Collection<MTCompleteEdge> edges,
            final boolean avoidObstacles) {
        Map<EdgeRouter, Collection<MTAdjustInfo>> routerMap = new HashMap<>();
        for (MTCompleteEdge edge : edges) {
            MTEdgePathImpl edgePath = (MTEdgePathImpl) edge.getPath();
            EdgeRouter r = edgePath.getCurrentRouter();
            Collection<MTAdjustInfo> adjustInfos = routerMap.get(r);
            if (adjustInfos == null) {
                // MTAdjustInfo does not override equals, so every edge gets its own entry in the
                // set.
                adjustInfos = new HashSet<>();
                routerMap.put(r, adjustInfos);
            }
            Shape from = edgePath.getShape(edge.getFrom());
            Shape to = edgePath.getShape(edge.getTo());
            adjustInfos.add(new MTAdjustInfo(edge, from, to, edge.getPath().getControlPoints()));
        }
        for (EdgeRouter router : routerMap.keySet()) {
            router.adjust(Collections.unmodifiableCollection(routerMap.get(router)));
            for (MTAdjustInfo info : routerMap.get(router)) {
                // A null result means the router left that edge's points unchanged.
                if (info.getNewPoints() != null) {
                    MTCompleteEdge edge = info.getEgde();
                    edge.getPath().setControlPoints(info.getNewPoints());
                }
            }
        }
    }

    BufferedImage getCachedImage(URL imageURL) {
        return imageCache.getImage(imageURL);
    }

    /**
     * With block true the image is read on the calling thread; otherwise it is read on the shared
     * thread pool.
     */
    void updateCachedImage(URL imageURL, boolean block) {
        imageCache.preloadImage(imageURL, block);
    }

    void putCachedImage(URL imageURL, BufferedImage image) {
        imageCache.putImage(imageURL, image);
    }

    /**
     * Looks up by the header's UUID; returns null when this model has no such vertex.
     */
    MTCompleteVertexImpl getVertex(MTVertexHeader header) {
        MTCompleteVertexImpl impl = null;
        synchronized (vertices) {
            impl = vertices.get(header.getUUID());
        }
        return impl;
    }

    MTCompleteLayer getLayer(MTLayerHeader header) {
        return layers.get(header.getUUID());
    }

    MTCompleteLayerImpl getBackgroundLayer() {
        return backgroundLayer;
    }

    MTLayerType getLayerType(MTLayerTypeHeader header) {
        return layerTypes.get(header.getUUID());
    }

    MTCompleteSymbol getSymbol(String symbolUUID) {
        return symbolCache.get(symbolUUID);
    }

    /**
     * Providers are told only when the edge was actually present, and after the lock is released.
     */
    void removeEdge(MTCompleteEdge edge) {
        boolean removed = false;
        synchronized (edges) {
            if (edges.containsKey(edge.getUUID())) {
                edges.remove(edge.getUUID());
                removed = true;
            }
        }
        if (removed) {
            for (MTDataProvider provider : getStore().getDataProviders()) {
                provider.edgeRemoved(edge);
            }
        }
    }

    /**
     * Edges touching the vertex are removed first, so providers hear of those edge removals before
     * the vertex removal; the loop iterates a copy, so removing during it is allowed.
     */
    void removeVertex(MTCompleteVertex vertex) {
        for (MTCompleteEdge edge : getEdges()) {
            if (vertex.equals(edge.getFrom())
                    || vertex.equals(edge.getTo())) {
                removeEdge(edge);
            }
        }

        boolean removed = false;
        synchronized (vertices) {
            if (vertices.containsKey(vertex.getUUID())) {
                vertices.remove(vertex.getUUID());
                removed = true;
            }
        }
        if (removed) {
            for (MTDataProvider provider : getStore().getDataProviders()) {
                provider.vertexRemoved(vertex);
            }
        }
    }

    /**
     * Returns the first layer whose type equals the given one, or null; iteration follows hash map
     * order.
     */
    private MTCompleteLayerImpl lookupLayer(MTLayerType type) {
        for (MTCompleteLayerImpl layer : layers.values()) {
            if (layer.getLayerType().equals(type)) {
                return layer;
            }
        }
        // none found
        return null;
    }

    /**
     * Each current language gets a default label position: BOTTOM unless the vertex is at least 65
     * wide and 20 high, then CENTER; a 80x30 vertex gets CENTER, a 60x40 one BOTTOM.
     */
    protected MTCompleteVertex createVertex(MTCompleteSymbol symbol,
            Point location,
            String vertexUUID) throws MTAccessException {
        MTCompleteVertexImpl v = new MTCompleteVertexImpl(getStore(),
                vertexUUID,
                this,
                symbol,
                null,
                location);

        for (MTLanguage lang : getStore().getCurrentLanguages()) {

            Rectangle shapeBounds = v.getBounds();
            ShapeTools.Direction side = ShapeTools.Direction.BOTTOM;
            if (shapeBounds.width >= 65 && shapeBounds.height >= 20) {
                side = ShapeTools.Direction.CENTER;
            }
            v.setDefaultLabelBoundsWithToolsDirection(lang, Optional.of(side));
        }
        // Reuses an existing layer of the symbol's layer type, or creates one; as in
        // moveVertexToLayerType, a model with ID 0 leaves saving to save().
        MTLayerType layerType = findLayerTypeFor(symbol.getType());
        if (layerType != null) {
            boolean existingLayer = false;
            for (MTCompleteLayerImpl layer : layers.values()) {
                if (layer.getLayerType().equals(layerType)) {
                    v.setLayer(layer);
                    existingLayer = true;
                    break;
                }
            }
            if (!existingLayer) {
                MTCompleteLayerImpl layer = new MTCompleteLayerImpl(getStore(), this, layerType);
                if (getID() != 0) {
                    layer.queueSave();
                }
                layers.put(layer.getUUID(), layer);
                v.setLayer(layer);
            }
        }
        // Places the new vertex one above the highest z-order: an empty model gives 0, and
        // existing values 2 and 5 give 6. Computing and inserting under one lock keeps two
        // concurrent calls from getting the same value.
        int maxZ = -1;
        synchronized (vertices) {
            for (MTCompleteVertex vertex : vertices.values()) {
                maxZ = Math.max(maxZ, vertex.getZOrder());
            }
            v.setZOrder(maxZ + 1);
            vertices.put(v.getUUID(), v);
        }
        // Providers are notified only when the vertex's symbol is an MTCompleteSymbolImpl.
        if (v.getSymbol() instanceof MTCompleteSymbolImpl) {
            for (MTDataProvider provider : getStore().getDataProviders()) {
                provider.vertexAdded(v);
            }
        }

        return v;
    }

    /**
     * Returns the first layer of the given type, or creates one and queues its save whatever the
     * model's ID.
     */
    MTCompleteLayerImpl getLayerFor(MTLayerType type) {
        for (MTCompleteLayerImpl layer : layers.values()) {
            if (layer.getLayerType().equals(type)) {
                return layer;
            }
        }
        // queue the layer for save
        MTCompleteLayerImpl layer = new MTCompleteLayerImpl(getStore(), this, type);
        layer.queueSave();
        layers.put(layer.getUUID(), layer);
        return layer;
    }

    /**
     * Matches symbol types by ID; the layer types are scanned in hash map order, so if two list
     * the same symbol type either may win. With no match, the background layer's type is returned.
     */
    MTLayerType findLayerTypeFor(SymbolType type) {
        for (MTLayerType layerType : getLayerTypes()) {
            for (SymbolType symType : layerType.getSymbolTypes()) {
                if (symType.getID().equals(type.getID())) {
                    return layerType;
                }
            }
        }
        return backgroundLayer.getLayerType();
    }

    /**
     * The map and the thread pool are static, so every model's cache reads and writes the same
     * images.
     */
    private static class ImageCache {

        private static final int MAX_CACHE_SIZE = 500;
        private static final Executor exec = Executors.newCachedThreadPool();
        /**
         * Insertion-ordered map that drops the oldest inserted entry once the size passes 500;
         * reads do not refresh an entry, so the 501st put evicts the first one put, however often
         * it was read.
         */
        private static final LinkedHashMap<URL, BufferedImage> images = new LinkedHashMap<URL, BufferedImage>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<URL, BufferedImage> eldest) {
                return size() > MAX_CACHE_SIZE;
            }
        };

        public BufferedImage getImage(URL imageURL) {
            BufferedImage image;
            synchronized (images) {
                image = images.get(imageURL);
            }
            return image;
        }

        public void putImage(URL url, BufferedImage image) {
            synchronized (images) {
                images.put(url, image);
            }
        }

        /**
         * A null URL or one already present is ignored. The check and the read are not under one
         * lock, so two calls for one URL can both read it, and the later put replaces the earlier.
         */
        public void preloadImage(final URL imageURL, boolean block) throws MTAccessException {

            synchronized (images) {
                if (imageURL == null || images.containsKey(imageURL)) {
                    return;
                }
            }

            Runnable r = () -> {
                try {
                    // A failed read is logged and nothing is stored, so a later preload tries
                    // again; ImageIO.read returns null when no reader fits, and that null is
                    // stored, which stops later preloads for the URL.
                    putImage(imageURL, ImageIO.read(imageURL));
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
            };

            if (block) {
                r.run();
            } else {
                exec.execute(r);
            }
        }
    }

    /**
     * Carries one edge's endpoint shapes and control points to an EdgeRouter, which reports its
     * result through setNewPoints.
     */
    private static class MTAdjustInfo implements EdgeRouter.AdjustInfo {

        private Shape from;
        private Shape to;
        private List<Point> newPoints;
        private List<Point> currentPoints;
        private MTCompleteEdge egde;

        public MTAdjustInfo(MTCompleteEdge edge,
                Shape from,
                Shape to,
                List<Point> currentPoints) {
            this.egde = edge;
            this.from = from;
            this.to = to;
            // An unmodifiable wrapper, so the router cannot change the edge's points through this
            // list.
            this.currentPoints = Collections.unmodifiableList(currentPoints);
        }

        public MTCompleteEdge getEgde() {
            return egde;
        }

        public Shape getFrom() {
            return from;
        }

        public Shape getTo() {
            return to;
        }

        public List<Point> getNewPoints() {
            return newPoints;
        }

        public void setNewPoints(List<Point> points) {
            // Copies the router's list so later changes to it do not affect the points applied to
            // the edge.
            this.newPoints = new ArrayList<>(points);
        }

        public List<Point> getCurrentPoints() {
            return currentPoints;
        }

        @Override
        public String toString() {
            return egde.getTitle();
        }
    }

}
