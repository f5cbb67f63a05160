/*
 * Renders a stored matrix as a PNG, SVG or PDF file and hands it to a report as a list of outputs.
 * The component framework injects the matrix service and the SVG transcoder into the provider, and
 * each field it creates reads from them. A field reads its settings once, picks a context filter
 * or an accept-all filter, and refreshes a matrix table model. It then exports the table into a
 * file in its own temp directory and returns an optional page break, an optional heading and the
 * image. The rendered files are reused for later calls with the same matrix and context, and
 * dispose deletes the whole directory.
 */
package se.pelrabex.mt.matrix.publish;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.fop.SVGTranscoder;
import se.pelrabex.extensions.report.output.ReportContext;
import se.pelrabex.extensions.report.output.ReportField;
import se.pelrabex.extensions.report.output.ReportFieldProvider;
import se.pelrabex.extensions.report.output.ReportHeading;
import se.pelrabex.extensions.report.output.ReportImage;
import se.pelrabex.extensions.report.output.ReportOutput;
import se.pelrabex.extensions.report.output.ReportPageBreak;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.matrix.export.pdf.MatrixPDFExport;
import se.pelrabex.mt.matrix.model.MatrixFilter;
import se.pelrabex.mt.matrix.service.MatrixService;
import se.pelrabex.mt.matrix.storage.Matrix;
import se.pelrabex.mt.matrix.ui.MatrixWebTableModel;
import se.pelrabex.mt.rest.JsonData;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.table.Classifier;
import se.pelrabex.mt.ui.table.WebTableRenderer;

/**
 * {@link ReportFieldProvider} to include a matrix
 */
public class MatrixReportFieldProvider implements ReportFieldProvider {
    
    /**
     * Atomic holders, so a reference bound or unbound by the framework is seen by threads that
     * build reports.
     */
    private final AtomicReference<MatrixService> service = new AtomicReference<>();
    private final AtomicReference<SVGTranscoder> svgTranscoder = new AtomicReference<>();

    /**
     * Activates this service
     * @param cc The context
     */
    protected void activate(ComponentContext cc) {
        // NOP
    }

    /**
     * Deactivates this service
     * @param cc The context
     */
    protected void deactivate(ComponentContext cc) {
        // NOP
    }

    /**
     * Sets the matrix service
     * @param service The service
     */
    protected void setMatrixService(MatrixService service) {
        this.service.set(service);
    }

    /**
     * Sets the svg transcoder service instance
     * @param svgTranscoder The service to transcode svg to other formats
     */
    protected void setSVGTranscoder(SVGTranscoder svgTranscoder) {
        this.svgTranscoder.set(svgTranscoder);
    }

    /**
     * Removes the reference to the svg transcoder service
     * @param svgTranscoder The service to remove
     */
    protected void removeSVGTranscoder(SVGTranscoder svgTranscoder) {
        // This clears the transcoder only when the passed instance is the one currently set, so a
        // transcoder bound before the old one is removed stays in place.
        this.svgTranscoder.compareAndSet(svgTranscoder, null);
    }
    
    @Override
    public String getId() {
        return "matrix.image";
    }

    @Override
    public boolean isCompatible(ReportContext context) {
        // Every report context is accepted; the field itself handles data that carries no model.
        return true;
    }

    @Override
    public ReportField createField(ReportContext context, JsonData settings) {
        return new MatrixReportField(context, settings);
    }
    
    /**
     * Implementation of the matrix report field
     */
    private class MatrixReportField implements ReportField {
        private final Path tmpDir;
        private final ReportContext context;
        private final String matrixId;
        private final boolean filterOnContext;
        private final String contentType;
        private final int level;
        private final boolean showHeading;
        private final boolean pageBreakBefore;
        
        public MatrixReportField(ReportContext context, JsonData settings) {
            // Each field gets its own temp directory; an IOException is rethrown unchecked, so
            // createField fails instead of returning a field with no directory.
            this.tmpDir = createTempDir();
            this.context = context;
            this.matrixId = settings.getString("matrix");
            // Defaults: filter on context, PNG output, heading level 3 shown, and no page break.
            this.filterOnContext = settings.getBoolean("filterOnContext", true);
            this.contentType = settings.getString("contentType", "image/png");
            this.level = settings.getInteger("level", 3);
            this.showHeading = settings.getBoolean("showHeading", true);
            this.pageBreakBefore = settings.getBoolean("pageBreakBefore", false);
        }
        
        @Override
        public String getId() {
            return "matrix.image";
        }

        @Override
        public List<ReportOutput> getOutput(RestData data) {
            // Filter on model context uuids 
            RestModel model = null;
            if (data instanceof RestModel) {
                model = (RestModel)data;
            } else if (data instanceof RestObject) {
                // For an object, the model is taken from its "report.modelContext" custom data; if
                // that yields null, the unfiltered branch below is used.
                model = (RestModel)((RestObject)data).getCustomData("report.modelContext");
            }
            
            // The suffix keeps cached files per context apart: matrix "m1" with model id "42"
            // renders to "m1-42.png", while the unfiltered case uses "m1.png" and is shared by
            // every call without a context.
            if (filterOnContext && model != null) {
                return createOutput(createContextFilter(model), "-" + model.getId());
            } else {
                return createOutput(createEmptyFilter(), "");
            }
        }

        @Override
        public List<ReportOutput> getOutput() {
            return createOutput(createEmptyFilter(), "");
        }

        @Override
        public void dispose() {
            // Removes every file cached by this field; a delete failure is only logged, so dispose
            // never throws.
            if (Files.exists(tmpDir)) {
                try {
                    FileUtil.deltree(tmpDir.toFile());
                } catch (IOException ex) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING,
                        null, ex);
                }
            }
        }
        
        /**
         * Create matrix output
         * @param filter The filter to apply
         * @param contextId The context id
         * @return The output
         */
        private List<ReportOutput> createOutput(MatrixFilter filter, 
                String contextId) {
            
            MTLanguage language = context.getLanguage(context.getLocale());
            
            // The service must already be bound here; an unknown UUID yields a null matrix and
            // falls through to the empty list at the end.
            Matrix matrix = service.get().findMatrixByUUID(matrixId);
            if (matrix != null) {
                Path target = tmpDir.resolve(matrix.getID() + contextId + ".png");
                // Cache hit: a file rendered earlier for this matrix and context is returned
                // without refreshing or exporting again.
                if (Files.exists(target)) {
                    return createOutput(matrix, language, target);
                }
                MatrixPDFExport exporter = new MatrixPDFExport(service.get()
                        .getFOPFactory());
                MatrixWebTableModel uiModel = new MatrixWebTableModel(
                        matrix, language, filter);

                try {
                    // Blocks until the table model refresh finishes; a failure inside it surfaces
                    // as ExecutionException or CompletionException and is logged below.
                    uiModel.refresh(language, 1000000l).get();

                    // A table with no rows or no columns produces no output and writes no file.
                    if (uiModel.getColumnCount() <= 0 
                            || uiModel.getRowCount() <= 0) {
                        return new ArrayList<>();
                    }

                    // The renderer asks the table model for each classifier's icon, and looks up
                    // the service's icon factory on every call.
                    WebTableRenderer renderer = (Classifier classifier) -> {
                        return uiModel.getIcon(classifier, service.get()
                                .getDrawableIconFactory(), language);
                    };

                    // The configured content type picks the export; for any other value no branch
                    // runs and nothing is written to target.
                    if ("application/pdf".equals(contentType)) {
                        MatrixPDFExport.ExportResult exportResult = exporter.export(
                                matrix.getTitle(), uiModel, renderer, (progress) -> {
                        });
                        if (!exportResult.getError().isPresent()) {
                            // The PDF is built at a path chosen by the exporter and moved into the
                            // cache; target is known to be absent from the check above.
                            Files.move(exportResult.getExportPath(), target);
                        } else {
                            Logger.getLogger(MatrixScriptProvider.class.getName())
                                .log(Level.SEVERE, "Failed to render matrix ''{0}''",
                                    matrix.getTitle());
                            return new ArrayList<>();
                        }
                    } else if ("image/svg+xml".equals(contentType)) {
                        exporter.exportSVG(uiModel, renderer, target);
                    } else if ("image/png".equals(contentType)) {
                        exporter.exportPNG(svgTranscoder.get(), uiModel, renderer, target);
                    }
                    
                    return createOutput(matrix, language, target);
                } catch (IOException | InterruptedException | 
                        CompletionException | ExecutionException | 
                        IllegalArgumentException ex) {
                    
                    // Restores the interrupt flag that catching InterruptedException cleared, so
                    // callers can still see the interruption.
                    if (ex instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                    Logger.getLogger(MatrixScriptProvider.class.getName())
                        .log(Level.SEVERE, "Failed to render matrix '"
                            + (matrix != null ? matrix.getTitle() : "<null>") + "'", ex);
                }
            }
            return new ArrayList<>();
        }
        
        /**
         * Creates the output for the image
         * @param matrix The matrix
         * @param language The language to use
         * @param target The image target
         * @return The output
         */
        private List<ReportOutput> createOutput(Matrix matrix, 
                MTLanguage language, Path target) {
            
            List<ReportOutput> output = new ArrayList<>();
            // Output order is page break, then the localized heading, then the image.
            if (pageBreakBefore) {
                output.add(new ReportPageBreak());
            }
            if (showHeading) {
                output.add(new ReportHeading(matrix.getTitle(language), level));
            }
            output.add(new ReportImage(target));
            return output;
        }
        
        /**
         * Creates an empty filter
         * @return The filter to use
         */
        private MatrixFilter createEmptyFilter() {
            return (uuid, ctx) -> true;
        }
        
        /**
         * Creates a filter on the model context
         * @param model The model context
         * @return The filter to use
         */
        private MatrixFilter createContextFilter(RestModel model) {
            return (uuid, ctx) -> {
                // Cells with no context collection always pass; others pass only if that
                // collection contains the model's UUID.
                return ctx != null ? ctx.contains(model.getUUID()) : true;
            };
        }
        
        /**
         * Creates a temporary directory
         * @return The temporary directory
         */
        private Path createTempDir() {
            try {
                return Files.createTempDirectory("matrix-images");
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
