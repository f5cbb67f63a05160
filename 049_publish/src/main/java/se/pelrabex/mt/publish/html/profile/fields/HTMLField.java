/*
 * Base for the configurable fields of a publish profile: each has a type ID, a show-heading flag
 * and optional settings stored as setting elements with a name attribute. load and save handle
 * show-heading themselves and hand every other setting to the subclass hooks loadSetting and
 * saveSettings; copy delegates to copyImpl and then carries the flag over.
 */
package se.pelrabex.mt.publish.html.profile.fields;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.mt.publish.html.editor.fields.CustomFieldEditor;

public abstract class HTMLField {

    private String typeID;
    private boolean showHeader = true;

    HTMLField(String typeID) {
        this.typeID = typeID;
    }

    public abstract String getTitle();

    public abstract String getDescription();

    public abstract Icon getTinyIcon();

    abstract HTMLField copyImpl();

    public HTMLField copyToNewLayoutAsPrototype(String layoutType) {
        return copyImpl();
    }

    public HTMLField copyToNewLayout(String layoutType) {
        return copyImpl();
    }

    public String getPanelTitle() {
        return getTitle();
    }

    public String getTypeID() {
        return typeID;
    }

    /**
     * Always returns the stored ID, even where a subclass overrides getTypeID to append a
     * selection.
     */
    public String getRealTypeIDWithNoFuckingDataInIt() {
        return typeID;
    }

    public boolean isShowHeading() {
        return showHeader;
    }

    public void setShowHeading(boolean showHeading) {
        this.showHeader = showHeading;
    }

    public HTMLField copy() {
        // copyImpl builds a fresh instance, so the flag is copied here; copyToNewLayout and
        // copyToNewLayoutAsPrototype skip this step.
        HTMLField copy = copyImpl();
        copy.setShowHeading(isShowHeading());
        return copy;
    }

    public final void load(Element settingsElement) {
        // Defaults come first, so each stored setting read below replaces the default of the same
        // name.
        loadDefaultSettings();

        // getElementsByTagName matches setting elements at any depth, in document order.
        NodeList nl = settingsElement.getElementsByTagName("setting");
        for(int i = 0; i < nl.getLength(); i++) {
            Element settingElement = (Element) nl.item(i);
            String name = settingElement.getAttribute("name");
            if("show-heading".equals(name)) {
                setShowHeading(Boolean.valueOf(settingElement.getTextContent()));
            } else {
                loadSetting(settingElement);
            }
        }
    }

    public final void save(Document doc, Element settingsElement) {
        Element showHeaderElement = doc.createElement("setting");
        showHeaderElement.setAttribute("name", "show-heading");
        settingsElement.appendChild(showHeaderElement);
        showHeaderElement.setTextContent(isShowHeading() ? "true" : "false");
        saveSettings(doc, settingsElement);
    }

    public CustomFieldEditor getCustomEditor() {
        return null;
    }

    public void loadDefaultSettings() {
        
    }
    
    protected void loadSetting(Element settingElement) {

    }

    protected void saveSettings(Document document, Element settingsElement) {

    }
}
