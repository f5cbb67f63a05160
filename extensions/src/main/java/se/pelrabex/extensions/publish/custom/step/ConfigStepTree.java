package se.pelrabex.extensions.publish.custom.step;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;

/**
 * Writes the model tree of the publication.
 */
@ConfigStepElement(tagName = "tree")
public interface ConfigStepTree extends ConfigStep {

    String getTarget();
}
