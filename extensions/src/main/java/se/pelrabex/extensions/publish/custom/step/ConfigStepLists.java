/*
 * Step bound to the tag name lists, holding a target, a set of list IDs, a relative URL and flags
 * for PDF and XLS output.
 */
package se.pelrabex.extensions.publish.custom.step;

import java.util.Set;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;

/**
 * Writes the results of lists.
 */
@ConfigStepElement(tagName = "lists")
public interface ConfigStepLists extends ConfigStep {

    String getTarget();

    Set<Long> getLists();

    String getTargetRelURL();

    boolean isGeneratePDF();

    boolean isGenerateXLS();

    boolean isExpandXLS();
}
