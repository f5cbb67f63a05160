package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.publish.custom.step.ConfigStepNewRevisions;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.Babel;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;
import se.pelrabex.mt.publish.custom.engine.steps.PostStep;
import se.pelrabex.mt.publish.custom.engine.steps.WriteStep;

/**
 * Generate the list of models with new revisions.
 */
@ConfigStepElement(tagName = "new-revisions")
public class NewRevisionsStep implements ExportStep, WriteStep, PostStep {

    private Context context;
    private ConfigStepNewRevisions config;
    private MTStore store;

    /**
     * Keeps track of models and symbols with new revisions. The key
     * is UUID and the value is the time of the revision, to be able
     * to put the items in chronological order. A UUID can be a model's
     * UUID or a symbol's. For symbols, version is not preserved so the latest
     * summary of the symbol must be looked up in the SummaryCache.
     */
    private final Map<String, Date> result = new HashMap<>();

    @Override
    public void init(
            MTStore store,
            Context context,
            ConfigStep config,
            WidgetFactory widgets) throws CustomPublishException {
        this.context = context;
        this.config = (ConfigStepNewRevisions) config;
        this.store = store;
    }

    @Override
    public void finished() throws Exception {
    }

    @Override
    public void write(MTCompleteModel model) throws Exception {
        // Go through all revision log entries for this model
        // to find out if this is a new model that is in the interesting time window
        for (MTRevisionLogEntry entry : model.getRevisionLog()) {
            // Every matching entry overwrites the last one, so the stored time is that of the last
            // match in log order.
            if (entry.isNewRevision() && isIncluded(entry.getTimestamp())) {
                result.put(model.getUUID(), entry.getTimestamp());
            }
        }
    }

    @Override
    public void write(MTCompleteVertex vertex) throws Exception {
        // The same symbol on several vertices is checked again each time, and the later visit's
        // time replaces the earlier one.
        MTCompleteSymbol symbol = vertex.getSymbol();

        // Go through all revision log entries for this symbol
        // to find out if there are new revisions for this symbol
        for (MTRevisionLogEntry entry : symbol.getRevisionLog()) {
            if (entry.isNewRevision() && isIncluded(entry.getTimestamp())) {
                result.put(symbol.getUUID(), entry.getTimestamp());
            }
        }
    }

    @Override
    public void write(Document document) throws Exception {
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("LatestChangesStep.description");
    }

    @Override
    public boolean isIndeterminate() {
        return true;
    }

    @Override
    public void execute(SummaryCache cache, ProgressCallback progress) throws Exception {
        // Collect UUIDs into a list and sort on time, newest first
        List<String> uuidList = new ArrayList<>(result.keySet());
        // Sorts newest first. Every key in result has a date, so the comparator never sees null.
        Collections.sort(uuidList, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                Date d1 = result.get(o1);
                Date d2 = result.get(o2);

                return -d1.compareTo(d2);
            }
        });

        // Clearing means a second execute starts from an empty map.
        result.clear();

        // Create another list containing summaries for models only.
        // If UUID is a symbol's, add all models in which it appears.
        List<SummaryCache.AbstractSummary> summaries = new ArrayList<>();

        for (String uuid : uuidList) {
            SummaryCache.ModelSummary model = cache.getModelSummaryByUUID(uuid);
            if (model != null) {
                // contains keeps a model at its first, and therefore newest, position even when it
                // appears again later.
                if (!summaries.contains(model)) {
                    summaries.add(model);
                }
            } else {
                // A UUID that is neither a cached model nor a cached symbol is dropped silently.
                SummaryCache.SymbolSummary symbol = cache.getLatestRevisionByUUID(uuid);
                if (symbol != null) {
                    // A symbol adds each model it appears in, in the order its summary lists them.
                    for (String modelUUID : symbol.getParticipatesInModelsUUID()) {
                        model = cache.getModelSummaryByUUID(modelUUID);
                        if (model != null && !summaries.contains(model)) {
                            summaries.add(model);
                        }
                    }
                }
            }
        }

        // Write the XML file
        Writer w = StepHelper.createWriter(new File(this.context.getOutputDirectory(), config.getTarget()));
        NewRevisionsXML xml = new NewRevisionsXML(context.getLanguages(), cache);
        try {
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = factory.createXMLStreamWriter(w);
            xml.emit(writer, summaries);
            writer.flush();
            writer.close();
        } finally {
            w.close();
        }
    }

    private boolean isNumDays() {
        return "numdays".equals(config.getType());
    }

    private boolean isIncluded(Date date) {
        Date now = new Date();

        if (isNumDays()) {
            // Whole days elapsed, rounded down. For example, 47 hours gives 1, so a value of 1
            // admits only entries less than 24 hours old. A future timestamp gives a negative
            // count and is included.
            long d = ((now.getTime() - date.getTime()) / 1000 / 3600 / 24);
            // The value is parsed on every call, and a non-numeric value throws
            // NumberFormatException.
            return d < Integer.parseInt(config.getValue());
        }

        // In any other mode the value is epoch milliseconds. The cut-off moves back to local
        // midnight of that day, and only entries strictly after it count.
        return date.after(dateOnly(new Date(new Long(config.getValue()).longValue())));
    }

    private Date dateOnly(Date date) {
        // Uses the default time zone, so "midnight" depends on where the export runs.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
