package se.pelrabex.extensions.ui.modeling;

/**
 * Service told when the selection in the model being edited changes.
 */
public interface SelectionListener {

    void selectionChanged(Selection newSelection);
}
