/*
 * Reads a profile's zipped data into a fixed list of settings parts and writes them back. The
 * constructor unzips the data, parsing the profile document and decoding the logo image, and falls
 * back to the bundled default profile when no document is found. Every part then loads from the
 * document with the default profile beside it. toProfileData runs the parts' save in the same
 * order into a fresh document and zips it with the logo part's image. Title and description are
 * held here only and are not written into the profile data.
 */
package se.pelrabex.mt.publish.report.settings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import se.pelrabex.extensions.documentservice.DocumentService;
import se.pelrabex.extensions.publish.ReportImageProvider;
import se.pelrabex.extensions.publish.VertexFieldProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.ui.selectors.ContentSelectorFactory;
import se.pelrabex.mt.measurement.PaperSizeService;
import se.pelrabex.mt.publish.report.StoreHelper;
import se.pelrabex.mt.publish.report.settings.filter.FilterPart;
import se.pelrabex.mt.publish.report.settings.layout.LayoutsPart;
import se.pelrabex.mt.publish.report.theme.ThemePart;

/**
 * The settings of a report profile. The profile data is a zip holding the profile document at
 * {@link #PROFILE_ENTRY} and, when the profile has a logo of its own, the logo at
 * {@link #LOGO_ENTRY}. Empty profile data gives the built-in default profile.
 * <p>
 * The parts load in a fixed order and are found by their exact class.
 */
public class ReportSettings {

    /**
     * Zip entry names are matched exactly, and entries with other names are skipped when reading.
     */
    public static final String PROFILE_ENTRY = "html-profile/html-profile.xml";
    public static final String LOGO_ENTRY = "html-profile/logo.png";
    /**
     * The leading slash makes this a path from the classpath root.
     */
    public static final String DEFAULT_PROFILE = "/default-report-profile.xml";
    public static final String ROOT_ELEMENT = "report-profile";
    /**
     * Written as the root element's version attribute on every save.
     */
    public static final String CURRENT_VERSION = "1";

    private final List<SettingsPart> parts = new ArrayList<>();
    private String title;
    private String description;

    public ReportSettings(String title, String description, byte[] profileData,
            StoreHelper storeHelper,
            PaperSizeService pss,
            Collection<VertexFieldProvider> vfps,
            Collection<ReportImageProvider> rip,
            Collection<DocumentService> dss,
            Collection<ModelExtension> modelExtensions,
            ContentSelectorFactory csf) throws IOException, SAXException, ParserConfigurationException {
        this.title = title;
        this.description = description;

        // Parsed even when the data has its own document, because every part receives the defaults
        // in load.
        Document defaultProfile = readDefaultProfile();
        Document doc = null;
        BufferedImage logo = null;
        // Null or empty data skips the zip. The parts then load the default profile twice, once as
        // the document and once as the defaults.
        if (profileData != null && profileData.length > 0) {
            try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(profileData))) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    // readAllBytes reads only the current entry. If a name appears twice, the
                    // later entry wins.
                    if (PROFILE_ENTRY.equals(entry.getName())) {
                        doc = parse(new ByteArrayInputStream(zis.readAllBytes()));
                    } else if (LOGO_ENTRY.equals(entry.getName())) {
                        // ImageIO.read returns null for data no reader can decode, and the logo
                        // part treats null as the default logo.
                        logo = ImageIO.read(new ByteArrayInputStream(zis.readAllBytes()));
                    }
                }
            }
        }
        // Data without a profile entry, such as a zip holding only a logo, also uses the default
        // document.
        if (doc == null) {
            doc = defaultProfile;
        }

        // The order of these adds is the order of load and save, and the order getPart searches
        // in.
        parts.add(new SettingsInfoPart(storeHelper));
        parts.add(new FilterPart(storeHelper, csf));
        parts.add(new LayoutsPart(pss, storeHelper, vfps, dss, rip));
        parts.add(new ThemePart(this));
        parts.add(new LogoPart(logo));
        parts.add(new AdvancedPart());

        // Each part gets both documents, and how it uses the defaults is up to the part.
        // AdvancedPart, for instance, reads the defaults first and lets the document override
        // them.
        for (SettingsPart part : parts) {
            part.load(doc, defaultProfile);
        }
    }

    /**
     * Matches the exact class of a part; null when there is none.
     */
    public <T> T getPart(Class<T> clazz) {
        for (SettingsPart part : parts) {
            // Compares exact classes, so passing a superclass or interface finds nothing and
            // returns null.
            if (part.getClass() == clazz) {
                return clazz.cast(part);
            }
        }
        return null;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Writes the parts, in load order, to a new profile document and packs it, with the logo, as
     * profile data.
     */
    public byte[] toProfileData() throws IOException {
        try {
            // A new document on each call, so saving twice does not repeat the parts' elements.
            Document doc = newDocumentBuilder().newDocument();
            Element root = doc.createElement(ROOT_ELEMENT);
            root.setAttribute("version", CURRENT_VERSION);
            doc.appendChild(root);
            for (SettingsPart part : parts) {
                part.save(doc);
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
                zos.putNextEntry(new ZipEntry(PROFILE_ENTRY));
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                // The encoding and indentation apply to the profile entry only.
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.transform(new DOMSource(doc), new StreamResult(zos));
                zos.closeEntry();

                // The constructor always adds a LogoPart and nothing removes it, so getPart cannot
                // return null here.
                BufferedImage logo = getPart(LogoPart.class).getLogoImage();
                if (logo != null) {
                    zos.putNextEntry(new ZipEntry(LOGO_ENTRY));
                    // Stored as PNG whatever format the logo was read from.
                    ImageIO.write(logo, "png", zos);
                    zos.closeEntry();
                }
            }
            // Read after try-with-resources has closed the zip stream, which writes the zip's
            // central directory. Bytes taken earlier would form an incomplete zip.
            return bytes.toByteArray();
        } catch (ParserConfigurationException | TransformerException ex) {
            // Wraps parser and transformer failures so the method throws only IOException.
            throw new IOException("Failed to write report profile", ex);
        }
    }

    /**
     * @return the built-in default profile packed as profile data, for new profiles
     */
    public static byte[] createDefaultProfileData() throws IOException {
        // Copies the resource bytes unparsed into a zip holding only the profile entry, with no
        // logo.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes);
                InputStream in = ReportSettings.class.getResourceAsStream(DEFAULT_PROFILE)) {
            // getResourceAsStream gives null for a missing resource. The zip stream is still
            // closed by try-with-resources.
            if (in == null) {
                throw new IOException("Missing resource " + DEFAULT_PROFILE);
            }
            zos.putNextEntry(new ZipEntry(PROFILE_ENTRY));
            in.transferTo(zos);
            zos.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static Document readDefaultProfile() throws IOException, SAXException, ParserConfigurationException {
        try (InputStream in = ReportSettings.class.getResourceAsStream(DEFAULT_PROFILE)) {
            if (in == null) {
                throw new IOException("Missing resource " + DEFAULT_PROFILE);
            }
            return parse(in);
        }
    }

    private static Document parse(InputStream in) throws IOException, SAXException, ParserConfigurationException {
        return newDocumentBuilder().parse(in);
    }

    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Rejects any document with a DOCTYPE declaration. Parsing such a profile, the default
        // included, throws SAXException, which the constructor passes on.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder();
    }
}
