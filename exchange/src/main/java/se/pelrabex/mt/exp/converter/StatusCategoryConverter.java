/*
 * Rewrites an unpacked export archive on disk so that statuses and categories become two
 * description-type fields. convert runs in a fixed order. Languages are read first, because they
 * decide each entry's key and which text elements are written later. Statuses and categories are
 * read next and mapped from UUID to key. Then models and symbols are rewritten, and the types that
 * used each field are collected. A field file is written only for a non-empty list, and the old
 * folders are deleted last. The languages list is the state shared by all these steps: it is
 * filled once and read by every later one.
 */
package se.pelrabex.mt.exp.converter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.pelrabex.mt.tools.file.FileUtil;

/**
 * Converts the statuses and categories of an unpacked export archive into fields: statuses
 * become an option field, categories a checklist field, each written as a description type.
 * The status and categories of every model and symbol become descriptions of those fields, and
 * the statuses and categories folders are removed.
 */
public class StatusCategoryConverter {

    /** UUID of the option field that replaces statuses. */
    static final String STATUS_TYPE_UUID = "24f0233a-a965-4fb9-8966-e2606eedb181";
    /** UUID of the checklist field that replaces categories. */
    static final String CATEGORY_TYPE_UUID = "bd896b28-e40f-48bb-af24-5228c9fc6a1c";

    /**
     * Root folder of the unpacked archive; every folder name used below is resolved against it.
     */
    private final Path dir;
    /** Archive language UUIDs, the default language first. */
    private final List<String> languages = new ArrayList<>();

    /**
     * @param dir the folder holding the unpacked archive
     */
    public StatusCategoryConverter(Path dir) {
        this.dir = dir;
    }

    /**
     * Convert the archive in place.
     * @throws Exception if an entry cannot be read or written
     */
    public void convert() throws Exception {
        // Must run first: readOldEntries takes the default language from index 0, and
        // addDescription and writeFieldType write one element per language.
        readLanguages();
        List<OldEntry> statuses = readOldEntries("statuses");
        List<OldEntry> categories = readOldEntries("categories");

        // Maps each old UUID to its key. On a duplicate UUID the merge function keeps the first
        // entry read, and LinkedHashMap keeps file-name order.
        Map<String, String> statusKeys = statuses.stream()
                .collect(Collectors.toMap(e -> e.uuid, e -> e.key, (a, b) -> a, LinkedHashMap::new));
        Map<String, String> categoryKeys = categories.stream()
                .collect(Collectors.toMap(e -> e.uuid, e -> e.key, (a, b) -> a, LinkedHashMap::new));

        // The types that used a status or category; the fields are connected to these.
        Set<String> statusTypes = new LinkedHashSet<>();
        Set<String> categoryTypes = new LinkedHashSet<>();
        // Models and symbols share the same key maps and type sets, so a type seen in either
        // folder ends up connected to the field.
        convertEntities("models", statusKeys, categoryKeys, statusTypes, categoryTypes);
        convertEntities("symbols", statusKeys, categoryKeys, statusTypes, categoryTypes);

        // With no statuses, or none that had a title, no field file is written; this also keeps
        // the entries.get(0) in writeFieldType from meeting an empty list.
        if (!statuses.isEmpty()) {
            writeFieldType(STATUS_TYPE_UUID, "se.pelrabex.option.editor", "se.pelrabex.option.attribute",
                    "icon:t16/pin.png", "Status", "se.pelrabex.option.refinement", statuses, statusTypes);
        }
        if (!categories.isEmpty()) {
            writeFieldType(CATEGORY_TYPE_UUID, "se.pelrabex.checklist.editor", "se.pelrabex.checklist.attribute",
                    "icon:t16/pin2.png", "Category", "se.pelrabex.checklist.refinement", categories, categoryTypes);
        }

        // The old folders are removed whether or not a field was written, since their contents are
        // already held in the OldEntry lists.
        FileUtil.deltree(dir.resolve("statuses").toFile());
        FileUtil.deltree(dir.resolve("categories").toFile());
    }

    /**
     * Language files are read in sorted file-name order, and a language whose default-language
     * text is true is moved to the front. If several are marked, the last one read ends up first.
     * If none is marked, the first file's language sits at index 0 and later steps treat it as the
     * default.
     */
    private void readLanguages() throws Exception {
        for (Path file : xmlFiles("languages")) {
            Element root = parse(file).getDocumentElement();
            String uuid = root.getAttribute("uuid");
            Element def = firstChild(root, "default-language");
            if (def != null && Boolean.parseBoolean(def.getTextContent().trim())) {
                languages.add(0, uuid);
            } else {
                languages.add(uuid);
            }
        }
    }

    /**
     * Reads the statuses or categories in the order of their file names. The key of each is its
     * title in the default language, or its first title when that language has none.
     */
    private List<OldEntry> readOldEntries(String folder) throws Exception {
        List<OldEntry> result = new ArrayList<>();
        for (Path file : xmlFiles(folder)) {
            Element root = parse(file).getDocumentElement();
            OldEntry entry = new OldEntry();
            entry.uuid = root.getAttribute("uuid");
            String lastModified = root.getAttribute("last-modified");
            // A missing last-modified attribute counts as 0, so writeFieldType picks any dated
            // entry over this one. Non-numeric text throws NumberFormatException and stops the
            // conversion.
            entry.lastModified = lastModified.isEmpty() ? 0 : Long.parseLong(lastModified);
            Element history = firstChild(root, "history");
            entry.history = history == null ? "" : history.getTextContent();
            Element languageData = firstChild(root, "language-data");
            if (languageData != null) {
                for (Element title : children(languageData, "title")) {
                    entry.titles.put(title.getAttribute("language"), title.getTextContent());
                }
            }
            // Without languages the lookup uses a null key, which finds no title because DOM
            // returns an empty string, never null, for a missing language attribute; the key then
            // falls back to the first title.
            String defaultLanguage = languages.isEmpty() ? null : languages.get(0);
            entry.key = entry.titles.get(defaultLanguage);
            // Example: titles {sv: Klar, en: Done} with default language en give the key Done;
            // without an en title the key is Klar, the first title read.
            if (entry.key == null && !entry.titles.isEmpty()) {
                entry.key = entry.titles.values().iterator().next();
            }
            // An entry with no titles gets no key and is dropped, so model and symbol references
            // to it are later removed without adding a description.
            if (entry.key != null) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Replaces the status and categories elements of each entity in the folder by descriptions
     * of the two fields. Statuses and categories that are not in the archive are dropped.
     */
    private void convertEntities(String folder, Map<String, String> statusKeys, Map<String, String> categoryKeys,
            Set<String> statusTypes, Set<String> categoryTypes) throws Exception {
        for (Path file : xmlFiles(folder)) {
            Document doc = parse(file);
            Element root = doc.getDocumentElement();
            // Models are connected as the fixed type MODEL; a symbol is connected as its own type
            // attribute, or as an empty string when that attribute is absent.
            String connectedType = "models".equals(folder) ? "MODEL" : root.getAttribute("type");
            boolean changed = false;

            // children returns a new list, so removing elements from root inside this loop does
            // not disturb the iteration.
            for (Element status : children(root, "status")) {
                // The element text is an old status UUID. An unknown UUID adds no description, but
                // the element is still removed and the file is rewritten.
                String key = statusKeys.get(status.getTextContent().trim());
                if (key != null) {
                    addDescription(root, STATUS_TYPE_UUID, key);
                    statusTypes.add(connectedType);
                }
                root.removeChild(status);
                changed = true;
            }
            for (Element categoriesElement : children(root, "categories")) {
                // The LinkedHashSet drops duplicate keys and keeps first-seen order, so categories
                // A, B, A give two keys.
                Set<String> keys = new LinkedHashSet<>();
                for (Element category : children(categoriesElement, "category")) {
                    String key = categoryKeys.get(category.getTextContent().trim());
                    if (key != null) {
                        keys.add(key);
                    }
                }
                if (!keys.isEmpty()) {
                    // The checklist value holds the keys between pipes, e.g. "|a|b|".
                    addDescription(root, CATEGORY_TYPE_UUID, keys.stream().collect(Collectors.joining("|", "|", "|")));
                    categoryTypes.add(connectedType);
                }
                root.removeChild(categoriesElement);
                changed = true;
            }

            // Files without status or categories elements are not rewritten.
            if (changed) {
                write(doc, file);
            }
        }
    }

    /**
     * Reuses the entity's first descriptions element, or appends a new one at the end of the root.
     * New elements take the root's namespace so they match the rest of the document. The same
     * value is written once for each archive language, default first; with no languages the
     * description gets no text element.
     */
    private void addDescription(Element root, String typeUUID, String value) {
        Document doc = root.getOwnerDocument();
        String ns = root.getNamespaceURI();
        Element descriptions = firstChild(root, "descriptions");
        if (descriptions == null) {
            descriptions = doc.createElementNS(ns, "descriptions");
            root.appendChild(descriptions);
        }
        Element description = doc.createElementNS(ns, "description");
        description.setAttribute("type", typeUUID);
        for (String language : languages) {
            Element text = doc.createElementNS(ns, "text");
            text.setAttribute("language", language);
            text.setTextContent(value);
            description.appendChild(text);
        }
        descriptions.appendChild(description);
    }

    /**
     * Writes the field in the layout of the description type writer, into the archive's
     * description-types folder.
     */
    private void writeFieldType(String uuid, String inputType, String dataType, String icon, String title,
            String refinementRoot, List<OldEntry> entries, Set<String> connectedTypes)
            throws Exception {
        // Needs a non-empty list, which convert guarantees. The field takes the timestamp and
        // history of the newest entry. On a tie the earlier entry in the list stays, because the
        // comparison is strict.
        OldEntry latest = entries.get(0);
        for (OldEntry entry : entries) {
            if (entry.lastModified > latest.lastModified) {
                latest = entry;
            }
        }
        Path folder = dir.resolve("description-types");
        // Creates the folder when the archive has no description types yet. A file already there
        // under the same UUID name is overwritten.
        Files.createDirectories(folder);
        try (OutputStream out = Files.newOutputStream(folder.resolve(uuid + ".xml"))) {
            XMLStreamWriter w = XMLOutputFactory.newFactory().createXMLStreamWriter(out, "utf-8");
            w.writeStartDocument("utf-8", "1.0");
            w.writeStartElement("mt-description-type");
            // The default namespace is taken from files already in the archive, so the new file
            // matches them.
            w.writeDefaultNamespace(namespace());
            w.writeAttribute("uuid", uuid);
            w.writeAttribute("last-modified", Long.toString(latest.lastModified));
            w.writeAttribute("input-type", inputType);
            w.writeAttribute("data-type", dataType);
            w.writeAttribute("icon", icon);
            w.writeAttribute("ignore-changes", "false");
            simpleElement(w, "history", latest.history, null);
            w.writeStartElement("language-data");
            // All titles come first, then all summaries, then all refinements, each repeated once
            // per language in the order of the languages list.
            for (String language : languages) {
                simpleElement(w, "title", title, language);
            }
            for (String language : languages) {
                simpleElement(w, "summary", "", language);
            }
            for (String language : languages) {
                simpleElement(w, "refinement", refinement(refinementRoot, entries, language), language);
            }
            w.writeEndElement();
            w.writeStartElement("connected-to");
            for (String type : connectedTypes) {
                simpleElement(w, "connected-type", type, null);
            }
            w.writeEndElement();
            w.writeEndElement();
            w.writeEndDocument();
            w.flush();
            w.close();
        }
    }

    /**
     * The refinement lists each entry with its key and its title in the language; it is an XML
     * document of its own, stored as text.
     */
    private static String refinement(String rootName, List<OldEntry> entries, String language) {
        // The result is embedded later as character data, and writeCharacters escapes it once more
        // as it is written. A title missing in the language falls back to the key. Example: key
        // Done with no sv title gives, for sv, an option with key-column Done and value-column
        // Done.
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><").append(rootName).append(">");
        for (OldEntry entry : entries) {
            String title = entry.titles.getOrDefault(language, entry.key);
            sb.append("<option><key-column>").append(escape(entry.key)).append("</key-column>");
            sb.append("<value-column>").append(escape(title)).append("</value-column></option>");
        }
        sb.append("</").append(rootName).append(">");
        return sb.toString();
    }

    /**
     * Ampersands are replaced first, so the entities produced by the later replacements are not
     * escaped twice; for example a<b becomes a&lt;b.
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * A null language writes the element without a language attribute, as is done for history and
     * connected-type.
     */
    private static void simpleElement(XMLStreamWriter w, String name, String value, String language)
            throws XMLStreamException {
        w.writeStartElement(name);
        if (language != null) {
            w.writeAttribute("language", language);
        }
        w.writeCharacters(value);
        w.writeEndElement();
    }

    /**
     * The namespace of the archive's own description types, or of its models when it has none.
     */
    private String namespace() throws Exception {
        // Folders are tried in the listed order, and files within each in sorted order; the first
        // root element that has a namespace decides. If none has one, the empty namespace is
        // returned.
        for (String folder : new String[] {"description-types", "models", "symbols", "languages"}) {
            for (Path file : xmlFiles(folder)) {
                String ns = parse(file).getDocumentElement().getNamespaceURI();
                if (ns != null) {
                    return ns;
                }
            }
        }
        return XMLConstants.NULL_NS_URI;
    }

    /**
     * A missing folder gives an empty list, so callers simply loop zero times. Only names ending
     * in .xml count, and they are sorted so that conversion order and the default-language choice
     * do not depend on the listing order.
     */
    private List<Path> xmlFiles(String folder) throws IOException {
        Path path = dir.resolve(folder);
        if (!Files.isDirectory(path)) {
            return new ArrayList<>();
        }
        // Files.list holds a directory handle open, so the stream is closed by try-with-resources.
        try (Stream<Path> files = Files.list(path)) {
            return files.filter(p -> p.getFileName().toString().endsWith(".xml")).sorted()
                    .collect(Collectors.toList());
        }
    }

    private static Document parse(Path file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness gives nodes a local name, which children matches on; a new factory
        // is built for each file.
        factory.setNamespaceAware(true);
        // do not resolve external entities of the archive's files
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(file.toFile());
    }

    /**
     * Overwrites the source file in place with the edited DOM, encoded as UTF-8.
     */
    private static void write(Document doc, Path file) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        File target = file.toFile();
        transformer.transform(new DOMSource(doc), new StreamResult(target));
    }

    private static Element firstChild(Element parent, String localName) {
        List<Element> list = children(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Only direct element children match: by local name, or by node name when a node has none. The
     * fresh list lets callers remove nodes while looping over it.
     */
    private static List<Element> children(Element parent, String localName) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && localName.equals(node.getLocalName() != null ? node.getLocalName() : node.getNodeName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /**
     * A status or category read from the archive.
     */
    private static class OldEntry {
        String uuid;
        long lastModified;
        String history;
        String key;
        /**
         * Maps language UUID to title in the order the title elements appear, so its first value
         * serves as the fallback key.
         */
        final Map<String, String> titles = new LinkedHashMap<>();
    }
}
