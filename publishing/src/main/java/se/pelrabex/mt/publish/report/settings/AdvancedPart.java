package se.pelrabex.mt.publish.report.settings;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Advanced report settings: the file name of the generated document. An empty name gives the
 * profile title followed by the time of publishing.
 */
public class AdvancedPart implements SettingsPart {

    private static final String KEY_FILE_NAME = "file-name";
    private String fileName = "";

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName != null ? fileName : "";
    }

    @Override
    public void load(Document doc, Document defaultProfile) {
        // Defaults first, so entries in the document override them.
        load(defaultProfile);
        load(doc);
    }

    private void load(Document doc) {
        NodeList nl = doc.getElementsByTagName("advanced");
        if (nl.getLength() > 0) {
            NodeList entries = ((Element) nl.item(0)).getElementsByTagName("simple-entry");
            for (int i = 0; i < entries.getLength(); i++) {
                Element entry = (Element) entries.item(i);
                if (KEY_FILE_NAME.equals(entry.getAttribute("key"))) {
                    fileName = entry.getTextContent();
                }
            }
        }
    }

    @Override
    public void save(Document doc) {
        Element advanced = doc.createElement("advanced");
        Element entry = doc.createElement("simple-entry");
        entry.setAttribute("key", KEY_FILE_NAME);
        entry.setTextContent(fileName);
        advanced.appendChild(entry);
        doc.getDocumentElement().appendChild(advanced);
    }
}
