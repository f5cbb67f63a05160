package se.pelrabex.extensions.ui.modeling;

import java.util.Collection;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;

/**
 * What is selected in the model being edited.
 */
public interface Selection {

    MTCompleteModel getModel();

    /**
     * @return the vertex selected last, or null
     */
    MTCompleteVertex getLeadSelection();

    Collection<MTCompleteVertex> getVertices();

    Collection<MTCompleteEdge> getEdges();
}
