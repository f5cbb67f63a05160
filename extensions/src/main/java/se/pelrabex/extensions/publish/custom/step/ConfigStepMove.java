package se.pelrabex.extensions.publish.custom.step;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;

/**
 * Moves a file or directory within the output.
 */
@ConfigStepElement(tagName = "move")
public interface ConfigStepMove extends ConfigStep {

    String getSource();

    String getTarget();
}
