/*
 * Describes the summary of a layer type, with its ID, UUID, title, icon, model type and whether it
 * is a background layer type.
 */
package se.pelrabex.extensions.store;

import java.net.URL;

import se.pelrabex.extensions.type.ModelType;

/**
 * The summary of a layer type.
 */
public interface MTLayerTypeHeader extends MTNamedObject {

    long getID();

    URL getIconURL();

    ModelType getModelType();

    String getTitle();

    String getUUID();

    boolean isBackgroundLayerType();
}
