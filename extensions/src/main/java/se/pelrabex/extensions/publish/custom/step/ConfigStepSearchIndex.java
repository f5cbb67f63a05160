/*
 * Step bound to the tag name search-index, holding a target, the copied documents target and three
 * prefix flags, one each for models, objects and documents.
 */
package se.pelrabex.extensions.publish.custom.step;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;

/**
 * Writes the search index of the publication.
 */
@ConfigStepElement(tagName = "search-index")
public interface ConfigStepSearchIndex extends ConfigStep {

    String getTarget();

    String getCopiedDocsTarget();

    boolean isShowModelPrefix();

    boolean isShowObjectPrefix();

    boolean isShowDocumentPrefix();
}
