/*
 * Turns a matrix table, rendered to SVG text by WebTableSVG, into an SVG file, a PNG or a PDF. For
 * the PDF, export writes an XSL-FO document and the SVG into a new temp directory and sets that
 * directory as the processor's base URL, so the FO's external-graphic reference "matrix.svg"
 * resolves to the written file. The processor then writes a timestamped PDF to the system temp
 * directory. Matrices over a size limit skip the PDF: the result points at the SVG and carries
 * DimensionError. Progress goes to the caller's callback, from 0 to a final 100, with -1 sent
 * before the SVG rendering and before the PDF transform.
 */
package se.pelrabex.mt.matrix.export.pdf;

import java.awt.geom.Rectangle2D;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Optional;
import java.util.function.DoubleConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import se.pelrabex.extensions.fop.FOPFactory;
import se.pelrabex.extensions.fop.FOPOutputFormat;
import se.pelrabex.extensions.fop.FOPSettings;
import se.pelrabex.extensions.fop.FormattingObjectsProcessor;
import se.pelrabex.extensions.fop.SVGTranscoder;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.ui.table.WebTableModel;
import se.pelrabex.mt.ui.table.WebTableRenderer;
import se.pelrabex.mt.ui.table.WebTableSVG;

public class MatrixPDFExport {

    private final FOPFactory fop;

    /**
     * Of these values, the shown export code produces only DimensionError.
     */
    public static enum ExportError {

        DimensionError, FileUsedByOtherProcess,
        NoPDFReader, MatrixTooLarge, FailedFileCopy
    }

    /**
     * Carries the produced file and, when the PDF step was skipped, the reason.
     */
    public static interface ExportResult {

        public Path getExportPath();

        public Optional<ExportError> getError();

    }

    public MatrixPDFExport(FOPFactory fop) {
        this.fop = fop;
    }

    /**
     * Writes the SVG text as UTF-8; an IOException is logged and not rethrown, so the caller gets
     * no signal of failure.
     */
    public void exportSVG(WebTableModel model, WebTableRenderer renderer,
            Path svgFile) {
        try(Writer writer = new OutputStreamWriter(
                new FileOutputStream(svgFile.toFile()), "UTF-8")) {
            writer.write(WebTableSVG.toSVG(model, renderer));
        } catch (IOException ex) {
            Logger.getLogger(MatrixPDFExport.class.getName()).
                    log(Level.SEVERE, "Failed to create svg from matrix", ex);
        }
    }

    /**
     * The PNG is sized from the width and height attributes read back out of the rendered SVG
     * text. If either attribute is missing, findSVGSize returns null and the resulting exception
     * is logged like any other.
     */
    public void exportPNG(SVGTranscoder svgTrans, WebTableModel model,
            WebTableRenderer renderer, Path pngFile) {
        try (OutputStream pngStream = Files.newOutputStream(pngFile)) {

            final String svgStr = WebTableSVG.toSVG(model, renderer);

            final Rectangle2D.Float dim = findSVGSize(svgStr);

            final InputStream svgStream = new ByteArrayInputStream(svgStr.
                    getBytes("UTF-8"));

            svgTrans.writePNG(svgStream, pngStream, dim.width, dim.height);
        } catch (Exception ex) {
            Logger.getLogger(MatrixPDFExport.class.getName()).
                    log(Level.SEVERE, "Failed to convert matrix to png", ex);
        }
    }

    /**
     * Any checked or unchecked failure is rethrown wrapped in a RuntimeException, and the finally
     * block sends 100 to the callback whether or not the export succeeded.
     */
    public ExportResult export(String title, WebTableModel model,
            WebTableRenderer renderer, DoubleConsumer progressCallback) {
        try {

            progressCallback.accept(0.0);

            Path tmpDir = Files.
                    createTempDirectory("matrix-to-pdf");

            File workspace = tmpDir.toFile();

            // deleteOnExit removes files in reverse order of registration, so the .fo and .svg
            // files registered later are deleted before this directory, which can only be removed
            // once empty.
            workspace.deleteOnExit();

            // The processor configuration is read from the classpath resource /userconfig.xml.
            InputSource is = new InputSource(getClass().
                    getResourceAsStream("/userconfig.xml"));

            FormattingObjectsProcessor processor = fop.createFOP(is);

            FOPSettings settings = fop.createSettings();

            // The base URL is the workspace directory, which is what lets the relative
            // "matrix.svg" in the FO document find the SVG file written below.
            settings.setBaseURL(workspace.toURI().toURL().toExternalForm());
            settings.setTitle(title);
            settings.setAuthor("2c8 Modeling Tool");

            progressCallback.accept(10.0);

            // Find the size of the svg
            Map<String, Integer> dims = WebTableSVG.
                    calculateDimensions(model, renderer);

            // Unboxing throws NullPointerException if calculateDimensions omits either key.
            int width = dims.get("width");
            int height = dims.get("height");

            File foFile = new File(workspace, "pdf-export.fo");
            foFile.deleteOnExit();

            try (FileOutputStream fileStream = new FileOutputStream(foFile);
                    OutputStreamWriter writer = new OutputStreamWriter(fileStream,
                            "UTF-8")) {

                progressCallback.accept(20.0);

                // Create the main FO document
                String foFileDom = createFo(width, height);

                // Write to the fo file
                writer.write(foFileDom);
                writer.flush();

                progressCallback.accept(30.0);
                writer.close();
            }

            File svgFile = new File(workspace, "matrix.svg");
            svgFile.deleteOnExit();

            progressCallback.accept(40.0);

            try (FileOutputStream fileStream = new FileOutputStream(svgFile);
                    OutputStreamWriter writer = new OutputStreamWriter(fileStream, "UTF-8")) {

                progressCallback.accept(-1.0);

                String svg = WebTableSVG.toSVG(model, renderer);

                progressCallback.accept(70.0);

                // Write to the svg file
                writer.write(svg);

                progressCallback.accept(80.0);

                writer.flush();

                progressCallback.accept(90.0);

                writer.close();
            }

            progressCallback.accept(92.0);

            File resultFile;
            // The PDF is made only when both width / 110 and height / 110 are below 200, which
            // with integer division means each side is under 22000 px: a width of 21999 gives 199
            // and passes, 22000 gives 200 and the SVG is returned instead.
            boolean hasDimensionError = false;

            // Too large matrices are not rendered to PDF; the svg file is returned instead
            if (width / 110 < 200 && height / 110 < 200) {

                // The PDF goes to java.io.tmpdir under a title-and-time name, not into the
                // workspace, and is registered for deletion when the JVM exits, so a caller must
                // use or copy it before then.
                final File target = new File(System.getProperty("java.io.tmpdir"),
                        getMatrixFileName(title));
                
                progressCallback.accept(98.0);
                
                target.deleteOnExit();
                
                try (OutputStream out = new BufferedOutputStream(
                        new FileOutputStream(target))) {
                    progressCallback.accept(-1.0);
                    // The processor reads the FO file from disk; its external graphic resolves
                    // against the base URL set in the settings.
                    processor.transform(
                            FOPOutputFormat.MIME_PDF,
                            out,
                            new StreamSource(foFile),
                            null,
                            settings);
                    
                    progressCallback.accept(99.0);
                }
                
                resultFile = target;
                
            } else {
                
                hasDimensionError = true;
                resultFile = svgFile;
                
            }

            // hasDimensionError is reassigned and so cannot be captured by the anonymous class;
            // this copy is effectively final, while resultFile, assigned exactly once on each
            // branch, already is.
            final boolean hasDimensionErrorFinal = hasDimensionError;

            return new ExportResult() {

                @Override
                public Path getExportPath() {
                    return resultFile.toPath();
                }

                @Override
                public Optional<ExportError> getError() {
                    if (hasDimensionErrorFinal) {
                        return Optional.of(ExportError.DimensionError);
                    } else {
                        return Optional.empty();
                    }
                }
            };

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            progressCallback.accept(100.0);
        }

    }

    /**
     * Builds the title, a hyphen, a yyyy-MM-dd_kk.mm.ss timestamp and ".pdf", then passes it
     * through FileUtil.getAllowedFileName. The "kk" field counts hours 1 to 24, so times in the
     * midnight hour show 24 rather than 00.
     */
    private static String getMatrixFileName(String title) {
        
        DateTimeFormatter df = DateTimeFormatter
            .ofPattern("yyyy-MM-dd_kk.mm.ss");
        
        final String time = LocalDateTime.now().format(df);
        
        return FileUtil.getAllowedFileName(
                String.format("%s-%s.pdf", title, time));
    }

    /**
     * Builds a single-page FO document whose page is the matrix size plus 110 px on each side, for
     * example width 800 giving page-width 1020px, with 1in margins inside that page. One
     * page-sequence holds a flow with a single block containing the external graphic "matrix.svg".
     * The DOM is not namespace-aware: elements get "fo:"-prefixed names and the xmlns:fo
     * declaration is set as a plain attribute, which the serialized text carries so a
     * namespace-aware reader of the written file sees the proper namespace.
     */
    private String createFo(int width, int height) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document dom = db.newDocument();

        Element root = dom.createElement("fo:root");
        root.setAttribute("xmlns:fo", "http://www.w3.org/1999/XSL/Format");

        Element layout = dom.createElement("fo:layout-master-set");

        Element simple = dom.createElement("fo:simple-page-master");
        simple.setAttribute("master-name", "pdf-export");

        // 110px extra on each side as margin to the pdf
        simple.setAttribute("page-width", (width + 110 * 2) + "px");
        simple.setAttribute("page-height", (height + 110 * 2) + "px");

        simple.setAttribute("margin-left", "1in");
        simple.setAttribute("margin-right", "1in");
        simple.setAttribute("margin-top", "1in");
        simple.setAttribute("margin-bottom", "1in");

        Element body = dom.createElement("fo:region-body");

        simple.appendChild(body);

        Element page = dom.createElement("fo:page-sequence");
        page.setAttribute("master-reference", "pdf-export");

        Element flow = dom.createElement("fo:flow");
        flow.setAttribute("flow-name", "xsl-region-body");

        Element block = dom.createElement("fo:block");

        Element ext_graph = dom.createElement("fo:external-graphic");
        ext_graph.setAttribute("src", "matrix.svg");

        block.appendChild(ext_graph);
        flow.appendChild(block);
        page.appendChild(flow);
        layout.appendChild(simple);
        root.appendChild(layout);
        root.appendChild(page);
        dom.appendChild(root);

        try {
            DOMSource domSource = new DOMSource(dom);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(domSource, result);

            return writer.toString();
        } catch (TransformerException ex) {
            throw new RuntimeException("Couldn't convert the document to a string");
        }

    }

    /**
     * Each pattern captures the quoted value after width= or height= anywhere in the text,
     * including as the tail of a longer attribute name, and find takes the first such occurrence.
     */
    private static final Pattern WIDTH_PATTERN = Pattern.
            compile("width=\\\"([^\\\"]*)\\\"");
    private static final Pattern HEIGHT_PATTERN = Pattern.
            compile("height=\\\"([^\\\"]*)\\\"");

    /**
     * Returns null when either attribute is absent; otherwise both values go through parseFloat
     * below.
     */
    private static Rectangle2D.Float findSVGSize(String svg) {
        String width = null;
        String height = null;
        Matcher m = WIDTH_PATTERN.matcher(svg);
        if (m.find()) {
            width = m.group(1);
        }

        m = HEIGHT_PATTERN.matcher(svg);

        if (m.find()) {
            height = m.group(1);
        }

        if (width != null && height != null) {
            Rectangle2D.Float dim = new Rectangle2D.Float();

            dim.width = parseFloat(width);
            dim.height = parseFloat(height);

            return dim;
        }

        return null;
    }

    /**
     * Only values carrying a "px" unit are parsed: "120px" gives 120.0 and "12.5px" gives 12.5,
     * while "120" or "50%" gives 0.
     */
    private static float parseFloat(String str) {
        int idx = str.indexOf("px");

        return idx > -1 ? Float.parseFloat(str.substring(0, idx)) : 
                0f;
    }

}
