package se.pelrabex.extensions.store;

public interface MTLayerHeader {
    long getID();

    float getOpacity();

    String getUUID();
}
