/*
 * Describes a model loaded in full, with its layers, vertices, edges, symbols, documents,
 * properties, plugin data and revision operations. The find methods declare MTAccessException, and
 * the get methods declare no checked exception. Several methods have defaults that throw
 * UnsupportedOperationException: adding descriptions, edges, vertices and extension documents, the
 * document links, bounds per layer, restore and setUuid. An implementation must override these to
 * support them. The two Document-based connect and disconnect defaults check the document's ID and
 * then hand its global ID to the DocumentID overloads, so an implementation only needs to override
 * those overloads to support both forms.
 */
package se.pelrabex.extensions.store;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.EdgeType;

/**
 * A loaded model with its layers, vertices and edges.
 */
public interface MTCompleteModel extends MTModel {

    /**
     * An implementation that keeps descriptions must override this default, which throws
     * UnsupportedOperationException.
     */
    default void addDescription(MTAttribute a) {
        throw new UnsupportedOperationException();
    }

    void addDocument(MTDocumentHeader documentHeader);

    /**
     * Edges are only added directly if an implementation overrides this default. The abstract
     * createEdge and insertEdge are the other ways in.
     */
    default void addEdge(MTCompleteEdge edge) {
        throw new UnsupportedOperationException();
    }

    default void addExtensionDocument(MTExtensionDocument doc) {
        throw new UnsupportedOperationException();
    }

    void addLayerType(MTLayerType layerType);

    /**
     * Returns the vertex placed for the symbol. The second overload also takes the UUID for the
     * new vertex.
     */
    MTCompleteVertex addSymbol(MTSymbol symbol, Point location) throws MTAccessException;

    MTCompleteVertex addSymbol(MTSymbol symbol, Point location, String vertexUUID) throws MTAccessException;

    void addToRemovalHistory(String removedEntityUUID, String historyPath);

    /**
     * This default throws UnsupportedOperationException. Vertices are also created through
     * addSymbol and inserted with insertVertex.
     */
    default void addVertex(MTCompleteVertex vertex) {
        throw new UnsupportedOperationException();
    }

    void alignEdges(Collection<MTCompleteEdge> edges, boolean avoidObstacles);

    boolean canUserRead();

    MTRevisionOperation changeRevision();

    /**
     * connectDocument(Document) delegates here. Without an override, both overloads throw
     * UnsupportedOperationException, the Document one only after its ID check has passed.
     */
    default void connectDocument(Document.DocumentID id) {
        throw new UnsupportedOperationException();
    }

    /**
     * Connects a saved document; the link is stored with the next save of the model.
     */
    default void connectDocument(Document document) {
        // The check looks at getID() being present, but the call below passes getGlobalID(). A
        // document with no ID is stopped with IllegalArgumentException before any implementation
        // code runs.
        if (!document.getID().isPresent()) {
            throw new IllegalArgumentException("Cannot add a document before it has a valid id.");
        }
        // Uses the global form of the ID, so the link goes through the DocumentID overload.
        connectDocument(document.getGlobalID());
    }

    MTCompleteEdge createEdge(EdgeType type, EdgeRouter router, MTCompleteVertex from, MTCompleteVertex to, List<Point> points) throws MTAccessException;

    MTCompleteEdge createEdge(String uuid, EdgeType type, EdgeRouter router, MTCompleteVertex from, MTCompleteVertex to, List<Point> points) throws MTAccessException;

    MTPluginData createPluginData(MTDataProvider provider, String key);

    /**
     * disconnectDocument(Document) delegates here, and the default throws
     * UnsupportedOperationException.
     */
    default void disconnectDocument(Document.DocumentID id) {
        throw new UnsupportedOperationException();
    }

    default void disconnectDocument(Document document) {
        // Mirrors the connect check. A document without an ID fails with IllegalArgumentException
        // rather than being silently ignored.
        if (!document.getID().isPresent()) {
            throw new IllegalArgumentException("Cannot remove a document that has no valid id.");
        }
        disconnectDocument(document.getGlobalID());
    }

    List<MTAttributeHeader> findAttributeHeaders() throws MTAccessException;

    List<MTAttribute> findAttributes() throws MTAccessException;

    /**
     * Throws UnsupportedOperationException unless overridden. getDocuments is the abstract
     * alternative, and it returns repository documents only.
     */
    default List<Document> findConnectedDocuments() {
        throw new UnsupportedOperationException();
    }

    MTIterator<MTDocumentHeader> findDocumentHeaders() throws MTAccessException;

    List<Long> findDocumentIDs() throws MTAccessException;

    MTIterator<MTDocument> findDocuments() throws MTAccessException;

    MTEdge findEdge(String typeUUID) throws MTAccessException;

    List<MTEdgeHeader> findEdgeHeaders() throws MTAccessException;

    List<MTEdge> findEdges() throws MTAccessException;

    List<MTExtensionDocument> findExtensionDocuments(String provider) throws MTAccessException;

    List<MTLayerHeader> findLayerHeaders() throws MTAccessException;

    List<MTLayer> findLayers() throws MTAccessException;

    Collection<MTPluginData> findPluginData(MTDataProvider provider, String key) throws MTAccessException;

    List<MTSymbol> findSymbols() throws MTAccessException;

    List<MTVertexHeader> findVertexHeaders() throws MTAccessException;

    List<MTVertex> findVertices() throws MTAccessException;

    List<MTAttribute> getAttributes(Predicate<MTAttribute> pred);

    Rectangle getBounds();

    /**
     * Only the no-argument getBounds() is abstract. Asking for the bounds of chosen layer types
     * throws unless an implementation overrides this.
     */
    default Rectangle getBounds(Collection<MTLayerTypeHeader> layers) {
        throw new UnsupportedOperationException();
    }

    /**
     * The default throws UnsupportedOperationException, the same as connectDocument and
     * disconnectDocument.
     */
    default List<Document.DocumentID> getConnectedDocumentIDs() {
        throw new UnsupportedOperationException();
    }

    List<MTDocument> getDocuments();

    Collection<MTCompleteEdge> getEdges();

    MTEditState getEditState();

    Set<String> getExtensionDocumentProviders();

    List<MTExtensionDocument> getExtensionDocuments(String provider);

    Collection<MTLayerType> getLayerTypes();

    Collection<MTCompleteLayer> getLayers();

    List<MTPluginDataOperations.Data> getNewPluginData();

    List<MTPluginDataOperations.Relation> getNewPluginRelations();

    Object getPluginData(MTDataProvider dataProvider);

    MTPluginDataOperations getPluginDataBulkOperations();

    String getProperty(String provider, String name);

    Set<String> getPropertyKeys(String provider);

    Set<String> getPropertyProviders();

    Map<String, String> getRemovalHistory();

    List<MTCompleteEdge> getSortedEdges();

    Collection<MTCompleteSymbol> getSymbols();

    Collection<MTCompleteVertex> getVertices();

    long getWorkspaceID();

    boolean hasPluginData();

    /**
     * Lists the unchecked exceptions a caller may see. Unlike insertVertex, it can also throw
     * IllegalStateException.
     */
    void insertEdge(MTCompleteEdge edge) throws IllegalArgumentException, IllegalStateException, NullPointerException;

    void insertVertex(MTCompleteVertex vertex) throws IllegalArgumentException, NullPointerException;

    boolean isNotify();

    boolean isTranslated();

    /**
     * Besides MTAccessException, can throw MTRemoteChangeException.
     */
    void lock(long duration) throws MTAccessException, MTRemoteChangeException;

    MTRevisionOperation lockRevision();

    void moveVertexToLayerType(MTCompleteVertex vertex, MTLayerType layerType);

    void removeDocument(MTDocumentHeader documentHeader);

    void removeLayerType(MTLayerType layerType);

    void removeProperty(String provider, String name);

    /**
     * The default throws UnsupportedOperationException, so restore works only where an
     * implementation provides it.
     */
    default Long restore() {
        throw new UnsupportedOperationException();
    }

    MTRevisionOperation revertToRevision(MTRevisionInfo revisionInfo);

    void setApprovers(Set<MTUserHeader> users);

    void setCreated(Date date);

    void setCreatedBy(MTUserHeader user);

    void setLastModified(Date date);

    void setLastModifiedBy(MTUserHeader user);

    void setNewPluginData(List<MTPluginDataOperations.Data> data);

    void setNewPluginRelations(List<MTPluginDataOperations.Relation> relations);

    void setNotify(boolean notify);

    void setOwner(MTUserHeader owner);

    void setPluginData(MTDataProvider provider, Object data);

    void setPrefixLocked(boolean locked);

    void setProperty(String provider, String name, String value);

    void setReviewers(Set<MTUserHeader> users);

    void setSubscribers(Set<MTSubscriber> subscribers);

    /**
     * The default throws UnsupportedOperationException, and the UUID stays as the implementation
     * set it.
     */
    default void setUuid(String uuid) {
        throw new UnsupportedOperationException();
    }
}
