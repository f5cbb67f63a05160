package se.pelrabex.extensions.exportservice;

import java.io.File;

import javax.swing.JFrame;

import se.pelrabex.extensions.ui.ProgressCallback;

/**
 * A way of exporting content that the user can start from the application.
 */
public interface ExportService {

    String getTitle();

    String getDescription();

    ExportConfig createConfig();

    /**
     * Lets the user set up the export and runs it.
     */
    void showExportDialog(JFrame parent, ExportConfig config);

    /**
     * Runs the export into the given file.
     */
    void run(ExportConfig config, File output, ProgressCallback progress);
}
