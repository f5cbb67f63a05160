package se.pelrabex.extensions.store;

import se.pelrabex.extensions.type.EdgeType;

public interface MTEdgeHeader {
    long getFromSymbolID();

    long getID();

    long getToSymbolID();

    EdgeType getType();
}
