package se.pelrabex.extensions.publish.custom.step;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;

/**
 * Writes an export file of the published content.
 */
@ConfigStepElement(tagName = "export")
public interface ConfigStepExport extends ConfigStep {
}
