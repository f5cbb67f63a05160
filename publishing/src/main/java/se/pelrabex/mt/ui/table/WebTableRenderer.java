package se.pelrabex.mt.ui.table;

import javax.swing.Icon;

/**
 * Draws what a classifier stands for.
 */
@FunctionalInterface
public interface WebTableRenderer {

    /**
     * @return the icon of the classifier, or null when it has none
     */
    Icon render(Classifier classifier);
}
