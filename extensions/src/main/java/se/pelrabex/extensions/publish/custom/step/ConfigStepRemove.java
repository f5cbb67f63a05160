package se.pelrabex.extensions.publish.custom.step;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;

/**
 * Removes a file or directory from the output, before or after the content is written.
 */
@ConfigStepElement(tagName = "remove")
public interface ConfigStepRemove extends ConfigStep {

    enum Mode {
        PRE,
        POST
    }

    String getTarget();

    Mode getMode();
}
