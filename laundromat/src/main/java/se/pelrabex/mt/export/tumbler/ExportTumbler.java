package se.pelrabex.mt.export.tumbler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.XMLConstants;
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
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Cleans a .bmt export (a zip of one XML file per entity, see the exporter) of its customer text
 * so that it can be handed on, for example to support, while it still imports with the same
 * models, symbols, layout and configuration:
 * <ul>
 * <li>titles of models, symbols, documents, lists, variables and timestamps, extension document
 * names and the rich-text (HTML) descriptions and document contents are tumbled: every letter and
 * digit is replaced by a random one of the same kind, while whitespace, punctuation, HTML markup
 * and entities stay, so lengths, layout and embedded image references are kept. Descriptions that
 * are not HTML hold field values (numbers, dates, option keys) and are kept;</li>
 * <li>users get pseudonyms ("user-1", "user-2", ...) that replace their user names everywhere,
 * also in the entry names, and their first and last names are tumbled;</li>
 * <li>control characters that are not allowed in XML are dropped from the rewritten entries, as
 * the importer does.</li>
 * </ul>
 * Configuration (types, languages, layers, categories, statuses, color schemes, publish profiles)
 * and all other entries are copied as they are.
 */
public class ExportTumbler {

    /** Folders whose entities hold customer text. */
    private static final Set<String> CONTENT_FOLDERS = Set.of(
            "models", "symbols", "documents", "lists", "variables", "timestamps");
    private static final String USERS_FOLDER = "users";

    /** Elements with plain text to tumble in the content folders. */
    private static final Set<String> TEXT_ELEMENTS = Set.of("title", "name");
    /** Elements whose text is tumbled when it is rich text (HTML). */
    private static final Set<String> RICH_TEXT_ELEMENTS = Set.of("text", "content");
    /** Elements holding a user name. */
    private static final Set<String> USER_ELEMENTS = Set.of("created-by", "last-modified-by");

    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";

    /** User name to pseudonym, shared by all entries of one export. */
    private final Map<String, String> pseudonyms = new HashMap<>();

    /**
     * Reads an export from the input and writes the cleaned export to the output. The output is
     * finished but not closed.
     */
    public void tumble(InputStream input, OutputStream output)
            throws IOException, ParserConfigurationException, SAXException, TransformerException {
        ZipInputStream zin = new ZipInputStream(input);
        ZipOutputStream zout = new ZipOutputStream(output);
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {
            if (entry.isDirectory()) {
                zout.putNextEntry(new ZipEntry(entry.getName()));
                zout.closeEntry();
                continue;
            }
            String name = entry.getName();
            byte[] content = zin.readAllBytes();
            String folder = folderOf(name);
            if (name.endsWith(".xml") && CONTENT_FOLDERS.contains(folder)) {
                Document doc = parse(content);
                tumbleContent(doc.getDocumentElement());
                content = serialize(doc);
            } else if (name.endsWith(".xml") && USERS_FOLDER.equals(folder)) {
                Document doc = parse(content);
                name = tumbleUser(doc.getDocumentElement(), name);
                content = serialize(doc);
            }
            zout.putNextEntry(new ZipEntry(name));
            zout.write(content);
            zout.closeEntry();
        }
        zout.finish();
        zout.flush();
    }

    private void tumbleContent(Element element) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element child = (Element) n;
                String name = localName(child);
                if (TEXT_ELEMENTS.contains(name) && isLeaf(child)) {
                    child.setTextContent(tumbleText(child.getTextContent(), false));
                } else if (RICH_TEXT_ELEMENTS.contains(name) && isLeaf(child)) {
                    String text = child.getTextContent();
                    if (text.trim().startsWith("<")) {
                        child.setTextContent(tumbleText(text, true));
                    }
                } else if (USER_ELEMENTS.contains(name) && isLeaf(child)) {
                    child.setTextContent(pseudonym(child.getTextContent().trim()));
                } else {
                    tumbleContent(child);
                }
            }
        }
    }

    /**
     * Replaces the user name attribute and the names of a user entity.
     *
     * @return the entry name with the pseudonym instead of the user name.
     */
    private String tumbleUser(Element user, String entryName) {
        String userName = user.getAttribute("user-name");
        if (userName.isEmpty()) {
            return entryName;
        }
        String pseudonym = pseudonym(userName);
        user.setAttribute("user-name", pseudonym);
        for (Node n = user.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element child = (Element) n;
                String name = localName(child);
                if (name.equals("first-name") || name.equals("last-name")) {
                    child.setTextContent(tumbleText(child.getTextContent(), false));
                }
            }
        }
        return USERS_FOLDER + "/" + pseudonym + ".xml";
    }

    private String pseudonym(String userName) {
        if (userName.isEmpty()) {
            return userName;
        }
        return pseudonyms.computeIfAbsent(userName, u -> "user-" + (pseudonyms.size() + 1));
    }

    /**
     * Replaces letters and digits by random ones of the same kind. With markup, HTML tags and
     * entities are kept.
     */
    static String tumbleText(String text, boolean markup) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        StringBuilder sb = new StringBuilder(text.length());
        boolean inTag = false;
        boolean inEntity = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (markup) {
                if (inTag) {
                    inTag = c != '>';
                    sb.append(c);
                    continue;
                }
                if (inEntity) {
                    inEntity = c != ';' && (Character.isLetterOrDigit(c) || c == '#');
                    sb.append(c);
                    continue;
                }
                if (c == '<') {
                    inTag = true;
                    sb.append(c);
                    continue;
                }
                if (c == '&') {
                    inEntity = true;
                    sb.append(c);
                    continue;
                }
            }
            if (Character.isUpperCase(c)) {
                sb.append(UPPER.charAt(random.nextInt(UPPER.length())));
            } else if (Character.isLowerCase(c)) {
                sb.append(LOWER.charAt(random.nextInt(LOWER.length())));
            } else if (Character.isDigit(c)) {
                sb.append((char) ('0' + random.nextInt(10)));
            } else if (Character.isLetter(c)) {
                sb.append(LOWER.charAt(random.nextInt(LOWER.length())));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isLeaf(Element element) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return false;
            }
        }
        return true;
    }

    private static String localName(Element element) {
        return element.getLocalName() != null ? element.getLocalName() : element.getTagName();
    }

    /**
     * "models/abc.xml" gives "models"; an entry in the archive root gives "".
     */
    private static String folderOf(String entryName) {
        int idx = entryName.indexOf('/');
        return idx < 0 ? "" : entryName.substring(0, idx);
    }

    private static Document parse(byte[] content) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // Uploaded files: no DOCTYPE and no external entities or schemas.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        return dbf.newDocumentBuilder().parse(new ValidXMLInputStream(new ByteArrayInputStream(content)));
    }

    private static byte[] serialize(Document doc) throws TransformerException {
        TransformerFactory tf = TransformerFactory.newInstance();
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer t = tf.newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        t.transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    /**
     * Skips the control bytes below 0x20 that XML does not allow; tab, LF and CR pass.
     */
    private static class ValidXMLInputStream extends FilterInputStream {

        ValidXMLInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b;
            do {
                b = super.read();
            } while (b >= 0 && b < 0x20 && b != 0x09 && b != 0x0A && b != 0x0D);
            return b;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            int n;
            do {
                n = super.read(buf, off, len);
                if (n <= 0) {
                    return n;
                }
                int w = off;
                for (int i = off; i < off + n; i++) {
                    byte b = buf[i];
                    if (b < 0 || b >= 0x20 || b == 0x09 || b == 0x0A || b == 0x0D) {
                        buf[w++] = b;
                    }
                }
                n = w - off;
            } while (n == 0);
            return n;
        }
    }
}
