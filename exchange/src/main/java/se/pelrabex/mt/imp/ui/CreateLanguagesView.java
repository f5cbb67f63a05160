/*
 * A wizard step that saves the language mapping's languages that are not stored yet, then leads on
 * to the layer step. The constructor picks out the languages with ID 0 once. The runnable saves
 * them in order and empties the list only when every save succeeds. doError logs the failure,
 * marks the step failed so the progress text changes, and returns no next view.
 */
package se.pelrabex.mt.imp.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.imp.Babel;
import se.pelrabex.mt.imp.Context;
import se.pelrabex.mt.imp.MTImporter;
import se.pelrabex.mt.ui.wizard.UIProgressWizardView;
import se.pelrabex.mt.ui.wizard.UIWizardView;

/**
 * Internal step that saves the languages the import creates, those of the language mapping that
 * are not stored yet (ID 0). Skipped when there are none.
 */
class CreateLanguagesView extends UIProgressWizardView {

    private boolean error = false;
    private final Context ctx;
    private final MTImporter importer;
    private final List<MTLanguage> newLanguages = new ArrayList<>();

    public CreateLanguagesView(Context ctx, MTImporter importer) {
        this.ctx = ctx;
        this.importer = importer;
        // The mapping is read only once, here, so languages added to it later are not saved by
        // this step.
        for (MTLanguage language : importer.getLanguageMapping().values()) {
            if (language.getID() == 0) {
                newLanguages.add(language);
            }
        }
    }

    @Override
    public String getProgressText() {
        if (error) {
            return Babel.getInstance().getString("CreateLanguagesView.failed");
        }
        return Babel.getInstance().getString("CreateLanguagesView.creatingLanguages");
    }

    /**
     * One failed save stops the step before any entity is imported.
     */
    @Override
    public Runnable getRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                for (MTLanguage language : newLanguages) {
                    if (!language.save()) {
                        // Languages saved before the failing one stay saved and also remain in
                        // newLanguages.
                        throw new RuntimeException("Failed to create language " + language.getTitle());
                    }
                }
                // The list is emptied only after every save has succeeded, so skipView then
                // reports true.
                newLanguages.clear();
            }
        };
    }

    @Override
    public UIWizardView doNext() {
        return new CreateLayersView(ctx, importer);
    }

    @Override
    public boolean skipView() {
        return newLanguages.isEmpty();
    }

    @Override
    public UIWizardView doError(Exception ex) {
        Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
        // Set before fireChange, so that listeners reading getProgressText get the failure text.
        error = true;
        stopProgressBar(0);
        fireChange();
        return null;
    }
}
