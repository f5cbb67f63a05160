package se.pelrabex.extensions.uploadservice.editor;

import javax.swing.JPanel;

import se.pelrabex.extensions.uploadservice.UploadException;

/**
 * Edits an upload profile in a panel.
 */
public interface UploadProfileEditor {

    JPanel getPanel();

    boolean isChanged();

    /**
     * Saves the edited profile.
     *
     * @return 0 if the profile is saved or unchanged, 1 if it was not saved
     */
    int save() throws UploadException;

    /**
     * Asks what to do with unsaved changes before the editor closes.
     *
     * @return 0 to close without saving, 1 to stay open, 2 to save and then close
     */
    int close();
}
