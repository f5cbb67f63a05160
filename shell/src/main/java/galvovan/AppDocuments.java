package galvovan;

import galvovan.language.Babel;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * The documents that come with the application, opened in the desktop's viewer.
 */
public final class AppDocuments {

    private static final Logger LOG = Logger.getLogger(AppDocuments.class.getName());

    /**
     * A document of the application, kept as a class path resource under {@code /docs}; a
     * translation is named with the language code, for example {@code user-guide_sv.pdf}.
     */
    public enum AppDocType {
        USER_GUIDE("user-guide", "pdf"),
        LICENSE_AGREEMENT("license-agreement", "pdf");

        private final String name;
        private final String extension;

        private AppDocType(String name, String extension) {
            this.name = name;
            this.extension = extension;
        }

        /**
         * @return an action that opens the document
         */
        public Action getAction() {
            return new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    open(AppDocType.this);
                }
            };
        }
    }

    private AppDocuments() {
    }

    /**
     * @return an action that opens the document
     */
    public static Action getOpenDocAction(AppDocType type) {
        return type.getAction();
    }

    /**
     * Copies the document in the current language, or the base document, to a temporary file and
     * opens it.
     */
    private static void open(AppDocType type) {
        Locale locale = Babel.getInstance().getCurrentLocale();
        String resource = "/docs/" + type.name + "_" + locale.getLanguage() + "." + type.extension;
        InputStream in = AppDocuments.class.getResourceAsStream(resource);
        if (in == null) {
            resource = "/docs/" + type.name + "." + type.extension;
            in = AppDocuments.class.getResourceAsStream(resource);
        }
        try {
            if (in == null) {
                throw new IOException("The document " + resource + " is missing");
            }
            File file;
            try (InputStream source = in) {
                file = File.createTempFile(type.name + "-", "." + type.extension);
                file.deleteOnExit();
                Files.copy(source, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Desktop.getDesktop().open(file);
        } catch (IOException | UnsupportedOperationException ex) {
            LOG.log(Level.WARNING, "Cannot open " + resource, ex);
            JOptionPane.showMessageDialog(null, ex.getLocalizedMessage(),
                    Babel.getInstance().getLanguageBundle().getString("AppDocuments.openFailed"),
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
