/*
 * Step bound to the tag name symbols, with the same four getters as the models step: target,
 * getExtensionDocumentIcons string, prefix flag and relative URL.
 */
package se.pelrabex.extensions.publish.custom.step;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;

/**
 * Writes the objects of the publication.
 */
@ConfigStepElement(tagName = "symbols")
public interface ConfigStepSymbols extends ConfigStep {

    String getTarget();

    String getExtensionDocumentIcons();

    boolean isShowPrefix();

    String getTargetRelURL();
}
