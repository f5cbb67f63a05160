/*
 * Step bound by its ConfigStepElement annotation to the tag name documents; it exposes three
 * target strings, a prefix flag and a relative URL.
 */
package se.pelrabex.extensions.publish.custom.step;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;

/**
 * Writes the documents of the publication.
 */
@ConfigStepElement(tagName = "documents")
public interface ConfigStepDocuments extends ConfigStep {

    String getTarget();

    String getInternalDocsTarget();

    String getCopiedDocsTarget();

    boolean isShowPrefix();

    String getTargetRelURL();
}
