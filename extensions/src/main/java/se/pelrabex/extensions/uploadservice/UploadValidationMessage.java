package se.pelrabex.extensions.uploadservice;

import java.awt.Window;

/**
 * A warning to confirm before an upload starts, for example that existing files will be
 * replaced.
 */
public interface UploadValidationMessage {

    /**
     * @return the kind of message, as a JOptionPane message type
     */
    int getType();

    /**
     * Shows the message to the user.
     *
     * @return true if the user chose to go on with the upload
     */
    boolean showMessage(Window w);
}
