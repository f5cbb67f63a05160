package se.pelrabex.extensions.publish.custom.step;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;

/**
 * Writes the filter data of the publication.
 */
@ConfigStepElement(tagName = "filter")
public interface ConfigStepFilter extends ConfigStep {

    String getTarget();
}
