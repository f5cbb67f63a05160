package se.pelrabex.extensions.store;

/**
 * The summary of a layer.
 */
public interface MTLayerHeader {

    long getID();

    float getOpacity();

    String getUUID();
}
