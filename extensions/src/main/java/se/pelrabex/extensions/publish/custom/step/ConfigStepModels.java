/*
 * Step bound to the tag name models, holding a target, the getExtensionDocumentIcons string, a
 * prefix flag and a relative URL.
 */
package se.pelrabex.extensions.publish.custom.step;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;

/**
 * Writes the models of the publication.
 */
@ConfigStepElement(tagName = "models")
public interface ConfigStepModels extends ConfigStep {

    String getTarget();

    String getExtensionDocumentIcons();

    boolean isShowPrefix();

    String getTargetRelURL();
}
