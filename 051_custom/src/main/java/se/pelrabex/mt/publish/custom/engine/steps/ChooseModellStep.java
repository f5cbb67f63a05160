/*
 * Lets the user pick a model in a chooser dialog and stores the chosen model's UUID and reference
 * id as transform parameters on the shared Context. init keeps the store, context, config and
 * widget factory for later use. execute shows the dialog only when progress runs in a GUI and a
 * widget factory exists; otherwise it does nothing.
 */
package se.pelrabex.mt.publish.custom.engine.steps;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.publish.custom.step.ConfigStepChooseModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.widgets.ChooserDialogCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;

@ConfigStepElement(tagName = "choose-model")
public class ChooseModellStep implements ExportStep, PreStep {

    /**
     * Kept from init for use in execute.
     */
    private Context context;
    private ConfigStepChooseModel config;
    private MTStore store;
    private WidgetFactory widgets;

    @Override
    public void init(MTStore store, Context context, ConfigStep config, WidgetFactory widgets) throws CustomPublishException {
        this.context = context;
        this.config = (ConfigStepChooseModel) config;
        this.store = store;
        this.widgets = widgets;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public boolean isIndeterminate() {
        return true;
    }

    @Override
    public void execute(ProgressCallback progress) throws Exception {
        if (progress.isGUI() && widgets != null) {
            try {
                // invokeAndWait runs the dialog code on the Swing event thread and blocks the
                // calling thread until run returns.
                SwingUtilities.invokeAndWait(new Runnable() {

                    @Override
                    public void run() {
                        JDialog dialog = widgets.createChooserDialog(MTModelHeader.class, false, null, new ChooserDialogCallback<MTModelHeader>() {

                            // Cancelling leaves the transform parameters as they were.
                            @Override
                            public void cancelled() {
                            }

                            @Override
                            public void done(List<MTModelHeader> modelHeaders) {
                                // Only the first selected header is used; the config supplies the
                                // parameter names under which its UUID and reference id are
                                // stored.
                                MTModelHeader lead = modelHeaders.get(0);
                                context.setTransformParameter(config.getModelUUID(), lead.getUUID());
                                context.setTransformParameter(config.getModelReferenceID(), lead.getReferenceID());
                            }
                            
                        }, null, true, true);

                        // With a null dialog nothing is shown and no parameters are set.
                        if (dialog != null) {
                            dialog.setTitle(config.getDialogTitle());
                            dialog.setVisible(true);
                        }
                    }
                });
            } catch (InvocationTargetException ex) {
                // An exception thrown inside run arrives wrapped; its cause is rethrown inside an
                // unchecked exception.
                throw new RuntimeException(ex.getTargetException());
            } catch (InterruptedException ex) {
                // The interrupt flag is restored before rethrowing so code further up can still
                // see the interruption.
                Thread.currentThread().interrupt();
                throw ex;
            }
        }

    }

}
