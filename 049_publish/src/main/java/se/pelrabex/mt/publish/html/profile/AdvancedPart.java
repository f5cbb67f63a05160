/*
 * Holds the advanced HTML publishing options and moves them between fields and an "advanced"
 * element made of simple-entry key/value children. The options are custom HTML text, two rename
 * flags and a mobile redirect value. Loading applies the default profile document first and the
 * profile document second, so entries in the profile override the defaults. Setters notify
 * observers, but loading writes the fields directly and sends no notification.
 */
package se.pelrabex.mt.publish.html.profile;

import java.util.Observable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.publish.PublishProfile;

/**
 * Advanced html settings
 *
 */
public class AdvancedPart extends Observable implements ProfilePart {

    /**
     * Saved profiles store these strings in each entry's key attribute. If one is changed, entries
     * already written under the old string no longer match on load and are ignored.
     */
    private static final String KEY_CUSTOM_HTML = "custom-html";
    private static final String KEY_RENAME_XML = "rename-xml";
    public static final String KEY_RENAME_INDEX_ASPX = "rename-index-aspx";
    private static final String KEY_REDIRECT_MOBILE = "redirect-mobile";
    private HTMLProfile htmlProfile;
    /**
     * These initial values stand only when neither document carries the key on the first load.
     */
    private boolean renameXMLOption = true;
    private boolean renameIndexOption = false;
    private String customHTMLCodeOption = "";
    private String redirectMobile = "";

    public AdvancedPart(HTMLProfile htmlProfile) {
        this.htmlProfile = htmlProfile;
    }

    public boolean isRenameXMLOption() {
        return renameXMLOption;
    }

    public void setRenameXMLOption(boolean renameXML) {
        this.renameXMLOption = renameXML;
        notifyObservers();
    }

    public boolean isRenameIndexOption() {
        return renameIndexOption;
    }

    public void setRenameIndexOption(boolean renameIndex) {
        this.renameIndexOption = renameIndex;
        notifyObservers();
    }

    public String getCustomHTMLOption() {
        return customHTMLCodeOption;
    }

    public void setCustomHTMLOption(String html) {
        // Null becomes an empty string, so save always has text to write for this entry.
        this.customHTMLCodeOption = (html != null) ? html : "";
        notifyObservers();
    }

    public String getRedirectMobile() {
        return this.redirectMobile;
    }

    /**
     * Unlike the custom HTML setter, this one keeps null. Save treats null and blank alike and
     * omits the entry.
     */
    public void setRedirectMobile(String url) {
        this.redirectMobile = url;
        notifyObservers();
    }

    @Override
    public void load(PublishProfile mtProfile, Document doc, Document defaultProfile) {
        // The defaults are read first so the profile's own entries overwrite them. Fields are not
        // reset, so a key absent from both documents keeps whatever value the object already
        // holds.
        load(defaultProfile);
        load(doc);
    }

    @Override
    public void save(MutablePublishProfile mtProfile, Document doc) {
        // This appends to the existing root, so the document element must already exist, as
        // HTMLProfile.save creates it before calling its sections.
        Element rootElem = doc.getDocumentElement();
        Element advancedElem = doc.createElement("advanced");
        rootElem.appendChild(advancedElem);

        Element entry = doc.createElement("simple-entry");
        entry.setAttribute("key", KEY_CUSTOM_HTML);
        entry.setTextContent(customHTMLCodeOption);
        advancedElem.appendChild(entry);

        entry = doc.createElement("simple-entry");
        entry.setAttribute("key", KEY_RENAME_XML);
        entry.setTextContent(Boolean.toString(renameXMLOption));
        advancedElem.appendChild(entry);

        entry = doc.createElement("simple-entry");
        entry.setAttribute("key", KEY_RENAME_INDEX_ASPX);
        entry.setTextContent(Boolean.toString(renameIndexOption));
        advancedElem.appendChild(entry);

        // The redirect entry is written only when it is non-blank. For example, "  " is dropped,
        // and a later load then leaves the current redirect value untouched.
        if (redirectMobile != null && redirectMobile.trim().length() > 0) {
            entry = doc.createElement("simple-entry");
            entry.setAttribute("key", KEY_REDIRECT_MOBILE);
            entry.setTextContent(redirectMobile);
            advancedElem.appendChild(entry);
        }

    }

    @Override
    public void notifyObservers() {
        // Observable.notifyObservers does nothing unless the changed flag is set, so the flag is
        // set first. The superclass call clears it again.
        setChanged();
        super.notifyObservers();
    }

    private void load(Document doc) {
        // Only the first "advanced" element in the whole document is read, because
        // getElementsByTagName searches all descendants.
        NodeList nl = doc.getElementsByTagName("advanced");
        if (nl.getLength() > 0) {
            Element translations = (Element) nl.item(0);
            NodeList simpleEntryList
                    = translations.getElementsByTagName("simple-entry");
            for (int i = 0; i < simpleEntryList.getLength(); i++) {
                Element entry = (Element) simpleEntryList.item(i);
                String key = entry.getAttribute("key");
                String value = entry.getTextContent();
                // Each entry is parsed in its own try block. A failure is logged and the remaining
                // entries still load.
                try {
                    parseOption(key, value);
                } catch (Exception ex) {
                    Logger.getLogger(AdvancedPart.class.getName()).log(
                            Level.SEVERE, String.format(
                                    "Failed to parse advanced option '%s' = '%s'",
                                    key, value), ex);
                }
            }
        }
    }

    private void parseOption(String key, String value) throws Exception {
        // Unknown keys fall through the switch and are ignored. Boolean.valueOf yields true only
        // for "true" in any letter case, so "yes" or empty text sets the flag to false.
        switch (key) {
            case KEY_RENAME_XML:
                renameXMLOption = Boolean.valueOf(value);
                break;
            case KEY_RENAME_INDEX_ASPX:
                renameIndexOption = Boolean.valueOf(value);
                break;
            case KEY_CUSTOM_HTML:
                customHTMLCodeOption = value;
                break;
            case KEY_REDIRECT_MOBILE:
                redirectMobile = value;
                break;
        }
    }

}
