/*
 * Holds a paper layout and the model headers to export as an export configuration; the list is
 * stored as passed, without copying, so later changes by the caller show through getModels.
 */
package se.pelrabex.mt.pdfexport;

import java.util.List;

import se.pelrabex.extensions.exportservice.ExportConfig;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.mt.measurement.PaperLayout;

public class PDFExportConfig implements ExportConfig {

    private final List<MTModelHeader> models;
    private final PaperLayout layout;

    public PDFExportConfig(PaperLayout layout, List<MTModelHeader> models) {
        this.models = models;
        this.layout = layout;
    }

    public List<MTModelHeader> getModels() {
        return models;
    }

    public PaperLayout getLayout() {
        return layout;
    }
}
