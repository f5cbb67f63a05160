package se.pelrabex.extensions.renderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.Collection;
import java.util.List;

import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteLayer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * Draws a whole model on a target of type G.
 *
 * @param <G> the target, for example a Graphics2D
 */
public interface ModelRenderer<G> extends Cloneable {

    void setModel(MTCompleteModel model);

    /**
     * @return the model set, or null when the renderer does not keep it
     */
    default MTCompleteModel getModel() {
        return null;
    }

    void setColorScheme(MTColorScheme colorScheme);

    void setBackgroundColor(Color backgroundColor);

    void setLanguages(Collection<MTLanguage> languages);

    /**
     * Sets the layers to draw; the symbols and edges of other layers are left out.
     */
    void setLayers(Collection<MTCompleteLayer> layers);

    /**
     * @return the layers set, or null when the renderer does not keep them
     */
    default List<MTCompleteLayer> getLayers() {
        return null;
    }

    void setDecorators(Collection<ModelDecorator> decorators);

    /**
     * @return the size the model takes when rendered
     */
    Dimension getDimension();

    void render(G target);

    /**
     * Draws only the given vertices and edges, without any user interface state.
     */
    void headlessRender(G target, Collection<MTCompleteVertex> vertices, Collection<MTCompleteEdge> edges,
            Insets insets);

    void setAttribute(String name, Object value) throws IllegalArgumentException;

    Object getAttribute(String name) throws IllegalArgumentException;

    ModelRenderer<G> clone() throws CloneNotSupportedException;
}
