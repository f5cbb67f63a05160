/*
 * Confirmation message shown before an upload: it keeps the text and type it was built with and
 * asks a yes/no question in a modal dialog titled by a localized string.
 */
package se.pelrabex.mt.upload.filecopy;

import java.awt.Window;

import javax.swing.JOptionPane;

import se.pelrabex.extensions.uploadservice.UploadValidationMessage;

public class FileCopyValidationMessage implements UploadValidationMessage {
    private String message;
    private int type;
    private Babel babel = Babel.getInstance();

    public FileCopyValidationMessage(String message, int type) {
        this.message = message;
        this.type = type;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public boolean showMessage(Window w) {
        int result = JOptionPane.showConfirmDialog(
                w,
                message,
                babel.getString("FileCopyValidationMessage.title"),
                JOptionPane.YES_NO_OPTION
        );

        // Closing the dialog without choosing counts as no.
        return result==JOptionPane.YES_OPTION;
    }
}
