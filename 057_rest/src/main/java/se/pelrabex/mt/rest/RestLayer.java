package se.pelrabex.mt.rest;

import java.util.Collection;

/**
 * A layer groups vertices and edges on a diagram depending on the associated
 * object.
 */
public interface RestLayer extends RestData {

    /**
     * This flag marks a background layer; drawing order is given separately by getZOrder.
     */
    boolean isBackgroundLayer();

    long getId();

    String getUUID();

    /**
     * @return z-order of layer - a higher z-order draws a layer in front of
     * another
     */
    int getZOrder();

    /**
     * @return type of model for which this layer applies
     */
    String getModelType();

    /**
     * @return object types for which this layer applies
     */
    Collection<String> getObjectTypes();

    /**
     * @return icon as usable in SVG data URL.
     */
    String getIcon();

    /**
     * The title is per locale, while the icon and the type filters are not.
     */
    String getTitle(RestLocale locale);
}
