package se.pelrabex.extensions.publish.custom.step;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;

/**
 * Writes lookup tables for the published content.
 */
@ConfigStepElement(tagName = "lookup")
public interface ConfigStepLookup extends ConfigStep {
}
