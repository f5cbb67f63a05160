/*
 * Renders a tree of report views into an XSL-FO document in a temporary directory, then converts
 * that document to a PDF with a formatting objects processor. enterDocument must run first: it
 * creates the directories and styles, opens report.fo, and writes the root element and two page
 * masters, "standard" and "attachment". Each enter/exit pair then writes matching FO elements
 * through the shared pageWriter. Top-level sections open a page-sequence and a flow, while nested
 * ones only add blocks. HTML text is cleaned, serialized as XHTML and transformed by an XSLT
 * stylesheet directly into the same writer. exitDocument closes the FO document and, unless
 * aborted, writes the PDF next to the temporary directory and then deletes that directory.
 */
package se.pelrabex.mt.publish.report.generator.renderer;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleXmlSerializer;
import org.htmlcleaner.TagNode;
import org.xml.sax.InputSource;

import se.pelrabex.extensions.fop.FOPFactory;
import se.pelrabex.extensions.fop.FOPOutputFormat;
import se.pelrabex.extensions.fop.FOPSettings;
import se.pelrabex.extensions.fop.FormattingObjectsProcessor;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.PaperOrientation;
import se.pelrabex.mt.measurement.PaperSize;
import se.pelrabex.mt.measurement.Unit;
import se.pelrabex.mt.publish.report.RandomColorIterator;
import se.pelrabex.mt.publish.report.generator.SectionNumbering;
import se.pelrabex.mt.publish.report.generator.template.view.IBlockView;
import se.pelrabex.mt.publish.report.generator.template.view.IDynamicValue;
import se.pelrabex.mt.publish.report.generator.template.view.IExternalLinkView;
import se.pelrabex.mt.publish.report.generator.template.view.IHTMLTextView;
import se.pelrabex.mt.publish.report.generator.template.view.IHeadingView;
import se.pelrabex.mt.publish.report.generator.template.view.IPictureBlockView;
import se.pelrabex.mt.publish.report.generator.template.view.IPictureInlineView;
import se.pelrabex.mt.publish.report.generator.template.view.ISectionView;
import se.pelrabex.mt.publish.report.generator.template.view.ITableCellView;
import se.pelrabex.mt.publish.report.generator.template.view.ITableRowView;
import se.pelrabex.mt.publish.report.generator.template.view.ITableView;
import se.pelrabex.mt.publish.report.generator.template.view.ITextView;
import se.pelrabex.mt.publish.report.generator.template.view.IViewRenderer;
import se.pelrabex.mt.publish.report.generator.template.view.Picture;
import se.pelrabex.mt.publish.report.settings.ReportSettings;
import se.pelrabex.mt.publish.report.settings.layout.LayoutsPart;
import se.pelrabex.mt.publish.report.settings.layout.PageLayout;
import se.pelrabex.mt.publish.report.theme.ThemePart;
import se.pelrabex.mt.publish.report.theme.ThemeText;
import se.pelrabex.mt.tools.file.FileUtil;

public class PDFViewRenderer implements IViewRenderer {

    /**
     * Declared as the default namespace on the root element, so the unprefixed element names
     * written later belong to XSL-FO.
     */
    private final String XSLFO_NAMESPACE = "http://www.w3.org/1999/XSL/Format";

    private final FOPFactory fopFactory;

    private final Path tempDir;

    /**
     * Stream to report.fo. It is opened in enterDocument and closed in exitDocument, which also
     * closes it when writing the closing tags fails.
     */
    private OutputStream output;

    /**
     * Per-document temporary directory holding report.fo and the images folder. The PDF goes to
     * its parent, so deleting this directory leaves the PDF in place.
     */
    private Path dir;

    /**
     * Picture views write their generated image files here, and the FO refers to them by absolute
     * file URL.
     */
    private Path imgDir;

    /**
     * Compiled once in the constructor and reused for every HTML text view.
     */
    private final Transformer xhtmlToXslfoTransformer;

    private final XMLOutputFactory factory = XMLOutputFactory.newInstance();

    /**
     * Tracks how deeply sections are nested. isRoot() decides whether a section opens a page
     * sequence, and getLevel() selects the heading style.
     */
    private final SectionNumbering sectionNumbering = new SectionNumbering();

    private PageLayout pageLayout;

    private MTLanguage lang;

    private Path targetPDF;

    private XSLFOStyles styles;

    /**
     * Every FO element goes through this one writer, and the HTML transform writes to its
     * delegate. End-element calls pass the name of the element being closed.
     */
    private StrictXMLStreamWriter pageWriter;

    /**
     * Either "standard" or "attachment". It is updated when a top-level section is entered, and
     * the content size helpers reject any other value.
     */
    private String currentPageLayoutRef = "standard";
    private MTStore store;
    /**
     * Passed unchanged to block pictures when they are created.
     */
    private final String visibleLayers;

    public PDFViewRenderer(Path tempDir, FOPFactory fopFactory, MTStore store, String visibleLayers) {
        this.fopFactory = fopFactory;
        this.tempDir = tempDir;
        this.store = store;
        this.visibleLayers = visibleLayers;
        try {
            // Requests the JDK's built-in XSLTC factory by class name, loaded with this class's
            // loader, instead of whichever factory newInstance() would discover.
            TransformerFactory tf = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", getClass().getClassLoader());
            // With this listener, warnings are only logged. Errors and fatal errors are logged and
            // then rethrown, which stops the compilation or transform.
            tf.setErrorListener(new TransformerErrorListener());
            // The stylesheet is read from the classpath root. A failure to compile it surfaces as
            // the RuntimeException below, so the constructor cannot finish without a transformer.
            xhtmlToXslfoTransformer = tf.newTransformer(new StreamSource(getClass().getResourceAsStream("/xhtml2fo.xsl")));
        } catch (TransformerConfigurationException ex) {
            throw new RuntimeException("Failed to create XHTML to FO transformer", ex);
        }
    }

    @Override
    public void enterDocument(ReportSettings settings, String title, String fileName, MTLanguage language) throws Exception {
        dir = Files.createTempDirectory(tempDir, "xslfo");
        imgDir = Files.createTempDirectory(dir, "images");
        lang = language;
        // Styles must exist before any view writes a style attribute, because writeStyle throws
        // for any name it does not know.
        styles = createStyles(settings);
        pageLayout = settings.getPart(LayoutsPart.class).getPageLayout();
        output = Files.newOutputStream(dir.resolve("report.fo"));
        // The PDF is placed in tempDir, the parent of dir, so it is not removed when dir is
        // deleted. For example, fileName "summary" gives tempDir/summary.pdf.
        targetPDF = dir.getParent().resolve(String.format("%s.pdf", fileName));

        // The stream is encoded as UTF-8 to match the encoding named in the XML declaration on the
        // next line.
        pageWriter = new StrictXMLStreamWriter(factory.createXMLStreamWriter(new BufferedWriter(new OutputStreamWriter(output, "UTF-8"))));
        pageWriter.writeStartDocument("UTF-8", "1.0");
        pageWriter.writeStartElement("root");

        // Only a locale with ISO language code "sv" gives Swedish hyphenation. Any other code, or
        // a null language, falls back to "en".
        String hyphLanguage = "en";
        if (language != null && language.getLocale().getLanguageISOCode().equals("sv")) {
            hyphLanguage = "sv";
        }

        // These attributes and the namespace declaration belong to the open root element, so they
        // must be written before any child content.
        pageWriter.writeAttribute("hyphenate", "true");
        pageWriter.writeAttribute("language", hyphLanguage);
        pageWriter.writeDefaultNamespace(XSLFO_NAMESPACE);

        final LayoutsPart part = settings.getPart(LayoutsPart.class);
        final PageLayout page = part.getPageLayout();
        final PaperSize size = page.getPaperSize();

        pageWriter.writeStartElement("layout-master-set");
        // The standard master follows the configured orientation. A portrait A4 page, for example,
        // is 210mm wide and 297mm high.
        Length pageWidth = page.getOrientation() == PaperOrientation.PORTRAIT ? size.getWidth() : size.getHeight();
        Length pageHeight = page.getOrientation() == PaperOrientation.PORTRAIT ? size.getHeight() : size.getWidth();
        pageWriter.writeStartElement("simple-page-master");
        pageWriter.writeAttribute("master-name", "standard");
        pageWriter.writeAttribute("page-width", pageWidth.toCanonicalString(Unit.MM));
        pageWriter.writeAttribute("page-height", pageHeight.toCanonicalString(Unit.MM));
        pageWriter.writeAttribute("margin-left", page.getMarginLeft().toCanonicalString(Unit.MM));
        pageWriter.writeAttribute("margin-right", page.getMarginRight().toCanonicalString(Unit.MM));

        // Top and bottom margins sit on the body region, while left and right margins sit on the
        // page master itself.
        pageWriter.writeEmptyElement("region-body");
        pageWriter.writeAttribute("region-name", "xsl-region-body");
        pageWriter.writeAttribute("margin-top", page.getMarginTop().toCanonicalString(Unit.MM));
        pageWriter.writeAttribute("margin-bottom", page.getMarginBottom().toCanonicalString(Unit.MM));

        // The header region's extent is the configured header length. display-align "after" pushes
        // header content down to the bottom edge of that region.
        pageWriter.writeEmptyElement("region-before");
        pageWriter.writeAttribute("region-name", "xsl-region-before");
        pageWriter.writeAttribute("extent", page.getHeader().toCanonicalString(Unit.MM));
        pageWriter.writeAttribute("display-align", "after");

        pageWriter.writeEmptyElement("region-after");
        pageWriter.writeAttribute("region-name", "xsl-region-after");
        pageWriter.writeAttribute("extent", page.getFooter().toCanonicalString(Unit.MM));

        pageWriter.writeEndElement("simple-page-master");

        Length attachmentWidth;
        Length attachmentHeight;

        // The attachment master uses the opposite orientation. With a portrait A4 layout, standard
        // pages are 210mm wide and attachment pages are 297mm wide.
        if (page.getOrientation() == PaperOrientation.LANDSCAPE) {
            attachmentWidth = size.getWidth();
            attachmentHeight = size.getHeight();
        } else {
            attachmentWidth = size.getHeight();
            attachmentHeight = size.getWidth();
        }

        pageWriter.writeStartElement("simple-page-master");
        pageWriter.writeAttribute("master-name", "attachment");
        pageWriter.writeAttribute("page-width", attachmentWidth.toCanonicalString(Unit.MM));
        pageWriter.writeAttribute("page-height", attachmentHeight.toCanonicalString(Unit.MM));
        pageWriter.writeAttribute("margin-left", page.getMarginLeft().toCanonicalString(Unit.MM));
        pageWriter.writeAttribute("margin-right", page.getMarginRight().toCanonicalString(Unit.MM));

        // The attachment master defines no before or after region, so its pages have no header or
        // footer. enter(ISectionView) renders them only for standard sections.
        pageWriter.writeEmptyElement("region-body");
        pageWriter.writeAttribute("region-name", "xsl-region-body");
        pageWriter.writeAttribute("margin-top", page.getMarginTop().toCanonicalString(Unit.MM));
        pageWriter.writeAttribute("margin-bottom", page.getMarginBottom().toCanonicalString(Unit.MM));

        pageWriter.writeEndElement("simple-page-master");
        pageWriter.writeEndElement("layout-master-set");
    }

    @Override
    public void exitDocument(Supplier<Boolean> aborted) throws Exception {
        // The closing tags are written and the writer is closed before the FO file is read back
        // below. The finally block releases the file handle even if writing fails.
        try {
            pageWriter.writeEndElement("root");
            pageWriter.writeEndDocument();
            pageWriter.flush();
            pageWriter.close();
        } finally {
            output.close();
        }

        // An aborted run still closes the FO file but returns before the conversion, so no PDF is
        // produced.
        if (aborted.get()) {
            return;
        }

        // The processor configuration is read from the classpath resource /userconfig.xml.
        InputSource cfg = new InputSource(getClass().getResourceAsStream("/userconfig.xml"));
        FormattingObjectsProcessor fop = fopFactory.createFOP(cfg);
        FOPSettings settings = fopFactory.createSettings();
        // Relative references inside the FO resolve against the temporary directory.
        settings.setBaseURL(dir.toUri().toURL().toExternalForm());
        Path sourceFile = dir.resolve("report.fo");
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(targetPDF));
                InputStream input = Files.newInputStream(sourceFile)) {
            // The system id gives the source a location, so relative URIs inside it can be
            // resolved against the file.
            String systemId = sourceFile.toUri().toASCIIString();
            Source source = new StreamSource(input, systemId);
            // The abort supplier is handed to the processor together with the output stream for
            // the target PDF.
            fop.transform(FOPOutputFormat.MIME_PDF, out, source, null, settings, aborted);
        } catch (Exception ex) {
            // On any conversion failure the target path and the full FO text are logged to help
            // diagnosis. If the FO cannot be read, only the exception is logged. Either way, the
            // directory is deleted and the original exception is rethrown.
            try {
                String content = Files.readAllLines(dir.resolve("report.fo")).stream().collect(Collectors.joining("\n"));
                Logger.getLogger(PDFViewRenderer.class.getName()).log(Level.SEVERE, targetPDF + "\n" + content, ex);
            } catch (Exception ex2) {
                Logger.getLogger(PDFViewRenderer.class.getName()).log(Level.SEVERE, null, ex);
            }
            FileUtil.deltree(dir.toFile());
            throw ex;
        }
        // After a successful conversion the temporary FO and image files are removed. The PDF in
        // the parent directory remains.
        FileUtil.deltree(dir.toFile());
    }

    Iterator<String> cit = new RandomColorIterator();

    @Override
    public void enter(IBlockView view) throws Exception {
        // The block opened here stays open while child views render, and exit(IBlockView) closes
        // it.
        pageWriter.writeStartElement("block");
        String cls = view.getCls();

        // Only a view with a class gets style attributes. A class name missing from the styles map
        // makes writeStyle throw.
        if (cls != null) {
            styles.writeStyle(cls, pageWriter);
        }

        view.getStyle();
    }

    @Override
    public void exit(IBlockView view) throws Exception {
        pageWriter.writeEndElement("block");
    }

    @Override
    public void enter(ITextView view) throws Exception {
        // The whole inline element is written here, and the matching exit does nothing. Each style
        // entry is copied as an FO attribute exactly as given, and the text follows.
        pageWriter.writeStartElement("inline");

        Map<String, String> style = view.getStyle();

        if (style != null) {
            for (Map.Entry<String, String> entry : style.entrySet()) {
                pageWriter.writeAttribute(entry.getKey(), entry.getValue());
            }
        }

        pageWriter.writeCharacters(view.getTextContent());
        pageWriter.writeEndElement("inline");
    }

    @Override
    public void exit(ITextView view) throws Exception {

    }

    /**
     * Width of the usable area on the current page master: the page width minus the left and right
     * margins. Example: A4 portrait with 20mm margins gives 210 - 40 = 170mm for "standard" and
     * 297 - 40 = 257mm for "attachment".
     */
    private Length getContentWidth() {
        Length horizontalMargins = pageLayout.getMarginLeft().add(pageLayout.getMarginRight());
        Length pageWidth;

        // The same side of the paper is chosen as for page-width in the matching
        // simple-page-master written by enterDocument.
        if (currentPageLayoutRef.equals("standard")) {
            pageWidth = (pageLayout.getOrientation() == PaperOrientation.PORTRAIT ? pageLayout.getPaperSize().getWidth() : pageLayout.getPaperSize().getHeight());
        } else if (currentPageLayoutRef.equals("attachment")) {
            pageWidth = (pageLayout.getOrientation() == PaperOrientation.LANDSCAPE ? pageLayout.getPaperSize().getWidth() : pageLayout.getPaperSize().getHeight());

        } else {
            throw new RuntimeException("Unknown page layout ref: " + currentPageLayoutRef);
        }

        return pageWidth.subtract(horizontalMargins);
    }

    /**
     * Height of the usable area: the page height minus the top and bottom margins, minus a fixed
     * 1cm reserved for a title. Example: A4 portrait "standard" with 25mm margins gives 297 - 50 -
     * 10 = 237mm.
     */
    private Length getContentHeight() {
        Length verticalMargins = pageLayout.getMarginTop().add(pageLayout.getMarginBottom());
        Length verticalPaddingForTitle = new Length("1cm");
        Length pageHeight;

        if (currentPageLayoutRef.equals("standard")) {
            pageHeight = (pageLayout.getOrientation() == PaperOrientation.PORTRAIT
                    ? pageLayout.getPaperSize().getHeight() : pageLayout.getPaperSize().getWidth());
        } else if (currentPageLayoutRef.equals("attachment")) {
            pageHeight = pageLayout.getOrientation() == PaperOrientation.LANDSCAPE
                    ? pageLayout.getPaperSize().getHeight() : pageLayout.getPaperSize().getWidth();
        } else {
            throw new RuntimeException("Unknown page layout ref: " + currentPageLayoutRef);
        }

        return pageHeight.subtract(verticalMargins).subtract(verticalPaddingForTitle);
    }

    @Override
    public void enter(IPictureBlockView view) throws Exception {
        // The content area is passed to the view as the size bound for the generated SVG.
        Length contentWidth = getContentWidth();
        Length contentHeight = getContentHeight();

        Picture pict = view.createPicture(imgDir, "image/svg+xml", contentWidth, contentHeight, visibleLayers);
        // When no picture is produced, only an error is logged and nothing is written, so the FO
        // stays well formed.
        if (pict == null) {
            Logger.getLogger(PDFViewRenderer.class.getName()).log(Level.SEVERE, "Failed to render image");
            return;
        }
        // Each dimension is clamped on its own, compared in pixels. A picture wider than the
        // content area gets the content width, while its height is kept unless it too is larger.
        Length pictWidth = pict.getWidth().get(Unit.PX) > contentWidth.get(Unit.PX) ? contentWidth : pict.getWidth();
        Length pictHeight = pict.getHeight().get(Unit.PX) > contentHeight.get(Unit.PX) ? contentHeight : pict.getHeight();
        String src = pict.getPath().toUri().toURL().toExternalForm();
        pageWriter.writeStartElement("block");
        pageWriter.writeEmptyElement("external-graphic");
        pageWriter.writeAttribute("src", src);
        // scale-down-to-fit lets the processor shrink the image into the width and height box, but
        // never enlarge it.
        pageWriter.writeAttribute("content-height", "scale-down-to-fit");
        pageWriter.writeAttribute("content-width", "scale-down-to-fit");
        pageWriter.writeAttribute("width", pictWidth.toCanonicalString());
        pageWriter.writeAttribute("height", pictHeight.toCanonicalString());
        pageWriter.writeEndElement("block");
    }

    @Override
    public void exit(IPictureBlockView view) throws Exception {

    }

    @Override
    public void enter(IPictureInlineView view) throws Exception {
        Length width = new Length(18.0, Unit.PX);
        Length height = new Length(18.0, Unit.PX);
        // The 18px box is only a request. The FO below takes its content size, in millimetres,
        // from the picture that is returned.
        Picture pict = view.createPicture(imgDir, "image/svg+xml", width, height, lang);
        String src = pict.getPath().toUri().toURL().toExternalForm();
        String stringWidth = pict.getWidth().toCanonicalString(Unit.MM);
        String stringHeight = pict.getHeight().toCanonicalString(Unit.MM);

        pageWriter.writeEmptyElement("external-graphic");
        pageWriter.writeAttribute("src", src);
        // Lowers the icon by 2px relative to the surrounding text baseline.
        pageWriter.writeAttribute("baseline-shift", "-2px");
        pageWriter.writeAttribute("content-width", stringWidth);
        pageWriter.writeAttribute("content-height", stringHeight);
    }

    @Override
    public void exit(IPictureInlineView view) throws Exception {
    }

    @Override
    public void enter(ISectionView section) throws Exception {
        // Only a section at nesting depth zero starts a page sequence. Its layout ref also becomes
        // the current one, so later content-size calculations use the matching page master.
        if (sectionNumbering.isRoot()) {
            currentPageLayoutRef = section.getPageLayoutRef();

            if (section.getPageLayoutRef().equals("standard")) {
                pageWriter.writeStartElement("page-sequence");
                pageWriter.writeAttribute("master-reference", "standard");

                // Header and footer are rendered through this same renderer into static-content.
                // In XSL-FO these must come before the flow in a page-sequence, which is why they
                // are written first.
                if (section.hasHeader()) {
                    pageWriter.writeStartElement("static-content");
                    pageWriter.writeAttribute("flow-name", "xsl-region-before");
                    section.renderHeader(this);
                    pageWriter.writeEndElement("static-content");
                }

                if (section.hasFooter()) {
                    pageWriter.writeStartElement("static-content");
                    pageWriter.writeAttribute("flow-name", "xsl-region-after");
                    section.renderFooter(this);
                    pageWriter.writeEndElement("static-content");
                }
            } else if (section.getPageLayoutRef().equals("attachment")) {
                pageWriter.writeStartElement("page-sequence");
                pageWriter.writeAttribute("master-reference", "attachment");
            } else {
                // Any ref other than the two masters defined in enterDocument is rejected here.
                throw new RuntimeException("Unknown page layout ref: " + section.getPageLayoutRef());
            }
            pageWriter.writeStartElement("flow");
            pageWriter.writeAttribute("flow-name", "xsl-region-body");
        }
        // Every section, nested or not, is wrapped in a block with the Normal style. Only a
        // top-level block gets break-after="page".
        pageWriter.writeStartElement("block");
        styles.writeStyle("Normal", pageWriter);
        if (sectionNumbering.isRoot()) {
            pageWriter.writeAttribute("break-after", "page");
        }
        // The depth is raised after the root checks above, so nested views, including headings,
        // see the incremented level.
        sectionNumbering.enter();
    }

    @Override
    public void exit(ISectionView view) throws Exception {
        pageWriter.writeEndElement("block");
        // The depth is lowered before isRoot is tested, mirroring enter. This closes the flow and
        // page-sequence when leaving the same top-level section that opened them.
        sectionNumbering.exit();
        if (sectionNumbering.isRoot()) {
            pageWriter.writeEndElement("flow");
            pageWriter.writeEndElement("page-sequence");
        }
    }

    @Override
    public void enter(IHTMLTextView view) throws Exception {
        boolean debug = false;
        HtmlCleaner cleaner = new HtmlCleaner();
        CleanerProperties props = cleaner.getProperties();
        // Entities such as &nbsp; are left as they are instead of being replaced by characters.
        props.setTranslateSpecialEntities(false);
        TagNode node = cleaner.clean(view.getHTMLContent());

        // Lists with no child elements are removed. In the next loop, every direct child of a list
        // other than li is removed, and a list that ends up empty is removed too.
        TagNode[] lists = node.getElementsByName("ul", true);

        for (TagNode tn : lists) {
            if (tn.getAllElementsList(false).isEmpty()) {
                tn.removeFromTree();
            }
        }

        for (TagNode tn : lists) {
            for (TagNode child : tn.getAllElements(false)) {
                if (!"li".equalsIgnoreCase(child.getName())) {
                    child.removeFromTree();
                }
            }

            if (tn.isEmpty()) {
                tn.removeFromTree();
            }
        }

        // Empty span elements are dropped. The same is done for anchors below.
        lists = node.getElementsByName("span", true);

        for (TagNode tn : lists) {
            if (!tn.hasChildren()) {
                tn.removeFromTree();
            }
        }

        lists = node.getElementsByName("a", true);

        for (TagNode tn : lists) {
            if (!tn.hasChildren()) {
                tn.removeFromTree();
            }
        }

        // Ordered lists are pruned by the same two rules as the unordered lists above.
        lists = node.getElementsByName("ol", true);

        for (TagNode tn : lists) {
            if (tn.getAllElementsList(false).isEmpty()) {
                tn.removeFromTree();
            }
        }

        for (TagNode tn : lists) {
            for (TagNode child : tn.getAllElements(false)) {
                if (!"li".equalsIgnoreCase(child.getName())) {
                    child.removeFromTree();
                }
            }

            if (tn.isEmpty()) {
                tn.removeFromTree();
            }
        }

        Length pageWidth = getContentWidth();
        Length pageHeight = getContentHeight();

        // Images without a src are removed first, because resizeHTMLImage reads src. The list is
        // then queried again so that removed images are not resized.
        Arrays.stream(node.getElementsByName("img", true)).filter(tagNode -> tagNode.getAttributeByName("src") == null).forEach(TagNode::removeFromTree);

        lists = node.getElementsByName("img", true);

        for (TagNode imageElement : lists) {
            resizeHTMLImage(imageElement, pageWidth, pageHeight);
        }

        StringWriter sw = new StringWriter();
        // The cleaner's properties are reused, so the serialized XHTML keeps the same entity
        // handling.
        new SimpleXmlSerializer(props).write(node, sw, "UTF-8");

        String xhtml = sw.toString();

        if (debug) {
            System.out.println("==============================================");
            System.out.println("HTML");
            System.out.println("==============================================");
            System.out.println(xhtml);
        }

        StreamSource source = new StreamSource(new StringReader(xhtml));
        // The transform writes straight to the delegate of pageWriter. The generated FO therefore
        // lands inside whatever element is currently open, such as a section block.
        StAXResult result = new StAXResult(new XMLStreamWriterAppender(pageWriter.getDelegate()));
        xhtmlToXslfoTransformer.transform(source, result);

        if (debug) {
            System.out.println("==============================================");
            System.out.println("XSLFO");
            System.out.println("==============================================");
            StringWriter writer = new StringWriter();
            StreamResult sr = new StreamResult(writer);
            xhtmlToXslfoTransformer.transform(new StreamSource(new StringReader(xhtml)), sr);
            System.out.println(writer.toString());
        }
    }

    /**
     * Image size is taken from the first source that applies. First, width and height attributes,
     * both needed and read by htmlLength: "100" and "100px" work, while a percentage counts as
     * missing. Second, an "mt:image/<id>" reference looked up in the store, so "mt:image/abc" looks
     * up "abc". Otherwise, the image is loaded from its URL.
     */
    private void resizeHTMLImage(TagNode imageElement, Length pageWidth, Length pageHeight) {
        Length imageWidth = htmlLength(imageElement.getAttributeByName("width"));
        Length imageHeight = htmlLength(imageElement.getAttributeByName("height"));

        if (imageWidth == null || imageHeight == null) {
            String imageSrc = imageElement.getAttributeByName("src");

            // indexOf(...) == 0 means src starts with "mt:image". Splitting on "/" turns
            // "mt:image/abc" into ["mt:image", "abc"], while a bare "mt:image" gives one part and
            // is logged as malformed.
            if (imageSrc.indexOf("mt:image") == 0) {
                String[] split = imageSrc.split("/");

                if (split.length > 1) {
                    String imageID = split[1];
                    MTImage mtImage = store.getCurrentRepository().findImage(imageID);

                    if (mtImage != null) {
                        imageWidth = new Length(mtImage.getImageData().getWidth(), Unit.PX);
                        imageHeight = new Length(mtImage.getImageData().getHeight(), Unit.PX);
                    } else {
                        Logger.getLogger(PDFViewRenderer.class.getName()).log(Level.WARNING, "Could not find MT image: " + imageSrc);
                    }
                } else {
                    Logger.getLogger(PDFViewRenderer.class.getName()).log(Level.WARNING, "Malformed MTImage source: " + imageSrc);
                }
            } else {
                // Any other src is loaded through a Swing ImageIcon. If the image cannot be
                // loaded, its icon width and height are -1, which fails the positivity check below
                // and leaves both attributes "auto".
                try {
                    URL url = new URL(imageSrc);
                    ImageIcon image = new ImageIcon(url);

                    imageWidth = new Length(image.getIconWidth(), Unit.PX);
                    imageHeight = new Length(image.getIconHeight(), Unit.PX);
                } catch (MalformedURLException e) {
                    Logger.getLogger(PDFViewRenderer.class.getName()).log(Level.WARNING, "Malformed URL for: " + imageSrc);
                }
            }
        }

        // If either size is still unknown, both attributes become "auto".
        String attrWidth = "auto";
        String attrHeight = "auto";

        if (imageWidth != null && imageHeight != null) {
            // This guard prevents division by zero or by a negative size.
            if (pageHeight.get(Unit.PX) > 0 && imageHeight.get(Unit.PX) > 0) {
                // ratio is the smaller of the width and height scale factors. Example: a 600x800px
                // area and a 1200x400px image give min(0.5, 2) = 0.5.
                double ratio = Math.min(pageWidth.get(Unit.PX) / imageWidth.get(Unit.PX), pageHeight.get(Unit.PX) / imageHeight.get(Unit.PX));
                // Only one attribute gets a size, the one on the tighter axis, and the other stays
                // "auto". In the example, width is tighter and the area is narrower than the
                // image, so width becomes 1200 * 0.5 = 600px.
                if (pageWidth.divide(imageWidth).get(Unit.PX) < pageHeight.divide(imageHeight).get(Unit.PX)) {
                    if (pageWidth.get(Unit.PX) < imageWidth.get(Unit.PX)) {
                        attrWidth = new Length(imageWidth.get(Unit.PX) * ratio, Unit.PX).toCanonicalString();
                    } else {
                        attrWidth = imageWidth.toCanonicalString();
                    }
                } else {
                    if (pageHeight.get(Unit.PX) < imageHeight.get(Unit.PX)) {
                        attrHeight = new Length(imageHeight.get(Unit.PX) * ratio, Unit.PX).toCanonicalString();
                    } else {
                        attrHeight = imageHeight.toCanonicalString();
                    }
                }
            }
        }
        // Any existing width and height attributes are replaced by the computed values or "auto".
        imageElement.addAttribute("width", attrWidth);
        imageElement.addAttribute("height", attrHeight);
    }

    /**
     * An HTML width or height: a plain number is pixels, and a number with a unit, such as "100px"
     * or "2cm", is read as a Length. Null, a percentage or other text gives null.
     */
    static Length htmlLength(String value) {
        if (value == null) {
            return null;
        }
        try {
            // A bare number is taken as pixels, so "100" gives 100px. "100px" fails to parse here
            // and falls through to the string constructor of Length.
            return new Length(Double.parseDouble(value), Unit.PX);
        } catch (NumberFormatException ex) {
            try {
                // Any RuntimeException from the string constructor, as with "50%", is treated as
                // no length.
                return new Length(value);
            } catch (RuntimeException notLength) {
                return null;
            }
        }
    }

    @Override
    public void exit(IHTMLTextView view) throws Exception {
    }

    @Override
    public void enter(IHeadingView view) throws Exception {
        // The style name comes from the section depth. One level inside a section gives
        // "Heading1". Only Heading1 to Heading4 exist, so a heading outside any section
        // ("Heading0") or deeper than four levels makes writeStyle throw.
        String styleID = String.format("Heading%d", sectionNumbering.getLevel());
        pageWriter.writeStartElement("block");
        styles.writeStyle(styleID, pageWriter);
    }

    @Override
    public void exit(IHeadingView view) throws Exception {
        pageWriter.writeEndElement("block");
    }

    @Override
    public void enter(IExternalLinkView view) throws Exception {
        pageWriter.writeStartElement("basic-link");

        // A blank or whitespace-only href becomes "#", so the attribute is never empty.
        String href = view.getHref().trim();

        pageWriter.writeAttribute("external-destination", href.isEmpty() ? "#" : href);
    }

    @Override
    public void exit(IExternalLinkView view) throws Exception {
        pageWriter.writeEndElement("basic-link");
    }

    @Override
    public void enter(ITableView view) throws Exception {
        // The table consists of a body only, with no column definitions or header rows.
        pageWriter.writeStartElement("table");
        pageWriter.writeStartElement("table-body");
    }

    @Override
    public void exit(ITableView view) throws Exception {
        pageWriter.writeEndElement("table-body");
        pageWriter.writeEndElement("table");
    }

    @Override
    public void enter(ITableRowView view) throws Exception {
        pageWriter.writeStartElement("table-row");

        // Striped rows get a light grey background, and other rows get no background attribute.
        if (view.isStriped()) {
            pageWriter.writeAttribute("background-color", "#f0f0f0");
        }
    }

    @Override
    public void exit(ITableRowView view) throws Exception {
        pageWriter.writeEndElement("table-row");
    }

    @Override
    public void enter(ITableCellView view) throws Exception {
        pageWriter.writeStartElement("table-cell");

        // The attribute is written only for a positive span, so a span of 0 leaves FO's default of
        // one row.
        if (view.getRowSpan() > 0) {
            pageWriter.writeAttribute("number-rows-spanned", Integer.toString(view.getRowSpan()));
        }
    }

    @Override
    public void exit(ITableCellView view) throws Exception {
        pageWriter.writeEndElement("table-cell");
    }

    @Override
    public void enter(IDynamicValue view) throws Exception {
        // Only the "page-number" type produces output, and any other type writes nothing. A space
        // is written before the number inside the same inline element.
        if ("page-number".equals(view.getType())) {
            pageWriter.writeStartElement("inline");
            pageWriter.writeCharacters(" ");
            pageWriter.writeEmptyElement("page-number");
            pageWriter.writeEndElement("inline");
        }
    }

    @Override
    public void exit(IDynamicValue view) throws Exception {
    }

    @Override
    public void dispose() throws Exception {
    }

    /**
     * Builds the seven named styles the renderer refers to from the theme's font settings, then
     * adds heading spacing and right alignment for header and footer.
     */
    private static XSLFOStyles createStyles(ReportSettings settings) {
        ThemeText textSettings = settings.getPart(ThemePart.class).getThemeText();

        XSLFOStyles styles = new XSLFOStyles();

        createStyle("Normal", textSettings.getNormal(), styles);
        createStyle("Heading1", textSettings.getHeading1(), styles);
        createStyle("Heading2", textSettings.getHeading2(), styles);
        createStyle("Heading3", textSettings.getHeading3(), styles);
        createStyle("Heading4", textSettings.getHeading4(), styles);
        createStyle("Header", textSettings.getHeader(), styles);
        createStyle("Footer", textSettings.getFooter(), styles);

        // These calls succeed only because createStyle never sets space-after, space-before or
        // text-align. setAttribute refuses to overwrite a key that is already set.
        styles.setAttr("space-after", "0", "Heading1", "Heading2", "Heading3", "Heading4");
        styles.setAttr("space-before", "10pt", "Heading1", "Heading2", "Heading3", "Heading4");

        styles.setAttr("text-align", "right", "Header", "Footer");

        return styles;
    }

    private static void createStyle(String cls, ThemeText.FontSetting fontSetting, XSLFOStyles styles) {
        Color color = fontSetting.getColor();
        // The colour is written as lowercase hex, for example RGB(255, 128, 0) gives "#ff8000".
        styles.setAttribute(cls, "color", String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue()));
        styles.setAttribute(cls, "font-family", fontSetting.getFontName());
        // The size is written as a bare integer with no unit.
        styles.setAttribute(cls, "font-size", Integer.toString(fontSetting.getSize()));
        int style = fontSetting.getStyle();

        // The style bits are java.awt.Font flags, so BOLD|ITALIC (value 3) sets both weight and
        // style.
        if ((style & Font.BOLD) > 0) {
            styles.setAttribute(cls, "font-weight", "bold");
        }

        if ((style & Font.ITALIC) > 0) {
            styles.setAttribute(cls, "font-style", "italic");
        }
    }

    /**
     * Maps a style name to its FO attributes. Each key can be set only once per style, and
     * writeStyle copies every attribute onto the element that is currently open. Because the maps
     * are HashMaps, the order of the written attributes is not fixed.
     */
    private static class XSLFOStyles {

        private final Map<String, Map<String, String>> map = new HashMap<>();

        public void setAttr(String key, String value, String... styleNames) {
            for (String styleName : styleNames) {
                setAttribute(styleName, key, value);
            }
        }

        private void setAttribute(String styleName, String key, String value) {
            Map<String, String> attrs = map.get(styleName);

            if (attrs == null) {
                attrs = new HashMap<>();
                map.put(styleName, attrs);
            }

            // A second value for the same key in one style is rejected rather than replacing the
            // first.
            if (attrs.containsKey(key)) {
                throw new RuntimeException(
                        String.format("Key can not be overwritter. Key '%s' is '%s', tried to set it to '%s'", key, attrs.get(key), value)
                );
            }

            attrs.put(key, value);
        }

        public void writeStyle(String styleName, StrictXMLStreamWriter writer) throws XMLStreamException {
            Map<String, String> attrs = map.get(styleName);

            if (attrs != null) {
                for (String key : attrs.keySet()) {
                    writer.writeAttribute(key, attrs.get(key));
                }
            } else {
                // Writing a style that was never defined is an error, not a silent no-op.
                throw new RuntimeException("No such style: " + styleName);
            }
        }
    }

    /**
     * Warnings are only logged, while error and fatalError log at SEVERE and rethrow, so the
     * transform or stylesheet compilation stops at the first error.
     */
    private static class TransformerErrorListener implements ErrorListener {

        private final Logger LOGGER = Logger.getLogger(TransformerErrorListener.class.getName());

        @Override
        public void warning(TransformerException exception) throws TransformerException {
            Throwable wrapped = exception.getException();

            if (wrapped != null) {
                LOGGER.log(Level.WARNING, exception.getMessageAndLocation(), wrapped.getMessage());
            } else {
                LOGGER.log(Level.WARNING, exception.getMessageAndLocation());
            }
        }

        @Override
        public void error(TransformerException exception) throws TransformerException {
            Throwable wrapped = exception.getException();

            if (wrapped != null) {
                LOGGER.log(Level.SEVERE, exception.getMessageAndLocation(), wrapped.getMessage());
            } else {
                LOGGER.log(Level.SEVERE, exception.getMessageAndLocation());
            }

            throw exception;
        }

        @Override
        public void fatalError(TransformerException exception) throws TransformerException {
            Throwable wrapped = exception.getException();

            if (wrapped != null) {
                LOGGER.log(Level.SEVERE, exception.getMessageAndLocation(), wrapped.getMessage());
            } else {
                LOGGER.log(Level.SEVERE, exception.getMessageAndLocation());
            }

            throw exception;
        }
    }
}
