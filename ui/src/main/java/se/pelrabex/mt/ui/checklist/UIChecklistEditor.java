package se.pelrabex.mt.ui.checklist;

import java.util.Optional;
import java.util.concurrent.Future;

import javax.swing.JComponent;

/**
 * Creates and edits the items of a checklist in a popup.
 *
 * @param <T> the type of the items
 */
public interface UIChecklistEditor<T> {

    /**
     * @return true if new items can be created
     */
    boolean isCreatable();

    /**
     * @return the text of the action that creates an item
     */
    String getCreateText();

    /**
     * @param value the item to edit, or empty to create a new one
     * @return the component shown in the popup
     */
    JComponent getEditorComponent(Optional<T> value);

    /**
     * @return true if the input in the editor component can be saved
     */
    boolean isInputValid();

    /**
     * Saves the input.
     *
     * @return the saved item, or empty if nothing was saved
     */
    Optional<Future<T>> onOk();

    /**
     * Drops the input.
     */
    void onCancel();
}
