/*
 * Defines a vertex with its drawing settings on top of the header: border color and stroke, color
 * transformer, image URL, label color and flags, size ratio, languages and model ID. setLabelFont
 * is its only setter, and save declares MTAccessException and MTRemoteChangeException.
 */
package se.pelrabex.extensions.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.net.URL;
import java.util.Collection;

/**
 * A vertex of a model: the place of a symbol in the model, with its appearance.
 */
public interface MTVertex extends MTVertexHeader, MTHistoryEnabled {

    Color getBorderColor();

    BasicStroke getBorderStroke();

    MTColorTransformer getColorTransformer();

    URL getImageURL();

    Color getLabelColor();

    Collection<MTLanguage> getLanguages();

    long getModelID();

    float getSizeRatio();

    boolean isCenterLabel();

    boolean isFrozen();

    boolean isHolder();

    boolean isLockedProportions();

    boolean isManualLabelColor();

    boolean isOwningSymbol();

    boolean isShowLabel();

    void save() throws MTAccessException, MTRemoteChangeException;

    void setLabelFont(Font font);
}
