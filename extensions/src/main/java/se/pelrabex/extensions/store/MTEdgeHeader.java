package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.EdgeType;

/**
 * The summary of a relation of a model.
 */
public interface MTEdgeHeader {

    long getFromSymbolID();

    long getID();

    long getToSymbolID();

    EdgeType getType();
}
