/*
 * Writes one XML file for each selected published list, then exports the images and icons used.
 * init builds one ImageUtil and hands it to the ListXML it creates. execute gives the cache to
 * ListXML, asks the list provider for lists that match the revision filter, and emits only those
 * whose ID is configured. ImageUtil writes only what earlier calls on it recorded, so images and
 * icons are written after every list has been emitted.
 */
package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.io.File;
import java.io.Writer;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.publish.custom.step.ConfigStepLists;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.Babel;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.ExportContent;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;
import se.pelrabex.mt.publish.custom.engine.steps.PostStep;

/**
 * The lists step contains the entry point for creating XML files according to
 * the list syntax. It uses the {@link ListXML} and {@link PublishListProvider}
 * to do the job.
 */
@ConfigStepElement(tagName = "lists")
public class ListsStep implements ExportStep, PostStep {

    private MTStore store;
    private ListXML listXML;

    private Set<Long> includedLists;
    private Context context;
    private ConfigStepLists config;
    private ImageUtil imageUtil;

    @Override
    public void init(MTStore store, Context context, ConfigStep config, 
            WidgetFactory widgets) throws CustomPublishException {
        this.store = store;
        this.context = context;
        this.config = (ConfigStepLists) config;
        this.imageUtil = new ImageUtil(store);
        // ListXML is built once here and keeps the repository that is current at init time, along
        // with the PDF and XLS flags.
        listXML = new ListXML(context, this.config.getTargetRelURL(), 
                imageUtil,
                context.getLanguages(), 
                store.getCurrentRepository(), 
                this.config.isGeneratePDF(), 
                this.config.isGenerateXLS(), 
                this.config.isExpandXLS());
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("ListsStep.description");
    }

    @Override
    public boolean isIndeterminate() {
        return true;
    }

    @Override
    public void execute(SummaryCache cache,
            ProgressCallback progress) throws Exception {

        // The cache comes only with execute, so it is set on ListXML before any emit call uses it.
        listXML.setCache(cache);
        String targetName = config.getTarget();
        includedLists = config.getLists();

        // Lists of revisions are used only when the locked revisions filter
        // is active; initial revisions are included only if non-revised
        // content is requested as well.
        boolean lockedRevisions = context.getContent().getModelFilters().
                contains(ExportContent.ContentFilter.LOCKED_REVISIONS);
        boolean includeInitialRevisions = lockedRevisions &&
                context.getContent()
                        .isIncludeNonRevised();
        for(PublishListProvider.PublishedList list :
                context.getListProvider()
                        .findLists(lockedRevisions, includeInitialRevisions)) {
            // Lists the provider returns that are not among the configured IDs are skipped without
            // writing anything.
            if(includedLists.contains(list.getID())) {
                // The target is a format pattern with the list ID put in as a string, e.g.
                // "list-%s.xml" and ID 42 give list-42.xml. A pattern with no placeholder sends
                // every list to the same file, each one overwriting the last.
                Writer w = StepHelper.createWriter(new File(
                        context.getOutputDirectory(),
                        String.format(targetName, "" + list.getID())));
                try {
                    XMLOutputFactory factory = XMLOutputFactory.newInstance();
                    XMLStreamWriter writer = factory.createXMLStreamWriter(w);
                    listXML.emit(writer, list);
                    writer.flush();
                    writer.close();
                } finally {
                    w.close();
                }
            }
        }
        // Images are written before icons; both calls do nothing when the store is null.
        imageUtil.writeImages(context.getOutputDirectory());
        imageUtil.writeIcons(context.getOutputDirectory());
    }
}
