/*
 * Exports a list of models to one PDF in three stages inside a workspace directory. Each model is
 * rendered to an SVG file. An XML description of the page layout and the sorted model list is
 * turned into an XSL-FO file by a bundled stylesheet. A formatting-objects processor then renders
 * that FO file as the PDF. The services these stages use are injected through the bind methods,
 * and print drives the stages through run, reporting progress and aborts through the callback,
 * opening the result and removing the workspace afterwards.
 */
package se.pelrabex.mt.pdfexport;

import java.awt.Desktop;
import java.awt.Frame;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import se.pelrabex.extensions.fop.FOPFactory;
import se.pelrabex.extensions.fop.FOPOutputFormat;
import se.pelrabex.extensions.fop.FOPSettings;
import se.pelrabex.extensions.fop.FormattingObjectsProcessor;
import se.pelrabex.extensions.print.PrintService;
import se.pelrabex.extensions.renderer.ModelRenderer;
import se.pelrabex.extensions.renderer.RendererFlavor;
import se.pelrabex.extensions.renderer.RendererService;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.Binder;
import se.pelrabex.extensions.ui.Page;
import se.pelrabex.extensions.ui.ProgressCallback;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.PaperLayout;
import se.pelrabex.mt.measurement.PaperOrientation;
import se.pelrabex.mt.measurement.PaperSizeService;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.tools.text.StringUtil;

public class PDFExport implements PrintService {

    /**
     * Each injected service sits in an AtomicReference so a bind method may set it from another
     * thread; get() returns null until that bind has run, and the export stages call get() without
     * checking.
     */
    private final AtomicReference<FOPFactory> fopFactory = new AtomicReference<>();
    private final AtomicReference<RendererService> rendererService = new AtomicReference<>();
    private final AtomicReference<MTStore> store = new AtomicReference<>();
    private final AtomicReference<PaperSizeService> pss = new AtomicReference<>();
    private final AtomicReference<Binder> binder = new AtomicReference<>();
    private final AtomicReference<ContentSelectorFactory> csf = new AtomicReference<>();
    /**
     * Supplies the progress step names and the default PDF title; it is loaded when the instance
     * is built, so a missing PrintPDF bundle makes construction throw MissingResourceException.
     */
    private ResourceBundle bundle = ResourceBundle.getBundle("PrintPDF");
    /**
     * Read by updateLayers for every model; showPrintDialog resets it to null, so layers from a
     * page only apply if setActivePage is called after the dialog opens.
     */
    private Page activePage;
    /**
     * Set by createWorkspace and read by cleanupWorkspace, so the two must pair up within one
     * export; when true the workspace is left on disk.
     */
    private boolean useDebugWorkspace = false;

    @Override
    public void setActivePage(Page page) {
        this.activePage = page;
    }

    @Override
    public void showPrintDialog(Frame frame) {
        // Delegates with an empty mutable map as the parameters.
        showPrintDialog(frame, new HashMap<>());
    }    
    
    @Override
    public void showPrintDialog(Frame frame, Map<String, Object> parameters) {
        Objects.requireNonNull(parameters, "options can not be null");
        // The dialog is a Swing component, so a call from any other thread is refused with a
        // RuntimeException before any state changes.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException("The dialog must be called from the EDT");
        }
        this.setActivePage(null);

        // With no bound binder, or no selected page, the dialog receives null as its page.
        Page page = binder.get() == null ? null : binder.get().getSelectedPage().orElse(null);

        // The paper size service and content selector factory are passed as currently bound and
        // may still be null.
        PDFSettingsDialog dialog = new PDFSettingsDialog(frame, pss.get(), page, csf.get(), this, parameters);
        dialog.setSize(1000, 750);
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }

    @Override
    public void print(List<MTModelHeader> models, PaperLayout cfg, File output, ProgressCallback callback, Map<String, Object> parameters) {
        // Three steps are announced, matching the indices 0, 1 and 2 that the SVG, FO and PDF
        // stages pass to startStep.
        callback.startProgress(3);
        File workspace = null;
        try {
            // A workspace that cannot be created ends the export with an unchecked exception the
            // callback never sees, and no cleanup runs because the try with finally has not
            // started yet.
            workspace = createWorkspace();
        }catch(IOException e) {
            throw new RuntimeException(e);
        }
        try {
            run(workspace, models, cfg, output, callback, parameters);
            // On abort, run has already called aborted, so finished is skipped and the file is not
            // opened.
            if(callback.isUserAborting()) {
                return;
            }
            callback.finished();
            try {
                // Opening the PDF in the desktop viewer is best effort: any failure, including a
                // headless environment, is only logged and the export still counts as finished.
                Desktop.getDesktop().open(output);
            }catch(Throwable e) {
                Logger.getLogger(PDFExport.class.getName()).log(Level.SEVERE, "Failed to open the pdf", e);
            }
        }catch(SAXException
                | IOException
                | TransformerException
                | ParserConfigurationException ex) {
            // Checked failures from the three stages go to the callback rather than the caller;
            // unchecked ones, such as the RuntimeException from createModelSVG, propagate past it.
            callback.exception(ex);
        } finally {
            // Runs on success, abort and failure alike.
            cleanupWorkspace(workspace);
        }
    }

    /**
     * The stages must run in this order because each reads what the previous one wrote into the
     * workspace: the FO refers to the SVG files and the PDF is rendered from the FO file. The
     * abort flag is checked before the first stage and after each one, so after a request at most
     * the current stage finishes; the last check only reports the abort.
     */
    private void run(File workspace
            , List<MTModelHeader> models
            , PaperLayout cfg
            , File output
            , ProgressCallback callback
            , Map<String, Object> parameters) throws SAXException, IOException, TransformerException, ParserConfigurationException {
        
        if(callback.isUserAborting()) {
            callback.aborted();
            return;
        }
        
        // step 1: create svg from models
        createModelSVG(workspace, models, cfg, callback, parameters);
        if(callback.isUserAborting()) {
            callback.aborted();
            return;
        }
        
        // step 2: create FO from svg files
        createFO(workspace, models, cfg, callback);
        if(callback.isUserAborting()) {
            callback.aborted();
            return;
        }        
        
        // step 3: create PDF
        String title = models.size() == 1 ? models.get(0).getTitle() : null;
        createPDF(workspace, title, output, callback);
        if(callback.isUserAborting()) {
            callback.aborted();
            return;
        }
    }

    /**
     * Writes one UTF-8 SVG file per model into workspace/svg, named by the model UUID, using a
     * fresh renderer for each model. Any rendering or I/O failure is wrapped in a
     * RuntimeException. On abort it returns after the current model without calling aborted; run
     * does that.
     */
    private void createModelSVG(File workspace
            , List<MTModelHeader> models
            , PaperLayout cfg
            , ProgressCallback callback
            , Map<String, Object> options) {
        callback.startStep(0, bundle.getString("Creating_SVG_files"), false);
        
        // setup folders
        File svgDir = new File(workspace, "svg");
        // The result of mkdir is not checked, so a directory left in a reused workspace is
        // accepted.
        svgDir.mkdir();
        // Scratch directory handed to every renderer as fillImgDirectory and emptied after each
        // model.
        File imgDir = new File(svgDir, "img");
        imgDir.mkdir();

        // Kept as doubles so the ratio below is not truncated to zero by integer division.
        double totalNumberOfModels = models.size();
        double doneNumberOfModels = 0;
        
        // One flavour serves all models: SVG output written through a StAX XMLStreamWriter.
        RendererFlavor flavor = rendererService.get().getFlavor("image/svg+xml", XMLStreamWriter.class);
        for (MTModelHeader header : models) {

            MTCompleteModel model = header.load();
            
            // create SVG file to render the model to
            File svgFile = new File(svgDir, String.format("%s.svg", model.getUUID()));
            
            ModelRenderer<XMLStreamWriter> modelRenderer = rendererService.get().createModelRenderer(flavor);
            updateLayers(modelRenderer);

            try {
                try (Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(svgFile), "UTF-8"))) {
                    XMLOutputFactory factory = XMLOutputFactory.newInstance();
                    XMLStreamWriter sw = factory.createXMLStreamWriter(w);

                    // setup renderer
                    modelRenderer.setModel(model);
                    modelRenderer.setColorScheme(store.get().getCurrentRepository().getCurrentColorScheme());
                    modelRenderer.setLanguages(Arrays.asList(store.get().getCurrentLanguage()));

                    // The content area is given in portrait terms; for landscape, width and height
                    // are swapped, so a 180 by 270 area renders 270 wide and 180 high.
                    String width = cfg.getContentWidth().toCanonicalString();
                    String height = cfg.getContentHeight().toCanonicalString();
                    if(cfg.getOrientation() == PaperOrientation.PORTRAIT) {
                        modelRenderer.setAttribute("width", width);
                        modelRenderer.setAttribute("height", height);
                    }else {
                        modelRenderer.setAttribute("width", height);
                        modelRenderer.setAttribute("height", width);
                    }
                    modelRenderer.setAttribute("fillImgDirectory", imgDir);
                    // options
                    modelRenderer.setAttribute("useShadow", (boolean)options.getOrDefault("use.shadows", true));
                    modelRenderer.setAttribute("reduceFontSizeBy", -0.5f);

                    // render
                    modelRenderer.render(sw);

                    // Closing an XMLStreamWriter does not close the Writer beneath it, so the
                    // writer is flushed and closed here and the try-with-resources then closes the
                    // file.
                    sw.flush();
                    sw.close();
                }
                // Images produced for this model are deleted and the directory recreated empty
                // before the next model.
                if(imgDir.exists()) {
                    FileUtil.deltree(imgDir);
                    imgDir.mkdir();
                }
            } catch (FactoryConfigurationError | XMLStreamException | IllegalArgumentException | IOException ex) {
                throw new RuntimeException(ex);
            }
            
            if(callback.isUserAborting()) {
                return;
            }
            
            // update progress
            doneNumberOfModels++;
            // With 3 models, after the second one 2 / 3 * 100 = 66.67, which the cast truncates to
            // 66.
            int percentage = (int)((doneNumberOfModels / totalNumberOfModels) * 100);
            callback.stepProgress(percentage);
        }
    }

    /**
     * Reads a private modelingModel field on the active page, then a private visibleLayers field
     * on that object, by reflection and hands the value to the renderer as a raw Collection. With
     * no active page, a missing field, a null value or any other error the renderer keeps its
     * default layers, and the error is only logged.
     */
    private void updateLayers(ModelRenderer renderer) {
        if(activePage != null) {
            try {
                Field field = activePage.getClass().getDeclaredField("modelingModel");
                if(field != null) {
                    field.setAccessible(true);
                    Object model = field.get(activePage);
                    if(model != null) {
                        field = model.getClass().getDeclaredField("visibleLayers");
                        field.setAccessible(true);
                        Object layers = field.get(model);
                        if(layers != null) {
                            renderer.setLayers((Collection)layers);
                        }
                    }
                }
            }catch(Throwable t) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, t);
            }
        }
    }
    
    /**
     * Builds an in-memory XML document holding the page lengths, margins and model list, then
     * transforms it with the bundled pdf-export.xsl into pdf-export.fo in the workspace, the name
     * createPDF later reads.
     */
    private void createFO(File workspace
            , List<MTModelHeader> modelHeaders
            , PaperLayout cfg
            , ProgressCallback callback) throws ParserConfigurationException, SAXException, IOException, TransformerConfigurationException, TransformerException {
        
        callback.startStep(1, bundle.getString("Creating_XSL-FO_file"), true);
        
        File foFile = new File(workspace, "pdf-export.fo");
        
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = create(doc, "pdf-export");
        boolean isPortrait = cfg.getOrientation() == PaperOrientation.PORTRAIT;
        // The page is swapped for landscape in the same way as the content area in createModelSVG,
        // so a 210 by 297 page becomes 297 wide and 210 high.
        Length pageWidth = isPortrait ? cfg.getSize().getWidth() : cfg.getSize().getHeight();
        Length pageHeight = isPortrait ? cfg.getSize().getHeight() : cfg.getSize().getWidth();
        Element layout = create(doc, root, "layout");
        create(doc, layout, "page-width", pageWidth.toCanonicalString());
        create(doc, layout, "page-height", pageHeight.toCanonicalString());
        create(doc, layout, "margin-left", cfg.getMargins().getLeftMargin().toCanonicalString());
        create(doc, layout, "margin-right", cfg.getMargins().getRightMargin().toCanonicalString());
        create(doc, layout, "margin-top", cfg.getMargins().getTopMargin().toCanonicalString());
        create(doc, layout, "margin-bottom", cfg.getMargins().getBottomMargin().toCanonicalString());

        /*
         * <models>
         *  <model>
         *      <uuid>uuid-here</uuid>
         *      <title>model-title-here</title>
         *  </model>
         * </models>
         */

        Element content = create(doc, root, "content");
        Element models = create(doc, content, "models");
        
        // get uuid / title pairs and sort the pairs by title
        Map<String, String> uuidToModel = new HashMap<>();
        for(MTModelHeader model : modelHeaders) {
            uuidToModel.put(model.getUUID(), model.getTitle());
        }
        List<Map.Entry<String, String>> entries = new ArrayList<>(uuidToModel.entrySet());
        // String.compareTo is case sensitive, so "Zeta" sorts before "alpha"; a null title throws
        // NullPointerException, and equal titles keep HashMap iteration order.
        Collections.sort(entries, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        });
        
        for(Map.Entry<String, String> entry : entries) {
            Element modelElement = create(doc, models, "model");
            create(doc, modelElement, "uuid", entry.getKey());
            create(doc, modelElement, "title", entry.getValue());
        }

        // file is created, transform using stylesheet and write file
        TransformerFactory tf = TransformerFactory.newInstance();
        // The stylesheet is read from the classpath, and the stream is closed once the transform
        // is done.
        try (InputStream stylesheet = getClass().getResourceAsStream("/stylesheet/pdf-export.xsl")) {
            Transformer transf = tf.newTransformer(new StreamSource(stylesheet));
            transf.transform(new DOMSource(doc), new StreamResult(foFile.toURI().getPath()));
        }
    }
    
    /**
     * Appends the element as the document root; a DOM Document holds only one root element, so
     * this overload is used once per document.
     */
    private Element create(Document doc, String tagName) {
        Element element = doc.createElement(tagName);
        doc.appendChild(element);
        return element;
    }

    private Element create(Document doc, Element parent, String tagName) {
        Element element = doc.createElement(tagName);
        parent.appendChild(element);
        return element;
    }

    /**
     * Same as the previous overload but also sets the element's text content.
     */
    private Element create(Document doc, Element parent, String tagName, String value) {
        Element element = doc.createElement(tagName);
        element.setTextContent(value);
        parent.appendChild(element);
        return element;
    }

    /**
     * Builds a formatting-objects processor from the bundled userconfig.xml, with its font cache
     * placed in the directory named by a system property, and renders the workspace's FO file into
     * the target as PDF.
     */
    private void createPDF(File workspace, String title, File target, ProgressCallback callback) throws IOException, TransformerException, SAXException {
        callback.startStep(2, bundle.getString("Creating_PDF_file"), true);
        
        // If the system property is unset, String.format writes the text null, so the path starts
        // with null.
        String cacheFile = String.format("%s/fop-fonts.cache", System.getProperty("2c8.appdata.local"));
        // The bundled configuration carries a ${cache-file} placeholder that receives the cache
        // path before the XML is parsed.
        String cfgXML = StringUtil.read(getClass().getResourceAsStream("/userconfig.xml"))
                .replace("${cache-file}", cacheFile);
        
        InputSource is = new InputSource(new StringReader(cfgXML));
        FormattingObjectsProcessor fop = fopFactory.get().createFOP(is);
        
        // base url is the workspace dir, which holds the svg files
        FOPSettings settings = fopFactory.get().createSettings();
        // File.toURI adds a trailing slash for an existing directory, so relative names in the FO
        // resolve inside the workspace and not beside it.
        settings.setBaseURL(workspace.toURI().toURL().toExternalForm());
        if(title != null) {
            settings.setTitle(title);            
        }else {
            settings.setTitle(bundle.getString("PDF_title"));
        }
        settings.setAuthor("2c8 Modeling Tool");

        File foFile = new File(workspace, "pdf-export.fo");
        // The target is opened, and so created or truncated, before the transform starts; a
        // failing transform can leave a partial file there.
        try(OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
        	fop.transform(FOPOutputFormat.MIME_PDF, out, new StreamSource(foFile), null, settings);
        }
    }

    /**
     * When a fixed local directory already exists it is reused and flagged so cleanup keeps it.
     * Otherwise a unique directory is made by creating a temp file, deleting it and creating a
     * directory under the same name, and failure at either step throws IOException.
     */
    private File createWorkspace() throws IOException {
        File file = new File("e:/tmp/pdf-export");
        if(file.exists()) {
            // local debug - use for debugging of PD
            useDebugWorkspace = true;
            Logger.getLogger(PDFExport.class.getName()).log(Level.INFO, "DEBUG: using \"e:/tmp/pdf-export\" as temp dir");
        }else {
            useDebugWorkspace = false;
            file = File.createTempFile("export-pdf", ".tmp");
            if(file.delete() == false) {
                throw new IOException("Failed to delete temporary file: " + file.getAbsolutePath());
            }
            if(file.mkdir() == false) {
                throw new IOException("Failed to create temporary directory: " + file.getAbsolutePath());
            }
        }
        return file;
    }

    /**
     * Errors are logged and never thrown, so cleanup inside print's finally block cannot replace
     * an exception already in flight.
     */
    private void cleanupWorkspace(File workspace) {
        if(useDebugWorkspace) {
            return ;
        }
        try {
            FileUtil.deltree(workspace, 3, 500);
        }catch(IOException ex) {
            Logger.getLogger(PDFExport.class.getName()).log(Level.SEVERE, "Failed to remove temp dir", ex);
        }
    }
    
    /**
     * Each bind method replaces any service bound before it.
     */
    protected void bindFOP(FOPFactory fop) {
        fopFactory.set(fop);
    }
    
    protected void bindRenderer(RendererService renderer) {
        this.rendererService.set(renderer);
    }
    
    protected void bindStore(MTStore store) {
        this.store.set(store);
    }
    
    protected void bindPaperSize(PaperSizeService service) {
        this.pss.set(service);
    }
    
    protected void bindBinder(Binder binder) {
        this.binder.set(binder);
    }
    
    protected void bindContentSelector(ContentSelectorFactory csf) {
        this.csf.set(csf);
    }
}
