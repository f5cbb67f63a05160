/*
 * Declares model access for the current workspace. It looks up models, headers, vertices and edges
 * in bulk from lists of IDs, locks models in batches and creates breakdowns from an edge or a
 * symbol. It also assigns maintainers, reviewers, approvers and subscribers in bulk, keyed by
 * model. A listener added with addMTModelStoreListener is taken off with
 * removeMTModelStoreListener.
 */
package se.pelrabex.extensions.store;

import java.awt.Rectangle;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.store.event.MTModelStoreListener;

/**
 * The models of the current workspace.
 */
public interface MTModelStore {

    void addMTModelStoreListener(MTModelStoreListener modelStoreListener);

    /**
     * Locks a whole collection in one call; failures surface as the same access and remote-change
     * exceptions that a single model's lock declares.
     */
    void batchLock(Collection<? extends MTModelHeader> models) throws MTAccessException, MTRemoteChangeException;

    void createBreakdown(MTModelHeader model, MTEdgeHeader edge);

    void createBreakdown(MTModelHeader model, MTSymbolHeader symbol);

    List<MTEdge> findEdges(List<Long> idList) throws MTAccessException;

    MTModel findModel(long id) throws MTAccessException;

    List<MTModelHeader> findModelHeaders(List<Long> idList) throws MTAccessException;

    List<MTModel> findModels(List<Long> idList) throws MTAccessException;

    List<MTVertexHeader> findVertexHeaders(List<Long> idList) throws MTAccessException;

    List<MTVertex> findVertices(List<Long> idList) throws MTAccessException;

    /**
     * Takes the vertices and edges themselves rather than a model, so the rectangle covers exactly
     * the elements passed in.
     */
    Rectangle getModelBounds(Collection<? extends MTVertex> vertices, Collection<? extends MTEdge> edges);

    void removeMTModelStoreListener(MTModelStoreListener modelStoreListener);

    void setMaintainers(Map<? extends MTModelHeader, Set<? extends MTUserHeader>> maintainers);

    void setReviewers(Map<? extends MTModelHeader, Set<? extends MTUserHeader>> reviewers);

    void setApprovers(Map<? extends MTModelHeader, Set<? extends MTUserHeader>> approvers);

    void setSubscribers(Map<? extends MTModelHeader, Set<MTSubscriber>> subscribers);
}
