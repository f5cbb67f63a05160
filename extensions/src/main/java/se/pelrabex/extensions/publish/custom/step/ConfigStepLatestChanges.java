package se.pelrabex.extensions.publish.custom.step;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;

/**
 * Writes the latest changes to the published content.
 */
@ConfigStepElement(tagName = "latest-changes")
public interface ConfigStepLatestChanges extends ConfigStep {

    String getTarget();

    int getNumberOfChanges();
}
