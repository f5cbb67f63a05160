package se.pelrabex.versionbumper.api.file;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.versionbumper.api.VersionUpdaterLogger;

/**
 * An XML file, edited as a DOM document. The XML declaration, the line endings and the final
 * newline of the file are kept when it is written.
 */
public class XMLFile extends UpdatedFile {

    private static final Pattern DECLARATION = Pattern.compile("^\\s*(<\\?xml[^>]*\\?>)");

    protected final VersionUpdaterLogger log;
    private final Document document;
    private final String declaration;
    private final boolean crlf;
    private final boolean finalNewline;
    private final String baseline;

    public XMLFile(Path path, VersionUpdaterLogger log) {
        this(path, read(path), log);
    }

    /**
     * @param path where the content would be written, or null for content that is only read.
     * @param content the XML bytes.
     */
    public XMLFile(Path path, byte[] content, VersionUpdaterLogger log) {
        super(path);
        this.log = log;
        String text = new String(content, StandardCharsets.UTF_8);
        Matcher m = DECLARATION.matcher(text);
        this.declaration = m.find() ? m.group(1) : null;
        this.crlf = text.contains("\r\n");
        this.finalNewline = text.endsWith("\n");
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            this.document = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(content));
        } catch (Exception ex) {
            throw new IllegalArgumentException("Failed to parse " + (path != null ? path : "XML content"), ex);
        }
        this.baseline = serialize();
    }

    private static byte[] read(Path path) {
        try {
            return Files.readAllBytes(path);
        } catch (IOException ex) {
            throw new UncheckedIOException("Failed to read " + path, ex);
        }
    }

    protected Document getDocument() {
        return document;
    }

    /**
     * Finds the first element that an XPath expression selects. A prefix in the expression stands
     * for the namespace the document binds it to, or else for the namespace of the root element,
     * so "/w:Wix/w:Product" also finds elements in a default namespace.
     *
     * @throws IllegalArgumentException if the expression is invalid or selects no element.
     */
    public Element getElement(String xpath) {
        XPath xp = XPathFactory.newInstance().newXPath();
        xp.setNamespaceContext(new DocumentNamespaceContext());
        Object node;
        try {
            node = xp.evaluate(xpath, document, XPathConstants.NODE);
        } catch (Exception ex) {
            throw new IllegalArgumentException("Invalid XPath " + xpath, ex);
        }
        if (node instanceof Element element) {
            return element;
        }
        throw new IllegalArgumentException(String.format("%s: no element %s", getPath(), xpath));
    }

    @Override
    public boolean isModified() {
        return !baseline.equals(serialize());
    }

    @Override
    public void write() throws IOException {
        StringBuilder out = new StringBuilder();
        if (declaration != null) {
            out.append(declaration).append('\n');
        }
        out.append(serialize());
        if (finalNewline && out.charAt(out.length() - 1) != '\n') {
            out.append('\n');
        }
        String text = out.toString();
        if (crlf) {
            text = text.replace("\r\n", "\n").replace("\n", "\r\n");
        }
        String encoding = document.getXmlEncoding();
        Charset charset = encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8;
        Files.writeString(getPath(), text, charset);
    }

    private String serialize() {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter writer = new StringWriter();
            t.transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (Exception ex) {
            throw new IllegalStateException("Failed to serialize " + getPath(), ex);
        }
    }

    private class DocumentNamespaceContext implements NamespaceContext {

        @Override
        public String getNamespaceURI(String prefix) {
            Element root = document.getDocumentElement();
            String uri = root.lookupNamespaceURI(prefix);
            if (uri == null && prefix != null && !prefix.isEmpty()) {
                uri = root.getNamespaceURI();
            }
            return uri != null ? uri : XMLConstants.NULL_NS_URI;
        }

        @Override
        public String getPrefix(String namespaceURI) {
            return document.getDocumentElement().lookupPrefix(namespaceURI);
        }

        @Override
        public Iterator<String> getPrefixes(String namespaceURI) {
            String prefix = getPrefix(namespaceURI);
            return prefix == null ? Collections.emptyIterator() : List.of(prefix).iterator();
        }
    }
}
