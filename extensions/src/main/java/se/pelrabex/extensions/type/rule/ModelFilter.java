package se.pelrabex.extensions.type.rule;

import java.util.Collection;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * Picks the vertices and edges of a model that are shown.
 */
public interface ModelFilter {

    Collection<MTCompleteVertex> getVertices(MTCompleteModel model);

    Collection<MTCompleteEdge> getEdges(MTCompleteModel model);
}
