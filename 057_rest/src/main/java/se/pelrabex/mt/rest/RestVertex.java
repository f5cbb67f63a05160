package se.pelrabex.mt.rest;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A vertex is a visual representation of an object in a model.
 */
public interface RestVertex extends RestData {

    long getId();

    String getUUID();

    RestModel getModel();

    RestObject getObject();

    /**
     * The vertex bounds do not depend on locale, but the label bounds do.
     */
    Rectangle getBounds();

    Rectangle getLabelBounds(RestLocale locale);

    boolean isOwner();

    int getZOrder();

    Font getFont();

    Color getFontColor();

    VertexColor getColor();

    /**
     * @return image as usable in SVG image data URL
     */
    String getImage();

    boolean isShowLabel();

    boolean isFrozen();

    /**
     * The border is optional, like the edge stroke.
     */
    Optional<String> getBorder();

    RestLayer getLayer();

    boolean isCenterLabel();

    boolean isManualLabelColor();

    /**
     * @return type providing properties
     */
    Set<String> getPropertyProviders();

    /**
     * @param type providing properties
     * @return properties for type
     */
    Map<String, String> getProperties(String type);

    Set<RestEdge> getInputs();

    Set<RestEdge> getOutputs();

    /**
     * Every component is boxed, so any of them may be null; a colour may come as an RGB value or
     * as hue, saturation and brightness.
     */
    interface VertexColor {
        Integer getRgb();

        Float getHue();

        Float getSaturation();

        Float getBrightness();
    }
}
