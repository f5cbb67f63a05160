package se.pelrabex.extensions.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.List;
import se.pelrabex.extensions.router.EdgeRouter;
import se.pelrabex.extensions.type.EdgeType;

public interface MTCompleteEdge extends MTEdge {

    MTCompleteEdge copy(MTCompleteModel model, MTCompleteVertex f, MTCompleteVertex t) throws IllegalArgumentException, NullPointerException;

    MTCompleteEdge copy(MTCompleteModel model, MTCompleteVertex f, MTCompleteVertex t, boolean keepIdentity) throws IllegalArgumentException, NullPointerException;

    MTEdge expand() throws MTAccessException;

    List<MTModelHeader> findBreakdownHeaders() throws MTAccessException;

    List<MTModel> findBreakdowns() throws MTAccessException;

    Object/*FIXME*/ getEdgeRouterID();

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

    String getUserData(String string);

    boolean isHideArrows();

    boolean isLabelAlongLine();

    boolean isTranslated();

    boolean isTranslated(MTLanguage lang);

    void queueRemove(MTRemoteChangeHandler exceptionHandler);

    void queueSave(MTRemoteChangeHandler errorHandler);

    void remove() throws MTAccessException, MTRemoteChangeException;

    void removeUserData(String string);

    void reverse();

    void setDefaultLabelBounds(MTLanguage language);

    void setEdgeRouter(EdgeRouter router);

    void setHideArrows(boolean hideArrows);

    void setLabelAlongLine(boolean followLine);

    void setLabelBounds(Rectangle r);

    void setLabelColor(Color c);

    void setStroke(BasicStroke bs);

    void setStrokeColor(Color color);

    void setTitle(String string);

    void setTitle(MTLanguageHeader lang, String string);

    void setTranslated(MTLanguage mtl, boolean bln);

    void setType(EdgeType et);

    void setUserData(String string, String string1);
}
