/*
 * Post step that writes the tree XML file once, into the configured target under the output
 * directory. init must run first: it stores the context and config and gives the TreeXML its
 * languages. execute then sets the current runtime filter and lets TreeXML emit the tree from the
 * summary cache.
 */
package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.io.File;
import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.publish.custom.step.ConfigStepTree;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;
import se.pelrabex.mt.publish.custom.engine.steps.PostStep;

@ConfigStepElement(tagName = "tree")
public class TreeStep implements ExportStep, PostStep {

    /**
     * A single TreeXML per step, created in the instance initializer and reused for every execute.
     */
    private TreeXML xml;
    private Context context;
    private ConfigStepTree config;

    {
        xml = new TreeXML();
    }

    @Override
    public void init(MTStore store, Context context, ConfigStep config, WidgetFactory widgets)
            throws CustomPublishException {
        this.context = context;
        this.config = (ConfigStepTree) config;
        xml.setLanguages(context.getLanguages());
    }

    public String getDescription() {
        return "Creates tree";
    }

    /**
     * Always true, so this step reports no measurable progress.
     */
    public boolean isIndeterminate() {
        return true;
    }

    public void execute(SummaryCache cache, ProgressCallback progress) throws Exception {
        File file = new File(context.getOutputDirectory(), config.getTarget());
        Writer w = StepHelper.createWriter(file);
        try {
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = factory.createXMLStreamWriter(w);
            // The filter is read fresh on every execute, while the languages are set only once, in
            // init.
            xml.setRuntimeFilter(context.getRuntimeFilter());
            xml.emit(writer, cache);
            writer.flush();
            writer.close();
        } finally {
            // Closing the stream writer leaves w open, so it is closed here even when emitting
            // fails.
            w.close();
        }
    }

}
