package se.pelrabex.extensions.content;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import se.pelrabex.mt.rest.RestLocale;

/**
 * A vertex: an object shown in a model.
 */
public interface RestVertex extends RestData {

    long getId();

    String getUUID();

    RestModel getModel();

    RestObject getObject();

    Rectangle getBounds();

    Rectangle getLabelBounds(RestLocale locale);

    boolean isOwner();

    int getZOrder();

    Font getFont();

    Color getFontColor();

    VertexColor getColor();

    String getImage();

    boolean isShowLabel();

    boolean isFrozen();

    Optional<String> getBorder();

    RestLayer getLayer();

    boolean isCenterLabel();

    boolean isManualLabelColor();

    Set<String> getPropertyProviders();

    Map<String, String> getProperties(String provider);

    Set<RestEdge> getInputs();

    Set<RestEdge> getOutputs();

    /**
     * A colour given either as an RGB value or as hue, saturation and brightness; parts not given
     * are null.
     */
    interface VertexColor {
        Integer getRgb();

        Float getHue();

        Float getSaturation();

        Float getBrightness();
    }
}
