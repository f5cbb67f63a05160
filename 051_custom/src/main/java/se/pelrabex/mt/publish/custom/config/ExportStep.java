/*
 * Contract for a runtime export step that sets itself up from its ConfigStep, given the store, the
 * shared Context and a widget factory, possibly failing with CustomPublishException.
 */
package se.pelrabex.mt.publish.custom.config;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.engine.Context;

public interface ExportStep {

    void init(MTStore store, Context context, ConfigStep configStep, WidgetFactory factory) throws CustomPublishException;

}
