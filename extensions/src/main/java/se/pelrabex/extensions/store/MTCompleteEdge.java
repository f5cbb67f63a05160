/*
 * Relation inside a loaded model. It narrows both ends to MTCompleteVertex and adds appearance and
 * layout: label bounds, font and color, stroke, arrows, an edge router, and titles per language.
 * It can copy itself into a model, find the models it breaks down into, hold user data strings
 * keyed by UUID, and be removed or saved at once or queued with a handler.
 */
package se.pelrabex.extensions.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.type.EdgeType;

/**
 * A relation of a loaded model.
 */
public interface MTCompleteEdge extends MTEdge {

    /**
     * Covariant overrides narrow the ends to complete vertices, so callers reach their model-level
     * data without casting.
     */
    @Override
    MTCompleteVertex getFrom();

    @Override
    MTCompleteVertex getTo();

    MTCompleteEdge copy(MTCompleteModel model, MTCompleteVertex f, MTCompleteVertex completeVertex) throws IllegalArgumentException, NullPointerException;

    MTCompleteEdge copy(MTCompleteModel model, MTCompleteVertex f, MTCompleteVertex completeVertex, boolean keepIdentity) throws IllegalArgumentException, NullPointerException;

    MTEdge expand() throws MTAccessException;

    List<MTModelHeader> findBreakdownHeaders() throws MTAccessException;

    List<MTModel> findBreakdowns() throws MTAccessException;

    /**
     * @return the ID of the edge router, or null when the edge has none
     */
    default String getEdgeRouterID() {
        // An edge without a router yields null here, not an exception, so callers must check the
        // result before using it.
        return getEdgeRouter() == null ? null : getEdgeRouter().getID();
    }

    Rectangle getLabelBounds();

    Color getLabelColor();

    Font getLabelFont();

    Collection<MTLanguage> getLanguages();

    MTCompleteModel getModel();

    String getRawTitle();

    String getRawTitle(MTLanguageHeader lang);

    BasicStroke getStroke();

    Color getStrokeColor();

    String getTypeID();

    String getUserData(String uuid);

    boolean isHideArrows();

    boolean isLabelAlongLine();

    boolean isTranslated();

    boolean isTranslated(MTLanguage lang);

    /**
     * The immediate remove declares MTAccessException and MTRemoteChangeException, while
     * queueRemove and queueSave declare no exceptions and take a handler instead.
     */
    void queueRemove(MTRemoteChangeHandler exceptionHandler);

    void queueSave(MTRemoteChangeHandler errorHandler);

    void remove() throws MTAccessException, MTRemoteChangeException;

    void removeUserData(String uuid);

    void reverse();

    void setDefaultLabelBounds(MTLanguage language);

    void setEdgeRouter(EdgeRouter router);

    void setHideArrows(boolean hideArrows);

    void setLabelAlongLine(boolean followLine);

    void setLabelBounds(Rectangle rectangle);

    void setLabelColor(Color c);

    void setStroke(BasicStroke basicStroke);

    void setStrokeColor(Color color);

    void setTitle(String title);

    void setTitle(MTLanguageHeader lang, String title);

    void setTranslated(MTLanguage lang, boolean translated);

    void setType(EdgeType edgeType);

    void setUserData(String uuid, String data);
}
