package se.pelrabex.extensions.publish.custom.step;

import java.awt.Color;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;

/**
 * Renders the models as PNG images.
 */
@ConfigStepElement(tagName = "render-png")
public interface ConfigStepRenderPNG extends ConfigStep {

    enum Mode {
        STANDARD
    }

    String getTarget();

    String getLanguage();

    Mode getMode();

    /**
     * @return the background color, or null for none
     */
    Color getBackgroundColor();

    boolean isWatermark();

    boolean isShowPrefix();

    boolean isDrawShadows();
}
