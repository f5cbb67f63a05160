package se.pelrabex.mt.imp;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;

/**
 * Read old category types and create the XML data for import in the new
 * checklist.
 */
public class CategoryFieldConverter {

    /**
     * the entry name of the description type.
     */
    public final static String ENTRY_NAME
            = "/description-types/bd896b28-e40f-48bb-af24-5228c9fc6a1c.xml";

    /**
     * old categories.
     */
    private class OldCategory {

        /**
         * the UUID
         */
        private final String uuid;

        /**
         * the timestamp of last modification
         */
        private final long lastModified;

        /**
         * the history.
         */
        private final String history;

        /**
         * the category titles.
         */
        private final Map<String, String> titles = new HashMap<>();

        /**
         * the "key" title of the category.
         */
        private String key;

        /**
         * Create a new old Category
         * @param input the input stream.
         * @throws Exception a parse exception
         */
        public OldCategory(InputStream input) throws Exception {
            // External entities and external DTD loading are switched off before parsing, so the
            // parser reads only the entry's own content.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = dbf.newDocumentBuilder().parse(input);
            Element e = doc.getDocumentElement();
            this.uuid = e.getAttribute("uuid");
            // A missing or non-numeric last-modified attribute throws NumberFormatException here;
            // createCategory then logs the error and drops the category.
            lastModified = Long.parseLong(e.getAttribute("last-modified"));
            // Only the first history and language-data elements are read; if either one is
            // missing, item(0) returns null and the constructor fails, which createCategory logs.
            Element h = (Element) (e.getElementsByTagName("history").item(0));
            history = h.getTextContent();
            Element lang
                    = (Element) (e.getElementsByTagName("language-data").
                            item(0));
            NodeList nl = lang.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                // Skips text and other non-element children, such as whitespace between the
                // titles.
                if (!(nl.item(i) instanceof Element)) {
                    continue;
                }
                Element t = (Element) nl.item(i);
                String uuid = t.getAttribute("language");
                String title = t.getTextContent();
                titles.put(uuid, title);
                // The first title becomes the key, and a title in the archive's default language
                // replaces it; for example English then Swedish titles with Swedish as the default
                // give the Swedish title as key. With no default language, orElse(null) makes
                // equals false, so the first title stays.
                if (key == null || uuid.equals(
                        archive.getDefaultLanguage().
                                map(MTLanguageHeader::getUUID).
                                orElse(null))) {
                    key = title;
                }
            }
        }

        /**
         * Get the uuid field.
         * @return the uuid.
         */
        public String getUuid() {
            return uuid;
        }

        /**
         * Get the lastModified field.
         * @return the lastModified.
         */
        public long getLastModified() {
            return lastModified;
        }

        /**
         * Get the history field.
         * @return the history.
         */
        public String getHistory() {
            return history;
        }

        /**
         * Get the key field.
         * @return the key
         */
        public String getKey() {
            return key;
        }

        /**
         * Get the titles field.
         * @return the titles.
         */
        public Map<String, String> getTitles() {
            return titles;
        }

    }

    /**
     * the import archive
     */
    private final ImportArchive archive;

    /**
     * the key mapping.
     */
    private Map<String, String> keyMap = new HashMap<>();

    /**
     * the field data.
     */
    private String fieldData;

    /**
     * Create the converter.
     * @param archive the archive
     */
    public CategoryFieldConverter(ImportArchive archive) {
        this.archive = archive;
    }

    /**
     * Read the old categories and create the field data and key mapping.
     */
    public void readOldCategories() {
        // Parses the entries under categories/ that end in .xml; an entry that fails to parse
        // comes back null from createCategory and is dropped.
        final List<OldCategory> old = archive.getZipFile().stream().filter(
                e -> e.getName().startsWith("categories/")
                && e.getName().endsWith(".xml"))
                .map(this::createCategory)
                .filter(s -> s != null)
                .collect(Collectors.toList());
        fieldData = createCategoryType(old);
        // Collectors.toMap throws IllegalStateException if two categories share a UUID.
        keyMap = old.stream().collect(Collectors.toMap(
                s -> s.getUuid(),
                s -> s.getKey()));
    }

    /**
     * Get the keyMap field.
     * @return the keyMap.
     */
    public Map<String, String> getKeyMap() {
        return keyMap;
    }

    /**
     * Get the fieldData field.
     * @return the fieldData.
     */
    public String getFieldData() {
        return fieldData;
    }

    /**
     * Logs any parse failure at SEVERE and returns null instead of throwing, so one bad entry does
     * not stop the stream in readOldCategories.
     */
    private OldCategory createCategory(ZipEntry entry) {
        try {
            return new OldCategory(archive.getZipFile().getInputStream(entry));
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Builds the description type as a plain string; its uuid attribute carries the same value
     * that names the file in ENTRY_NAME.
     */
    private String createCategoryType(List<OldCategory> old) {

        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        // last-modified is taken from the newest category, or is the current time when there are
        // no categories.
        sb.append("<mt-description-type "
                + "xmlns=\"http://www.modeler.example/ns/mt-export\" "
                + "\n                     uuid=\"bd896b28-e40f-48bb-af24-5228c9fc6a1c\" "
                + "\n                     last-modified=\"").append(latest(old).map(
                        OldCategory::getLastModified).
                orElse(new Date().getTime())).append("\" "
                + "\n                     input-type=\"se.pelrabex.checklist.editor\" "
                + "\n                     data-type=\"se.pelrabex.checklist.attribute\" "
                + "\n                     icon=\"icon:t16/pin2.png\" "
                + "\n                     ignore-changes=\"false\">"
        );
        // The newest category's history is escaped as element content; with no categories the
        // element is empty.
        sb.append("<history>").append(escapeXml(latest(old).map(OldCategory::getHistory)
                .orElse(""))).append("</history>");
        sb.append("<language-data>");

        // Every import language gets the fixed title Category.
        archive.getImportLanguages().forEach(lang -> {
            sb.append("<title language=\"").append(lang.getUUID()).append("\">");
            sb.append("Category");
            sb.append("</title>");
        });

        // A summary element is written for each language, always empty.
        archive.getImportLanguages().forEach(lang -> {
            sb.append("<summary language=\"").append(lang.getUUID()).
                    append("\">");
            // no summary
            sb.append("</summary>");
        });
        // Each language gets its own refinement because the option values use that language's
        // titles.
        archive.getImportLanguages().forEach(lang -> {
            sb.append("<refinement language=\"").append(lang.getUUID()).
                    append("\">");
            sb.append(createRefinement(old, lang));
            sb.append("</refinement>");
        });

        sb.append("</language-data>");
        // The connected-to list is a fixed set of type names, the same for every import.
        sb.append(
                "<connected-to>\n" +
"        <connected-type>INFO_AREA</connected-type>\n" +
"        <connected-type>APPLICATION</connected-type>\n" +
"        <connected-type>MESSAGE</connected-type>\n" +
"        <connected-type>TIME</connected-type>\n" +
"        <connected-type>BUSINESS_OBJECT</connected-type>\n" +
"        <connected-type>APPLICATION_INTERACTION</connected-type>\n" +
"        <connected-type>TARGET</connected-type>\n" +
"        <connected-type>WEB_COMPONENT</connected-type>\n" +
"        <connected-type>APPLICATION_INTERFACE</connected-type>\n" +
"        <connected-type>ACTIVITY</connected-type>\n" +
"        <connected-type>INFO_ENTITY</connected-type>\n" +
"        <connected-type>PROBLEM</connected-type>\n" +
"        <connected-type>REQUIREMENT</connected-type>\n" +
"        <connected-type>BPMN_GROUP</connected-type>\n" +
"        <connected-type>TEXT</connected-type>\n" +
"        <connected-type>INFO_FRAME</connected-type>\n" +
"        <connected-type>PROCESS</connected-type>\n" +
"        <connected-type>NOTE</connected-type>\n" +
"        <connected-type>PROJECT</connected-type>\n" +
"        <connected-type>TOOL</connected-type>\n" +
"        <connected-type>APPLICATION_COLLABORATION</connected-type>\n" +
"        <connected-type>CORE_DOCUMENT</connected-type>\n" +
"        <connected-type>LOCATION</connected-type>\n" +
"        <connected-type>INTERESTED_PARTY</connected-type>\n" +
"        <connected-type>ROLE</connected-type>\n" +
"        <connected-type>APPLICATION_COMPONENT</connected-type>\n" +
"        <connected-type>ORGANISATION</connected-type>\n" +
"        <connected-type>WEAKNESS</connected-type>\n" +
"        <connected-type>FORUM</connected-type>\n" +
"        <connected-type>APPLICATION_SERVICE</connected-type>\n" +
"        <connected-type>INFO_GROUP</connected-type>\n" +
"        <connected-type>JOIN</connected-type>\n" +
"        <connected-type>STRENGTH</connected-type>\n" +
"        <connected-type>ARCHIVE</connected-type>\n" +
"        <connected-type>INDIVIDUAL</connected-type>\n" +
"        <connected-type>INDICATOR</connected-type>\n" +
"        <connected-type>RISK</connected-type>\n" +
"        <connected-type>POSSIBILITY</connected-type>\n" +
"        <connected-type>POSITION</connected-type>\n" +
"        <connected-type>DECISION</connected-type>\n" +
"        <connected-type>APPLICATION_FUNCTION</connected-type>\n" +
"        <connected-type>MODEL</connected-type>\n" +
"    </connected-to>\n" +
"</mt-description-type>");
        return sb.toString();

    }

    /**
     * Sorts by lastModified in descending order and takes the first, so of times 100, 300 and 200
     * the category with 300 wins; an empty list gives an empty Optional.
     */
    private Optional<OldCategory> latest(List<OldCategory> old) {
        return old.stream().sorted((a, b) -> -Long.compare(a.getLastModified(),
                b.getLastModified()
        )).findFirst();
    }

    /**
     * Writes the embedded document's markup already as &lt; and &gt; entities so it survives as
     * text inside the refinement element; options follow the order of the list.
     */
    private String createRefinement(List<OldCategory> old,
            MTLanguage language) {
        StringBuilder sb = new StringBuilder();

        sb.append(
                "&lt;?xml version=\"1.0\" encoding=\"UTF-8\"?&gt;"
                + "&lt;se.pelrabex.checklist.refinement&gt;");

        old.forEach(category -> {
            String key
                    = category.getKey();
            // A category with no title in this language gets an empty value column, while its key
            // column stays the same.
            String title = category.getTitles().getOrDefault(language.getUUID(), "");
            // the refinement is XML embedded as text, so values are escaped twice
            sb.append("&lt;option&gt;&lt;key-column&gt;").append(escapeXml(escapeXml(key))).append(
                    "&lt;/key-column&gt;");
            // For example the title A&B becomes A&amp;amp;B; parsing the outer document gives
            // A&amp;B, and parsing the embedded document gives back A&B.
            sb.append("&lt;value-column&gt;").append(escapeXml(escapeXml(title))).append(
                    "&lt;/value-column&gt;");
            sb.append("&lt;/option&gt;");
        });
        sb.append("&lt;/se.pelrabex.checklist.refinement&gt;");
        return sb.toString();

    }

    /**
     * Escape text for use as XML content.
     * @param text the text, may be null.
     * @return the escaped text, or null.
     */
    private static String escapeXml(String text) {
        // Null passes through unchanged.
        if (text == null) {
            return null;
        }
        // The ampersand is replaced first so that the entities added by the later replacements are
        // not escaped again; for example <a> becomes &lt;a&gt;, not &amp;lt;a&amp;gt;.
        return text.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

}
