/*
 * Describes a full relation of a model. It adds the end vertices, router, drawn path, label bounds
 * per language, visibility and the UUIDs it breaks down to, on top of the edge header's symbol
 * IDs. save() can throw MTAccessException or MTRemoteChangeException.
 */
package se.pelrabex.extensions.store;

import java.awt.Font;
import java.awt.Rectangle;
import java.util.Collection;

import se.pelrabex.extensions.router.EdgeRouter;

/**
 * A relation between two vertices of a model.
 */
public interface MTEdge extends MTEdgeHeader, MTNamedObject, MTHistoryEnabled {

    Collection<String> getBreakdownUUIDs();

    EdgeRouter getEdgeRouter();

    /**
     * Gives the end vertex. The inherited getFromSymbolID gives only the symbol's ID.
     */
    MTVertexHeader getFrom();

    Rectangle getLabelBounds(MTLanguageHeader lang);

    long getModelID();

    MTEdgePath getPath();

    MTVertexHeader getTo();

    boolean isVisible();

    /**
     * Declares both MTAccessException and MTRemoteChangeException, so a caller must handle each.
     */
    void save() throws MTAccessException, MTRemoteChangeException;

    void setBreakdownUUIDs(Collection<String> models);

    void setLabelBounds(MTLanguageHeader language, Rectangle bounds);

    void setLabelFont(Font font);
}
