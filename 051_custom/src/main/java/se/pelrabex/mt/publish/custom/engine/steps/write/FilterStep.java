/*
 * Export step that writes the context's runtime filter as XML to the configured target file under
 * the output directory. init stores the context and config, and it must run before execute.
 * execute opens the file through StepHelper, leaves the whole document to the runtime filter's
 * writeToXML, then flushes and closes. The progress callback is never used.
 */
package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.io.File;
import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.publish.custom.step.ConfigStepFilter;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;
import se.pelrabex.mt.publish.custom.engine.steps.PostStep;

@ConfigStepElement(tagName = "filter")
public class FilterStep implements ExportStep, PostStep {

    private Context context;
    private ConfigStepFilter config;

    @Override
    public void init(MTStore store, Context context, ConfigStep config, 
            WidgetFactory widgets) throws CustomPublishException {
        this.context = context;
        // Throws ClassCastException if the configuration passed in is not a ConfigStepFilter.
        this.config = (ConfigStepFilter) config;
    }

    @Override
    public String getDescription() {
        return "Creates filters";
    }

    @Override
    public boolean isIndeterminate() {
        // Progress is reported as indeterminate, since execute sends no progress updates.
        return true;
    }

    @Override
    public void execute(SummaryCache cache,
            ProgressCallback progress) throws Exception {
        File file = new File(context.getOutputDirectory(), config.getTarget());
        Writer w = StepHelper.createWriter(file);
        try {
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = factory.createXMLStreamWriter(w);
            // The filter writes the entire document, including any document start, through this
            // writer.
            context.getRuntimeFilter().writeToXML(writer);

            writer.flush();
            writer.close();
        } finally {
            // Closing the XMLStreamWriter does not close the underlying Writer in StAX, so the
            // Writer is closed here, in finally so that happens even when writing fails.
            w.close();
        }
    }
    
}
