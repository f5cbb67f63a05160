/*
 * A profile field with six show/hide flags for owner, group, creation date, last-modified date,
 * last modified by, and time and date, each starting true. saveSettings writes every flag as a
 * "true" or "false" setting under a fixed name, and loadSetting reads the same names back, so a
 * saved field reloads with the same flags. copyImpl copies all six flags, and HTMLField.copy adds
 * the show-heading flag.
 */
package se.pelrabex.mt.publish.html.profile.fields;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.editor.fields.CustomFieldEditor;
import se.pelrabex.mt.publish.html.editor.fields.PropertiesEditor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class PropertiesField extends HTMLField {

    /**
     * All flags default to true, so a setting missing from the stored element leaves its flag
     * shown.
     */
    private boolean showOwner = true;
    private boolean showGroup = true;
    private boolean showCreationDate = true;
    private boolean showLastModifiedDate = true;
    private boolean showLastModifiedBy = true;
    private boolean showTimeAndDate = true;

    /**
     * The type ID is the fixed "properties", whatever the flags are.
     */
    public PropertiesField() {
        super("properties");
    }

    public boolean isShowCreationDate() {
        return showCreationDate;
    }

    public void setShowCreationDate(boolean showCreationDate) {
        this.showCreationDate = showCreationDate;
    }

    public boolean isShowGroup() {
        return showGroup;
    }

    public void setShowGroup(boolean showGroup) {
        this.showGroup = showGroup;
    }

    public boolean isShowLastModifiedBy() {
        return showLastModifiedBy;
    }

    public void setShowLastModifiedBy(boolean showLastModifiedBy) {
        this.showLastModifiedBy = showLastModifiedBy;
    }

    public boolean isShowTimeAndDate() {
        return this.showTimeAndDate;
    }

    public void setShowTimeAndDate(boolean selected) {
        this.showTimeAndDate = selected;
    }
    
    public boolean isShowLastModifiedDate() {
        return showLastModifiedDate;
    }

    public void setShowLastModifiedDate(boolean showLastModifiedDate) {
        this.showLastModifiedDate = showLastModifiedDate;
    }

    public boolean isShowOwner() {
        return showOwner;
    }

    public void setShowOwner(boolean showOwner) {
        this.showOwner = showOwner;
    }


    @Override
    HTMLField copyImpl() {
        // Every flag is copied explicitly because the new instance starts with all six true.
        PropertiesField copy = new PropertiesField();
        copy.setShowOwner(isShowOwner());
        copy.setShowGroup(isShowGroup());
        copy.setShowCreationDate(isShowCreationDate());
        copy.setShowLastModifiedDate(isShowLastModifiedDate());
        copy.setShowLastModifiedBy(isShowLastModifiedBy());
        copy.setShowTimeAndDate(isShowTimeAndDate());
        return copy;
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("PropertiesField.description");
    }

    @Override
    public Icon getTinyIcon() {
        // A new icon object is made on every call.
        return new HiDpiIcon(URLS.createURL("icon:t16/book2.png"));
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("PropertiesField.title");
    }

    @Override
    protected void loadSetting(Element settingElement) {
        // Each known name sets one flag; names not listed here are ignored and leave the flags as
        // they are.
        if("show-owner".equals(settingElement.getAttribute("name"))) {
            // new Boolean(text) is true only for "true" in any letter case, so empty or other text
            // gives false rather than keeping the default.
            setShowOwner(new Boolean(settingElement.getTextContent()));
        } else if("show-group".equals(settingElement.getAttribute("name"))) {
            setShowGroup(new Boolean(settingElement.getTextContent()));
        } else if("show-creation-date".equals(settingElement.getAttribute("name"))) {
            setShowCreationDate(new Boolean(settingElement.getTextContent()));
        } else if("show-last-modified-date".equals(settingElement.getAttribute("name"))) {
            setShowLastModifiedDate(new Boolean(settingElement.getTextContent()));
        } else if("show-last-modified-by".equals(settingElement.getAttribute("name"))) {
            setShowLastModifiedBy(new Boolean(settingElement.getTextContent()));
        } else if("show-time-and-date".equals(settingElement.getAttribute("name"))) {
            // Boolean.parseBoolean follows the same rule as the Boolean constructor used above.
            setShowTimeAndDate(Boolean.parseBoolean(settingElement.getTextContent()));
        }
    }

    @Override
    protected void saveSettings(Document doc, Element settingsElement) {

        // Show owner
        Element e = doc.createElement("setting");
        // Each flag becomes one setting element; the order of these appends is the order they
        // appear in the saved XML and are read back by load.
        e.setAttribute("name", "show-owner");
        // Written as literal "true" or "false", which loadSetting parses back.
        e.setTextContent(isShowOwner() ? "true" : "false");
        settingsElement.appendChild(e);

        // Show group
        e = doc.createElement("setting");
        e.setAttribute("name", "show-group");
        e.setTextContent(isShowGroup() ? "true" : "false");
        settingsElement.appendChild(e);

        // Show creation date
        e = doc.createElement("setting");
        e.setAttribute("name", "show-creation-date");
        e.setTextContent(isShowCreationDate() ? "true" : "false");
        settingsElement.appendChild(e);

        // Show last modified date
        e = doc.createElement("setting");
        e.setAttribute("name", "show-last-modified-date");
        e.setTextContent(isShowLastModifiedDate() ? "true" : "false");
        settingsElement.appendChild(e);

        // Show last modified by
        e = doc.createElement("setting");
        e.setAttribute("name", "show-last-modified-by");
        e.setTextContent(isShowLastModifiedBy() ? "true" : "false");
        settingsElement.appendChild(e);

        // Show time and date
        e = doc.createElement("setting");
        e.setAttribute("name", "show-time-and-date");
        e.setTextContent(isShowTimeAndDate() ? "true" : "false");
        // Last append; HTMLField.save has already written show-heading before this method runs.
        settingsElement.appendChild(e);
    }

    @Override
    public CustomFieldEditor getCustomEditor() {
        // Always offers an editor, unlike the base class default of null.
        return new PropertiesEditor();
    }
}
