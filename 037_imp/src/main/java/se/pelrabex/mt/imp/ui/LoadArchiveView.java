/*
 * Runs as a progress step that opens the chosen import file in the background. It converts older
 * file layouts into temporary files, builds the ImportArchive, validates its XML while reporting
 * progress, and creates the MTImporter that ArchiveContentView receives on Next. Failures go to
 * doError, which puts the view into an error state where cancel is enabled.
 */
package se.pelrabex.mt.imp.ui;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import se.pelrabex.mt.imp.Babel;
import se.pelrabex.mt.imp.Context;
import se.pelrabex.mt.imp.ImportArchive;
import se.pelrabex.mt.imp.MTImporter;
import se.pelrabex.mt.ui.wizard.UIProgressWizardView;
import se.pelrabex.mt.ui.wizard.UIWizardView;

public class LoadArchiveView extends UIProgressWizardView {
    /**
     * Set by doError; it switches the progress text to the failure message and enables cancel.
     */
    private boolean       error = false;
    private Context       ctx;
    /**
     * Replaced by the temporary converted file when a conversion happens, so later steps and the
     * error message refer to the converted copy.
     */
    private File          file;
    private ImportArchive archive;
    private MTImporter    importer;

    public LoadArchiveView(Context ctx, File file) {
        this.ctx = ctx;
        this.file = file;
    }

    @Override
    public String getProgressText() {
        if(error) {
            return Babel.getInstance().getString("LoadArchiveView.failed");
        } else {
            return Babel.getInstance().getString("LoadArchiveView.text");
        }
    }

    @Override
    public Runnable getRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    boolean useHistory = true;
                    boolean validate = true;

                    // Files in the old export format are converted to the
                    // current format first.
                    if(ctx.getConverter().isOldFormat(file)) {
                        File tmp = File.createTempFile("converted-bmt", ".bmt");
                        tmp.deleteOnExit();
                        ctx.getConverter().convertExportFile(file, tmp);
                        file = tmp;
                        useHistory = false;
                    } else if(!ctx.getConverter().isStatusAndCategoryFields(file)) {
                        File tmp = File.createTempFile("converted-bmt", ".bmt");
                        tmp.deleteOnExit();
                        // Converts the status and category into fields.
                        ctx.getConverter().convertStatusAndCategoryToFields(file, tmp);
                        file = tmp;
                        validate = false;
                    }

                    archive = new ImportArchive(ctx, file, validate);

                    // Progress updates go through invokeLater so Swing components are touched only
                    // on the event thread. The bar is reset to 0 before validation reports its own
                    // values.
                    SwingUtilities.invokeLater(() -> stopProgressBar(0));
                    archive.validateXMLFiles(progress -> SwingUtilities.invokeLater(() -> stopProgressBar(progress)));

                    importer = new MTImporter(archive, ctx, useHistory);

                    } catch(Exception ex) {
                        String msg = String.format(
                                "Failed to read import file: %s", file);
                        throw new RuntimeException(msg, ex);
                    }
                }
            };
    }

    @Override
    public UIWizardView doNext() {
        // Relies on run having finished, because archive and importer are set only there.
        return new ArchiveContentView(ctx, archive, importer);
    }

    @Override
    public UIWizardView doError(Exception ex) {
        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
        error = true;
        stopProgressBar(0);
        fireChange();
        return null;
    }

    @Override
    public boolean canDoCancel() {
        return error;
    }
}
