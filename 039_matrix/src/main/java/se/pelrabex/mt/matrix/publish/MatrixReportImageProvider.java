/*
 * Writes a chosen matrix as a PDF, SVG or PNG file for publishing, and supplies the settings,
 * editor and XML form that go with it. Settings live in a string map with the keys "chosen-matrix"
 * and "filter-context". getDefaultSettings creates this map, getEditor shows it in a Swing panel,
 * update copies the panel's choices back, and write appends it to an XML settings element.
 * writeImage reads the same keys and renders through the matrix table model and the exporter. The
 * editor loads matrices on a background worker and adds one radio button per matrix once they
 * arrive.
 */
package se.pelrabex.mt.matrix.publish;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import org.osgi.service.component.ComponentContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.fop.SVGTranscoder;
import se.pelrabex.extensions.publish.ReportImageProvider;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.mt.matrix.export.pdf.MatrixPDFExport;
import se.pelrabex.mt.matrix.model.MatrixFilter;
import se.pelrabex.mt.matrix.service.MatrixService;
import se.pelrabex.mt.matrix.storage.Matrix;
import se.pelrabex.mt.matrix.ui.MatrixWebTableModel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.table.Classifier;
import se.pelrabex.mt.ui.table.WebTableRenderer;

/**
 * Provider of matrix images
 */
public class MatrixReportImageProvider implements ReportImageProvider {

    /**
     * Loaded when the provider is constructed, so a missing "i18n" bundle fails construction.
     */
    private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    private final AtomicReference<MatrixService> service = new AtomicReference<>();
    private final AtomicReference<SVGTranscoder> svgTranscoder = new AtomicReference<>();

    /**
     * Activate this service
     * @param context The context
     */
    protected void activate(ComponentContext context) {
        // NOP
    }

    /**
     * Deactivate this service
     * @param context The context
     */
    protected void deactivate(ComponentContext context) {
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
        // Compare-and-set leaves a newer transcoder in place when an older instance is unbound
        // late.
        this.svgTranscoder.compareAndSet(svgTranscoder, null);
    }
    
    @Override
    public String getDescription() {
        return "description";
    }

    @Override
    public String getProviderID() {
        return "matrix-image";
    }

    @Override
    public String getTitle() {
        return langBundle.getString("publish.field.title");
    }

    @Override
    public Icon getTinyIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/table.png"));
    }

    @Override
    public void writeImage(String contentType, Path target, MTCompleteModel ctx,
        MTLanguage language, Map<String, String> settings) {
        
        String matrixUUID = settings.get("chosen-matrix");
        // Any value other than exactly "true", including a missing key, turns off context
        // filtering.
        boolean filterContext = "true".equals(settings.get("filter-context"));
        
        Matrix matrix = service.get().findMatrixByUUID(matrixUUID);
        
        // The context filter keeps cells whose context holds the complete model's UUID.
        MatrixFilter filter = filterContext ? createCtxFilter(ctx)
                : createEmptyFilter();
        
        MatrixPDFExport exporter = new MatrixPDFExport(service.get()
                .getFOPFactory());
        
        MatrixWebTableModel uiModel = new MatrixWebTableModel(matrix, 
                language, filter);
        
        try {
            // Waits for the refresh to complete; failures are caught below and logged, never
            // thrown to the caller.
            uiModel.refresh(language, 1000000l).get();
            
            if (uiModel.getColumnCount() <= 0 || uiModel.getRowCount() <= 0) {
                // An empty table leaves target unwritten and returns quietly.
                return;
            }

            WebTableRenderer renderer = (Classifier classifier) -> {
                return uiModel.getIcon(classifier, service.get()
                        .getDrawableIconFactory(), language);
            };

            if ("application/pdf".equals(contentType)) {
                MatrixPDFExport.ExportResult exportResult = exporter.export(
                        matrix.getTitle(), uiModel, renderer, (progress) -> {
                });
                if (!exportResult.getError().isPresent()) {
                    // Files.move without options throws FileAlreadyExistsException if target
                    // already exists; that exception is an IOException and is logged by the catch
                    // below.
                    Files.move(exportResult.getExportPath(), target);
                } else {
                    // Logs the exporter's error together with the title and leaves target
                    // unwritten.
                    Logger.getLogger(MatrixScriptProvider.class.getName())
                        .log(Level.SEVERE, "Failed to export matrix ''{0}'' to PDF: {1}",
                            new Object[]{matrix.getTitle(), exportResult.getError().get()});
                }
            } else if ("image/svg+xml".equals(contentType)) {
                exporter.exportSVG(uiModel, renderer, target);
            } else if ("image/png".equals(contentType)) {
                // PNG rendering uses the currently bound transcoder.
                exporter.exportPNG(svgTranscoder.get(), uiModel, renderer, target);
            }
        } catch (IOException | InterruptedException | 
                CompletionException | ExecutionException | 
                IllegalArgumentException ex) {

            // Keeps the thread's interrupt status after catching InterruptedException.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            Logger.getLogger(MatrixScriptProvider.class.getName())
                .log(Level.SEVERE, "Failed to render matrix '"
                    + (matrix != null ? matrix.getTitle() : "<null>") + "'", ex);
        }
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
    private MatrixFilter createCtxFilter(MTCompleteModel model) {
        return (uuid, ctx) -> {
            // A null context collection always passes; otherwise the model UUID must be in it.
            return ctx != null ? ctx.contains(model.getUUID()) : true;
        };
    }
    
    @Override
    public Map<String, String> getDefaultSettings() {
        Map<String, String> def = new HashMap<>();
        
        // The first matrix in the service's iteration order becomes the default; with none the
        // empty string is stored, which the editor treats as "select the first matrix".
        Iterator<Matrix> it = service.get().findMatrices().iterator();
        if (it.hasNext()) {
            def.put("chosen-matrix", it.next().getUUID());
        } else {
            def.put("chosen-matrix", "");
        }
        def.put("filter-context", "true");
        
        return def;
    }

    @Override
    public JComponent getEditor(Map<String, String> settings) {
        // "chosen-matrix" must be present, because the editor constructor rejects a null UUID with
        // NullPointerException.
        return new ImgProviderEditor(service.get(), 
            settings.get("chosen-matrix"), "true".equals(
                settings.get("filter-context")));
    }

    @Override
    public void update(Map<String, String> settings, JComponent c) {
        // The component must be the editor returned by getEditor, or the cast throws
        // ClassCastException.
        settings.put("chosen-matrix", ((ImgProviderEditor)c).getSelectedUUID());
        settings.put("filter-context", ((ImgProviderEditor)c).isFilterContext() 
            ? "true" : "false");
    }

    @Override
    public String read(Element settingElement) {
        return settingElement.getTextContent();
    }

    @Override
    public void write(Element settingsElement, Map<String, String> settings) {
        // Appends two setting elements to the given element, for example a "chosen-matrix" setting
        // holding the UUID and a "filter-context" setting holding "true" or "false".
        String selected = settings.get("chosen-matrix");
        boolean filterContext = "true".equals(settings.get("filter-context"));
        
        Document doc = settingsElement.getOwnerDocument();
        Element settingElement = doc.createElement("setting");
        settingElement.setAttribute("name", "chosen-matrix");
        settingElement.setTextContent(selected);
        settingsElement.appendChild(settingElement);
        
        Element filterSetting = doc.createElement("setting");
        filterSetting.setAttribute("name", "filter-context");
        filterSetting.setTextContent(filterContext ? "true" : "false");
        settingsElement.appendChild(filterSetting);
    }

    @Override
    public String getHeading(Map<String, String> settings) {
        String matrixUUID = settings.get("chosen-matrix");
        // No heading when nothing is chosen or the UUID no longer matches a stored matrix.
        if (matrixUUID == null || matrixUUID.isEmpty()) {
            return null;
        }
        Matrix matrix = service.get().findMatrixByUUID(matrixUUID);
        if (matrix == null) {
            return null;
        }
        return matrix.getTitle();
    }
    
    /**
     * Editor panel
     */
    private static class ImgProviderEditor extends JPanel {
        private final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
        private final MatrixService service;
        private final JLabel tickerLabel;
        private final JLabel infoLabel;
        private final UIBarsLoadIcon ticker;
        private final ButtonGroup group;
        private final JCheckBox filterContext = new JCheckBox(langBundle.getString(
            "MatrixFieldEditor.filterOnActiveModel"));
        private final JPanel buttons = new JPanel();
        private String selectedMatrixUUID;

        public ImgProviderEditor(MatrixService service, 
                String selectedMatrixUUID, boolean filter) {
            
            this.service = service;
            // A spinner icon is shown in the button panel while the matrices load.
            ticker = new UIBarsLoadIcon(new Dimension(32, 32), 3);
            tickerLabel = new JLabel(ticker);
            infoLabel = new JLabel(langBundle.getString("no.matrices"));
            group = new ButtonGroup();
            this.selectedMatrixUUID = Objects.requireNonNull(selectedMatrixUUID);
            // Animates the spinner through tickerLabel until the worker has finished.
            this.ticker.start(new Component[]{tickerLabel});
            // Single-column layout; each matrix button is later placed in row "cell 0 n".
            this.buttons.setLayout(new MigLayout("fill", "[]"));
            this.buttons.add(tickerLabel, "dock center");
            setLayout(new BorderLayout());
            add(buttons, BorderLayout.CENTER);
            filterContext.setSelected(filter);
            add(filterContext, BorderLayout.SOUTH);
            // Loading starts from the constructor, so the panel fills itself in asynchronously
            // after it is shown.
            load();
        }
        
        /**
         * Gets the selected matrix uuid
         * @return The matrix uuid
         */
        public String getSelectedUUID() {
            // Holds the initial UUID until a button is clicked or the first matrix is picked by
            // default.
            return selectedMatrixUUID;
        }
        
        /**
         * Gets whether content should be filtered on the views active model
         * @return Whether to filter on the active model
         */
        public boolean isFilterContext() {
            return filterContext.isSelected();
        }

        /**
         * Loads content
         */
        private void load() {
            SwingWorker<List<Matrix>, Void> worker = new SwingWorker<List<Matrix>, Void>() {
                @Override
                protected List<Matrix> doInBackground() throws Exception {
                    // Runs off the event thread, so a slow lookup does not freeze the dialog.
                    return service.findMatrices();
                }

                @Override
                protected void done() {
                    try {
                        // done runs on the event thread after doInBackground, so get returns at
                        // once here.
                        List<Matrix> matrices = this.get();
                        if (matrices.isEmpty()) {
                            // With no matrices, an info label replaces the buttons and the
                            // selection stays as it was.
                            buttons.add(infoLabel);
                        } else {
                            for (int row=0; row<matrices.size(); row++) {
                                Matrix matrix = matrices.get(row);
                                JRadioButton button = new JRadioButton(matrix.getTitle(
                                    service.getCurrentLanguage()));
                                // The action command carries the UUID, so the listener below can
                                // store it without looking up the matrix again.
                                button.setActionCommand(matrix.getUUID());
                                button.addActionListener((e) -> {
                                    selectedMatrixUUID = e.getActionCommand();
                                });
                                group.add(button);

                                // An empty selection takes the first matrix and selects its
                                // button; otherwise the button whose UUID matches is selected. If
                                // none matches, no button is selected and the old UUID is kept.
                                if (selectedMatrixUUID.equals("") && row == 0 ) {
                                    selectedMatrixUUID = matrix.getUUID();
                                    group.setSelected(button.getModel(), true);
                                } else if (selectedMatrixUUID.equals(matrix.getUUID())) {
                                    group.setSelected(button.getModel(), true);
                                }
                                
                                buttons.add(button, "cell 0 " + row);
                            }
                        }
                        
                        // After the spinner stops, its label is removed and the window is repacked
                        // so the dialog fits the new buttons.
                        ticker.stop(300, (e) -> {
                            buttons.remove(tickerLabel);
                            buttons.revalidate();
                            Window w = SwingUtilities.getWindowAncestor(ImgProviderEditor.this);
                            if (w != null) {
                                w.pack();
                            }
                        });
                    } catch (InterruptedException | ExecutionException ex) {
                        // A load failure is rethrown unchecked on the event thread, and no buttons
                        // are added.
                        throw new RuntimeException(ex);
                    }
                }
            };
            worker.execute();
        }
    }
}
