package se.pelrabex.extensions.store;

import java.util.Collection;

/**
 * A layer of a loaded model, with its vertices.
 */
public interface MTCompleteLayer extends MTLayer {

    MTLayer expand() throws MTAccessException;

    MTLayerType getLayerType();

    Collection<MTCompleteVertex> getVertices();

    boolean isBackgroundLayer();

    void setOpacity(float opacity, boolean playNice) throws IllegalArgumentException;
}
