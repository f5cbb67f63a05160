package se.pelrabex.mt.report.output;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.xml.bind.JAXBElement;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.docx4j.convert.in.xhtml.XHTMLImporterImpl;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.jaxb.Context;
import org.docx4j.model.PropertyResolver;
import org.docx4j.model.structure.SectionWrapper;
import org.docx4j.openpackaging.contenttype.CTOverride;
import org.docx4j.openpackaging.contenttype.ContentTypeManager;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.DocumentSettingsPart;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.Br;
import org.docx4j.wml.CTCompat;
import org.docx4j.wml.CTCompatSetting;
import org.docx4j.wml.CTRel;
import org.docx4j.wml.CTSettings;
import org.docx4j.wml.CTTblPrBase;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.FldChar;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.STBrType;
import org.docx4j.wml.STFldCharType;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblPr;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleXmlSerializer;
import org.htmlcleaner.TagNode;

import se.pelrabex.extensions.report.output.ReportPageLayout;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.PaperOrientation;
import se.pelrabex.mt.measurement.Unit;

/**
 * Basic writer for writing content to MS Word pages. It's not
 * designed to handle all types of templates or styles, it has it's limitations.
 */
public class DOCXWriter {

    private final Map<DOCXStyle, String> styleToStyleId = new HashMap<>();

    private final WordprocessingMLPackage wordMLPackage;

    /**
     * The top of the stack is where addContent appends. The main document part is at the bottom,
     * with open paragraphs, tables, rows and cells above it. Each start call must be paired with
     * its end call in reverse order.
     */
    private final Stack<ContentAccessor> content = new Stack<>();

    private final ImageHandler imageHandler;

    private ReportPageLayout currentPageLayout = new ReportPageLayout(PaperOrientation.PORTRAIT);

    private final List<CTRel> defaultHeaderAndFooter;

    private final SectPr.PgMar defaultPageMargins;

    private final SectPr.PgSz defaultPageSize;

    private final SectPr.PgSz landscapePageSize;

    /**
     * Create a new DOCX writer from a template
     *
     * @param templatePath Path to a template file
     * @throws Exception if writing failed
     */
    public DOCXWriter(Path templatePath) throws Exception {
        wordMLPackage = WordprocessingMLPackage.load(templatePath.toFile());
        imageHandler = new ImageHandler(wordMLPackage);
        changeTemplateToDocument(templatePath);
        initStyles();

        // disable spelling errors and grammar errors warnings
        DocumentSettingsPart dsp = wordMLPackage.getMainDocumentPart().getDocumentSettingsPart();
        dsp.getContents().setHideGrammaticalErrors(new BooleanDefaultTrue());
        dsp.getContents().setHideSpellingErrors(new BooleanDefaultTrue());

        // save page size and margins
        SectionWrapper sw = wordMLPackage.getDocumentModel().getSections().get(0);
        // Copied because every section written later gets these same header and footer references,
        // and writeEndBody replaces the body sectPr they came from.
        defaultHeaderAndFooter = new ArrayList<>(sw.getSectPr().getEGHdrFtrReferences());
        // These objects are shared by every section written, not copied per section.
        defaultPageMargins = sw.getSectPr().getPgMar();
        defaultPageSize = sw.getSectPr().getPgSz();
        // Landscape is the template page with width and height swapped, e.g. 11906 x 16838 becomes
        // 16838 x 11906.
        landscapePageSize = new SectPr.PgSz();
        landscapePageSize.setW(defaultPageSize.getH());
        landscapePageSize.setH(defaultPageSize.getW());
    }

    /**
     * Set the default page layout, the one that will be used initially
     *
     * @param layout Page layout
     */
    public void setDefaultPageLayout(ReportPageLayout layout) {
        // This replaces the pending layout. It governs the section being written until the next
        // writePageLayout or writeEndBody.
        currentPageLayout = layout;
    }

    /**
     * Get the underlying docx4j package
     *
     * @return docx4j instance
     */
    public WordprocessingMLPackage getWordMLPackage() {
        return wordMLPackage;
    }

    /**
     * Call to start writing to body, must be paired with
     * {@link #writeEndBody() }.
     */
    public void writeStartBody() {
        // The body can be entered only once, with nothing else open.
        if (!content.isEmpty()) {
            throw new RuntimeException("can not enter body here");
        }
        content.push((ContentAccessor) wordMLPackage.getMainDocumentPart());
    }

    /**
     * Call to end writing to the document body
     */
    public void writeEndBody() {
        // The final section's layout goes on the body, not on a paragraph. This needs no open
        // container on the stack.
        writePageLayout(currentPageLayout, false);
        ContentAccessor c = content.pop();
        if (c != wordMLPackage.getMainDocumentPart()) {
            throw new RuntimeException("ending body and content stack was not main document part but '" + c + "'");
        }
    }

    /**
     * Write a 'styled' paragraph
     *
     * @param style Paragraph style
     * @param value Content
     */
    public void writeParagraph(DOCXStyle style, String value) {
        writeParagraph(style, value, null);
    }

    /**
     * Write a 'styled' paragraph, optionally with an icon
     *
     * @param style Paragraph style
     * @param value Content
     * @param icon Icon or null
     */
    public void writeParagraph(DOCXStyle style, String value, Path icon) {
        Text text = new Text();
        text.setValue(value);
        R run = createRun(value, false, false, icon);
        P para = new P();
        para.getContent().add(run);

        String styleId = getStyleId(style);
        PropertyResolver resolver = wordMLPackage.getMainDocumentPart().getPropertyResolver();
        // The pStyle is set only if the resolver can activate the id. Otherwise the paragraph
        // keeps the default style.
        if (resolver.activateStyle(styleId)) {
            PPr pPr = new PPr();
            para.setPPr(pPr);

            PPrBase.PStyle pStyle = new PPrBase.PStyle();
            pPr.setPStyle(pStyle);
            pStyle.setVal(styleId);
        }

        addContent(para);
    }

    /**
     * Write a paragraph
     *
     * @param value Content
     */
    public void writeParagraph(String value) {
        writeParagraph(value, false, false, null);
    }

    /**
     * Write a paragraph with bold/italics
     *
     * @param value Content
     * @param bold true if value should be bold, otherwise false
     * @param italic true if value should be italics, otherwise false
     */
    public void writeParagraph(String value, boolean bold, boolean italic) {
        writeParagraph(value, bold, italic, null);
    }

    /**
     * Write a paragraph with bold/italics, optionally with an icon
     *
     * @param value Content
     * @param bold true if value should be bold, otherwise false
     * @param italic true if value should be italics, otherwise false
     * @param icon Icon or null
     */
    public void writeParagraph(String value, boolean bold, boolean italic, Path icon) {
        Text text = new Text();
        text.setValue(value);
        R run = createRun(value, bold, italic, icon);
        P para = new P();
        para.getContent().add(run);
        addContent(para);
    }

    /**
     * Change page layout
     *
     * @param layout New page layout
     */
    public void writePageLayout(ReportPageLayout layout) {
        // A section's properties are stored in the paragraph that ends it, so the layout still
        // pending is written first to close the pages before this call. The new layout is only
        // recorded here and is written when the next section ends or the body ends. A null current
        // layout writes no section break.
        if (currentPageLayout != null) {
            writePageLayout(currentPageLayout, true);
        }
        this.currentPageLayout = layout;
    }

    /**
     * Write a page break (a new page starts)
     */
    public void writePageBreak() {
        final Br br = new Br();
        // The page break sits in its own paragraph, so it also adds an empty line at the top of
        // the next page.
        br.setType(STBrType.PAGE);

        final P para = new P();
        para.getContent().add(br);

        addContent(para);
    }

    /**
     * Write a bullet-list using a standard Word bullet-list style
     *
     * @param items Items to write
     */
    public void writeList(List<String> items) {
        items.forEach((item) -> {
            P p = new P();
            PPr ppr = new PPr();
            PPrBase.NumPr numpr = new PPrBase.NumPr();
            PPrBase.NumPr.NumId numId = new PPrBase.NumPr.NumId();
            // Numbering instance 1 at level 0 is taken from the template's numbering definitions,
            // so the template must define numId 1 as a bullet list.
            numId.setVal(BigInteger.valueOf(1));
            numpr.setNumId(numId);
            PPrBase.NumPr.Ilvl iLevel = new PPrBase.NumPr.Ilvl();
            numpr.setIlvl(iLevel);
            iLevel.setVal(BigInteger.valueOf(0));
            ppr.setNumPr(numpr);
            p.setPPr(ppr);
            Text text = new Text();
            text.setValue(item);
            R r = new R();
            r.getContent().add(text);
            p.getContent().add(r);
            addContent(p);
        });
    }

    /**
     * Starts a new paragraph, paragraphs can not be nested, must be followed by
     * a call to {@link #writeEndParagraph() }
     */
    public void writeStartParagraph() {
        // Paragraphs may sit in the body or in a cell but not in another paragraph. Before
        // writeStartBody the stack is empty and peek throws EmptyStackException.
        if (content.peek() instanceof P) {
            throw new RuntimeException("Can not have a paragraph inside a paragraph");
        }
        // The paragraph is added to its parent before being pushed, so it is placed even if never
        // filled.
        P p = new P();
        addContent(p);
        content.push(p);
    }

    /**
     * Ends a paragraph, @see {@link #writeStartParagraph() }
     */
    public void writeEndParagraph() {
        // Popping with nothing open throws EmptyStackException before the type check runs.
        ContentAccessor c = content.pop();
        if (!(c instanceof P)) {
            throw new RuntimeException("content stack was not paragraph, was " + c.getClass());
        }
    }

    /**
     * Write a run of text
     *
     * @param value Content
     * @param bold true if run should be bold, otherwise false
     * @param italics true if the run should use italics, otherwise false
     */
    public void writeRun(String value, boolean bold, boolean italics) {
        RPr runProps = new RPr();
        if (bold) {
            BooleanDefaultTrue btrue = new BooleanDefaultTrue();
            runProps.setB(btrue);
        }

        if (italics) {
            BooleanDefaultTrue btrue = new BooleanDefaultTrue();
            runProps.setI(btrue);
        }

        final Text text = new Text();
        text.setValue(value);

        final R run = new R();
        run.setRPr(runProps);
        run.getContent().add(text);

        // Appended to whatever container is open. A run belongs inside a paragraph started with
        // writeStartParagraph, but this is not checked.
        addContent(run);
    }

    /**
     * Starts a new table, must be followed by a call to
     * {@link #writeEndTable() }
     */
    public void writeStartTable() {
        writeStartTable(null, 0);
    }

    /**
     * Starts a new table, must be followed by a call to
     * {@link #writeEndTable() }
     *
     * @param style Table style or null
     * @param widthDxa Table width in twips or 0 to use default
     */
    public void writeStartTable(DOCXStyle style, int widthDxa) {
        Tbl tbl = new Tbl();

        TblPr tableWideProperties = new TblPr();
        tbl.setTblPr(tableWideProperties);

        // A width of zero or less leaves tblW unset, so Word sizes the table itself. One inch is
        // 1440 dxa.
        if (widthDxa > 0) {
            TblWidth width = new TblWidth();
            width.setType("dxa");
            width.setW(BigInteger.valueOf(widthDxa));
            tableWideProperties.setTblW(width);
        }

        if (style != null) {
            String styleId = getStyleId(style);
            CTTblPrBase.TblStyle tableStyle = new CTTblPrBase.TblStyle();
            tableStyle.setVal(styleId);
            tableWideProperties.setTblStyle(tableStyle);
        }

        addContent(tbl);
        content.push(tbl);
    }

    /**
     * Ends a table, @see {@link #writeStartTable() }
     */
    public void writeEndTable() {
        ContentAccessor c = content.pop();
        if (!(c instanceof Tbl)) {
            throw new RuntimeException("content stack was not table, was " + c.getClass());
        }
    }

    /**
     * Starts a new table row, must be followed by a call to
     * {@link #writeEndTableRow() }
     */
    public void writeStartTableRow() {
        Tr tr = new Tr();
        addContent(tr);
        content.push(tr);
    }

    /**
     * Ends a table row, @see {@link #writeStartTableRow() }
     */
    public void writeEndTableRow() {
        final ContentAccessor c = content.pop();
        if (!(c instanceof Tr)) {
            throw new RuntimeException("content stack was not table row, was " + c.getClass());
        }
    }

    /**
     * Starts a new table cell, must be followed by a call to
     * {@link #writeEndTableCell() }
     */
    public void writeStartTableCell() {
        writeStartTableCell(0);
    }

    /**
     * Starts a new table cell, must be followed by a call to
     * {@link #writeEndTableCell() }
     *
     * @param widthDxa Cell width in twips or 0 to use default
     */
    public void writeStartTableCell(int widthDxa) {
        Tc tc = new Tc();
        addContent(tc);
        content.push(tc);

        // Same rule as the table width: zero or less leaves the cell width unset.
        if (widthDxa > 0) {
            TblWidth width = new TblWidth();
            width.setType("dxa");
            width.setW(BigInteger.valueOf(widthDxa));

            TcPr cellPr = new TcPr();
            cellPr.setTcW(width);
            tc.setTcPr(cellPr);
        }
    }

    /**
     * Ends a table cell, @see {@link #writeStartTableCell() }
     */
    public void writeEndTableCell() {
        ContentAccessor c = content.pop();
        if (!(c instanceof Tc)) {
            throw new RuntimeException("content stack was not table cell, was " + c.getClass());
        }
    }

    /**
     * Writes the content of an HTML tree to the document body, note that the
     * actual HTML will be sanitized first
     *
     * @param sourceHTML HTML content, may not be valid/complete and may not be
     * perfectly handled
     */
    public void writeHtml(String sourceHTML) {
        // Any failure here is logged and swallowed, so writeHtml does not throw for checked or
        // runtime exceptions. Objects added before a conversion failure stay in the document.
        try {
            HtmlCleaner cleaner = new HtmlCleaner();
            CleanerProperties props = cleaner.getProperties();
            // Entities are left as written instead of being translated to characters.
            props.setTranslateSpecialEntities(false);

            TagNode node = cleaner.clean(sourceHTML);
            StringWriter cleanWriter = new StringWriter();
            SimpleXmlSerializer serializer = new SimpleXmlSerializer(props);
            serializer.write(node, cleanWriter, "UTF-8");
            String cleanHTML = cleanWriter.toString();

            TransformerFactory tf = TransformerFactory.newInstance();
            // The stylesheet must be on the classpath. If it cannot be loaded, the exception falls
            // into the outer catch and nothing is written.
            Transformer t;
            try (InputStream xsl = getClass().getResourceAsStream("/description-cleaner.xsl")) {
                t = tf.newTransformer(new StreamSource(xsl));
            }
            StringWriter leanWriter = new StringWriter();
            t.transform(new StreamSource(new StringReader(cleanHTML)), new StreamResult(leanWriter));
            String leanHTML = leanWriter.toString();

            // Whitespace right after <body> is dropped, then every whitespace run becomes one
            // space, e.g. "a\n\n  b" becomes "a b".
            leanHTML = leanHTML.replaceAll("<body>\\s+", "<body>")
                    .replaceAll("\\s+", " ");

            XHTMLImporterImpl impl = new XHTMLImporterImpl(wordMLPackage);
            impl.setRenderer(null);
            List<Object> wordContent;

            try {
                wordContent = impl.convert(leanHTML, "");
                for (Object obj : wordContent) {
                    addContent(obj);
                }
            } catch (Exception ex) {
                // The rethrow is caught by the outer handler below, so the failure is logged a
                // second time there.
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Failed to convert HTML to Word: " + sourceHTML, ex);
                throw new RuntimeException(ex);
            }
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to parse description: " + sourceHTML, ex);
        }
    }

    /**
     * Writes a table of contents to the document base
     *
     * @param tocLevel The maximum depth of the table of contents, e.g., 2 will
     * include only headers 1 and 2
     */
    public void writeTableOfContents(int tocLevel) {
        // The field has only begin, instruction and end parts, with no cached result. The dirty
        // flag asks Word to update the field when the document is opened, so the table only
        // appears after that update.
        final P para = new P();

        FldChar beginFldChar = new FldChar();
        beginFldChar.setFldCharType(STFldCharType.BEGIN);
        beginFldChar.setDirty(true);
        R run = new R();
        run.getContent().add(beginFldChar);
        para.getContent().add(run);

        final Text text = new Text();
        // E.g. tocLevel 2 gives the instruction  TOC \o "1-2" , which covers heading levels 1 and
        // 2.
        text.setValue(" TOC \\o \"1-" + tocLevel + "\" ");
        ObjectFactory of = new ObjectFactory();
        JAXBElement<Text> instr = of.createRInstrText(text);

        R instrRun = new R();
        instrRun.getContent().add(instr);
        para.getContent().add(instrRun);

        FldChar endFldChar = new FldChar();
        endFldChar.setFldCharType(STFldCharType.END);
        R endRun = new R();
        endRun.getContent().add(endFldChar);
        para.getContent().add(endRun);

        addContent(para);
    }

    /**
     * Save the document to a file
     *
     * @param target Where to save the document to
     * @throws Exception if the document can not be saved
     */
    public void save(Path target) throws Exception {
        wordMLPackage.save(target.toFile());
    }

    /**
     * Writes an image to the end of the document body
     *
     * @param path Path to image file
     * @throws Exception if loading the image or writing the image failed
     */
    public void writeBlockImage(Path path) throws Exception {
        String filenameHint = path.getFileName().toString();
        String alternativeText = "";
        // Drawing ids are random here, unlike the sequential ids that ImageHandler uses for icons.
        int drawingId1 = (int) (Math.random() * Integer.MAX_VALUE),
                drawingId2 = (int) (Math.random() * Integer.MAX_VALUE);

        byte[] data = Files.readAllBytes(path);
        // The file must be a format ImageIO can decode. Otherwise image is null and sizing fails.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
        final Map.Entry<Long, Long> imageSize = getImageSize(image, Unit.EMU);

        final Part part = wordMLPackage.getMainDocumentPart();
        final BinaryPartAbstractImage imagePart = BinaryPartAbstractImage.createImagePart(wordMLPackage, part, data);

        final Inline inline = imagePart.createImageInline(
                filenameHint,
                alternativeText,
                drawingId1,
                drawingId2, imageSize.getKey(), imageSize.getValue(),
                false);

        final Drawing drawing = new Drawing();
        drawing.getAnchorOrInline().add(inline);

        final R run = new R();
        run.getContent().add(drawing);

        final P p = new P();
        p.getContent().add(run);

        // Added straight to the main document part, not through the content stack, so the image
        // goes to the end of the body even while a paragraph or table is open.
        wordMLPackage.getMainDocumentPart().addObject(p);
    }

    /**
     * Get the size of an image, scaled down to fit within the page content
     * area while keeping its aspect ratio.
     *
     * @param image Image to fit
     * @param unit Unit to use
     * @return Image width and height
     */
    private Map.Entry<Long, Long> getImageSize(BufferedImage image, Unit unit) {
        // The page size follows the orientation of the section currently being written.
        final SectPr.PgSz pageSize = currentPageLayout.getOrientation() == PaperOrientation.PORTRAIT
                ? defaultPageSize : landscapePageSize;

        // Content area in twips is the page minus the template margins, e.g. 11906 - 1440 - 1440 =
        // 9026 wide. The same margins are used for both orientations.
        final double contentWidth = pageSize.getW().subtract(defaultPageMargins.getLeft()).subtract(defaultPageMargins.getRight()).doubleValue(),
                contentHeight = pageSize.getH().subtract(defaultPageMargins.getTop()).subtract(defaultPageMargins.getBottom()).doubleValue();

        final double imageWidth = new Length(image.getWidth(), Unit.PX).get(Unit.TWIP),
                imageHeight = new Length(image.getHeight(), Unit.PX).get(Unit.TWIP);

        double width = imageWidth,
                height = imageHeight;

        // Width is fitted first, then height is checked against the already scaled value, so the
        // result fits both limits and keeps the aspect ratio. E.g. with a 9026 x 13958 area, an
        // 18052 x 9026 image becomes 9026 x 4513, and a 4513 x 27916 image becomes 2256.5 x 13958.
        if (imageWidth > contentWidth) {
            width = contentWidth;
            double ratio = imageHeight / imageWidth;
            height = ratio * width;
        }

        if (height > contentHeight) {
            height = contentHeight;
            double ratio = imageWidth / imageHeight;
            width = ratio * height;
        }

        // Values are truncated towards zero when cast to long.
        return new AbstractMap.SimpleEntry<>(
                (long) new Length(width, Unit.TWIP).get(unit),
                (long) new Length(height, Unit.TWIP).get(unit));
    }

    /**
     * Write page layout
     *
     * @param layout New page layout
     * @param addParagraph true to end a section with a paragraph, false to set
     * the layout of the final body section
     */
    private void writePageLayout(ReportPageLayout layout, boolean addParagraph) {
        final SectPr sectionProps = new org.docx4j.wml.SectPr();
        switch (layout.getOrientation()) {
            case PORTRAIT:
                sectionProps.setPgSz(defaultPageSize);
                break;
            case LANDSCAPE:
                sectionProps.setPgSz(landscapePageSize);
                break;
        }

        sectionProps.setPgMar(defaultPageMargins);

        // Every section repeats the template's header and footer references.
        sectionProps.getEGHdrFtrReferences().addAll(defaultHeaderAndFooter);

        // A sectPr inside a paragraph's pPr ends the section at that paragraph. The sectPr on the
        // body itself describes the last section, which is why writeEndBody passes false.
        if (addParagraph) {
            final P p = new P();
            final org.docx4j.wml.PPr props = new org.docx4j.wml.PPr();
            p.setPPr(props);

            props.setSectPr(sectionProps);
            addContent(p);
        } else {
            try {
                wordMLPackage.getMainDocumentPart().getContents().getBody().setSectPr(sectionProps);
            } catch (Docx4JException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Add an icon to a run.
     *
     * @param run Run to add icon to
     * @param icon Path to icon
     */
    private void addIconToRun(R run, Path icon) {
        try {
            final Inline inline = imageHandler.createInline(icon, wordMLPackage.getMainDocumentPart());
            final Drawing drawing = new Drawing();
            drawing.getAnchorOrInline().add(inline);
            run.getContent().add(drawing);
        } catch (Exception ex) {
            // An icon that cannot be loaded is logged, and the run is kept with its text only.
            Logger.getLogger(getClass().getName()).log(Level.WARNING, "Failed to add icon: " + icon, ex);
        }
    }

    /**
     * Create a run with 'value' as text
     *
     * @param value Content, "###" marks a line break
     * @return run
     */
    private R createRun(String value) {
        return createRun(value, false, false, null);
    }

    /**
     * Create a run with 'value' as text and the given style
     *
     * @param value Content, "###" marks a line break
     * @param bold true if run should be bold, otherwise false
     * @param italics true if run should be italics, otherwise false
     * @return run
     */
    private R createRun(String value, boolean bold, boolean italics) {
        return createRun(value, bold, italics, null);
    }

    /**
     * Create a run with 'value' as text and the given style
     *
     * @param value Content, "###" marks a line break
     * @param bold true if run should be bold, otherwise false
     * @param italics true if run should be italics, otherwise false
     * @param icon Path to icon or null
     * @return run
     */
    private R createRun(String value, boolean bold, boolean italics, Path icon) {
        RPr runProps = new RPr();

        if (bold) {
            BooleanDefaultTrue btrue = new BooleanDefaultTrue();
            runProps.setB(btrue);
        }

        if (italics) {
            BooleanDefaultTrue btrue = new BooleanDefaultTrue();
            runProps.setI(btrue);
        }

        R run = new R();
        run.setRPr(runProps);

        if (icon != null) {
            addIconToRun(run, icon);
        }

        // "###" becomes a line break inside the same run, e.g. "a###b" gives a, break, b.
        // String.split drops trailing empty parts, so "a###" gives only "a" with no break. "###b"
        // starts with an empty text and then a break. "###" alone adds no text at all.
        if (value.contains("###")) {
            String[] lines = value.split("###");
            for (int i = 0; i < lines.length; i++) {
                Text text = new Text();
                text.setValue(lines[i]);
                run.getContent().add(text);
                if (i < lines.length - 1) {
                    run.getContent().add(new Br());
                }
            }
        } else {
            Text text = new Text();
            text.setValue(value);
            run.getContent().add(text);
        }
        return run;
    }

    /**
     * Get current content element
     *
     * @return Current content element
     */
    private ContentAccessor _getContent() {
        // Fails with a clear message instead of EmptyStackException when nothing is open.
        if (content.isEmpty()) {
            throw new RuntimeException("content stack is empty");
        }
        return content.peek();
    }

    /**
     * Add an object to the current content
     *
     * @param obj Object to add
     */
    private void addContent(Object obj) {
        _getContent().getContent().add(obj);
    }

    /**
     * Register or get a previously registered style ID
     *
     * @param style Style to register/store
     * @return Style ID
     */
    private String getStyleId(DOCXStyle style) {
        try {
            String styleId = styleToStyleId.get(style);
            // A style the template lacks is created from its defaults and appended once. Later
            // calls reuse the cached id.
            if (styleId == null) {
                Style newStyle = style.createDefaultStyle();
                StyleDefinitionsPart styles = wordMLPackage.getMainDocumentPart().getStyleDefinitionsPart();
                styles.getContents().getStyle().add(newStyle);
                styleId = newStyle.getStyleId();
                styleToStyleId.put(style, styleId);
            }
            return styleId;
        } catch (Docx4JException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Switches the main part's content type to the document type and attaches a new settings part
     * that carries only the compatibility block.
     */
    private void changeTemplateToDocument(Path templatePath) throws Exception {
        ContentTypeManager ctm = wordMLPackage.getContentTypeManager();
        CTOverride override = ctm.getOverrideContentType().get(new URI("/word/document.xml"));
        override.setContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml");

        DocumentSettingsPart dsp = new DocumentSettingsPart();
        org.docx4j.wml.CTSettings settings = Context.getWmlObjectFactory().createCTSettings();
        dsp.setJaxbElement(settings);
        wordMLPackage.getMainDocumentPart().addTargetPart(dsp);
        settings.setCompat(createCompabilityMode());
    }

    private CTCompat createCompabilityMode() {
        CTCompat compat = new CTCompat();

        compat.setUseFELayout(new BooleanDefaultTrue());

        CTCompatSetting modeSetting = new CTCompatSetting();
        modeSetting.setName("compatibilityMode");
        // Mode 15 makes Word lay the document out in its current mode rather than an older
        // compatibility mode.
        modeSetting.setVal("15");
        modeSetting.setUri("http://schemas.microsoft.com/office/word");
        compat.getCompatSetting().add(modeSetting);

        CTCompatSetting tableStyleSetting = new CTCompatSetting();
        tableStyleSetting.setName("overrideTableStyleFontSizeAndJustification");
        tableStyleSetting.setVal("1");
        tableStyleSetting.setUri("http://schemas.microsoft.com/office/word");
        compat.getCompatSetting().add(tableStyleSetting);

        CTCompatSetting openTypeSetting = new CTCompatSetting();
        openTypeSetting.setName("enableOpenTypeFeatures");
        openTypeSetting.setVal("1");
        openTypeSetting.setUri("http://schemas.microsoft.com/office/word");
        compat.getCompatSetting().add(openTypeSetting);

        CTCompatSetting mirrorSetting = new CTCompatSetting();
        mirrorSetting.setName("doNotFlipMirrorIndents");
        mirrorSetting.setVal("1");
        mirrorSetting.setUri("http://schemas.microsoft.com/office/word");
        compat.getCompatSetting().add(mirrorSetting);

        CTCompatSetting multirowSetting = new CTCompatSetting();
        multirowSetting.setName("differentiateMultirowTableHeaders");
        multirowSetting.setVal("1");
        multirowSetting.setUri("http://schemas.microsoft.com/office/word");
        compat.getCompatSetting().add(multirowSetting);

        return compat;
    }

    /**
     * Maps template styles by name, so styles the template already has are used as they are. If
     * two names map to the same key, the later style id wins.
     */
    private void initStyles() {
        try {
            StyleDefinitionsPart styles = wordMLPackage.getMainDocumentPart().getStyleDefinitionsPart();
            for (org.docx4j.wml.Style style : styles.getContents().getStyle()) {
                String primaryName = style.getName().getVal();
                String styleId = style.getStyleId();
                style.getType();
                styleToStyleId.put(DOCXStyle.getStyle(primaryName), styleId);
            }
        } catch (Docx4JException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * A class for caching and inline image for a part
     */
    private static class ImageHandler {

        private final WordprocessingMLPackage wordMLPackage;

        // cache
        private final Map<Part, Map<Path, BinaryPartAbstractImage>> parts = new HashMap<>();
        /**
         * nextId1 stays odd and nextId2 stays even, and both step by 2. Each inline therefore gets
         * a fresh pair, 1/2, 3/4, 5/6, for the life of the handler.
         */
        private int nextId1 = 1;
        private int nextId2 = 2;

        public ImageHandler(WordprocessingMLPackage wordMLPackage) {
            Objects.requireNonNull(wordMLPackage, "package can not be null");
            this.wordMLPackage = wordMLPackage;
        }

        /**
         * Create an inline image for a (document) part, the same image will be
         * reused within a part
         *
         * @param path Path to image
         * @param part Image part
         * @return Inline image, or null if path is null
         * @throws Exception if the image can not be read or added
         */
        public Inline createInline(Path path, Part part) throws Exception {
            // A null path yields a null inline rather than an exception.
            if (path == null) {
                return null;
            }

            BinaryPartAbstractImage imagePart = null;
            // The cache is keyed by the part and by Path equality, so one file gets one image part
            // per document part. The same file reached through a differently written path is
            // loaded again.
            Map<Path, BinaryPartAbstractImage> map = parts.get(part);
            if (map == null) {
                map = new HashMap<>();
                parts.put(part, map);
            } else {
                imagePart = map.get(path);
            }
            if (imagePart == null) {

                byte[] imageAsBytes = Files.readAllBytes(path);
                imagePart = BinaryPartAbstractImage.createImagePart(wordMLPackage, part, imageAsBytes);
                map.put(path, imagePart);
            }

            String filenameHint = path.getFileName().toString();
            String alternativeText = "";

            Inline inline = imagePart.createImageInline(
                    filenameHint, alternativeText, nextId1, nextId2, false);

            nextId1 += 2;
            nextId2 += 2;
            return inline;
        }

    }
}
