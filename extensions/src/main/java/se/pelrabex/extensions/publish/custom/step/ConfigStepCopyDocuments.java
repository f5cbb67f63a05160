package se.pelrabex.extensions.publish.custom.step;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;

/**
 * Copies the documents of the publication into the output.
 */
@ConfigStepElement(tagName = "copy-documents")
public interface ConfigStepCopyDocuments extends ConfigStep {

    String getCopiedDocsTarget();
}
