package se.pelrabex.extensions.importservice;

import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.ui.ProgressCallback;

/**
 * A way of importing content that the user can start from the application.
 */
public interface ImportService {

    String getTitle();

    String getDescription();

    boolean isEditable();

    ImportConfig createConfig();

    /**
     * Lets the user set up the import and runs it.
     */
    void showImportDialog(JFrame parent, ImportConfig config);

    /**
     * Runs the import from the given file.
     */
    void run(ImportConfig config, File input, ProgressCallback callback) throws IOException, MTAccessException;
}
