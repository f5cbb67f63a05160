/*
 * Describes a vertex of a loaded model. It places a symbol on a layer with bounds, label layout,
 * colors, image and z-order, and links to its in and out edges. It narrows getSymbol and getLayer
 * to their loaded types and adds a way back to the owning loaded model. Its change methods come in
 * two forms: remove() throws directly, while queueRemove and queueSave take a handler. The default
 * compareTo orders vertices by symbol title without regard to case.
 */
package se.pelrabex.extensions.store;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A vertex of a loaded model.
 */
public interface MTCompleteVertex extends MTVertex, Comparable<MTNamedObject> {

    /**
     * Narrows the return type to the loaded symbol, which the getTitle default and compareTo rely
     * on.
     */
    @Override
    MTCompleteSymbol getSymbol();

    /**
     * Narrows the layer to MTCompleteLayer.
     */
    @Override
    MTCompleteLayer getLayer();

    MTCompleteModel getModel();

    Drawable getDrawable();

    Collection<MTCompleteEdge> getInEdges();

    MTCompleteVertex copy(MTCompleteModel model);

    MTCompleteVertex copy(MTCompleteModel model, boolean keepIdentity);

    /**
     * Unlike the other two copy overloads, this one declares IllegalArgumentException and
     * NullPointerException, so the symbol passed in is checked.
     */
    MTCompleteVertex copy(MTCompleteModel model, MTCompleteSymbol symbol) throws IllegalArgumentException, NullPointerException;

    void copyAttributes(MTVertex vertex);

    MTVertex expand() throws MTAccessException;

    BufferedImage getCachedImage();

    /**
     * Takes a flag for whether to block. The no-argument form leaves that choice to the
     * implementation.
     */
    BufferedImage getCachedImage(boolean block);

    Rectangle getLabelBounds();

    Collection<MTCompleteEdge> getOutEdges();

    String getProperty(String provider, String name);

    Set<String> getPropertyKeys(String provider);

    Set<String> getPropertyProviders();

    /**
     * Delegates to the symbol with no null check. A vertex whose getSymbol() returns null throws
     * NullPointerException here, although compareTo handles that case.
     */
    default String getTitle(MTLanguageHeader lang) {
        return getSymbol().getTitle(lang);
    }

    SymbolVariant getVariant();

    boolean isBreakdownSymbol();

    /**
     * Takes a handler for failures instead of throwing them, unlike remove().
     */
    void queueRemove(MTRemoteChangeHandler errorHandler);

    void queueSave(MTRemoteChangeHandler exceptionHandler);

    void remove() throws MTRemoteChangeException;

    void removeProperty(String provider, String name);

    void setBorderColor(Color color);

    void setBorderStroke(BasicStroke basicStroke);

    void setBounds(Rectangle rectangle);

    void setBounds(Rectangle bounds, boolean correctLabels);

    void setCenterLabel(boolean centerLabel);

    void setColorTransformer(MTColorTransformer transf);

    void setDefaultLabelBounds();

    void setDefaultLabelBounds(MTLanguage language);

    void setDefaultLabelBounds(MTLanguage language, Optional<Direction> forceSide);

    void setFrozen(boolean frozen);

    void setHolder(boolean holder);

    void setImageURL(URL imageURL);

    void setLabelBounds(Rectangle rectangle);

    void setLabelBounds(MTLanguageHeader language, Rectangle rectangle);

    void setLabelColor(Color c);

    void setLockedProportions(boolean lockedProportions);

    void setOwningSymbol(boolean owningSymbol);

    void setShowLabel(boolean showLabel);

    void setSize(Dimension size);

    void setSize(Dimension size, boolean correctLabels);

    void setSizeRatio(float sizeRatio);

    void setSymbol(MTSymbol symbol);

    void setZOrder(int zOrder);

    /**
     * Vertices sort by the title of their symbol, ignoring case.
     */
    @Override
    default int compareTo(MTNamedObject other) {
        // A missing symbol or symbol title counts as "". Such a vertex compares as less than any
        // vertex with a non-empty title, for example "" against "x" gives a negative result.
        String title = getSymbol() == null || getSymbol().getTitle() == null ? "" : getSymbol().getTitle();
        // The other object may be any MTNamedObject, not only a vertex, and a null title on it
        // also counts as "".
        String otherTitle = other.getTitle() == null ? "" : other.getTitle();
        // compareToIgnoreCase folds case character by character, so "Alpha" versus "beta" is
        // negative and "ABC" versus "abc" is 0. Two vertices whose titles differ only in case
        // count as equal in a sorted set or map.
        return title.compareToIgnoreCase(otherTitle);
    }
}
