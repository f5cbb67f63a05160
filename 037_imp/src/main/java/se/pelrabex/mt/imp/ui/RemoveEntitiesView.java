/*
 * A progress step that deletes every removed entity the user marked, then hands the importer to
 * ImportView. skipView bypasses it when nothing is marked, and failures are logged and put the
 * view into an error state.
 */
package se.pelrabex.mt.imp.ui;

import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.mt.imp.Babel;
import se.pelrabex.mt.imp.Context;
import se.pelrabex.mt.imp.MTImporter;
import se.pelrabex.mt.imp.RemovedEntityImporter;
import se.pelrabex.mt.ui.wizard.UIProgressWizardView;
import se.pelrabex.mt.ui.wizard.UIWizardView;

/**
 * Internal step that removes the entities marked as removed. Skipped if no
 * entity is marked.
 */
class RemoveEntitiesView extends UIProgressWizardView {
    private boolean      error = false;
    private Context      ctx;
    private MTImporter   importer;

    public RemoveEntitiesView(Context ctx, MTImporter importer) {
        this.importer = importer;
        this.ctx = ctx;
    }

    @Override
    public String getProgressText() {
        if(error) {
            return Babel.getInstance().getString("RemoveEntitiesView.failed");
        }
        return Babel.getInstance().getString("RemoveEntitiesView.creatingLayers");
    }

    @Override
    public Runnable getRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    // Relies on LoadRemovedEntitiesView having set the removed-entity importer. An
                    // exception from remove stops the loop and is rethrown unchecked, so the
                    // entities after it are not removed.
                    for(RemovedEntityImporter.RemovedEntity r : importer.getRemovedEntityImporter().getRemovedEntities()) {
                        if(r.isRemoved()) {
                            r.remove();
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
        return new ImportView(ctx, importer);
    }

    @Override
    public boolean skipView() {
        // Counts marked entities the same way SummaryView does; zero, including an empty list,
        // means the step is skipped.
        int count = 0;
        for(RemovedEntityImporter.RemovedEntity r : importer.getRemovedEntityImporter().getRemovedEntities()) {
            if(r.isRemoved()) {
                count++;
            }
        }
        return count == 0;
    }

    @Override
    public UIWizardView doError(Exception ex) {
        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
        // Switches the progress text to the failure message and enables nothing else.
        error = true;
        stopProgressBar(0);
        fireChange();
        return null;
    }
}
