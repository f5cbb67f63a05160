/*
 * Presents one model fetched over REST (a RestModelImpl) through the store's complete-model
 * interface, so store-side code can read it like any other model. The constructor wraps every
 * object, vertex, edge and used layer once and keeps the wrappers in maps keyed by the REST
 * instances. Sibling wrappers use those maps through the package-private lookup methods to reach
 * their peers. Read calls go to the REST model, with the locale and type lookups supplied by the
 * shared WrapServices. Collection getters build new lists from the maps on each call, and the
 * revision log is fetched on first use and then kept.
 */
package se.pelrabex.mt.content.wrap;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.extensions.content.RestAttribute;
import se.pelrabex.extensions.content.RestEdge;
import se.pelrabex.extensions.content.RestLayer;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.content.RestVertex;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeHeader;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTEdge;
import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTEditState;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTLayer;
import se.pelrabex.extensions.store.MTLayerHeader;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTPermissions;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSubscriber;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVertex;
import se.pelrabex.extensions.store.MTVertexHeader;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.content.RestEdgeImpl;
import se.pelrabex.mt.content.RestLayerImpl;
import se.pelrabex.mt.content.RestModelImpl;
import se.pelrabex.mt.content.RestObjectImpl;
import se.pelrabex.mt.content.RestVertexImpl;

/**
 * Each wrapper is bound to one RestModelImpl for its lifetime. The four wrapper maps are filled
 * only in the constructor, so the set of wrapped elements is fixed at construction. Later changes
 * to the REST model's membership are not seen by the collection getters. Scalar getters such as
 * the title, bounds or prefix read the REST model on each call.
 */
public class WrappedModel implements MTCompleteModel {

    private static final Logger LOG = Logger.getLogger(WrappedModel.class.getName());

    /**
     * Shared helpers passed on to every child wrapper: the current locale, language-to-locale
     * mapping, the REST bridge for types and plugin data, the store, and revision lookups.
     */
    private final WrapServices services;
    /**
     * The backing REST model. Every implemented getter reads from it instead of keeping its own
     * copies of values.
     */
    private final RestModelImpl model;
    /**
     * Wrapper registries keyed by the REST element, so a REST reference can be turned back into
     * the single wrapper made for it. Lookups use the keys' equals and hashCode, and a miss yields
     * null.
     */
    private final Map<RestObject, WrappedObject> objects = new HashMap<>();
    private final Map<RestVertex, WrappedVertex> vertices = new HashMap<>();
    private final Map<RestEdge, WrappedEdge> edges = new HashMap<>();
    private final Map<RestLayer, WrappedLayer> layers = new HashMap<>();

    /**
     * Holds the revision log after its first fetch. Being volatile, a list stored by one thread is
     * visible to readers on other threads.
     */
    private volatile List<MTRevisionLogEntry> revisionLogCache;

    /**
     * The order of the steps matters. Vertex wrappers must exist before edges are wrapped, because
     * each edge wrapper is handed its endpoint wrappers looked up in the vertices map. Layers are
     * built last, from the vertices' layers.
     */
    public WrappedModel(WrapServices services, RestModelImpl model) {
        this.services = services;
        this.model = model;
        // Objects are wrapped first and cast to RestObjectImpl, so the REST model must hand out
        // that implementation or the cast fails with ClassCastException.
        model.getObjects().forEach(o -> objects.put(o, new WrappedObject(services, (RestObjectImpl) o)));
        // Each vertex wrapper receives this model so that it can resolve related wrappers through
        // the lookup methods below.
        model.getVertices().forEach(v -> vertices.put(v, new WrappedVertex(services, this, (RestVertexImpl) v)));
        // If an edge's from or to vertex is not among model.getVertices(), the map lookup returns
        // null and the edge wrapper is built with a null endpoint. The from and to wrappers passed
        // here are the same instances stored in the vertices map.
        model.getEdges().forEach(e -> edges.put(e, new WrappedEdge(services, this,
                                                                   vertices.get(e.getFrom()), vertices.get(e.getTo()), (RestEdgeImpl) e)));
        // Layers are found only through vertices, so a layer that holds no vertex gets no wrapper
        // and is not returned by getLayers. distinct() drops repeats by equals, so for example ten
        // vertices on two layers yield two layer wrappers.
        model.getVertices().stream().map(RestVertex::getLayer).distinct().forEach(layer -> layers.put(layer, new
                                                                                                              WrappedLayer(services, this, (RestLayerImpl) layer)));
    }

    /**
     * Package-private lookups used by sibling wrappers to map a REST element to its wrapper. They
     * return null for elements that were not present when this model was constructed.
     */
    WrappedObject object(RestObject object) {
        return objects.get(object);
    }

    WrappedVertex vertex(RestVertex vertex) {
        return vertices.get(vertex);
    }

    WrappedEdge edge(RestEdge edge) {
        return edges.get(edge);
    }

    WrappedLayer layer(RestLayer layer) {
        return layers.get(layer);
    }

    @Override
    public String getUUID() {
        return model.getUUID();
    }

    @Override
    public long getID() {
        // The REST model exposes the numeric identifier as getId. The same value serves as this
        // model's ID in the revision info and in createPluginData.
        return model.getId();
    }

    /**
     * Object wrappers are exposed as symbols by casting, so each WrappedObject must implement
     * MTCompleteSymbol. The list is new on each call and follows HashMap order, which is not
     * stable. Callers needing a fixed order must sort it, as getSortedEdges does for edges.
     */
    @Override
    public Collection<MTCompleteSymbol> getSymbols() {
        return objects.values().stream().map(MTCompleteSymbol.class::cast).collect(Collectors.toList());
    }

    @Override
    public Collection<MTCompleteVertex> getVertices() {
        // Returns the same wrapper instances that the edges hold as endpoints, so sets of these
        // vertices can be matched against edge endpoints, as getBounds(Collection) does.
        return vertices.values().stream().map(MTCompleteVertex.class::cast).collect(Collectors.toList());
    }

    @Override
    public Collection<MTCompleteEdge> getEdges() {
        return edges.values().stream().map(MTCompleteEdge.class::cast).collect(Collectors.toList());
    }

    @Override
    public Collection<MTCompleteLayer> getLayers() {
        return layers.values().stream().map(MTCompleteLayer.class::cast).collect(Collectors.toList());
    }

    /**
     * Resolves the model's type identifier string into a ModelType through the REST bridge on each
     * call. getTypeID returns the raw string without this lookup.
     */
    @Override
    public ModelType getType() {
        return services.getRestBridge().getModelType(model.getModelType());
    }

    /**
     * The title follows the locale that services reports as current at call time. The same wrapper
     * can therefore return different titles as that locale changes.
     */
    @Override
    public String getTitle() {
        return model.getTitle(services.getCurrentLocale());
    }

    /**
     * Maps the store language header to a locale through services, then reads the title for that
     * locale from the REST model.
     */
    @Override
    public String getTitle(MTLanguageHeader lang) {
        return model.getTitle(services.getLocale(lang));
    }

    /**
     * Sorts a fresh copy by ascending edge ID, so the result is the same whatever order the map
     * gives. For example, IDs 12, 3 and 7 come back as 3, 7, 12. Long.compare is used because
     * subtracting IDs could overflow an int result. Sorting the copy leaves getEdges untouched.
     */
    @Override
    public List<MTCompleteEdge> getSortedEdges() {
        List<MTCompleteEdge> sortedEdges = new ArrayList<>(getEdges());
        Collections.sort(sortedEdges, (o1, o2) -> Long.compare(o1.getID(), o2.getID()));
        return sortedEdges;
    }

    /**
     * The filter runs after wrapping, so it sees WrappedAttribute instances. A new wrapper is made
     * for each matching attribute on every call. An empty filter result gives an empty list, not
     * null.
     */
    @Override
    public List<MTAttribute> getAttributes(Predicate<MTAttribute> filter) {
        // One wrapper per attribute that has a value in the current locale and is accepted by the
        // filter. Attributes valued only in other locales are not returned.
        return model.getAttributeValues(services.getCurrentLocale()).keySet().stream().
                map(attr -> new WrappedAttribute(services, attr, model)).filter(filter).collect(Collectors.toList());
    }

    @Override
    public MTAttribute getAttribute(MTAttributeTypeHeader type) throws IllegalArgumentException {
        // Looks the attribute type up in the model's context by the header's ID. An unknown ID
        // yields null, which the Optional chain turns into a null result.
        RestAttribute attr = model.context().attribute(type.getID());
        // A known attribute with no value in the current locale also yields null. For example, an
        // attribute valued only in another language returns null here, while a type with a
        // current-locale value gets a new wrapper on each call.
        return Optional.ofNullable(attr).
                filter(a -> model.getAttributeValue(a, services.getCurrentLocale()) != null).
                map(a -> new WrappedAttribute(services, a, model)).orElse(null);
    }

    @Override
    public String getTypeID() {
        return model.getModelType();
    }

    /**
     * Plugin data is stored in the model's custom data under the provider UUID in string form, so
     * each provider has one slot. A null provider reads as null.
     */
    @Override
    public Object getPluginData(MTDataProvider provider) {
        if (provider != null) {
            return model.getCustomData(provider.getProviderUUID().toString());
        }
        return null;
    }

    /**
     * Writes into the same UUID-keyed slot that getPluginData reads. A later call for the same
     * provider replaces the earlier value. A null provider is ignored, with nothing stored.
     */
    @Override
    public void setPluginData(MTDataProvider provider, Object data) {
        if (provider != null) {
            model.setCustomData(provider.getProviderUUID().toString(), data);
        }
    }

    /**
     * Unlike getPluginData, there is no null check here, so a null provider throws
     * NullPointerException when its UUID is read. The record is keyed by the provider UUID string
     * and the key, and is tied to this model's ID.
     */
    @Override
    public MTPluginData createPluginData(MTDataProvider provider, String key) {
        return services.getRestBridge().createPluginData(provider.getProviderUUID().toString(), key,
                                                         getID(), null, null, null, null, true);
    }

    @Override
    public Rectangle getBounds() {
        return model.getBounds();
    }

    /**
     * The reference ID is the REST model's web id.
     */
    @Override
    public String getReferenceID() {
        return model.getWebId();
    }

    @Override
    public Set<String> getPropertyProviders() {
        return model.getPropertyProviders();
    }

    /**
     * Returns null, not an empty set, when the provider has no property map. An empty set means
     * the provider exists but has no keys.
     */
    @Override
    public Set<String> getPropertyKeys(String provider) {
        Map<String, String> props = model.getProperties(provider);
        return props == null ? null : props.keySet();
    }

    /**
     * Null has two meanings here: either the provider has no property map, or the map lacks the
     * name. Callers cannot tell the two apart from this result.
     */
    @Override
    public String getProperty(String provider, String name) {
        Map<String, String> props = model.getProperties(provider);
        return props == null ? null : props.get(name);
    }

    /**
     * A vertex counts when its layer's layer type is in the given collection, and an edge counts
     * only when both of its endpoints count. For example, with layer types A and B given, a vertex
     * on C is left out, and so is an edge from A to C. An empty collection leaves both sets empty.
     */
    @Override
    public Rectangle getBounds(Collection<MTLayerTypeHeader> layers) {
        // Can only use vertices on the given layers
        Set<MTCompleteVertex> includedVertices =
                getVertices().stream().filter(v -> layers.contains(v.getLayer().getLayerType())).
                collect(Collectors.toSet());
        // Membership compares edge endpoints with the vertex wrappers collected above. This
        // depends on edges holding the same wrapper instances the vertices map returns, as set up
        // in the constructor.
        Set<MTCompleteEdge> includedEdges =
                getEdges().stream().
                filter(e -> includedVertices.contains(e.getFrom()) && includedVertices.contains(e.getTo())).
                collect(Collectors.toSet());

        // The bounds calculation itself is done by the store's model store, from the filtered
        // vertices and edges.
        return services.getStore().getModelStore().getModelBounds(includedVertices, includedEdges);
    }

    // =================================================================================
    // MTModel
    // =================================================================================
    @Override
    public long getRepositoryID() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return 0;
    }

    @Override
    public long getWorkspaceID() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return 0;
    }

    @Override
    public Collection<MTLayerType> getLayerTypes() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return new ArrayList<>();
    }

    @Override
    public List<MTDocument> getDocuments() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return new ArrayList<>();
    }

    @Override
    public List<MTExtensionDocument> getExtensionDocuments(String provider) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return new ArrayList<>();
    }

    @Override
    public Set<String> getExtensionDocumentProviders() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return new HashSet<>();
    }

    @Override
    public MTCompleteEdge createEdge(String uuid, EdgeType type, EdgeRouter router,
                                     MTCompleteVertex from, MTCompleteVertex to, List<Point> points) throws MTAccessException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public MTCompleteEdge createEdge(EdgeType type, EdgeRouter router,
                                     MTCompleteVertex from, MTCompleteVertex to, List<Point> points) throws MTAccessException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public MTCompleteVertex addSymbol(MTSymbol symbol, Point location) throws MTAccessException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public MTCompleteVertex addSymbol(MTSymbol symbol, Point location, String vertexUUID) throws MTAccessException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public void insertVertex(MTCompleteVertex vertex) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public void insertEdge(MTCompleteEdge edge) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public void addLayerType(MTLayerType layerType) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public void removeLayerType(MTLayerType layerType) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public void moveVertexToLayerType(MTCompleteVertex vertex, MTLayerType layerType) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public MTEditState getEditState() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public void alignEdges(Collection<MTCompleteEdge> edges, boolean avoidObstacles) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    // =================================================================================
    // MTAccessControl
    // =================================================================================
    @Override
    public boolean canUserRead() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return false;
    }

    @Override
    public boolean canUserWrite() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return false;
    }

    @Override
    public MTUserHeader getOwner() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public void setOwner(MTUserHeader owner) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public Collection<MTUserHeader> getMaintainers() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return new ArrayList<>();
    }

    @Override
    public void setMaintainers(Set<MTUserHeader> users) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public Collection<MTUserHeader> getApprovers() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return new ArrayList<>();
    }

    @Override
    public void setApprovers(Set<MTUserHeader> users) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public Collection<MTUserHeader> getReviewers() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return new ArrayList<>();
    }

    @Override
    public void setReviewers(Set<MTUserHeader> users) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public MTPermissionGroup getGroup() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public void setGroup(MTPermissionGroup group) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public MTUserHeader getLastModifiedBy() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public void setLastModifiedBy(MTUserHeader user) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public MTUserHeader getCreatedBy() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public void setCreatedBy(MTUserHeader user) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public MTPermissions getPermissions() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public void setPermissions(MTPermissions permissions) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public void setPermissions(int permissions) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public Map<String, String> getRemovalHistory() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return new HashMap<>();
    }

    @Override
    public void addToRemovalHistory(String removedEntityUUID, String historyPath) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public void setLastModified(Date date) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public void setCreated(Date date) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    // =================================================================================
    // MTModelHeader
    // =================================================================================

    @Override
    public void setProperty(String provider, String name, String value) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public void removeProperty(String provider, String name) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public void setTranslated(MTLanguage lang, boolean translated) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public void setType(ModelType type) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    /**
     * The log is fetched by numeric model ID on the first call, and the same list is returned
     * afterwards, so later revisions are not seen by this wrapper. If services returns null, the
     * field stays null and every call fetches again.
     */
    @Override
    public List<MTRevisionLogEntry> getRevisionLog() {
        if (revisionLogCache == null) {
            revisionLogCache = services.findModelRevisionLog(getID());
        }
        return revisionLogCache;
    }

    @Override
    public void setReferenceID(String referenceID) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public void setTitle(String title) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public void setTitle(MTLanguageHeader language, String title) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public void setPrefix(String prefix) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public void setPrefixLocked(boolean locked) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public void setWorkflowState(WorkflowState state) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public void addDocument(MTDocumentHeader document) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public void removeDocument(MTDocumentHeader document) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    // =================================================================================
    // MTStorage
    // =================================================================================
    @Override
    public void save() throws MTAccessException, MTRemoteChangeException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public boolean hasPluginData() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return false;
    }

    // =================================================================================
    // MTRevisionedStorage
    // =================================================================================
    @Override
    public MTRevisionOperation lockRevision() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public MTRevisionOperation changeRevision() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public MTRevisionOperation createRevision() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public MTRevisionOperation revertToRevision(MTRevisionInfo rev) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public String getGroupTitle() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    /**
     * Returns a new view object on each call. Its getters read the backing model at the time they
     * are called, not when the view was made.
     */
    @Override
    public MTRevisionInfo getRevision() {
        return new MTRevisionInfo() {
            @Override
            public long getID() {
                // The revision info reports the model's own ID, not a separate revision
                // identifier.
                return model.getId();
            }

            // For example, a stored revision of 5 is reported as 4.
            @Override
            public int getRevision() {
                return model.getRevision() - 1; // Offset by one from the stored revision number
            }

            @Override
            public Integer getParentRevision() {
                // The parent revision is passed through as stored, without the one-step offset
                // that getRevision applies.
                return model.getParentRevision();
            }

            @Override
            public boolean isLocked() {
                return model.isRevisionLocked();
            }

            @Override
            public WorkflowState getWorkflowState() {
                // The stored string must exactly match a WorkflowState constant name. Otherwise
                // Enum.valueOf throws IllegalArgumentException, or NullPointerException if the
                // string is null.
                return WorkflowState.valueOf(model.getWorkflowState());
            }
        };
    }

    /**
     * Same conversion as the revision view's workflow state, so the same matching rule applies: an
     * exact constant name, or valueOf throws.
     */
    @Override
    public WorkflowState getWorkflowState() {
        return WorkflowState.valueOf(model.getWorkflowState());
    }

    // =================================================================================
    // MTStandardModel
    // =================================================================================
    @Override
    public MTModel expand() throws MTAccessException {
        // All vertices, edges, symbols and layers were wrapped in the constructor, so this already
        // serves as the expanded model and returns itself without loading anything.
        return this;
    }

    // =================================================================================
    // MTCompleteModel
    // =================================================================================
    @Override
    public boolean remove() throws MTAccessException, MTRemoteChangeException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return false;
    }

    @Override
    public MTCompleteModel load() throws MTAccessException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public void lock() throws MTAccessException, MTRemoteChangeException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public void lock(long duration) throws MTAccessException, MTRemoteChangeException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public void releaseLock() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public List<MTAttribute> findAttributes() throws MTAccessException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public MTAttribute findAttributeByType(String typeUUID) throws MTAccessException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public List<MTAttributeHeader> findAttributeHeaders() throws MTAccessException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public List<Long> findDocumentIDs() throws MTAccessException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public MTIterator<MTDocument> findDocuments() throws MTAccessException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public MTIterator<MTDocumentHeader> findDocumentHeaders() throws MTAccessException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public List<MTExtensionDocument> findExtensionDocuments(String provider) throws MTAccessException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public List<MTVertex> findVertices() throws MTAccessException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public List<MTVertexHeader> findVertexHeaders() throws MTAccessException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public List<MTSymbol> findSymbols() throws MTAccessException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public List<MTSymbolHeader> findSymbolHeaders() throws MTAccessException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public List<MTEdge> findEdges() throws MTAccessException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public MTEdge findEdge(String typeUUID) throws MTAccessException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public List<MTEdgeHeader> findEdgeHeaders() throws MTAccessException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public List<MTLayer> findLayers() throws MTAccessException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public List<MTLayerHeader> findLayerHeaders() throws MTAccessException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public Collection<MTPluginData> findPluginData(MTDataProvider provider, String key) throws MTAccessException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public Collection<MTModelHeader> findBreakdowns() throws MTAccessException {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public List<MTRevisionInfo> findRevisions() {
        // Revisions are looked up by UUID on every call and are not cached. This differs from
        // getRevisionLog, which uses the numeric ID and keeps its first result.
        return services.findModelRevisions(getUUID());
    }

    @Override
    public MTPluginDataOperations getPluginDataBulkOperations() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public List<MTPluginDataOperations.Data> getNewPluginData() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public void setNewPluginData(List<MTPluginDataOperations.Data> data) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public List<MTPluginDataOperations.Relation> getNewPluginRelations() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public void setNewPluginRelations(List<MTPluginDataOperations.Relation> relations) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public Long restore() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public String getPrefix() {
        return model.getPrefix();
    }

    @Override
    public boolean isPrefixLocked() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return false;
    }

    @Override
    public boolean isTranslated() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return false;
    }

    @Override
    public boolean isTranslated(MTLanguage lang) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return false;
    }

    @Override
    public Date getLastModified() {
        // Builds a new Date from the stored value's instant on each call, so changing the returned
        // Date does not alter the model.
        return Date.from(model.getLastModified().toInstant());
    }

    @Override
    public Date getCreated() {
        // Same instant-based conversion as getLastModified, giving the caller a new Date on each
        // call.
        return Date.from(model.getCreated().toInstant());
    }

    @Override
    public String getOwnerName() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public boolean isRevisionLocked() {
        // Reads the same lock flag that the revision view's isLocked reports, so the two always
        // agree.
        return model.isRevisionLocked();
    }

    @Override
    public String getLastModifiedByName() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public int compareTo(MTNamedObject o) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return 0;
    }

    @Override
    public MTHistory getHistory() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public Collection<MTSubscriber> getSubscribers() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return null;
    }

    @Override
    public void setSubscribers(Set<MTSubscriber> subscribers) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }

    @Override
    public boolean isNotify() {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
        return false;
    }

    @Override
    public void setNotify(boolean notify) {
        // TODO IMPLEMENT
        System.out.println("WrappedModel: " + new Object() {
        }.getClass().getEnclosingMethod().getName());
    }
}
