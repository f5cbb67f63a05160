/*
 * Moves HTML publish profiles between the zipped profile data held by the store and the in-memory
 * HTMLProfile, and turns a profile into a custom publish configuration. Profile data is a zip
 * whose html-profile folder holds html-profile.xml plus an optional banner.png and favicon.ico.
 * Each operation unpacks into a scratch directory from getUnpackDirectory, works on the files
 * there, and then repacks them with packToBytes or deletes the directory. Export lays the bundled
 * skeleton over the profile, writes a JavaScript renderer registry built from marker-delimited
 * templates and the attribute web widgets, and runs classpath XSLT stylesheets to produce the
 * index, config and CSS files. The packed result is then read back as a publish configuration.
 */
package se.pelrabex.mt.publish.html;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeWebWidget;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.publish.custom.CustomPublishConfig;
import se.pelrabex.extensions.publish.custom.CustomPublishConfigException;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.ui.widgets.ChooserDialogCallback;
import se.pelrabex.extensions.ui.widgets.ChooserWidget;
import se.pelrabex.extensions.ui.widgets.WidgetFactory;
import se.pelrabex.mt.publish.html.profile.AdvancedPart;
import se.pelrabex.mt.publish.html.profile.HTMLProfile;
import se.pelrabex.mt.publish.html.profile.ProfileInfoPart;
import se.pelrabex.mt.publish.html.theme.ThemePart;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.mt.tools.xml.XMLUtils;

/**
 * Assists loading and storing publish profile data of HTML export format
 * into and from the MT data model.
 */
public class HTMLProfileHelper extends ProfileHelper {
  /** Default HTML profile skeleton resource. */
    private static final String RESOURCE_PROFILE_SKELETON =
        "/resources/profile-skeleton.zip";
  /** Default HTML profile. */
    private static final String RESOURCE_DEFAULT_PROFILE =
        "/resources/default-profile.zip";
  /** HTML preview content. */
    private static final String RESOURCE_HTML_PREVIEW =
        "/resources/html-preview.zip";
  /** Index page generator. */
    private static final String INDEX_XSL =
        "/resources/meta-xslt/index.xsl";
  /** Config file generator. */
    private static final String CONFIG_XSL =
        "/resources/meta-xslt/config.xsl";
  /** Name of config file in generated content */
    private static final String CONFIG_XML =
        "config.xml";
  /** Sets namespace for generated config file. */
    private static final String CONVERT_NS_XSL =
        "/resources/meta-xslt/namespace.xsl";
  /** Page layout generator. */
    private static final String LAYOUT_XSL =
        "/resources/meta-xslt/mt.layout.css.xsl";
  /** Name of CSS file holding page presentation data. */
    private static final String LAYOUT_CSS =
        "pages/css/mt.layout.css";
  /** Content presentation generator. */
    private static final String CONTENT_CSS_XSL =
        "/resources/meta-xslt/mt.description.content.css.xsl";
  /** Name of CSS file holding description content presentation. */
    private static final String CONTENT_CSS =
        "pages/css/mt.description.content.css";
  /** Profile XML file within the profile data. */
    private static final String HTML_PROFILE_XML =
        "html-profile/html-profile.xml";
  /** Default export theme data file. */
    private static final String DEFAULT_THEME =
        "html-profile/theme.xml";
  /** Workspace context. */
    private Context ctx;
    
  /**
   * Creates a new helper.
   */
    public HTMLProfileHelper(Context ctx) {
        // The context is the source of the store, widget factory, attribute data types, web
        // widgets and custom publish reader used by the methods below.
        this.ctx = ctx;
    }
    
  /**
   * Creates a new publish profile from the default profile resource.
   */
    public MutablePublishProfile createNewProfile(MTStore store, String name) throws IOException {
        // The default profile zip is unpacked and immediately repacked, so the new profile's data
        // has the same file layout as the bundled resource. The name argument is not read here.
        File unpackDir = getUnpackDirectory();
        unpackFromResources(RESOURCE_DEFAULT_PROFILE, unpackDir);
        byte[] bytes = packToBytes(unpackDir);
      // create profile
        MutablePublishProfile newProfile = store.getCurrentRepository().createPublishProfile(
            "2conciliate_html_profile"
        );
        // Title and description come from the localized string bundle rather than from the caller.
        newProfile.setTitle(Babel.getInstance().getString("HTMLProfileHelper.newProfileTitle"));
        newProfile.setDescription(Babel.getInstance().getString("HTMLProfileHelper.newProfileDescription"));
        newProfile.setProfileData(bytes);
        
        return newProfile;
    }
    
    /**
     * Holds what readProfileData extracts from one profile zip; bannerImage and faviconData stay
     * null when the zip has no such file.
     */
    private class ProfileData {
      private Document profileDoc;
      private BufferedImage bannerImage;
      private byte[] faviconData;
    }
    
    /**
     * Adds one hidden-layer element per layer type of the current repository, keyed by its ID, so
     * every layer starts out hidden in the profile file.
     */
    private void hideLayers(File unpackDir) {
        try {
            Path path = unpackDir.toPath().resolve("html-profile").resolve("html-profile.xml");
            Document doc =
                    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(path.toFile());
            XPath xpath = XPathFactory.newInstance().newXPath();
            NodeList nl = (NodeList)xpath.evaluate("//html-publish/layers",
                    doc, XPathConstants.NODESET);
            // The file is changed only when exactly one layers element exists; with none or
            // several, nothing is written.
            if (nl.getLength() == 1) {
                Element layers = (Element)nl.item(0);
                for (MTLayerTypeHeader layerType : ctx.getStore().getCurrentRepository().findLayerTypeHeaders()) {
                    Element hideElem = doc.createElement("hidden-layer");
                    hideElem.setAttribute("id", layerType.getID()+ "");
                    layers.appendChild(hideElem);
                }
                TransformerFactory xf = TransformerFactory.newInstance();
                Transformer xformer = xf.newTransformer();
                xformer.setOutputProperty(OutputKeys.METHOD, "xml");
                xformer.setOutputProperty(OutputKeys.INDENT, "yes");
                xformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

                // The document is written back over the same file in indented UTF-8, matching the
                // encoding declared by the transformer.
                try (Writer w = new OutputStreamWriter(new FileOutputStream(path.toFile()), "UTF-8")) {
                  Result out = new StreamResult(w);
                  xformer.transform(new DOMSource(doc), out);
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(
                    Level.WARNING, null, ex);
        }
    }
        
  /**
   * Loads an HTML profile from the given publish profile.
   */
    public HTMLProfile loadProfile(MTStore store, PublishProfile mtProfile)
            throws IOException, MTAccessException, HTMLProfileException {
        HTMLProfile profile = null;
        try {
            // Parsing failures surface here as SAXException and are rethrown below as
            // HTMLProfileException; IOException passes through unchanged.
            ProfileData profileData =
                readProfileData(mtProfile.getProfileData());
            profile = new HTMLProfile(ctx);
            
            // A second profile built from the bundled default supplies a reference document, which
            // profile.load receives next to the stored one.
            MutablePublishProfile defaultProfile =
                createNewProfile(store, "temp");
            ProfileData defaultData =
                readProfileData(defaultProfile.getProfileData());
            profile.load(mtProfile, profileData.profileDoc, defaultData.profileDoc);
                
            // Banner and favicon are set apart from load because they live as separate files in
            // the zip, not in the XML.
            profile.setBannerImage(profileData.bannerImage);
            profile.setFaviconData(profileData.faviconData);
        } catch (SAXException ex) {
            throw new HTMLProfileException(ex.getMessage(), ex);
        }
        return profile;
    }
    
  /**
   * Stores the HTML profile into the given publish profile.
   */
    public void saveHTMLProfile(HTMLProfile htmlProfile,
                                MutablePublishProfile mtProfile)
        throws HTMLProfileException, IOException {
        Document doc;
        try {
            // A fresh empty document is filled by the profile's own save, then packed with the
            // banner and favicon by writeProfileData.
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            htmlProfile.save(mtProfile, doc);
            mtProfile.setProfileData(writeProfileData(htmlProfile, doc));
        } catch (ParserConfigurationException ex) {
            // A parser configuration error is a setup problem rather than bad data, so it is
            // raised unchecked.
            throw new RuntimeException(ex);
        }
    }
    
  /**
   * Transforms the profile into a custom publish configuration.
   */
    public CustomPublishConfig transformToCustomExportProfile(
                    PublishProfile mtProfile, HTMLProfile htmlProfile)
        throws IOException, CustomPublishConfigException {
        
        File originalHtmlProfileXML;
        File unpackDir = getUnpackDirectory();
        // Profile data is unpacked first and the skeleton resource second, into the same
        // directory.
        FileUtil.unpack(mtProfile.getProfileData(), unpackDir);
        unpackFromResources(RESOURCE_PROFILE_SKELETON, unpackDir);
        // The renderer script is written to pages/javascript under the unpack directory;
        // FileOutputStream does not create parent folders, so that folder must exist by this
        // point.
        createAttributeRenderersScript(unpackDir);

        originalHtmlProfileXML = new File(unpackDir, HTML_PROFILE_XML);
        // The namespace-converted copy is created inside the unpack directory and deleted before
        // packing, so it never reaches the packed output.
        File hackedNSHtmlProfileXML = File.createTempFile(
            "html-profileNS", ".xml", unpackDir
        );
        try {
          // Convert namespace of original
            Map<String, String> params = new HashMap<>();
            // Only the config stylesheet reads the converted copy; the index and both CSS
            // stylesheets read the original file.
            params.put("ns", "http://www.2c8.com/ns/custom_export/config");
            transform(originalHtmlProfileXML, CONVERT_NS_XSL,
                hackedNSHtmlProfileXML, params);
              
          // Apply stylesheets and generate export resources
            params = new HashMap<>();
            params.put("meta.generator", "Northwind Modeling Tool " + System.getProperty("2c8.version"));
            // The generated timestamp uses a yyyy-MM-dd HH:mm pattern.
            params.put("meta.generated", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            params.put("meta.repository", ctx.getStore().getCurrentRepository().getTitle());
            params.put("meta.workspace", ctx.getStore().getCurrentWorkspace().getTitle());
            params.put("meta.user", System.getProperty("user.name"));
            params.put("preview", htmlProfile.getPart(ProfileInfoPart.class).isPreview() ? "true" : "false");
            // The watermark parameter is the string true only when isDemoLicense holds, otherwise
            // false.
            params.put("watermark", Boolean.toString(isDemoLicense()));
            // The pages value is the text pages- followed by the current time in yyMMdd.HHmm form,
            // so each export gets its own name.
            params.put("pages", String.format("pages-%s", new SimpleDateFormat("yyMMdd.HHmm").format(new Date())));
            // The output file name depends on the advanced rename option, see getIndexName.
            transform(originalHtmlProfileXML, INDEX_XSL,
                new File(unpackDir, getIndexName(htmlProfile)), params);
            transform(hackedNSHtmlProfileXML, CONFIG_XSL,
                new File(unpackDir, CONFIG_XML), params);
            transform(originalHtmlProfileXML, LAYOUT_XSL,
                new File(unpackDir, LAYOUT_CSS), params);
            transform(originalHtmlProfileXML, CONTENT_CSS_XSL,
                new File(unpackDir, CONTENT_CSS), params);
        }
        catch (Exception ex) {
            // On any failure the temp copy and the whole unpack directory are removed before the
            // error is raised unchecked, so no scratch files remain.
            hackedNSHtmlProfileXML.delete();
            FileUtil.deltree(unpackDir);
            throw new RuntimeException(ex);
        }
        hackedNSHtmlProfileXML.delete();

        // Images and theme files are written after the stylesheets have run and before packing, so
        // they are part of the packed bytes.
        htmlProfile.createImages(new File(unpackDir, "pages/images"));
        ThemePart theme = htmlProfile.getPart(ThemePart.class);
        theme.createFiles(new File(unpackDir, "pages/css/custom-theme"));
      // pack for storage
        byte[] bytes = packToBytes(unpackDir);

      // delete the temporary directory
        if (unpackDir.exists()) {
            // The directory is removed only after packToBytes has read it.
            FileUtil.deltree(unpackDir);
        }

      // and report what content we got
        return ctx.getCustomPublish().readConfig(bytes);
    }
    
    private String getIndexName(HTMLProfile profile) {
        // The rename option picks index.aspx, otherwise index.html; the same name is used as the
        // index transform's output file.
        return profile.getPart(AdvancedPart.class).
            isRenameIndexOption() ? "index.aspx" : "index.html";
    }
    
  /**
   * {@inheritDoc}
   */
    @Override
    public byte[] readProfileDataFromZipFile(File zipFile) throws IOException {
        // Keeps only the html-profile folder of an imported zip: top-level files and every other
        // top-level directory are deleted before repacking.
        File unpackDir = getUnpackDirectory();
        FileUtil.unpack(zipFile, unpackDir);
        for (File f : unpackDir.listFiles()) {
            if (f.isFile()) {
                // Files are removed whatever their name; only a directory named html-profile
                // survives the loop.
                f.delete();
            } else if (!f.getName().equals("html-profile")) {
                FileUtil.deltree(f);
            }
        }
        return packToBytes(unpackDir);
    }

  /**
   * Unpack the HTML preview.
   */
    public File unpackHTMLPreview() throws IOException {
        // Deletion is deferred to JVM exit because the caller goes on using the returned
        // directory.
        File unpackDir = getUnpackDirectory();
        unpackFromResources(RESOURCE_HTML_PREVIEW, unpackDir);
        FileUtil.deltreeOnExit(unpackDir);
        return unpackDir;
    }
    
    
  /**
   * Returns a byte array holding the theme data of the default profile
   */
    public byte[] getDefaultProfileBytes() throws IOException {
        File unpackDir = getUnpackDirectory();
        // The whole default profile is unpacked only to read its theme.xml, and the directory is
        // deleted once the bytes are read.
        unpackFromResources(RESOURCE_DEFAULT_PROFILE, unpackDir);
        InputStream in = new BufferedInputStream(
            new FileInputStream(
                new File(unpackDir, DEFAULT_THEME)
            )
        );
        byte[] bytes = FileUtil.readBytes(in);
        FileUtil.deltree(unpackDir);
        return bytes;
    }
    
  /**
   * Shows a dialog to choose a model.
   */
    public MTModelHeader chooseModel(String title) {
        // A one-element array lets the anonymous callback store the chosen model, since a lambda
        // or inner class can only capture effectively final locals.
        final MTModelHeader[] model = new MTModelHeader[1];
        WidgetFactory widgets = ctx.getWidgetFactory();
        // A missing widget factory, missing chooser or null dialog all lead to a null result
        // without showing anything.
        if (widgets != null) {
            ChooserWidget<MTModelHeader> modelChooser =
                    widgets.getChooserWidget(MTModelHeader.class);
            if (modelChooser != null) {
                JDialog dialog = widgets.createChooserDialog(
                        MTModelHeader.class, false, null,
                        new ChooserDialogCallback<MTModelHeader> () {
                            public void cancelled() {
                                model[0] = null;
                            }
              
                            public void done(List<MTModelHeader> chosenValue) {
                                // Only the first chosen model is kept; any further selections are
                                // ignored.
                                MTModelHeader m = chosenValue.get(0);
                                model[0] = m;
                            }
                        },
                        null, true, true);
                if (dialog != null) {
                    dialog.setTitle(title);
                    dialog.setSize(450, 500);
                    // The result is read as soon as setVisible returns, so a choice is seen only
                    // if the callback has run by then, as it does with a modal dialog.
                    dialog.setVisible(true);
                }
            }
        }
        // Null when the dialog was cancelled or could not be shown.
        return model[0];
    }
    
    private boolean isDemoLicense() {
        // Only the exact lower-case string true counts; any other value, or no property at all,
        // means no demo license.
        String s = System.getProperty("2c8.demo-license");
        return s != null && Boolean.TRUE.toString().equals(s);
    }
    
    private ProfileData readProfileData(byte[] zipData) throws IOException, SAXException {
        File unpackDir = getUnpackDirectory();
        FileUtil.unpack(zipData, unpackDir);
        
        // The three paths mirror the ones writeProfileData uses, so a saved profile reads back
        // with the same layout.
        File xmlFile = new File(unpackDir, HTML_PROFILE_XML);
        File bannerFile = new File(unpackDir, "html-profile/banner.png");
        File faviconFile = new File(unpackDir, "html-profile/favicon.ico");

        ProfileData ret = new ProfileData();
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
          // profile data may come from imported files, so external entities are not resolved
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setExpandEntityReferences(false);
            ret.profileDoc = docFactory.
                newDocumentBuilder().parse(xmlFile);
        } catch (SAXException ex) {
            // The parse error is wrapped with the file name inside the zip so the message shows
            // which entry failed.
            throw new SAXException("Failed to parse "+HTML_PROFILE_XML, ex);
        } catch (ParserConfigurationException ex) {
            throw new RuntimeException(ex);
        }
        if (bannerFile.exists()) {
            // A missing banner or favicon is not an error; the matching field simply stays null.
            ret.bannerImage = ImageIO.read(bannerFile);
        }
        if (faviconFile.exists()) {
            ret.faviconData = FileUtil.readBytes(faviconFile);
        }
        
        FileUtil.deltree(unpackDir);
        
        return ret;
    }
    
    private byte[] writeProfileData(HTMLProfile profile, Document doc)
                    throws IOException {
        File unpackDir = getUnpackDirectory();
        File docFile = new File(unpackDir, HTML_PROFILE_XML);
        File bannerFile = new File(unpackDir, "html-profile/banner.png");
        File faviconFile = new File(unpackDir, "html-profile/favicon.ico");
        
        // The unpack directory is fresh, so the html-profile folder has to be created before the
        // XML is written into it.
        docFile.getParentFile().mkdirs();
        XMLUtils.writeDOM(doc, new FileOutputStream(docFile));
        // Null images are skipped, so a profile without a banner or favicon saves a zip without
        // that file and readProfileData later returns null for it.
        if (profile.getBannerImage() != null) {
            ImageIO.write(profile.getBannerImage(), "png", bannerFile);
        }
        if (profile.getFaviconData() != null) {
            FileUtil.copy(new ByteArrayInputStream(profile.getFaviconData()),
                            faviconFile);
        }
        
        return packToBytes(unpackDir);
    }
    
    private void transform(File xml, String stylesheet, File output,
                           Map<String, String> parameters) 
        throws SAXException, IOException, TransformerException {
        // Both files are opened as UTF-8 character streams; the output writer is closed by the
        // overload below once the transform ends.
        transform(
            new InputStreamReader(new FileInputStream(xml), "UTF-8"), stylesheet,
            new OutputStreamWriter(new FileOutputStream(output), "UTF-8"), parameters
        );
    }
    
    private void transform(Reader input, String stylesheet, Writer output,
                            Map<String, String> parameters)
        throws SAXException, IOException, TransformerException {
        // The stylesheet is loaded from the classpath by its resource path, e.g.
        // /resources/meta-xslt/index.xsl, and the stream is closed when the try block ends.
        try (InputStream xsltStream = getClass().getResourceAsStream(stylesheet)) {
            Source xsltSource = new StreamSource(xsltStream);
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transf = factory.newTransformer(xsltSource);
            
            SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            // XSLT matches on namespaces, so the input must be parsed namespace-aware. XInclude
            // directives are not resolved during parsing.
            saxFactory.setNamespaceAware(true);
            // Parsing goes through an explicit SAX reader so that these parser features apply to
            // the input document.
            saxFactory.setXIncludeAware(false);
            saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser parser = saxFactory.newSAXParser();
            Source xmlSource = new SAXSource(
                parser.getXMLReader(), new InputSource(input)
            );
            
            // Every map entry becomes a string stylesheet parameter; a null map runs the
            // stylesheet without parameters.
            if (parameters != null) {
                for (String attr : parameters.keySet()) {
                    transf.setParameter(attr, parameters.get(attr));
                }
            }
            try {
                transf.transform(xmlSource, new StreamResult(output));
            }
            finally {
                // The output is closed even when the transform fails, so the target file is not
                // left open.
                output.close();
            }
        }
        catch (ParserConfigurationException |
                     TransformerFactoryConfigurationError ex) {
            // Factory and parser configuration errors are setup faults and are raised unchecked,
            // while SAX, IO and transform errors are declared.
            throw new RuntimeException(ex);
        }
    }
    
  /*
   * Writes the attribute renderer script, built from the render templates
   * and the available attribute web widgets.
   */
    private void createAttributeRenderersScript(File unpackDir)
        throws IOException {
          
        Map<String, String> templates = new HashMap<>();
        // Each marker wraps one template in the resource file, written once before and once after
        // the template text.
        final List<String> templateTypes = Arrays.asList(
            "/*$MAIN_OBJECT$*/", "/*$CELL_CANVAS$*/", "/*$CELL_WINDOW$*/",
            "/*$CANVAS$*/", "/*$WINDOW$*/", "/*$CELL$*/"
        );
        
        Scanner s = new Scanner(getClass().getResourceAsStream(
            "/resources/mt.attribute.render.templates.js"), "UTF-8"
        ).useDelimiter("\\A");
        String templateString = s.hasNext() ? s.next() : "";
        s.close();
        if (!templateString.isEmpty()) {
            for (String templateType : templateTypes) {
                int start = templateString.indexOf(templateType) +
                    templateType.length();
                int end = templateString.lastIndexOf(templateType);
                templates.put(templateType, templateString.substring(start, end));
            }
        }
        
        Collection<AttributeWebWidget> webWidgets =
            ctx.getAttributeWebWidgets();
        List<MTLanguage> langs = ctx.getStore().getCurrentLanguages();
        List<MTAttributeTypeHeader> attrTypes =
            ctx.getStore().getCurrentRepository().findAttributeTypeHeaders();
        Map<String, String> typeToWidget = new HashMap<>();
        
        // Without templates every attribute type maps to an empty function, so the registry still
        // has one key per type.
        if (templates.isEmpty()) {
            for (MTAttributeTypeHeader type : attrTypes) {
                typeToWidget.put(type.getUUID(), "function(){}");
            }
        } else {
            for (MTAttributeTypeHeader type : attrTypes) {
                AttributeDataType dataType = getDataType(type);
                // Types whose data type ID matches no known data type get no entry in this branch.
                if (dataType != null) {
                    // All widgets are tried for each type, and later matches overwrite earlier
                    // ones under the same UUID, so the last supporting widget in iteration order
                    // wins.
                    for (AttributeWebWidget widget : webWidgets) {
                        if (widget.isSupported(dataType)) {
                            Map<String, Refinement> metaData = new HashMap<>();
                            // A refinement is built for each current language from that language's
                            // refinement string and keyed by the language UUID.
                            for (MTLanguage lang : langs) {
                                String refinementString =
                                    type.getRefinement(lang);
                                Refinement ref =
                                    dataType.createRefinement(refinementString);
                                metaData.put(lang.getUUID(), ref);
                            }
                            String jsFunction = 
                                createRendererFunction(templates, widget,
                                    dataType, metaData);
                            typeToWidget.put(type.getUUID(), jsFunction);
                        }
                    }
                }
            }
        }
      
        final String mainObject = templates.get("/*$MAIN_OBJECT$*/");
        // The main template is cut at the SET_RENDERERS marker; the first piece comes before the
        // registry entries and the second after them.
        final String[] insertions= mainObject.split("\\/\\*\\$SET_RENDERERS\\$\\*\\/");
        StringBuilder content = new StringBuilder("/*Created by ");
        content.append(getClass().getName());
        content.append(" with help from plugins*/\n");
        content.append(insertions[0]);
        for (Map.Entry<String, String> entry : typeToWidget.entrySet()) {
            // Each entry is written as a quoted type UUID, a colon and the function text, then a
            // comma, newline and tab, e.g. "id":function(){}, for the empty case.
            content.append("\"").append(entry.getKey()).append("\":");
            content.append(entry.getValue()).append(",\n\t");
        }
        content.append(insertions[1]);
        
        // Output overwrites any existing renderer script at this path, written in UTF-8.
        File jsFile = new File(unpackDir, "/pages/javascript/mt.attribute.renderers.js");
        try (OutputStreamWriter writer =
             new OutputStreamWriter(new FileOutputStream(jsFile), "UTF-8")) {
          writer.write(content.toString());
        }
    }
    
    /**
     * Linear search of the known data types by ID; returns null when none matches, and the caller
     * then skips that attribute type.
     */
    private AttributeDataType getDataType(MTAttributeTypeHeader type) {
        Collection<AttributeDataType> dataTypes = ctx.getAttributeDataTypes();
        for (AttributeDataType dataType : dataTypes) {
            if (type.getDataType().equals(dataType.getID())) {
                return dataType;
            }
        }
        return null;
    }
    
    /**
     * Picks a template by the widget's supported types and fills it with renderer code from the
     * widget.
     */
    private String createRendererFunction(Map<String, String> templates,
        AttributeWebWidget widget, AttributeDataType dataType,
        Map<String, Refinement> metaData) {
      
        Set<AttributeWidget.WidgetType> supported = widget.getSupportedWidgetTypes();
        AttributeWidget.WidgetType selected;

        // Preference order is CELL, then CANVAS, then WINDOW; a widget listing none of these still
        // falls through to WINDOW.
        if (supported.contains(AttributeWidget.WidgetType.CELL)) {
            selected = AttributeWidget.WidgetType.CELL;
        } else if (supported.contains(AttributeWidget.WidgetType.CANVAS)) {
            selected = AttributeWidget.WidgetType.CANVAS;
        } else {
            selected = AttributeWidget.WidgetType.WINDOW;
        }

        // A cell widget that also supports canvas uses the combined cell and canvas template, even
        // when it supports window as well.
        if (selected.equals(AttributeWidget.WidgetType.CELL) && supported.contains(AttributeWidget.WidgetType.CANVAS)) {
            return createCellCanvas(templates, widget.getRenderer(selected, dataType, metaData),
                                    widget.getRenderer(AttributeWidget.WidgetType.CANVAS, dataType, metaData));
        } else if (selected.equals(AttributeWidget.WidgetType.CELL) && supported.contains(AttributeWidget.WidgetType.WINDOW)) {
            return createCellWindow(templates, widget.getRenderer(selected, dataType, metaData),
                                    widget.getRenderer(AttributeWidget.WidgetType.WINDOW, dataType, metaData));
        } else if (selected.equals(AttributeWidget.WidgetType.WINDOW)) {
            return createSimple(templates, "/*$WINDOW$*/", widget.getRenderer(selected, dataType, metaData));
        } else if (selected.equals(AttributeWidget.WidgetType.CANVAS)) {
            return createSimple(templates, "/*$CANVAS$*/", widget.getRenderer(selected, dataType, metaData));
        } else {
            // Left for CELL without CANVAS or WINDOW, which gets the plain cell template.
            return createSimple(templates, "/*$CELL$*/", widget.getRenderer(selected, dataType, metaData));
        }
    }

    private String createCellCanvas(Map<String, String> templates, String cell, String canvas) {
        final String template = templates.get("/*$CELL_CANVAS$*/");
        // The template is cut at the cell marker and the remainder at the canvas marker, giving
        // prefix, middle and suffix around the two bodies; each marker needs text after it, since
        // split drops trailing empty pieces.
        final String[] setCell = template.split("\\/\\*\\$SET_CELL_BODY\\$\\*\\/");
        final String[] setCanvas = setCell[1].split("\\/\\*\\$SET_CANVAS_BODY\\$\\*\\/");
        return setCell[0] + cell + setCanvas[0] + canvas + setCanvas[1];
    }

    private String createCellWindow(Map<String, String> templates, String cell, String window) {
        final String template = templates.get("/*$CELL_WINDOW$*/");
        // Same three-piece split as createCellCanvas, with the window marker in place of the
        // canvas marker.
        final String[] setCell = template.split("\\/\\*\\$SET_CELL_BODY\\$\\*\\/");
        final String[] setWindow = setCell[1].split("\\/\\*\\$SET_WINDOW_BODY\\$\\*\\/");
        return setCell[0] + cell + setWindow[0] + window + setWindow[1];
    }

    private String createSimple(Map<String, String> templates, String templateName, String body) {
        final String template = templates.get(templateName);
        // The template is cut once at SET_BODY and the body placed between the two pieces, so text
        // must follow the marker for index 1 to exist.
        final String[] setBody = template.split("\\/\\*\\$SET_BODY\\$\\*\\/");
        return setBody[0] + body + setBody[1];
    }
}
