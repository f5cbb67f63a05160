/*
 * A wizard step that saves the layer types that the importer's layer mapping reports as new, then
 * hands the same context and importer to the entity-removal step. The list of new types is built
 * once in the constructor, and the step is skipped when that list is empty. The background
 * runnable saves each type and then clears the list. After a failure, doError flips the progress
 * text to the failure message.
 */
package se.pelrabex.mt.imp.ui;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.mt.imp.Babel;
import se.pelrabex.mt.imp.Context;
import se.pelrabex.mt.imp.MTImporter;
import se.pelrabex.mt.ui.wizard.UIProgressWizardView;
import se.pelrabex.mt.ui.wizard.UIWizardView;

class CreateLayersView extends UIProgressWizardView {

    private boolean error = false;

    private final Context ctx;

    private final MTImporter importer;

    /**
     * Layer types still to be saved; filled by the constructor and emptied only after every save
     * succeeds.
     */
    private final List<MTLayerType> newLayerTypes;

    public CreateLayersView(
        final Context ctx,
        final MTImporter importer)
    {
        this.importer = importer;
        this.ctx = ctx;
        newLayerTypes = importer
                .getLayerMapping()
                .createNewLayerTypes();
    }

    @Override
    public String getProgressText() {
        if (error) {
            return Babel.getInstance().getString(
                "CreateLayersView.failed");
        }
        return Babel.getInstance().getString(
            "CreateLayersView.creatingLayers");
    }

    @Override
    public Runnable getRunnable() {
        return new Runnable()
        {
            @Override
            public void run() {
                try {
                    for (final MTLayerType type : newLayerTypes) {
                        type.save();
                    }
                    // Clearing after the loop means a failed save leaves the whole list, including
                    // types already saved, in place.
                    newLayerTypes.clear();
                } catch (final MTAccessException ex) {
                    // Runnable.run cannot throw checked exceptions, so the access failure is
                    // wrapped unchecked.
                    throw new RuntimeException(ex);
                }
            }
        };
    }

    @Override
    public UIWizardView doNext() {
        return new RemoveEntitiesView(
            ctx,
            importer);
    }

    @Override
    public boolean skipView() {
        return newLayerTypes.isEmpty();
    }

    @Override
    public UIWizardView doError(final Exception ex) {
        Logger.getLogger(this.getClass().getName()).log(
            Level.WARNING,
            null,
            ex);
        // Set before fireChange so listeners that re-read getProgressText get the failure message.
        error = true;
        stopProgressBar(0);
        fireChange();
        return null;
    }
}
