/*
 * Converts AppManifest objects to and from an XML DOM whose root element is "manifest". Reading
 * first checks the enveloped signature with DocumentSigner and the bundled keystore, then the
 * format version, before any content is read. It reads the two hash algorithm attributes next,
 * because the run and resource readers need them to build their FileHash and ContentHash values.
 * Writing builds a fresh document with the version and algorithm attributes on the root, then
 * appends the release, run and resources elements. Checked parser, XPath and URI exceptions become
 * RuntimeException, except SAX parse errors, which become IOException.
 */
package se.pelrabex.launcher.common.manifest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.SAXException;

import se.pelrabex.launcher.common.Version;
import se.pelrabex.launcher.common.hash.ContentHash;
import se.pelrabex.launcher.common.hash.ContentHashAlgorithm;
import se.pelrabex.launcher.common.hash.FileHash;
import se.pelrabex.launcher.common.hash.FileHashAlgorithm;

/**
 * Helper class for reading and writing application manifests
 */
public class AppManifestSerializer {

    /**
     * Written into the root "version" attribute by write, and compared with the file's version
     * through isCompatible when reading.
     */
    public static final Version CURRENT_VERSION = Version.parseVersion("1.0");

    /**
     * Every member is static, so the class is never instantiated.
     */
    private AppManifestSerializer() {}

    /**
     * Parsing is namespace-aware because DocumentSigner finds the Signature element by its
     * namespace URI, and plain parsing would not bind that namespace.
     */
    public static AppManifest read(InputStream input) throws IOException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Any document containing a DOCTYPE fails to parse with a SAXException, which reaches
            // the caller as an IOException.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(input);
            return read(doc);
        } catch (ParserConfigurationException e) {
            // A parser that cannot be configured is a setup problem, not bad input, so it is
            // reported unchecked rather than as IOException.
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new IOException(e);
        }
    }

    /**
     * Signature and version are checked before anything else is read, so a rejected document never
     * produces a partial manifest. A document with no Signature element makes validate return
     * false, which ends here as a RuntimeException.
     */
    public static AppManifest read(Document doc) {
        try {
            if (!validate(doc)) {
                throw new RuntimeException("Manifest signature is not valid");
            }
            Version fileVersion = readVersion(doc);
            // Whether a file version is accepted is decided entirely by Version.isCompatible; any
            // rejected version stops the read with this message.
            if (!CURRENT_VERSION.isCompatible(fileVersion)) {
                throw new RuntimeException(
                        String.format("Manifest version is newer. Expected '%s' was '%s'.", CURRENT_VERSION, fileVersion));
            }

            // Both algorithms must be known before the readers run, because each hash string read
            // later is paired with one of them.
            FileHashAlgorithm fha = readFileHashAlgorithm(doc);
            ContentHashAlgorithm cha = readContentHashAlgorithm(doc);
            return new AppManifest(readRelease(doc),
                    readRun(doc, fha),
                    readResources(doc, fha, cha),
                    fha, cha);
        } catch (XPathExpressionException | URISyntaxException ex) {
            // Both checked exceptions are wrapped unchecked, so callers of read(Document) need not
            // declare them.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads the manifest without checking its signature or version.
     */
    static AppManifest readUNSAFE(Document doc) {
        try {
            FileHashAlgorithm fha = readFileHashAlgorithm(doc);
            ContentHashAlgorithm cha = readContentHashAlgorithm(doc);
            return new AppManifest(readRelease(doc),
                    readRun(doc, fha),
                    readResources(doc, fha, cha),
                    fha, cha);
        } catch (XPathExpressionException | URISyntaxException ex) {
            throw new RuntimeException(ex);
        }

    }

    public static Document write(AppManifest manifest) {
        Document doc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            doc = dbf.newDocumentBuilder().newDocument();
        } catch (FactoryConfigurationError | ParserConfigurationException ex) {
            throw new RuntimeException(ex);
        }
        Element root = doc.createElement("manifest");
        root.setAttribute("version", CURRENT_VERSION.toString());
        doc.appendChild(root);

        // These calls must come after appendChild(root): they reach the root through
        // getDocumentElement, which returns null while the document has no element.
        writeFileHashAlgorithm(doc, manifest.getFileHashAlgorithm());
        writeContentHashAlgorithm(doc, manifest.getContentHashAlgorithm());

        // The readers use absolute XPath paths, so they do not depend on the order in which these
        // sections are appended.
        root.appendChild(writeRelease(manifest.getRelease(), doc));
        root.appendChild(writeRun(manifest.getRun(), doc));
        root.appendChild(writeResources(manifest.getResources(), doc));
        return doc;
    }

    /**
     * Uses the DOM Load and Save serializer from the registry. Any failure, including a missing
     * "LS" implementation, is rethrown as RuntimeException.
     */
    public static String format(Document doc) {
        try {
            DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
            DOMImplementationLS impl = (DOMImplementationLS) registry.getDOMImplementation("LS");
            LSSerializer writer = impl.createLSSerializer();

            writer.getDomConfig().setParameter("format-pretty-print", true); // Set this to true if the output needs to be beautified.
            writer.getDomConfig().setParameter("xml-declaration", true);
            return writer.writeToString(doc);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a new DocumentSigner on each call from the keystore on the classpath. The null key
     * password means only the certificate is loaded, which is enough to validate. A missing
     * keystore resource makes the DocumentSigner constructor throw IllegalArgumentException, which
     * is rethrown here as RuntimeException.
     */
    private static boolean validate(Document doc) {
        try {
            DocumentSigner signer = new DocumentSigner(
                    AppManifest.class.getResourceAsStream("/client-keystore.jks"),
                    "KEYSTORE_PASSWORD",
                    null);
            return signer.validate(doc);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * An absent attribute evaluates to an empty string, which is passed to Version.parseVersion
     * unchanged.
     */
    static Version readVersion(Document doc) throws XPathExpressionException{
        XPath xpath = XPathFactory.newInstance().newXPath();
        String version = xpath.evaluate("/manifest/@version", doc);
        return Version.parseVersion(version);
    }

    /**
     * The name is kept as text and written back unchanged through getAlgorithm by
     * writeFileHashAlgorithm.
     */
    static FileHashAlgorithm readFileHashAlgorithm(Document doc) throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        String algo = xpath.evaluate("/manifest/@file-hash-algorithm", doc);
        return new FileHashAlgorithm(algo);
    }

    static ContentHashAlgorithm readContentHashAlgorithm(Document doc) throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        String algo = xpath.evaluate("/manifest/@content-hash-algorithm", doc);
        return new ContentHashAlgorithm(algo);
    }

    /**
     * Each text() lookup takes the first matching node, or an empty string if there is none.
     * "released" must be in the ISO zoned form that writeRelease produces. A missing or malformed
     * value throws DateTimeParseException, which read does not catch.
     */
    static AppManifest.Release readRelease(Document doc) throws XPathExpressionException, URISyntaxException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        String product = (String) xpath.evaluate("/manifest/release/product/text()", doc, XPathConstants.STRING);
        String version = (String) xpath.evaluate("/manifest/release/version/text()", doc, XPathConstants.STRING);
        String title = (String) xpath.evaluate("/manifest/release/title/text()", doc, XPathConstants.STRING);
        String releasedStr = (String) xpath.evaluate("/manifest/release/released/text()", doc, XPathConstants.STRING);
        ZonedDateTime released = ZonedDateTime.parse(releasedStr, DateTimeFormatter.ISO_ZONED_DATE_TIME);

        // Icons keep document order, and each entry is the element's full text content.
        List<String> icons = new ArrayList<>();
        NodeList nl = (NodeList) xpath.evaluate("/manifest/release/icon", doc, XPathConstants.NODESET);
        for (int i = 0; i < nl.getLength(); i++) {
            Element iconElement = (Element) nl.item(i);
            icons.add(iconElement.getTextContent());
        }
        return new AppManifest.Release(
                product,
                version,
                title,
                readReleaseNotes(doc),
                released,
                icons);

    }

    private static List<AppManifest.ReleaseNotes> readReleaseNotes(Document doc) throws XPathExpressionException, URISyntaxException {
        List<AppManifest.ReleaseNotes> result = new ArrayList<>();
        XPath xpath = XPathFactory.newInstance().newXPath();
        NodeList nl = (NodeList) xpath.evaluate("/manifest/release/release-notes", doc, XPathConstants.NODESET);
        for (int i = 0; i < nl.getLength(); i++) {
            Element releaseNotesElement = (Element) nl.item(i);
            String lang = (String) xpath.evaluate("@lang", releaseNotesElement, XPathConstants.STRING);
            Locale locale = new Locale(lang);
            String description = (String) xpath.evaluate("description/text()", releaseNotesElement, XPathConstants.STRING);
            String url = (String) xpath.evaluate("url/text()", releaseNotesElement, XPathConstants.STRING);
            result.add(new AppManifest.ReleaseNotes(locale, description, new URI(url)));
        }

        return result;
    }

    static AppManifest.Run readRun(Document doc, FileHashAlgorithm fha) throws XPathExpressionException, URISyntaxException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        String javaArgs = (String) xpath.evaluate("/manifest/run/vm-options/text()", doc, XPathConstants.STRING);
        String appArgs = (String) xpath.evaluate("/manifest/run/arguments/text()", doc, XPathConstants.STRING);
        // Boolean.parseBoolean returns true only for "true", ignoring case. So "TRUE" gives true,
        // while "yes" or a missing element gives false.
        boolean proxy = Boolean.parseBoolean(xpath.evaluate("/manifest/run/proxy/text()", doc));
        return new AppManifest.Run(javaArgs, appArgs, readJre(doc, fha), proxy);
    }

    private static AppManifest.Jre readJre(Document doc, FileHashAlgorithm fha) throws XPathExpressionException, URISyntaxException {
        XPath xpath = XPathFactory.newInstance().newXPath();

        String version = (String) xpath.evaluate("/manifest/run/jre/version/text()", doc, XPathConstants.STRING);
        String fileHash = (String) xpath.evaluate("/manifest/run/jre/zip-hash/text()", doc, XPathConstants.STRING);

        String sizeStr = (String) xpath.evaluate("/manifest/run/jre/zip-size/text()", doc, XPathConstants.STRING);
        // A missing zip-size reads as 0. Any other text must be a valid long, or
        // NumberFormatException is thrown.
        long size = sizeStr.isEmpty() ? 0 : Long.parseLong(sizeStr);

        List<URI> urls = new ArrayList<>();
        // URLs are collected in document order, one per zip-url element.
        NodeList nl = (NodeList) xpath.evaluate("/manifest/run/jre/zip-url", doc, XPathConstants.NODESET);
        for (int i = 0; i < nl.getLength(); i++) {
            Element url = (Element) nl.item(i);
            urls.add(new URI(url.getTextContent()));
        }
        return new AppManifest.Jre(version, new FileHash(fha, fileHash), size, urls);
    }

    /**
     * Builds one Resource per resource element, in document order. Unlike the JRE zip-size, a
     * missing resource size has no fallback: Long.parseLong("") throws NumberFormatException. The
     * path text is the forward-slash form that writeResources stores, and Paths.get turns it into
     * a platform Path.
     */
    static List<AppManifest.Resource> readResources(Document doc, FileHashAlgorithm fha, ContentHashAlgorithm cha) throws XPathExpressionException, URISyntaxException {
        List<AppManifest.Resource> result = new ArrayList<>();

        XPath xpath = XPathFactory.newInstance().newXPath();
        NodeList nl = (NodeList) xpath.evaluate("/manifest/resources/resource", doc, XPathConstants.NODESET);
        for (int i = 0; i < nl.getLength(); i++) {
            Element resourceElement = (Element) nl.item(i);
            String fileHash = (String) xpath.evaluate("file-hash/text()", resourceElement, XPathConstants.STRING);
            Path path = Paths.get((String) xpath.evaluate("path/text()", resourceElement, XPathConstants.STRING));
            long size = Long.parseLong((String) xpath.evaluate("size/text()", resourceElement, XPathConstants.STRING));
            List<URI> urls = new ArrayList<>();
            NodeList nl2 = (NodeList) xpath.evaluate("url/text()", resourceElement, XPathConstants.NODESET);
            for (int n = 0; n < nl2.getLength(); n++) {
                urls.add(new URI(nl2.item(n).getTextContent()));
            }
            // Only the presence of a content-hash element chooses a jar resource. An empty
            // content-hash element still yields createJarResource, with an empty hash string.
            boolean hasContentHash = (Boolean) xpath.evaluate("count(content-hash) > 0", resourceElement, XPathConstants.BOOLEAN);
            if (hasContentHash) {
                String contentHash = (String) xpath.evaluate("content-hash/text()", resourceElement, XPathConstants.STRING);
                result.add(AppManifest.Resource.createJarResource(new FileHash(fha, fileHash), new ContentHash(cha, contentHash), size, urls, path));
            } else {
                result.add(AppManifest.Resource.createFileResource(new FileHash(fha, fileHash), size, urls, path));
            }
        }
        return result;
    }

    /**
     * Stores the algorithm as a root attribute. The root element must already be attached to the
     * document.
     */
    static void writeFileHashAlgorithm(Document doc, FileHashAlgorithm algo) {
        doc.getDocumentElement().setAttribute("file-hash-algorithm", algo.getAlgorithm());
    }

    static void writeContentHashAlgorithm(Document doc, ContentHashAlgorithm algo) {
        doc.getDocumentElement().setAttribute("content-hash-algorithm", algo.getAlgorithm());
    }

    /**
     * Element names mirror the XPath paths in readRelease and readReleaseNotes. The released value
     * uses the same ISO_ZONED_DATE_TIME formatter that readRelease parses with, so it reads back
     * as an equal ZonedDateTime.
     */
    static Element writeRelease(AppManifest.Release release, Document doc) {
        Element releaseElement = doc.createElement("release");

        Element productElement = doc.createElement("product");
        productElement.setTextContent(release.getProduct());
        releaseElement.appendChild(productElement);

        Element versionElement = doc.createElement("version");
        versionElement.setTextContent(release.getVersion());
        releaseElement.appendChild(versionElement);

        Element titleElement = doc.createElement("title");
        titleElement.setTextContent(release.getTitle());
        releaseElement.appendChild(titleElement);

        Element releasedElement = doc.createElement("released");
        releasedElement.setTextContent(release.getReleased().format(DateTimeFormatter.ISO_ZONED_DATE_TIME));
        releaseElement.appendChild(releasedElement);

        for (AppManifest.ReleaseNotes releaseNotes : release.getReleaseNotes()) {
            Element releaseNotesElement = doc.createElement("release-notes");
            // Only the language part of the locale is kept. A locale sv_SE is written as "sv" and
            // reads back as a Locale with no country.
            releaseNotesElement.setAttribute("lang", releaseNotes.getLocale().getLanguage());

            Element descriptionElement = doc.createElement("description");
            descriptionElement.setTextContent(releaseNotes.getDescription());
            releaseNotesElement.appendChild(descriptionElement);

            Element urlElement = doc.createElement("url");
            urlElement.setTextContent(releaseNotes.getURI().toString());
            releaseNotesElement.appendChild(urlElement);

            releaseElement.appendChild(releaseNotesElement);
        }

        for (String icon : release.getIcons()) {
            Element iconElement = doc.createElement("icon");
            iconElement.setTextContent(icon);
            releaseElement.appendChild(iconElement);
        }

        return releaseElement;
    }

    /**
     * Names here must match the paths in readRun and readJre: vm-options, arguments and proxy
     * under run, and version, zip-hash, zip-size and zip-url under run/jre.
     */
    static Element writeRun(AppManifest.Run run, Document doc) {
        Element runElement = doc.createElement("run");

        Element javaArgsElement = doc.createElement("vm-options");
        javaArgsElement.setTextContent(run.getVMOptions());
        runElement.appendChild(javaArgsElement);

        Element appArgsElement = doc.createElement("arguments");
        appArgsElement.setTextContent(run.getArguments());
        runElement.appendChild(appArgsElement);

        Element proxyElement = doc.createElement("proxy");
        proxyElement.setTextContent(Boolean.toString(run.isProxy()));
        runElement.appendChild(proxyElement);

        Element jreElement = doc.createElement("jre");

        Element versionElement = doc.createElement("version");
        versionElement.setTextContent(run.getJre().getVersion());
        jreElement.appendChild(versionElement);

        Element fileHashElement = doc.createElement("zip-hash");
        fileHashElement.setTextContent(run.getJre().getZipFileHash().getHash());
        jreElement.appendChild(fileHashElement);

        Element sizeElement = doc.createElement("zip-size");
        // The size is always written, even when it is 0, so readJre's empty-string fallback is not
        // needed for output from this method.
        sizeElement.setTextContent(Long.toString(run.getJre().getZipFileSize()));
        jreElement.appendChild(sizeElement);

        for (URI uri : run.getJre().getZipFileURIs()) {
            Element urlElement = doc.createElement("zip-url");
            urlElement.setTextContent(uri.toString());
            jreElement.appendChild(urlElement);
        }

        runElement.appendChild(jreElement);
        return runElement;
    }

    /**
     * The content-hash element is written only when the resource has a content hash. Its presence
     * is the marker that readResources uses to choose between a jar resource and a file resource.
     */
    static Element writeResources(List<AppManifest.Resource> resources, Document doc) {
        Element resourcesElement = doc.createElement("resources");

        for (AppManifest.Resource resource : resources) {

            Element resourceElement = doc.createElement("resource");
            Element fileHashElement = doc.createElement("file-hash");
            fileHashElement.setTextContent(resource.getFileHash().getHash());
            resourceElement.appendChild(fileHashElement);

            resource.getContentHash().ifPresent(contentHash -> {
                Element contentElement = doc.createElement("content-hash");
                contentElement.setTextContent(contentHash.getHash());
                resourceElement.appendChild(contentElement);
            });
            Element sizeElement = doc.createElement("size");
            sizeElement.setTextContent(Long.toString(resource.getFileSize()));
            resourceElement.appendChild(sizeElement);

            Element pathElement = doc.createElement("path");
            // Backslashes become forward slashes, so a path built on Windows as lib\a.jar is
            // stored as lib/a.jar. Paths.get accepts that form on both Windows and Unix-like
            // systems.
            String path = resource.getRelativePath().toString().replace("\\", "/");

            pathElement.setTextContent(path);
            resourceElement.appendChild(pathElement);

            // Each URI becomes its own url element, and readResources collects them back in the
            // same order.
            for (URI uri : resource.getURIs()) {
                Element urlElement = doc.createElement("url");
                urlElement.setTextContent(uri.toString());
                resourceElement.appendChild(urlElement);
            }
            resourcesElement.appendChild(resourceElement);
        }
        return resourcesElement;
    }
}
