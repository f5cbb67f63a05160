/*
 * Registers under the tag "tidy" as a post step whose init and execute do nothing, so running it
 * only shows its localized description with an indeterminate progress indicator.
 */
package se.pelrabex.mt.publish.custom.engine.steps;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.Babel;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;

@ConfigStepElement(tagName = "tidy")
public class TidyStep implements ExportStep, PostStep {

    private Context context;

    /**
     * All arguments are ignored, so no configuration is read.
     */
    @Override
    public void init(MTStore store, Context context, ConfigStep config, WidgetFactory widgets) throws CustomPublishException {

    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("TidyStep.description");
    }

    @Override
    public boolean isIndeterminate() {
        // Reports indeterminate progress, as execute never calls the callback with percentages.
        return true;
    }

    @Override
    public void execute(SummaryCache cache, ProgressCallback progress) throws Exception {

    }

}
