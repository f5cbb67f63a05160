package se.pelrabex.extensions.ui.editors;

/**
 * Edits the objects its {@link EditorFactory} supports.
 */
public interface Editor {

    /**
     * Starts editing at the screen position.
     */
    void startEdit(EditSupport support, int x, int y);

    boolean isEditing();

    /**
     * Ends the current edit and saves it.
     *
     * @return whether the edit could be saved
     */
    boolean stopEdit();

    /**
     * Ends the current edit without saving.
     */
    void cancelEdit();

    /**
     * Ends every edit, saving what can be saved and dropping the rest.
     */
    default void stopAll() {
        if (isEditing() && !stopEdit()) {
            cancelEdit();
        }
    }
}
