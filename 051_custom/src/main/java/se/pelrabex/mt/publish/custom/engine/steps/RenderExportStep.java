/*
 * Writes each model handed to the step as its own export file under pages/export-files in the
 * output directory, using the platform export service. init must run first: it resolves the target
 * directory, creates it and caches the export service. Only model writes do any work; vertex and
 * document writes and finished are no-ops.
 */
package se.pelrabex.mt.publish.custom.engine.steps;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.exportservice.MTExportConfig;
import se.pelrabex.extensions.exportservice.MTExportService;
import se.pelrabex.extensions.publish.custom.ConfigStep;
import se.pelrabex.extensions.publish.custom.ConfigStepElement;
import se.pelrabex.extensions.publish.custom.CustomPublishException;
import se.pelrabex.extensions.publish.custom.step.ConfigStepExport;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.query.MTModelQuery;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.custom.config.ExportStep;
import se.pelrabex.mt.publish.custom.engine.Context;

@ConfigStepElement(tagName = "export")
public class RenderExportStep implements ExportStep, WriteStep {

    private Context context;
    private ConfigStepExport config;
    private MTStore store;
    private File targetDir;
    private MTExportService exportService;
    private Set<String> usedFileNames = new HashSet<>();
    private MTLanguage defLang;

    @Override
    public void init(MTStore store, Context context, ConfigStep config, 
                     WidgetFactory widgets) throws CustomPublishException {
        this.store = store;
        this.context = context;
        this.config = (ConfigStepExport) config;
        // mkdirs runs up front so every later export can write into the directory; its result is
        // not checked, so a failure surfaces only when an export runs.
        targetDir = new File(context.getOutputDirectory(), "pages/export-files");
        targetDir.mkdirs();
        exportService = context.getExportService();
        defLang = context.getDefaultLanguage(); 
        usedFileNames.clear();
    }
    
    @Override
    public void write(MTCompleteVertex vertex) throws Exception {
        return;
    }    

    @Override
    public void write(MTCompleteModel model) throws Exception {
        // Each call builds a fresh config that covers all publish languages and skips removal
        // history. Its content is restricted by selecting the model's numeric ID, so the query
        // passed to the export names only this model.
        MTExportConfig cfg = exportService.createConfig();
        cfg.setLanguages(new ArrayList<>(context.getLanguages()));
        File expFile = new File(targetDir, getFileName(model));
        cfg.setExportFile(expFile);
        cfg.setExportRemovalHistory(false);
        MTModelQuery query = 
            store.getCurrentWorkspace().createQuery().models();
        query = query.select(new ArrayList<>(Arrays.asList(Long.valueOf(model.getID()))));
        cfg.addContent(MTCompleteModel.class, query);
        exportService.runExport(cfg);
    }

    @Override
    public void write(Document document) throws Exception {
    }

    @Override
    public void finished() throws Exception {
        
    }
    
    /**
     * Names the file after the model's reference ID, e.g. reference ID "P-7" gives P-7.bmt.
     */
    private String getFileName(MTCompleteModel model) {
        return String.format("%s.bmt", model.getReferenceID());
    }
}
