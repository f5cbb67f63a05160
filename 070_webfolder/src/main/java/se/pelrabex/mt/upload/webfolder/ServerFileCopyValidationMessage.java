package se.pelrabex.mt.upload.webfolder;

import java.awt.Window;

import javax.swing.JOptionPane;

import se.pelrabex.extensions.uploadservice.UploadValidationMessage;

/**
 * Message that is displayed if user try to upload content to 2c8 Apps.
 */
public class ServerFileCopyValidationMessage implements UploadValidationMessage {
    
    private String message;
    private int type;
    /**
     * All instances share the singleton, so a later setLocale call changes the title language.
     */
    private Babel babel = Babel.getInstance();

    /**
     * Constructor.
     * @param message Message text.
     * @param type Message type.
     */
    public ServerFileCopyValidationMessage(String message, int type) {
        this.message = message;
        this.type = type;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public boolean showMessage(Window w) {
        // The message text is shown as given; only the dialog title comes from the bundle.
        int result = JOptionPane.showConfirmDialog(w, message, babel.getString("publishTitle"), JOptionPane.YES_NO_OPTION);
        // Only an explicit Yes confirms; No or closing the dialog returns false.
        return (result == JOptionPane.YES_OPTION);
    }

}
