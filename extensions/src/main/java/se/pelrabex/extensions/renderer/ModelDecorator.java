package se.pelrabex.extensions.renderer;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.UUID;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.Drawable;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.ui.Shell;

/**
 * Plug-in service that draws extra drawables on top of the symbols and edges of a model, and may
 * react to clicks on them.
 */
public interface ModelDecorator {

    UUID getUUID();

    String getName();

    Icon getIcon();

    /**
     * @return whether the user may hide the decorations
     */
    boolean isHideable();

    /**
     * @return the decoration of the vertex, or null
     */
    Drawable getDrawable(MTCompleteVertex vertex);

    /**
     * @return the decoration of the edge, or null
     */
    Drawable getDrawable(MTCompleteEdge edge);

    /**
     * @return the decoration of the vertex while the mouse is at the point
     */
    default Drawable getHoverDrawable(MTCompleteVertex vertex, Point p) {
        return getDrawable(vertex);
    }

    /**
     * @return whether the decorator decorates models of the type
     */
    default boolean isEnabled(ModelType modelType) {
        return true;
    }

    /**
     * @return the area of the vertex decoration that reacts to clicks, or null
     */
    default Rectangle getClickBounds(MTCompleteVertex vertex) {
        return null;
    }

    default void onClick(MTCompleteVertex vertex, Component invoker, Point p) {
    }

    default void setShell(Shell shell) {
    }
}
