/*
 * Deletes a configured path under the publish output directory, either before or after the export
 * depending on the step's mode. The engine-facing execute variants each check the mode, so the
 * deletion runs only in the one matching it. Both funnel into the private execute, which resolves
 * the target and removes it recursively. Deletion failures are logged and never thrown, so a
 * failed removal does not stop the publish run.
 */
package se.pelrabex.mt.publish.custom.engine.steps;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.step.ConfigStepRemove;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.Babel;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;

/**
 * Removes a file or directory - acts as both pre- and post step.
 *
 */
@ConfigStepElement(tagName = "remove")
public class RemoveStep implements ExportStep, PreStep, PostStep {

    private ConfigStepRemove config;
    private Context context;

    @Override
    public void init(MTStore store, Context context, ConfigStep config,
            WidgetFactory widgets) {
        this.config = (ConfigStepRemove) config;
        this.context = context;
    }

    @Override
    public String getDescription() {
        String s = Babel.getInstance().getString("RemoveStep.description");
        return String.format(s, config.getTarget());
    }

    @Override
    public boolean isIndeterminate() {
        return true;
    }

    @Override
    public void execute(ProgressCallback progress) throws Exception {
        // Pre-phase entry point: only PRE-mode configs act here, while POST-mode configs wait for
        // the summary-cache variant below.
        if (config.getMode() == ConfigStepRemove.Mode.PRE) {
            execute();
        }
    }
    
    @Override
    public void execute(SummaryCache cache, 
                        ProgressCallback progress) throws Exception {
        if (config.getMode() == ConfigStepRemove.Mode.POST) {
            execute();
        }
    }
    
    private void execute() {
        // The target is relative to the output directory, e.g. target "pages/old" removes
        // <output>/pages/old; a path that does not exist is silently skipped.
        File f = new File(context.getOutputDirectory(), config.getTarget());
        if (f.exists()) {
            remove(f);
        }
    }

    /**
     * Deletes depth-first, children before their parent, because File.delete fails on a non-empty
     * directory. listFiles returns null when a directory cannot be read, and the delete below then
     * fails and is logged.
     */
    private void remove(File f) {
        try {
            if (f.isDirectory()) {
                File[] files = f.listFiles();
                if (files != null) {
                    for (File file : files) {
                        remove(file);
                    }
                }
            }
            if (!f.delete()) {
                Logger.getLogger(getClass().getSimpleName()).log(Level.SEVERE, 
                    "Failed to remove file/dir: " + f);
            }
        } catch (Exception ex) {
            Logger.getLogger(getClass().getSimpleName()).log(Level.SEVERE, 
                "Failed to remove file/dir: " + f, ex);
            
        }
    }
}
