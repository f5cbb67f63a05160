/*
 * A progress step that reads the archive's removal history into a RemovedEntityImporter attached
 * to the importer, then moves on to ChooseRemovedEntitiesView. On failure it logs the error and
 * enables cancel.
 */
package se.pelrabex.mt.imp.ui;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLEventReader;

import se.pelrabex.mt.imp.Babel;
import se.pelrabex.mt.imp.Context;
import se.pelrabex.mt.imp.MTImporter;
import se.pelrabex.mt.imp.RemovedEntityImporter;
import se.pelrabex.mt.ui.wizard.UIProgressWizardView;
import se.pelrabex.mt.ui.wizard.UIWizardView;

/**
 * Visual element shown while loading removed entities in import file.
 */
public class LoadRemovedEntitiesView extends UIProgressWizardView {
    /**
     * The view that came before this step. It is handed on to ChooseRemovedEntitiesView, matching
     * what LayerMappingView passes when it skips this loading step.
     */
    private UIWizardView  prev;
    private boolean       error = false;
    private Context       ctx;
    private MTImporter    importer;

    public LoadRemovedEntitiesView(UIWizardView prev, Context ctx,
            MTImporter importer) {
        this.prev = prev;
        this.ctx = ctx;
        this.importer = importer;
    }

    @Override
    public String getProgressText() {
        if(error) {
            return Babel.getInstance().getString("LoadRemovedEntitiesView.failed");
        } else {
            return Babel.getInstance().getString("LoadRemovedEntitiesView.text");
        }
    }

    @Override
    public Runnable getRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    RemovedEntityImporter imp = new RemovedEntityImporter(ctx);
                    // Attached before reading, so the importer has a removed-entity importer even
                    // when no history is read. LayerMappingView then skips this step on later
                    // passes.
                    importer.setRemovedEntityImporter(imp);
                    XMLEventReader reader = importer.getArchive().getReader(
                            "removal-history.xml");
                    // Without a reader nothing is parsed; when a reader exists it is closed even
                    // if parsing fails.
                    if(reader != null) {
                        try {
                            imp.findRemovedEntities(reader);
                        } finally {
                            reader.close();
                        }
                    }
                } catch(Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
    }

    @Override
    public UIWizardView doNext() {
        return new ChooseRemovedEntitiesView(prev, ctx, importer);
    }

    @Override
    public UIWizardView doError(Exception ex) {
        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
        // The error flag switches the progress text to the failure message and enables cancel.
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
