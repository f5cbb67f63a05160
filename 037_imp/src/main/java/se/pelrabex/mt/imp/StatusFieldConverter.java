/*
 * Builds one option-type description document out of the separate status files in an import
 * archive, plus a map from each status UUID to the option key that stands for it. readOldStatuses
 * parses every archive entry under "statuses/" into an OldStatus, then builds the XML text and the
 * key map from that one list. getFieldData and getKeyMap only return what the last readOldStatuses
 * call stored, so it must run first: before that, fieldData is null and keyMap is empty. In the
 * generated document, every import language gets a title, a summary and a refinement that lists
 * all statuses as key/value options.
 */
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

public class StatusFieldConverter {
  
  /**
   * The file name in this entry path is the same UUID that createStatusType writes into the root
   * element's uuid attribute.
   */
  public static final String ENTRY_NAME = "/description-types/24f0233a-a965-4fb9-8966-e2606eedb181.xml";
  
  private final ImportArchive archive;
  private Map<String, String> keyMap = new HashMap<>();
  private String fieldData;
  
  public StatusFieldConverter(ImportArchive archive) {
    this.archive = archive;
  }
  
  public void readOldStatuses() {
    // An entry that fails to parse comes back from createStatus as null and is dropped here, so
    // one bad file leaves out only its own status.
    List<OldStatus> old = archive.getZipFile().stream()
      .filter(e -> e.getName().startsWith("statuses/") && e.getName().endsWith(".xml"))
      .map(this::createStatus)
      .filter(s -> s != null)
      .collect(Collectors.toList());
    fieldData = createStatusType(old);
    // Collectors.toMap throws IllegalStateException if two status files carry the same uuid
    // attribute.
    keyMap = old.stream().collect(Collectors.toMap(s -> s.getUuid(), s -> s.getKey()));
  }
  
  public Map<String, String> getKeyMap() {
    return keyMap;
  }
  
  public String getFieldData() {
    return fieldData;
  }
  
  /**
   * Any exception, whether in reading or in parsing, is logged at SEVERE and turned into a null
   * result that readOldStatuses filters out.
   */
  private OldStatus createStatus(ZipEntry entry) {
    try {
      return new OldStatus(archive.getZipFile().getInputStream(entry));
    } catch (Exception ex) {
      Logger.getLogger(getClass().getName())
        .log(Level.SEVERE, null, ex);
    }
    return null;
  }
  
  private String createStatusType(List<OldStatus> old) {
    StringBuilder sb = new StringBuilder();
    sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    // last-modified is taken from the newest status; for statuses stamped 100 and 250 it becomes
    // 250, and with no statuses the current time is used instead.
    sb.append("<mt-description-type xmlns=\"http://www.2c8.com/ns/mt-export\" \n"
        + "                     uuid=\"24f0233a-a965-4fb9-8966-e2606eedb181\" \n"
        + "                     last-modified=\"").
        append(latest(old).map(OldStatus::getLastModified).orElse(new Date().getTime())).append("\" \n"
        + "                     input-type=\"se.pelrabex.option.editor\" \n"
        + "                     data-type=\"se.pelrabex.option.attribute\" \n"
        + "                     icon=\"icon:t16/pin.png\" \n"
        + "                     ignore-changes=\"false\">");
    // The history text comes from the same newest status, escaped for element content, and is
    // empty when there are no statuses.
    sb.append("<history>").
        append(escape(latest(old).map(OldStatus::getHistory).orElse(""))).
        append("</history>");
    sb.append("<language-data>");
    // There are three separate passes over the import languages, so every title comes before any
    // summary and every summary before any refinement.
    archive.getImportLanguages().forEach(lang -> {
      sb.append("<title language=\"").
          append(lang.getUUID()).
          append("\">Status</title>");
    });
    archive.getImportLanguages().forEach(lang -> {
      sb.append("<summary language=\"").
          append(lang.getUUID()).
          append("\"></summary>");
    });
    archive.getImportLanguages().forEach(lang -> {
      sb.append("<refinement language=\"").
          append(lang.getUUID()).
          append("\">").
          append(createRefinement(old, lang)).
          append("</refinement>");
    });
    sb.append("</language-data>");
    // The type is attached to this fixed set of connected types, whatever statuses were found.
    sb.append("<connected-to>\n"
        + "        <connected-type>INFO_AREA</connected-type>\n"
        + "        <connected-type>APPLICATION</connected-type>\n"
        + "        <connected-type>MESSAGE</connected-type>\n"
        + "        <connected-type>TIME</connected-type>\n"
        + "        <connected-type>BUSINESS_OBJECT</connected-type>\n"
        + "        <connected-type>APPLICATION_INTERACTION</connected-type>\n"
        + "        <connected-type>TARGET</connected-type>\n"
        + "        <connected-type>WEB_COMPONENT</connected-type>\n"
        + "        <connected-type>APPLICATION_INTERFACE</connected-type>\n"
        + "        <connected-type>ACTIVITY</connected-type>\n"
        + "        <connected-type>INFO_ENTITY</connected-type>\n"
        + "        <connected-type>PROBLEM</connected-type>\n"
        + "        <connected-type>REQUIREMENT</connected-type>\n"
        + "        <connected-type>BPMN_GROUP</connected-type>\n"
        + "        <connected-type>TEXT</connected-type>\n"
        + "        <connected-type>INFO_FRAME</connected-type>\n"
        + "        <connected-type>PROCESS</connected-type>\n"
        + "        <connected-type>NOTE</connected-type>\n"
        + "        <connected-type>PROJECT</connected-type>\n"
        + "        <connected-type>TOOL</connected-type>\n"
        + "        <connected-type>APPLICATION_COLLABORATION</connected-type>\n"
        + "        <connected-type>CORE_DOCUMENT</connected-type>\n"
        + "        <connected-type>LOCATION</connected-type>\n"
        + "        <connected-type>INTERESTED_PARTY</connected-type>\n"
        + "        <connected-type>ROLE</connected-type>\n"
        + "        <connected-type>APPLICATION_COMPONENT</connected-type>\n"
        + "        <connected-type>ORGANISATION</connected-type>\n"
        + "        <connected-type>WEAKNESS</connected-type>\n"
        + "        <connected-type>FORUM</connected-type>\n"
        + "        <connected-type>APPLICATION_SERVICE</connected-type>\n"
        + "        <connected-type>INFO_GROUP</connected-type>\n"
        + "        <connected-type>JOIN</connected-type>\n"
        + "        <connected-type>STRENGTH</connected-type>\n"
        + "        <connected-type>ARCHIVE</connected-type>\n"
        + "        <connected-type>INDIVIDUAL</connected-type>\n"
        + "        <connected-type>INDICATOR</connected-type>\n"
        + "        <connected-type>RISK</connected-type>\n"
        + "        <connected-type>POSSIBILITY</connected-type>\n"
        + "        <connected-type>POSITION</connected-type>\n"
        + "        <connected-type>DECISION</connected-type>\n"
        + "        <connected-type>APPLICATION_FUNCTION</connected-type>\n"
        + "        <connected-type>MODEL</connected-type>\n"
        + "    </connected-to>\n"
        + "</mt-description-type>");
    return sb.toString();
  }
  
  /**
   * The ampersand is replaced first so that entities made by the later replacements are not
   * escaped again; "a<b&c" becomes "a&lt;b&amp;c". Null is passed through unchanged.
   */
  private static String escape(String s) {
    return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
  
  /**
   * Sorting in descending order of lastModified makes findFirst return the newest status; an empty
   * list gives Optional.empty().
   */
  private Optional<OldStatus> latest(List<OldStatus> old) {
    return old.stream().sorted((a, b) -> -Long.compare(a.getLastModified(), b.getLastModified()))
        .findFirst();
  }
  
  private String createRefinement(List<OldStatus> old, MTLanguage language) {
    StringBuilder sb = new StringBuilder();
    // The refinement is an XML document stored as text inside the outer XML, so its markup is
    // written already escaped. Key and title are escaped twice, for the refinement and the outer XML.
    sb.append("&lt;?xml version=\"1.0\" encoding=\"UTF-8\"?&gt;&lt;se.pelrabex.option.refinement&gt;");
    // Every status becomes one option, in list order; a status with no title in this language gets
    // an empty value column.
    old.forEach(status -> {
      String key = status.getKey();
      String title = status.getTitles().getOrDefault(language.getUUID(), "");
      // For example, key "A&B" becomes "A&amp;amp;B" here, and the outer parser turns it back into
      // "A&amp;B" inside the refinement text.
      sb.append("&lt;option&gt;&lt;key-column&gt;").
          append(escape(escape(key))).append("&lt;/key-column&gt;&lt;value-column&gt;").
          append(escape(escape(title))).append("&lt;/value-column&gt;" + "&lt;/option&gt;");
    });
    sb.append("&lt;/se.pelrabex.option.refinement&gt;");
    return sb.toString();
  }
  
  /**
   * Holds one parsed status file: its uuid, timestamp, history text, its titles by language UUID,
   * and the title chosen as its key.
   */
  private class OldStatus {
    
    private final String uuid;
    private final long lastModified;
    private final String history;
    private final Map<String, String> titles = new HashMap<>();
    private String key;
    
    /**
     * The root element must have a numeric last-modified attribute and must contain history and
     * language-data elements; without them, parseLong or a null item(0) throws, and createStatus
     * logs that and drops the file.
     */
    public OldStatus(InputStream input) throws Exception {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // do not resolve external entities of the imported files
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      Document doc = factory.newDocumentBuilder().parse(input);
      Element e = doc.getDocumentElement();
      uuid = e.getAttribute("uuid");
      lastModified = Long.parseLong(e.getAttribute("last-modified"));
      Element h = (Element) e.getElementsByTagName("history").item(0);
      history = h.getTextContent();
      Element lang = (Element) e.getElementsByTagName("language-data").item(0);
      NodeList nl = lang.getChildNodes();
      for (int i = 0; i < nl.getLength(); i++) {
        // Only element children of language-data are read; whitespace or other nodes between
        // titles are skipped.
        if (!(nl.item(i) instanceof Element)) {
          continue;
        }
        Element t = (Element) nl.item(i);
        String uuid = t.getAttribute("language");
        String title = t.getTextContent();
        titles.put(uuid, title);
        // The first title becomes the key, and it is replaced by the title in the archive's
        // default language when there is one; with titles en then sv and sv as the default, the
        // key is the sv title.
        if (key == null || uuid.equals(
            archive.getDefaultLanguage().map(MTLanguageHeader::getUUID).orElse(null))) {
          key = title;
        }
      }
    }
    
    public String getUuid() {
      return uuid;
    }
    
    public long getLastModified() {
      return lastModified;
    }
    
    public String getHistory() {
      return history;
    }
    
    public String getKey() {
      return key;
    }
    
    public Map<String, String> getTitles() {
      return titles;
    }
    
  }
  
}
