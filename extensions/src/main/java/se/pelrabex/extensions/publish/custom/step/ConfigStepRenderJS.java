package se.pelrabex.extensions.publish.custom.step;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;

/**
 * Renders the models as scripts that draw them in a browser.
 */
@ConfigStepElement(tagName = "render-js")
public interface ConfigStepRenderJS extends ConfigStep {

    String getTarget();

    String getTargetRelURL();

    boolean isMinify();

    boolean isShowPrefix();

    String getFileEnding();

    boolean isDrawShadows();
}
