package se.pelrabex.extensions.publish.custom.step;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;

/**
 * Writes the revisions that are new since a point in time.
 */
@ConfigStepElement(tagName = "new-revisions")
public interface ConfigStepNewRevisions extends ConfigStep {

    String getTarget();

    String getType();

    String getValue();
}
