/*
 * Builds the list of most recently changed models, newest first and capped at the configured
 * count, and writes it through LatestChangesXML. A model enters with its own last-modified date,
 * and each symbol's date is also offered to every model it participates in. A model can therefore
 * be ranked by a symbol change. addSummary keeps the list sorted, free of duplicates and within
 * the limit. The file is written only after the whole list is built.
 */
package se.pelrabex.mt.publish.custom.engine.steps.write;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.publish.custom.step.ConfigStepLatestChanges;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.Babel;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;
import se.pelrabex.mt.publish.custom.engine.SummaryCache;
import se.pelrabex.mt.publish.custom.engine.steps.PostStep;

/**
 * Write a summary XML file containing a list of the latest changes to model
 * elements.
 */
@ConfigStepElement(tagName = "latest-changes")
public class LatestChangesStep implements ExportStep, PostStep {

    private MTStore store;
    private Context context;    
    private ConfigStepLatestChanges config;
    
    @Override
    public void init(MTStore store, Context context, ConfigStep config, 
            WidgetFactory widgets) throws CustomPublishException {
        this.store = store;
        this.context = context;    
        this.config = (ConfigStepLatestChanges) config;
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
    public void execute(SummaryCache cache, ProgressCallback progress) 
            throws Exception {
        List<SummaryCache.AbstractSummary> results = new ArrayList<>();
        // Models are offered first, each with its own date.
        for(String uuid : cache.getModelUUIDs()) {
            SummaryCache.ModelSummary model = cache.getModelSummaryByUUID(uuid);
            addSummary(results, getDate(model), model);
        }
        for(String uuid : cache.getSymbolUUIDs()) {
            SummaryCache.SymbolSummary symbol = 
                    cache.getLatestRevisionByUUID(uuid);
            Date date = getDate(symbol);
            
            // The symbol itself is never added; its date is given to each participating model, and
            // model UUIDs missing from the cache are skipped.
            for(String modelUUID : symbol.getParticipatesInModelsUUID()) {
                SummaryCache.ModelSummary model = 
                        cache.getModelSummaryByUUID(modelUUID);
                if(model != null) {
                    addSummary(results, date, model);
                }
            }
        }
        Writer w = StepHelper.createWriter(
                new File(context.getOutputDirectory(), config.getTarget()));
        LatestChangesXML xml = 
                new LatestChangesXML(context.getLanguages(), cache);
        try {
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = factory.createXMLStreamWriter(w);
            xml.emit(writer, results);
            writer.flush();
            writer.close();
        } finally {
            w.close();
        }
    }
    
    private void addSummary(List<SummaryCache.AbstractSummary> result, 
            Date date, SummaryCache.AbstractSummary summary) {
        // Uses equals. Once a summary is in the list, later offers are ignored even with a newer
        // date, so the first date offered fixes its position.
        if(result.contains(summary)) {
            return;
        }
        boolean added = false;
        // Inserts before the first entry that is older. Entries are compared by their own
        // last-modified date, not the date they were inserted with. Ties go after existing
        // entries, e.g. dates [5, 3] plus 4 give [5, 4, 3].
        for(int i = 0; i < result.size(); i++) {
            if(date.after(getDate(result.get(i)))) {
                result.add(i, summary);
                added = true;
                break;
            }
        }
        if(!added) {
            result.add(summary);
        }
        // Each call adds at most one entry, so removing the item at the limit index drops the
        // single oldest overflow, e.g. with a limit of 3, [5, 4, 3, 2] becomes [5, 4, 3].
        if(result.size() > config.getNumberOfChanges()) {
            result.remove(config.getNumberOfChanges());
        }
    }
    
    private Date getDate(SummaryCache.AbstractSummary s) {
        if(s instanceof SummaryCache.ModelSummary) {
            return ((SummaryCache.ModelSummary) s).getLastModified();
        } else {
            // Any summary that is not a ModelSummary is cast to SymbolSummary; any other subtype
            // would throw ClassCastException.
            return ((SummaryCache.SymbolSummary)s).getLastModified();
        }
    }
}
