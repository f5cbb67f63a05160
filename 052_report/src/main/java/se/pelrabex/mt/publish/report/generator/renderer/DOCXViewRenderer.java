/*
 * Renders a report's view tree into a Word package with docx4j and can also export it through
 * docx4j's FO route to a .pdf file. A visitor drives paired enter and exit calls. enterDocument
 * creates the package and styles, the per-view methods append runs, paragraphs, drawings, tables
 * and fields, and exitDocument sets the final page setup and writes the files. All output goes to
 * the top of a stack of content entries, each holding a target container, its package part and a
 * current paragraph, so headers, footers and table cells can be filled while body output waits.
 * Each root section's page setup is written only when the next root section starts or at the end
 * of the document, and nested helpers build tables with vertical merges and register images per
 * part.
 */
package se.pelrabex.mt.publish.report.generator.renderer;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.xml.bind.JAXBElement;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.docx4j.Docx4J;
import org.docx4j.convert.in.xhtml.XHTMLImporterImpl;
import org.docx4j.convert.out.FOSettings;
import org.docx4j.dml.wordprocessingDrawing.Inline;
import org.docx4j.docProps.extended.Properties;
import org.docx4j.fonts.IdentityPlusMapper;
import org.docx4j.fonts.Mapper;
import org.docx4j.model.PropertyResolver;
import org.docx4j.model.structure.PageDimensions;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.DocPropsExtendedPart;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Body;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.Br;
import org.docx4j.wml.CTLanguage;
import org.docx4j.wml.CTSimpleField;
import org.docx4j.wml.CTTblLook;
import org.docx4j.wml.ContentAccessor;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.HdrFtrRef;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.Jc;
import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.RPr;
import org.docx4j.wml.STBrType;
import org.docx4j.wml.STLineSpacingRule;
import org.docx4j.wml.STPageOrientation;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Styles;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblGrid;
import org.docx4j.wml.TblGridCol;
import org.docx4j.wml.TblPr;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.TcPrInner;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.HtmlNode;
import org.htmlcleaner.SimpleXmlSerializer;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.TagNodeVisitor;

import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.measurement.Length;
import se.pelrabex.mt.measurement.PaperOrientation;
import se.pelrabex.mt.measurement.Unit;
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
import se.pelrabex.mt.tools.colors.Colors;
import se.pelrabex.mt.tools.file.TempDirectory;

/**
 * Callbacks must run inside one enterDocument/exitDocument pair, because the package, image
 * handler, settings and the bottom body entry of the content stack are all created in
 * enterDocument; dispose removes the temporary image folder afterwards.
 */
public class DOCXViewRenderer implements IViewRenderer {
    // base dir for temporary directories
    private final Path dir;
    // temporary dir for dynamic images produced when the report is generated
    private final TempDirectory tmpImgDir;
    // used to hold the word processing
    private WordprocessingMLPackage wordMLPackage;
    // current section
    private final SectionNumbering sectionNumbering = new SectionNumbering();
    // object factory beloning to the word package
    private final ObjectFactory wmlObjectFactory = new ObjectFactory();
    // table renderer
    private final TableRenderer tblRenderer;
    // layout used for current page
    private PageLayout pageLayout;
    // current settings
    private ReportSettings settings;
        
    /**
     * Recreated in every enterDocument, because it caches image parts that belong to that
     * document's package.
     */
    private ImageHandler imgHandler;
    
    /**
     * Replaced in enterDocument by language-country codes from the report locale; a locale with
     * codes en and GB gives en-GB, which is stamped on every run this renderer creates or imports.
     */
    private String languageCode = "sv-SE";
    
    /**
     * Handed to inline pictures when they are created, so they are built for the report's
     * language.
     */
    private MTLanguage lang;
        
    /**
     * Both output names come from the one base name given to enterDocument, so base "report" gives
     * report.docx and report.pdf inside dir.
     */
    private String docXFileName;
    
    private String pdfFileName;
        
    private final MTStore store;

    /**
     * These two flags choose which files exitDocument writes; with these initial values only the
     * .docx file is written.
     */
    private boolean writeDOCX = true;
    
    private boolean writePDF = false;
    
    /**
     * True until the first root section is exited; while true, entering a root section emits no
     * section break, so the document does not open with an empty section.
     */
    private boolean firstSection;
    
    /**
     * Only "standard" and "attachment" are understood; getContentWidth and getContentHeight throw
     * for any other value. It changes only when a root section other than the first begins.
     */
    private String currentPageLayoutRef = "standard";
    
    /**
     * Header and footer flags of the last section whose properties were built; a following section
     * without its own header or footer still gets an empty part, which in Word stops it from
     * inheriting the previous section's header or footer.
     */
    private boolean previousSectionHadHeader = false;
    
    private boolean previousSectionHadFooter = false;
    
    /**
     * The top entry receives all output. The body entry pushed in enterDocument stays at the
     * bottom, while header, footer and table-cell entries are pushed and popped around their own
     * content.
     */
    private final Stack<ContentEntry> currentContent = new Stack<>();
    
    /**
     * Root section that has been exited but whose section properties are still pending; they are
     * emitted at the next root section break or by exitDocument, and the field is cleared at each
     * break.
     */
    private ISectionView lastVisitedRootSection = null;
    
    private String documentTitle;
    
    /**
     * Passed unchanged to block pictures so they draw only the selected layers.
     */
    private final String visibleLayers;
    
    /**
     * The images folder is created under dir here, so a failure there makes construction throw;
     * the table helper shares this renderer's object factory so that all elements come from one
     * factory.
     */
    public DOCXViewRenderer(Path dir, MTStore store, String visibleLayers) throws IOException {
        this.dir = dir;
        tmpImgDir = new TempDirectory(dir, "images");
        tblRenderer = new TableRenderer(wmlObjectFactory);
        this.store = store;
        this.visibleLayers = visibleLayers;
    }

    /**
     * Order matters: the package and image handler come first, settings must be stored before
     * alterStyleSheet reads the theme from them, and the body entry must be pushed before any view
     * adds content. The table helper receives the base page layout once per document.
     */
    @Override
    public void enterDocument(ReportSettings settings, String title, String fileName, MTLanguage lang) throws Exception {
        documentTitle = title;
        docXFileName = String.format("%s.docx", fileName);
        pdfFileName = String.format("%s.pdf", fileName);
        wordMLPackage = WordprocessingMLPackage.createPackage();
        imgHandler = new ImageHandler(wordMLPackage);
        this.settings = settings;
        firstSection = true;
        this.lang = lang;
        pageLayout = settings.getPart(LayoutsPart.class).getPageLayout();
        tblRenderer.setPageLayout(settings.getPart(LayoutsPart.class).getPageLayout());
        // The main document part serves both as the owning part and as the container;
        // ContentEntry.addToContent sends body objects through MainDocumentPart.addObject.
        pushContent(wordMLPackage.getMainDocumentPart(), wordMLPackage.getMainDocumentPart());
        alterStyleSheet();
        languageCode = String.format("%s-%s", lang.getLocale().getLanguageISOCode(), 
                                             lang.getLocale().getCountryISOCode());
        wordMLPackage.setTitle(title);
        DocPropsExtendedPart docPropsExtendedPart =  wordMLPackage.getDocPropsExtendedPart();
        Properties extendedProps = docPropsExtendedPart.getJaxbElement();            
        // The application version is read from a JVM system property when the document is started.
        extendedProps.setApplication("2c8 Modeling Tool " + System.getProperty("2c8.version"));
        extendedProps.setCompany("2c8 Business Solutions AB");
    }
        
    /**
     * Returns at once when the supplier reports an abort, so nothing is written. Otherwise
     * requireNonNull makes a document without any completed root section fail here.
     */
    @Override
    public void exitDocument(Supplier<Boolean> aborted) throws Exception {
        if (aborted.get()) return;
        
        Objects.requireNonNull(lastVisitedRootSection, "Last visited root section cannot be null when exiting document.");
        // handle the very last section in a special manner
        MainDocumentPart mainDocumentPart = wordMLPackage.getMainDocumentPart();
        Body body = mainDocumentPart.getJaxbElement().getBody();
        // The last section's properties go on the body itself, not on a paragraph, because in Word
        // the final section is described by the body-level section properties.
        body.setSectPr(createSectionProperties(lastVisitedRootSection));
        
        if (writeDOCX) {
            wordMLPackage.save(dir.resolve(docXFileName).toFile());
        }                   
        
        if (writePDF) {
            // The package's font mapper is swapped for an identity mapper only while the FO export
            // runs and is put back afterwards, so the DOCX already saved above is not affected.
            Mapper old = wordMLPackage.getFontMapper();
            Mapper fontMapper = new IdentityPlusMapper();
            wordMLPackage.setFontMapper(fontMapper);
            FOSettings foSettings = Docx4J.createFOSettings();
            foSettings.setWmlPackage(wordMLPackage); 

            // try-with-resources closes the PDF stream even when the export throws.
            try (OutputStream os = Files.newOutputStream(dir.resolve(pdfFileName))) {
                Docx4J.toFO(foSettings, os, 1);
            }

            wordMLPackage.setFontMapper(old);
        }
    }
    
    /**
     * Image bytes are copied into the package when each inline is created, so the temporary folder
     * is not needed once rendering is over.
     */
    @Override
    public void dispose() throws Exception {
        tmpImgDir.delete();
    }
    
    /**
     * A block kept together continues the current paragraph after a line break, which needs an
     * existing paragraph or getParagraph throws. Any other block first drops an empty current
     * paragraph so consecutive block starts don't leave blank paragraphs, then opens a new one. A
     * class names a paragraph style; without a class, only CSS text-align is carried over as
     * paragraph justification.
     */
    @Override
    public void enter(IBlockView view) throws Exception {
        if (view.keepTogether()) {
            R run = wmlObjectFactory.createR();
            addToCurrentParagraph(run);
            run.getContent().add(wmlObjectFactory.createBr());
        } else { 
            if (currentContent.peek().isParagraphEmpty()) {
                currentContent.peek().removeParagraph();
            }
            nextParagraph();
        }
        String cls = view.getCls();
        if (cls != null) {
            PropertyResolver resolv = wordMLPackage.getMainDocumentPart().getPropertyResolver();
            // The style is applied only when the resolver can activate an id of this name. Setting
            // fresh paragraph properties replaces the spacing that nextParagraph set, so the
            // style's own spacing applies.
            if (resolv.activateStyle(cls)) {            
                PPr paragraphProperties = wmlObjectFactory.createPPr();
                getCurrentParagraph().setPPr(paragraphProperties); 
                PPrBase.PStyle ps = wmlObjectFactory.createPPrBasePStyle();
                ps.setVal(cls);
                paragraphProperties.setPStyle(ps);
            }
        } else { // here some dynamic formatting may be needed
            // Other style keys are ignored here; only the alignment is read from the map.
            String textAlign = view.getStyle().get("text-align");
            if (textAlign != null && !textAlign.isEmpty()) {
                P p = getCurrentParagraph();
                PPr parProps = p.getPPr();
                if (parProps == null) {
                    parProps = wmlObjectFactory.createPPr();
                    p.setPPr(parProps);
                }

                Jc paragraphAlignment = wmlObjectFactory.createJc();
                // Any value other than right, left or center, for example justify, falls back to
                // left.
                switch (textAlign) {
                    case "right":
                        paragraphAlignment.setVal(JcEnumeration.RIGHT);
                        break;
                    case "left":
                        paragraphAlignment.setVal(JcEnumeration.LEFT);
                        break;  
                    case "center":
                        paragraphAlignment.setVal(JcEnumeration.CENTER);
                        break;      
                    default:
                        paragraphAlignment.setVal(JcEnumeration.LEFT);
                        break;
                }
                parProps.setJc(paragraphAlignment);
            }
        }
    }

    @Override
    public void exit(IBlockView view) throws Exception {
    }

    /**
     * Each text view becomes one run in the current paragraph, tagged with the report language and
     * made bold only for font-weight bold. Space preservation keeps leading and trailing blanks,
     * so " and " stays padded in Word.
     */
    @Override
    public void enter(ITextView view) throws Exception {
        R run = wmlObjectFactory.createR();
        RPr runProps = wmlObjectFactory.createRPr();
        // This local object shadows the field of the same name; the language code string is used
        // for both the normal and the bidirectional slot.
        CTLanguage lang = new CTLanguage();
        lang.setBidi(languageCode);
        lang.setVal(languageCode);
        Map<String, String> style = view.getStyle();
        if (style != null) {
            String fontWeight = style.get("font-weight");
            if ("bold".equals(fontWeight)) {
                BooleanDefaultTrue bold = new BooleanDefaultTrue();
                bold.setVal(true);
                runProps.setB(bold);
            }
        }
        runProps.setLang(lang);
        run.getContent().add(runProps);
        Text t = wmlObjectFactory.createText();
        t.setValue(view.getTextContent());
        t.setSpace("preserve");
        run.getContent().add(t);
        addToCurrentParagraph(run);
    }
    
    /**
     * Walks imported content recursively and sets the report language on every run found. Objects
     * that implement ContentAccessor, such as paragraphs, are descended into, and anything else is
     * left as it is. A run without properties gets a new RPr added to its content.
     */
    private void updateLanguage(Object obj) {
        if (obj instanceof R) {
            R run = (R)obj;
            RPr runProps = run.getRPr();
            
            if (runProps == null) {
                runProps = wmlObjectFactory.createRPr();
                run.getContent().add(runProps);
            }
            
            CTLanguage lang = new CTLanguage();
            lang.setBidi(languageCode);
            lang.setVal(languageCode);
            runProps.setLang(lang);
        } else if (obj instanceof ContentAccessor) {
            ContentAccessor ca = (ContentAccessor)obj;
            for (Object child : ca.getContent()) {
                updateLanguage(child);
            }
        }
    }

    @Override
    public void exit(ITextView view) throws Exception {
    }

    /**
     * Pipeline: clean the HTML with HtmlCleaner, loosen table widths, drop images without src and
     * size the rest, serialize as XML, run description-cleaner.xsl, then import the XHTML with
     * docx4j. Results are added as block content, not into a paragraph. Because an empty current
     * paragraph is removed first, the entry may be left with no current paragraph, and the next
     * view must open one before adding runs.
     */
    @Override
    public void enter(IHTMLTextView view) throws Exception {
        if (currentContent.peek().isParagraphEmpty()) {
            currentContent.peek().removeParagraph();
        }

        String sourceHTML = view.getHTMLContent();
        
        HtmlCleaner cleaner = new HtmlCleaner();
        CleanerProperties props = cleaner.getProperties();
        // Entities are left untranslated, so they reach the serialized XHTML as written.
        props.setTranslateSpecialEntities(false);
        TagNode node = cleaner.clean(sourceHTML);

        List<TagNode> tableElements = node.getElementListByName("table", true);
        for (TagNode tag : tableElements) {
            String attribute = tag.getAttributeByName("style");
            if (attribute != null) {
                // A declaration such as "width: 600px;" or "width: 12.5px;" becomes "width:
                // auto;"; the pattern needs exactly one space after the colon and a px unit.
                String newAttribute = attribute.replaceAll("width: [\\d\\.]+px;","width: auto;");
                // Tables directly inside a list item also lose margin-left and margin-right
                // declarations, so "margin-left: 40px;" is removed entirely.
                if (tag.getParent().getName().equals("li")) {
                    newAttribute = newAttribute.replaceAll("margin-(left|right):(.+?);","");
                }
                tag.addAttribute("style", newAttribute);
            }
        }
        
        // The content box is computed once per HTML view from the current page layout ref, and it
        // throws for an unknown ref before any image is touched.
        Length pageWidth = getContentWidth();
        Length pageHeight = getContentHeight();
        
        // remove images that does not have a src
        Arrays.stream(node.getElementsByName("img", true)).filter((tagNode) -> {
            return (tagNode.getAttributeByName("src") == null);
        }).forEach((TagNode t) -> {
            t.removeFromTree();
        });
        
        // resize the remaining images
        TagNode[] imageList = node.getElementsByName("img", true);
        for (TagNode imageElement : imageList) {
            resizeHTMLImage(imageElement, pageWidth, pageHeight);
        }
        StringWriter sw1 = new StringWriter();
        // Serialized as XML so the XSLT step and the XHTML importer receive well-formed input.
        new SimpleXmlSerializer(props).write(node, sw1, "UTF-8");
        
        String cleanHTML = sw1.toString();
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer t;
        // The stylesheet is loaded from the classpath root and a new Transformer is built for each
        // HTML view.
        try (InputStream xsl = getClass().getResourceAsStream("/description-cleaner.xsl")) {
            t = tf.newTransformer(new StreamSource(xsl));
        }
        StringWriter sw2 = new StringWriter();
        t.transform(new StreamSource(new StringReader(cleanHTML)), new StreamResult(sw2));
        
        String leanHTML = sw2.toString();
        
        // The generic serif family is mapped to the fonts of the Normal style, which
        // alterStyleSheet set from the theme, so serif text in descriptions uses the report body
        // font. The mapping is set through a static method, so it is not tied to this importer
        // instance.
        XHTMLImporterImpl.addFontMapping("serif", wordMLPackage.getMainDocumentPart().getStyleDefinitionsPart().getStyleById("Normal").getRPr().getRFonts());
        
        XHTMLImporterImpl impl = new XHTMLImporterImpl(wordMLPackage);
        impl.setRenderer(null);
        try {
            // Converted with an empty base URL; each top-level result gets the report language
            // before being appended to the current container.
            List<Object> wordContent = impl.convert(leanHTML, "");
            for(Object obj : wordContent) {
                updateLanguage(obj);
                addContent(obj);
            }
        } catch (Exception ex) {
            Logger.getLogger(DOCXViewRenderer.class.getName()).log(Level.SEVERE, "Failed to convert HTML to Word: " + sourceHTML, ex);
            throw ex;
        }
    }
    
    /**
     * Sets width and height attributes so images fit the content area. Sizes come from the tag's
     * own attributes, read by PDFViewRenderer.htmlLength as pixel numbers or numbers with a unit.
     * Otherwise they come from a stored image for "mt:image/<id>" sources, or otherwise from
     * loading the external URL.
     */
    private void resizeHTMLImage(TagNode imageElement, Length pageWidth, Length pageHeight) {
        Length imageWidth = PDFViewRenderer.htmlLength(imageElement.getAttributeByName("width"));
        Length imageHeight = PDFViewRenderer.htmlLength(imageElement.getAttributeByName("height"));
        if (imageWidth == null || imageHeight == null) {
            String imageSrc = imageElement.getAttributeByName("src");
            // "mt:image/42" splits into "mt:image" and "42", so the stored image with id 42
            // supplies the pixel size; anything after a second slash is ignored.
            if (imageSrc.indexOf("mt:image") == 0) {
                // mt image
                String[] split = imageSrc.split("/");
                // A source with no slash leaves the size unknown, so both attributes become auto.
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
                // external URL
                try {
                    URL url = new URL(imageSrc);
                    // ImageIcon loads the URL synchronously; if loading fails, its width and
                    // height are -1, the positive-height check below fails, and both attributes
                    // become auto.
                    ImageIcon image = new ImageIcon(url);
                    imageWidth = new Length(image.getIconWidth(), Unit.PX);
                    imageHeight = new Length(image.getIconHeight(), Unit.PX);
                } catch (MalformedURLException e) {
                    Logger.getLogger(PDFViewRenderer.class.getName()).log(Level.WARNING, "Malformed URL for: " + imageSrc);
                }
            }
        }
        // Auto is kept for any dimension not set below, including every case where the size is
        // unknown or the page or image height is not positive.
        String attrWidth = "auto";
        String attrHeight = "auto";
        if (imageWidth != null && imageHeight != null && pageHeight.get(Unit.PX) > 0.0 && imageHeight.get(Unit.PX) > 0.0) {
            // With a content box of 600x800 px and an image of 1200x600 px, the ratios are 0.5 and
            // about 1.33, so ratio is 0.5.
            double ratio = Math.min(pageWidth.get(Unit.PX)/imageWidth.get(Unit.PX), pageHeight.get(Unit.PX)/imageHeight.get(Unit.PX));
            // The Length.divide comparison chooses the constrained dimension, and only that
            // dimension gets a number; the other attribute stays auto.
            if (pageWidth.divide(imageWidth).get(Unit.PX) < pageHeight.divide(imageHeight).get(Unit.PX)) {
                // Scale by width
                if (pageWidth.get(Unit.PX) < imageWidth.get(Unit.PX)) {
                    // Continuing the example, 1200 px exceeds 600 px, so the width becomes 1200 ×
                    // 0.5 = 600 px.
                    attrWidth = new Length(imageWidth.get(Unit.PX) * ratio, Unit.PX).toCanonicalString();
                } else {
                    // An image narrower than the content box keeps its natural width and is never
                    // enlarged.
                    attrWidth = imageWidth.toCanonicalString();
                }
            } else {
                // Scale by height
                if (pageHeight.get(Unit.PX) < imageHeight.get(Unit.PX)) {
                    // For a 300x1600 px image in the same box the ratios are 2 and 0.5, so the
                    // height becomes 1600 × 0.5 = 800 px.
                    attrHeight = new Length(imageHeight.get(Unit.PX) * ratio, Unit.PX).toCanonicalString();
                } else {
                    attrHeight = imageHeight.toCanonicalString();
                }
            }                        
        }
        imageElement.addAttribute("width", attrWidth);
        imageElement.addAttribute("height",attrHeight);          
    }
    
    /**
     * For standard, the width follows the layout's orientation, which is paper width in portrait
     * and paper height in landscape; attachment uses the opposite pairing. Margins are then
     * subtracted. For an A4 210x297 mm portrait layout with 20 mm side margins, standard gives 170
     * mm and attachment gives 297 − 40 = 257 mm, which matches the landscape pages
     * createSectionProperties builds for attachments.
     */
    private Length getContentWidth() {
        Length horizontalMargins = pageLayout.getMarginLeft().add(pageLayout.getMarginRight());
        Length pageWidth;
        if (currentPageLayoutRef.equals("standard")) {
            pageWidth = pageLayout.getOrientation() == PaperOrientation.PORTRAIT
                ? pageLayout.getPaperSize().getWidth() : pageLayout.getPaperSize().getHeight();
        } else if (currentPageLayoutRef.equals("attachment")) {
            pageWidth = pageLayout.getOrientation() == PaperOrientation.LANDSCAPE
                ? pageLayout.getPaperSize().getWidth() : pageLayout.getPaperSize().getHeight();
        } else {
            throw new RuntimeException("Unknown page layout ref: " + currentPageLayoutRef);
        }
        return pageWidth.subtract(horizontalMargins);
    }
    
    /**
     * Mirrors getContentWidth for the other axis and also subtracts a fixed 2 cm for a title; A4
     * portrait with 20 mm top and bottom margins gives 297 − 40 − 20 = 237 mm for standard.
     */
    private Length getContentHeight() {
        Length verticalMargins = pageLayout.getMarginTop().add(pageLayout.getMarginBottom());
        Length verticalPaddingForTitle = new Length("2cm");
        Length pageHeight;
        if (currentPageLayoutRef.equals("standard")) {
            pageHeight = pageLayout.getOrientation() == PaperOrientation.PORTRAIT
                ? pageLayout.getPaperSize().getHeight() : pageLayout.getPaperSize().getWidth();
        } else if (currentPageLayoutRef.equals("attachment")) {
            pageHeight = pageLayout.getOrientation() == PaperOrientation.LANDSCAPE
                ? pageLayout.getPaperSize().getHeight() : pageLayout.getPaperSize().getWidth();
        } else {
            throw new RuntimeException("Unknown page layout ref: " + currentPageLayoutRef);
        }
        return pageHeight.subtract(verticalMargins).subtract(verticalPaddingForTitle);
    }

    @Override
    public void exit(IHTMLTextView view) throws Exception {
    }

    /**
     * The picture is rendered as PNG into the temporary folder, fitted to the current content box
     * and limited to the visible layers. If no picture or no inline results, nothing is added.
     * Otherwise a new paragraph is opened for the drawing and stays current, so following inline
     * content joins it.
     */
    @Override
    public void enter(IPictureBlockView view) throws Exception {
        Length contentWidth = getContentWidth();
        Length contentHeight = getContentHeight();
        Picture pict = view.createPicture(tmpImgDir.getPath(), "image/png", contentWidth, contentHeight, visibleLayers);
        if (pict == null) return;
        // The image is registered against the part being written, which is the body, a header or a
        // footer, because image relationships belong to a single part.
        Inline inline = imgHandler.createInline(pict, getCurrentPart());
        if (inline == null) return;
        R run = wmlObjectFactory.createR();
        Drawing drawing = wmlObjectFactory.createDrawing();
        run.getContent().add(drawing);
        drawing.getAnchorOrInline().add(inline);
        nextParagraph();
        addToCurrentParagraph(run);
    }

    @Override
    public void exit(IPictureBlockView view) throws Exception {
    }
    
    /**
     * Inline pictures are requested at a fixed 18x18 px and built for the report language.
     */
    @Override
    public void enter(IPictureInlineView view) throws Exception {
        
        Length width = new Length(18.0, Unit.PX);
        Length height = new Length(18.0, Unit.PX); 
        
        Picture pict = view.createPicture(tmpImgDir.getPath(), "image/png", width, height, lang);
        Inline inline = imgHandler.createInline(pict, getCurrentPart());
        if (inline == null) return;
        
        R run = wmlObjectFactory.createR();
        // The run is added before its drawing is filled in; both are live references, so the
        // result is the same as adding it afterwards.
        addToCurrentParagraph(run);
        Drawing drawing = wmlObjectFactory.createDrawing();
        run.getContent().add(drawing);
        drawing.getAnchorOrInline().add(inline);
    }

    @Override
    public void exit(IPictureInlineView view) throws Exception {
        
    }
    
    /**
     * The paragraph style is chosen from the current section depth, so depth 2 gives Heading2;
     * alterStyleSheet applies theme fonts only to Heading1 through Heading4. The heading text
     * itself comes from child views written into this new paragraph.
     */
    @Override
    public void enter(IHeadingView view) throws Exception {
        String styleID = String.format("Heading%d", sectionNumbering.getLevel());                                
        nextParagraph();
        PropertyResolver resolv = wordMLPackage.getMainDocumentPart().getPropertyResolver();
        if (resolv.activateStyle(styleID)) {
            PPr paragraphProperties = wmlObjectFactory.createPPr();
            getCurrentParagraph().setPPr(paragraphProperties);
            PPrBase.PStyle ps = wmlObjectFactory.createPPrBasePStyle();
            ps.setVal(styleID);
            paragraphProperties.setPStyle(ps);
        }        
    }

    @Override
    public void exit(IHeadingView view) throws Exception {
    }

    /**
     * At root level every section except the first ends the pending previous root section. The
     * page layout ref is switched to the new section's before anything is measured for it.
     */
    @Override
    public void enter(ISectionView view) throws Exception {
        if (sectionNumbering.isRoot() && !firstSection) {
            
            currentPageLayoutRef = view.getPageLayoutRef();
            
            // handle a section break
            nextParagraph();
            PPr paragraphProperties = wmlObjectFactory.createPPr();
            getCurrentParagraph().setPPr(paragraphProperties); 
            // Building the properties may render the previous section's header and footer through
            // this renderer; those push and pop their own entries, so this paragraph stays current
            // afterwards.
            SectPr sectionProps = createSectionProperties(lastVisitedRootSection);
            paragraphProperties.setSectPr(sectionProps);
            
            // Cleared so that pending properties are emitted only once; exiting this section sets
            // the field again.
            lastVisitedRootSection = null;
            
            // insert a manual page break here
            R run = wmlObjectFactory.createR();
            addToCurrentParagraph(run);
            Br br = wmlObjectFactory.createBr();
            br.setType(STBrType.PAGE);
            run.getContent().add(br);
        }
        
        // keep track of current section number and level
        sectionNumbering.enter();
    }

    /**
     * After the numbering steps out, isRoot means a top-level section has just ended; it becomes
     * the pending section and later sections may emit breaks.
     */
    @Override
    public void exit(ISectionView view) throws Exception {
        // exit the section
        sectionNumbering.exit(); 
        if (sectionNumbering.isRoot()) {
            firstSection = false;
            lastVisitedRootSection = view;
        }
    }

    @Override
    public void enter(IExternalLinkView view) {
        
    }

    @Override
    public void exit(IExternalLinkView view) {
        
    }
    
    /**
     * The table is assembled off to the side and only added to the current container on exit,
     * after all of its cells have been filled.
     */
    @Override
    public void enter(ITableView view) throws Exception {
        tblRenderer.enter(view);
    }

    @Override
    public void exit(ITableView view) throws Exception {
        addContent(tblRenderer.getTable());
    }

    @Override
    public void enter(ITableRowView view) throws Exception {
        tblRenderer.enter(view);
    }

    @Override
    public void exit(ITableRowView view) throws Exception {
        tblRenderer.exit(view);
    }

    /**
     * Each cell gets its own content entry that shares the current part, so images in cells
     * register against the body, header or footer being written. The entry starts with no
     * paragraph, and a block view opens one.
     */
    @Override
    public void enter(ITableCellView view) throws Exception {
        pushContent(getCurrentPart(), tblRenderer.enter(view));
    }

    @Override
    public void exit(ITableCellView view) throws Exception {
        // The helper advances its column first, then the cell's entry is popped and output returns
        // to the enclosing container.
        tblRenderer.exit(view);
        popContent();  
    } 
    
    /**
     * Only the page-number type is handled; other types add nothing. It builds a simple field with
     * the PAGE instruction whose cached text "1" shows until Word updates the field, and it goes
     * into the current paragraph.
     */
    @Override
    public void enter(IDynamicValue view) throws Exception {
        if ("page-number".equals(view.getType())) {
            CTSimpleField simplefield = wmlObjectFactory.createCTSimpleField();
            JAXBElement<CTSimpleField> simplefieldWrapped = wmlObjectFactory.createPFldSimple(simplefield);
            simplefield.setInstr(" PAGE ");
            R r = wmlObjectFactory.createR();
            simplefield.getContent().add(r);
            org.docx4j.wml.Text text = wmlObjectFactory.createText();
            JAXBElement<org.docx4j.wml.Text> textWrapped = wmlObjectFactory.createRT(text);
            r.getContent().add(textWrapped);
            text.setValue("1");
            addToCurrentParagraph(simplefieldWrapped);
        }
    }

    @Override
    public void exit(IDynamicValue view) throws Exception {
    }
    
    /**
     * Every pushed entry starts with no current paragraph; popping returns to the previous entry
     * with its paragraph as it was left.
     */
    public void pushContent(Part part, ContentAccessor newContent) {
        currentContent.push(new ContentEntry(wmlObjectFactory, part, newContent));
    }
    
    public void popContent() {
        currentContent.pop();
    }
    
    /**
     * Opens a new paragraph in the top entry, appends it at once and makes it current; the
     * previous paragraph stays in place.
     */
    private void nextParagraph() {
        ContentEntry entry = currentContent.peek();
        entry.nextParagraph();
    }
    
    /**
     * Throws if the top entry has no current paragraph.
     */
    private void addToCurrentParagraph(Object obj) {
        ContentEntry entry = currentContent.peek();
        entry.addToParagraph(obj);        
    }
    
    /**
     * Adds a block-level object to the top container without touching the current paragraph.
     */
    private void addContent(Object obj) {
        ContentEntry entry = currentContent.peek();
        entry.addToContent(obj);        
    }
    
    private P getCurrentParagraph() {
        ContentEntry entry = currentContent.peek();
        return entry.getParagraph();        
    }
    
    private Part getCurrentPart() {
        ContentEntry entry = currentContent.peek();
        return entry.getPart(); 
    }
    
    /**
     * Builds page setup from the settings' layout. Attachment sections use a copy forced to
     * landscape with header and footer margins off, so the shared layout is not changed. A header
     * or footer part is created when the section has one or when the previous built section had
     * one, and its views are rendered into it right away.
     */
    private SectPr createSectionProperties(ISectionView section) throws Exception {
        Objects.requireNonNull(section, "Section cannot be null.");
        Objects.requireNonNull(section.getPageLayoutRef(), "Page layout cannot be null.");
        
        SectPr sectPr = wmlObjectFactory.createSectPr();        
        
        LayoutsPart part = settings.getPart(LayoutsPart.class);
        PageLayout layout = part.getPageLayout();

        if (section.getPageLayoutRef().equals("attachment")) {
            layout = new PageLayout(layout);
            layout.setOrientation(PaperOrientation.LANDSCAPE);
            layout.setUseHeader(false);
            layout.setUseFooter(false);
        }

        PageDimensions page = new PageDimensions();

        // set up margin
        SectPr.PgMar pgMar = page.getPgMar();
        // Margins are converted to whole twips with toTWIP.
        pgMar.setLeft(toTWIP(layout.getMarginLeft()));
        pgMar.setTop(toTWIP(layout.getMarginTop()));
        pgMar.setRight(toTWIP(layout.getMarginRight()));
        pgMar.setBottom(toTWIP(layout.getMarginBottom()));
        if (layout.isUseHeader()) {
            // When headers are used, the header distance is a fixed 20 mm, while the footer
            // distance comes from the layout.
            pgMar.setHeader(toTWIP(new Length("20mm")));
        }
        if (layout.isUseFooter()) {
            pgMar.setFooter(toTWIP(layout.getFooter()));
        }
        sectPr.setPgMar(pgMar);

        // set up paper orientation
        boolean portrait = layout.getOrientation() == PaperOrientation.PORTRAIT;
        SectPr.PgSz size = page.getPgSz();
        // Landscape swaps the paper dimensions. A4 landscape gives w = 297 mm = 16838 twips and h
        // = 210 mm = 11906 twips.
        if (portrait) {
            size.setH(toTWIP(layout.getPaperSize().getHeight()));
            size.setW(toTWIP(layout.getPaperSize().getWidth()));
            size.setOrient(STPageOrientation.PORTRAIT);
        } else {
            size.setH(toTWIP(layout.getPaperSize().getWidth()));
            size.setW(toTWIP(layout.getPaperSize().getHeight()));
            size.setOrient(STPageOrientation.LANDSCAPE);
        }
        sectPr.setPgSz(size);   

        if (section.hasHeader() || previousSectionHadHeader) {
            HeaderPart headerPart = new HeaderPart();
            headerPart.setPackage(wordMLPackage);
            Hdr hdr = wmlObjectFactory.createHdr();
            headerPart.setJaxbElement(hdr);
            // Every call adds a new part; RENAME_IF_NAME_EXISTS gives it a unique part name, and
            // the relationship id links the section to it.
            Relationship rel = wordMLPackage.getMainDocumentPart().addTargetPart(headerPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
            HeaderReference headerRef = wmlObjectFactory.createHeaderReference();
            headerRef.setId(rel.getId());
            headerRef.setType(HdrFtrRef.DEFAULT);
            sectPr.getEGHdrFtrReferences().add(headerRef);
            // Header views write into the pushed entry. The finally block pops it even on failure,
            // so the body entry is on top again and the stack stays balanced.
            pushContent(headerPart, hdr);
            try {
               section.renderHeader(this); 
            } finally {
               popContent();
            }                     
        }
        
        if (section.hasFooter()  || previousSectionHadFooter) {
            FooterPart footerPart = new FooterPart();
            footerPart.setPackage(wordMLPackage);
            Ftr ftr = wmlObjectFactory.createFtr();
            footerPart.setJaxbElement(ftr);
            Relationship rel = wordMLPackage.getMainDocumentPart().addTargetPart(footerPart, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);
            FooterReference footerRef = wmlObjectFactory.createFooterReference();
            footerRef.setId(rel.getId());
            footerRef.setType(HdrFtrRef.DEFAULT);
            sectPr.getEGHdrFtrReferences().add(footerRef);
            pushContent(footerPart, ftr);
            try {
               section.renderFooter(this); 
            } finally {
               popContent();
            }            
        }
        
        // Updated from the section's own flags after both parts are built, so they affect only the
        // next section.
        previousSectionHadHeader = section.hasHeader();
        previousSectionHadFooter = section.hasFooter();

        return sectPr;
    }
    
    /**
     * Math.round gives the nearest twip: 20 mm is 1133.86 twips and becomes 1134.
     */
    private BigInteger toTWIP(Length length) {
        String value = Long.toString(Math.round(length.get(Unit.TWIP))); // drop the fraction part
        return new BigInteger(value);
    }
    
    /**
     * Adds Header and Footer paragraph styles based on DocDefaults to the package's default
     * styles, then restyles known ids from the theme. A matched style's run properties are
     * replaced entirely with font, size, bold/italic and color. Headings get 200 twentieths of a
     * point, or 10 pt, before and none after. Header and Footer get no spacing, an exact line rule
     * and right alignment.
     */
    private void alterStyleSheet() {
        StyleDefinitionsPart styleDefinitionsPart = wordMLPackage.getMainDocumentPart().getStyleDefinitionsPart();
        Styles styles = styleDefinitionsPart.getJaxbElement();
        
        ThemeText textSettings = settings.getPart(ThemePart.class).getThemeText();
        
        List<Style> stylesList = styles.getStyle();
        // add header and footer info
        Style headerStyle = wmlObjectFactory.createStyle();
        headerStyle.setType("paragraph");
        Style.Name headerStyleName = new Style.Name();
        headerStyleName.setVal("Header");
        headerStyle.setName(headerStyleName);
        headerStyle.setStyleId("Header");
        Style.BasedOn basedOn = new Style.BasedOn();
        basedOn.setVal("DocDefaults");
        headerStyle.setBasedOn(basedOn);
        headerStyle.setUnhideWhenUsed(new BooleanDefaultTrue());
        stylesList.add(headerStyle);
        Style footerStyle = wmlObjectFactory.createStyle();
        footerStyle.setType("paragraph");
        Style.Name footerStyleName = new Style.Name();
        footerStyleName.setVal("Footer");
        footerStyle.setName(footerStyleName);
        footerStyle.setStyleId("Footer");
        Style.BasedOn basedOn1 = new Style.BasedOn();
        basedOn1.setVal("DocDefaults");
        footerStyle.setBasedOn(basedOn1);
        stylesList.add(footerStyle);
        
        for (Style style : stylesList) {
            ThemeText.FontSetting fontSetting = null;
            switch (style.getStyleId()) {
                case "Normal":
                    fontSetting = textSettings.getNormal();
                    break;
                case "Heading1":
                    fontSetting = textSettings.getHeading1();
                    break;
                case "Heading2":
                    fontSetting = textSettings.getHeading2();
                    break;
                case "Heading3":
                    fontSetting = textSettings.getHeading3();
                    break;
                case "Heading4":
                    fontSetting = textSettings.getHeading4();
                    break;
                case "Header":
                    fontSetting = textSettings.getHeader();
                    break;
                case "Footer":
                    fontSetting = textSettings.getFooter();
                    break;
            }
            if (fontSetting != null) {
                RPr rpr = new RPr();
                style.setRPr(rpr);
                            
                changeFontName(rpr, fontSetting.getFontName());
                // w:sz counts half-points, so an 11 pt theme size is stored as 22.
                changeFontSize(rpr, fontSetting.getSize() * 2);
                changeFontStyle(rpr, fontSetting.getStyle());
                changeFontColor(rpr, fontSetting.getColor());
            }

            // spacing
            String styleID = style.getStyleId();
            // Every style id starting with Heading gets new paragraph properties here, including
            // heading levels with no theme font above.
            if (styleID.startsWith("Heading")) {
                PPr ppr = wmlObjectFactory.createPPr();
                style.setPPr(ppr);
                 PPrBase.Spacing pprbasespacing = wmlObjectFactory.createPPrBaseSpacing();
                ppr.setSpacing(pprbasespacing);
                pprbasespacing.setAfter(BigInteger.valueOf(0));
                pprbasespacing.setBefore(BigInteger.valueOf(200));
            } else if ("Header".equals(styleID) || "Footer".equals(styleID)) {                
                PPr ppr = wmlObjectFactory.createPPr();
                style.setPPr(ppr);
                 PPrBase.Spacing pprbasespacing = wmlObjectFactory.createPPrBaseSpacing();
                ppr.setSpacing(pprbasespacing);
                pprbasespacing.setAfter(BigInteger.valueOf(0));
                pprbasespacing.setBefore(BigInteger.valueOf(0));
                pprbasespacing.setLineRule(STLineSpacingRule.EXACT);
                
                Jc paragraphAlignment = wmlObjectFactory.createJc();
                paragraphAlignment.setVal(JcEnumeration.RIGHT);
                ppr.setJc(paragraphAlignment);
            }
        }
    }
    
    /**
     * Only the ascii and hAnsi font slots are set; the other script slots keep their defaults.
     */
    private static void changeFontName(RPr runProperties, String fontName) {
        RFonts runFont = new RFonts();
        runFont.setAscii(fontName);
        runFont.setHAnsi(fontName);
        runProperties.setRFonts(runFont);
    }
    
    /**
     * w:color expects a hex RGB value, which Colors.toHexString supplies.
     */
    private static void changeFontColor(RPr runProperties, Color fontColor) {
        org.docx4j.wml.Color c = new org.docx4j.wml.Color();
        c.setVal(Colors.toHexString(fontColor, false));
        runProperties.setColor(c);
    }
    
    private static void changeFontSize(RPr runProperties, int fontSize) {
        HpsMeasure size = new HpsMeasure();
        size.setVal(BigInteger.valueOf(fontSize));
        runProperties.setSz(size);
    }
    
    /**
     * Bold and italic are always written explicitly, so a false value overrides anything
     * inherited; Font.BOLD | Font.ITALIC, or 3, sets both.
     */
    private static void changeFontStyle(RPr runProperties, int style) {
        BooleanDefaultTrue bold = new BooleanDefaultTrue();
        bold.setVal((style & Font.BOLD) > 0);
        runProperties.setB(bold);
        BooleanDefaultTrue italic = new BooleanDefaultTrue();
        italic.setVal((style & Font.ITALIC) > 0);
        runProperties.setI(italic);
    }
    
    /**
     * One output destination: the container that receives content, the part that owns images and
     * relationships, and the paragraph that runs are currently added to, which is null until
     * nextParagraph runs.
     */
    private static class ContentEntry {
        private final ObjectFactory factory;
        private final ContentAccessor content;
        private final Part part;
        private P paragraph;
        
        public ContentEntry(ObjectFactory factory, Part part, ContentAccessor content) {
            this.factory = factory;
            this.content = content;
            this.part = part;
            this.paragraph = null;            
        }
        
        /**
         * Body content goes through MainDocumentPart.addObject; header, footer and cell content is
         * appended directly to the container's list.
         */
        public void addToContent(Object obj) {
            if (content instanceof MainDocumentPart) {
                ((MainDocumentPart)content).addObject(obj);                
            } else {
                content.getContent().add(obj);
            }
        }
        
        public void addToParagraph(Object obj) {
            getParagraph().getContent().add(obj);                
        }
        
        public Part getPart() {
            return part;
        }
        
        public P getParagraph() {
            if (paragraph ==  null) {
                throw new RuntimeException("Current paragraph is null, most likely you forgot to create it in your current context");
            }
            return paragraph;
        }
        
        /**
         * Paragraph properties are held outside the content list, so a paragraph that has only
         * properties still counts as empty.
         */
        public boolean isParagraphEmpty() {
            return paragraph == null || paragraph.getContent().isEmpty();
        }
        
        /**
         * Also runs when there is no paragraph; removing null from the list leaves it unchanged,
         * and the current paragraph is null afterwards.
         */
        public void removeParagraph() {
            content.getContent().remove(paragraph);
            paragraph = null;
        }
        
        /**
         * Spacing after is 120 twentieths, or 6 pt, except in table cells where it is zero to keep
         * cells compact. The paragraph is appended immediately, so it appears in the document even
         * if nothing is added to it.
         */
        public void nextParagraph() {
            paragraph = factory.createP();
            PPr paragraphProperties =  paragraph.getPPr();
            if (paragraphProperties == null) { 
                paragraphProperties = factory.createPPr();  
                paragraph.setPPr(paragraphProperties);
            }  
            PPrBase.Spacing spacing = new PPrBase.Spacing();
            if (content instanceof Tc) {
                spacing.setAfter(BigInteger.ZERO);                    
            } else {
                spacing.setAfter(BigInteger.valueOf(120));
            }
            paragraphProperties.setSpacing(spacing);

            addToContent(paragraph);
        }
    }
    
    /**
     * Reduces HTML to plain text: it cleans the markup and then collects the text gathered by the
     * visitor below.
     */
    private String strip(String html) {
        HtmlCleaner cleaner = new HtmlCleaner();
        TagNode node = cleaner.clean(html);
        BuilderTagNodeVisitor v = new BuilderTagNodeVisitor();
        node.traverse(v);
        return v.toString();
    }
    
    /**
     * Appends text only when visiting the html element, whose text covers all of its descendants,
     * and returns true so traversal continues.
     */
    private static class BuilderTagNodeVisitor implements TagNodeVisitor {
        
        private StringBuilder builder = new StringBuilder();
        
        @Override
        public boolean visit(TagNode tagNode, HtmlNode htmlNode) {
            if (htmlNode instanceof TagNode) {
                TagNode tag = (TagNode)htmlNode;
                String tagName = tag.getName();
                if (tagName.equals("html")) {
                    builder.append(tag.getText());
                }
            }
            return true;
        }
        
        @Override
        public String toString() {
            // Whitespace runs collapse to single spaces and the ends are trimmed, so "  Hello \n
            // world " becomes "Hello world".
            return builder.toString().replaceAll("\\s+", " ").trim();
        }
    }
    
    /**
     * Builds one table at a time. mergedCell[row][col] is true when a cell above spans down into
     * that position; at each cell, row start and row end, fillOutMergedInRow inserts continuation
     * cells for those positions, so every row keeps the full column count.
     */
    private static class TableRenderer {
                
        private final ObjectFactory wmlObjectFactory;
        
        private Tbl table;
        
        private Tr currentRow;
        
        private boolean[][] mergedCell;
        
        private int currentRowIndex;
        
        private int currentColIndex;
        
        private PageLayout pageLayout;
        
        public TableRenderer(ObjectFactory wmlObjectFactory) {
            this.wmlObjectFactory = wmlObjectFactory;
        }
        
        public void setPageLayout(PageLayout layout) {
            this.pageLayout = layout;
        }
        
        public Tbl getTable() {
            return table;
        }
        
        /**
         * Columns split the content width of the base layout evenly. 170 mm is 9637.8 twips, so 4
         * columns get 2409 twips each. The table width is pct 5000, which OOXML reads in fiftieths
         * of a percent, so 100%. The merge grid is reset to the view's row and column count.
         */
        public void enter(ITableView view) throws Exception {
            table = wmlObjectFactory.createTbl();            
            if (pageLayout != null) {
                Length margins = pageLayout.getMarginLeft().add(pageLayout.getMarginRight());
                Length pageWidth = pageLayout.getOrientation() == PaperOrientation.PORTRAIT
                    ? pageLayout.getPaperSize().getWidth() : pageLayout.getPaperSize().getHeight();
                Length contentWidth = pageWidth.subtract(margins);
                double contentWidthInTwips = contentWidth.get(Unit.TWIP);
                String columnWidthInTwips = Long.toString(Math.round(contentWidthInTwips / view.getColumns()));

                TblGrid grid = wmlObjectFactory.createTblGrid();

                for (int i = 0; i < view.getColumns(); i++) {
                    TblGridCol col = new TblGridCol();
                    col.setW(new BigInteger(columnWidthInTwips));
                    grid.getGridCol().add(col);
                }
                table.setTblGrid(grid);
            }
            // set table style
            TblPr tblPr = wmlObjectFactory.createTblPr();
            table.setTblPr(tblPr);

            TblWidth width = wmlObjectFactory.createTblWidth();
            width.setType("pct");
            width.setW(new BigInteger("5000"));
            tblPr.setTblW(width);

            CTTblLook num = new CTTblLook();
            num.setVal("04A0");
            tblPr.setTblLook(num);

            mergedCell = new boolean[view.getRows()][view.getColumns()];

            currentRowIndex = 0;
        }

        public void exit(ITableView view) throws Exception {

        }

        /**
         * Resets the column index and adds continuation cells for merged positions at the start of
         * the row.
         */
        public void enter(ITableRowView view) throws Exception {
            currentRow = wmlObjectFactory.createTr();
            table.getContent().add(currentRow);
            currentColIndex = 0;
            fillOutMergedInRow();
        }

        /**
         * Adds continuation cells for merged positions left after the last real cell, then moves
         * to the next row.
         */
        public void exit(ITableRowView view) throws Exception {
            fillOutMergedInRow();
            currentRowIndex++;
        }

        /**
         * Merged positions to the left are filled first, so the new cell lands in the next free
         * column. A positive row span marks the same column in the following rows, clipped at the
         * last row. A span of 2 at row 0, column 1 marks rows 1 and 2, and the cell gets vMerge
         * restart.
         */
        public ContentAccessor enter(ITableCellView view) throws Exception {
            fillOutMergedInRow();
            Tc tableCell = wmlObjectFactory.createTc();
            currentRow.getContent().add(tableCell);
            
            int rowspan = view.getRowSpan();
            if (rowspan > 0) {
                // ok first handle the structure of the table, to make sure records hold correctly
                int fromRow = currentRowIndex + 1;
                int toRow = currentRowIndex + rowspan;
                for (int row = fromRow; row <= toRow && row < mergedCell.length; row++) {
                    mergedCell[row][currentColIndex] = true;
                }
                // set row span in XML
                TcPr cellProps = tableCell.getTcPr();
                if (cellProps == null) {
                    cellProps = wmlObjectFactory.createTcPr();  
                    tableCell.setTcPr(cellProps);
                }
                TcPrInner.VMerge merge = new TcPrInner.VMerge();
                merge.setVal("restart");
                cellProps.setVMerge(merge);
            }
            return tableCell;
        }

        public void exit(ITableCellView view) throws Exception {
            currentColIndex++;
        }
        
        /**
         * Each continuation cell gets a vMerge with no value, which OOXML treats as continue, and
         * an empty paragraph, because a Word cell must contain one.
         */
        private void fillOutMergedInRow() {
            while(currentColIndex < mergedCell[currentRowIndex].length && mergedCell[currentRowIndex][currentColIndex]) {
                // cell is merged, skip'em
                Tc tableCell = wmlObjectFactory.createTc();

                // set up the row span (if needed)        
                TcPr cellProps = tableCell.getTcPr();
                if (cellProps == null) {
                    cellProps = wmlObjectFactory.createTcPr();
                    tableCell.setTcPr(cellProps);
                }
                TcPrInner.VMerge vmerge = new TcPrInner.VMerge();
                cellProps.setVMerge(vmerge);
                
                // add a JAXB dummy
                P p = wmlObjectFactory.createP();
                tableCell.getContent().add(p);
                
                currentRow.getContent().add(tableCell);
                currentColIndex++;
            }
        }
    }
    
    /**
     * Caches image parts per owning part and picture, so repeated pictures in one part share one
     * binary part; the same picture in the body and in a header gets a separate part in each,
     * since relationships belong to one part.
     */
    private static class ImageHandler {
        private final WordprocessingMLPackage wordMLPackage;
        private final Map<Part, Map<Picture, BinaryPartAbstractImage>> parts = new HashMap<>(); 
        private int nextId1 = 1;
        private int nextId2 = 2;
        
        public ImageHandler(WordprocessingMLPackage wordMLPackage) {
            Objects.requireNonNull(wordMLPackage, "package can not be null");
            this.wordMLPackage = wordMLPackage;
        }
        
        /**
         * Returns null when the picture has no file. The bytes are read only the first time a
         * picture is seen in a part. With both dimensions the size is passed in EMU; the
         * width-only overload is given twips; otherwise docx4j sizes the image itself. The two
         * drawing ids advance by two per inline, so the first call uses 1 and 2 and the next uses
         * 3 and 4.
         */
        public Inline createInline(Picture pict, Part part) throws Exception {
            Path imagePath = pict.getPath(); 
            
            if (imagePath == null) {
                return null;
            }
            BinaryPartAbstractImage imagePart = null;
            Map<Picture, BinaryPartAbstractImage> map = parts.get(part);
            if (map == null) {
                map = new HashMap<>();
                parts.put(part, map);
            } else {
                imagePart = map.get(pict);
            }
            if (imagePart == null) {
                byte[] imageAsBytes = Files.readAllBytes(imagePath); 
                imagePart = BinaryPartAbstractImage.createImagePart(wordMLPackage, part, imageAsBytes);
                map.put(pict, imagePart);
            }
            
            String filenameHint =  imagePath.getFileName().toString();
            String alternativeText = "";
            
            Inline inline;
            
            if (pict.getWidth() != null && pict.getHeight() != null) {
                long width = (long)pict.getWidth().get(Unit.EMU);
                long height = (long)pict.getHeight().get(Unit.EMU);

                inline = imagePart.createImageInline(filenameHint, alternativeText, 
                        nextId1, nextId2, width, height, false);
            } else if (pict.getWidth() != null) {                
                long width = (long)pict.getWidth().get(Unit.TWIP);
                inline = imagePart.createImageInline(filenameHint, alternativeText, 
                        nextId1, nextId2, width, false);               
            } else {
                inline = imagePart.createImageInline(filenameHint, alternativeText, 
                        nextId1, nextId2, false);
            }
            
            nextId1 += 2;
            nextId2 += 2;

            return inline;            
        }               
    }   
}
