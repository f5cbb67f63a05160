/*
 * Step bound to the tag name report, naming a profile by ID and title and giving a content type
 * string.
 */
package se.pelrabex.extensions.publish.custom.step;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;

/**
 * Renders a report from a publish profile.
 */
@ConfigStepElement(tagName = "report")
public interface ConfigStepReport extends ConfigStep {

    String getProfileTitle();

    String getContentType();

    String getProfileId();
}
