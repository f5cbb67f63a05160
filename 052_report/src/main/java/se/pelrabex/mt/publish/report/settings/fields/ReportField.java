/*
 * Base class of the report fields: it holds the shared heading state (type ID, heading text,
 * show-heading flag and automatic-heading flag) and turns it into XML "setting" elements. load and
 * save handle the three heading settings themselves and pass every other setting to the
 * loadSetting and saveSettings hooks. copy lets the subclass build the new object in copyImpl and
 * then carries the heading state over. visit dispatches to the matching ReportFieldVisitor
 * overload.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import java.util.concurrent.CompletableFuture;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.editor.fields.CustomFieldEditor;

public abstract class ReportField {

    /**
     * Type ID given by the subclass constructor, for example "static-text" or "revision".
     */
    private String typeID;
    private boolean showHeader = true;
    private String heading = "";
    private boolean automaticHeading = false;

    ReportField(String typeID, String heading) {
        this.typeID = typeID;
        this.heading = heading;
    }

    /**
     * The heading defaults to getTitle(), which runs before the subclass's own field initialisers,
     * so an override used here must not depend on instance fields.
     */
    ReportField(String typeID) {
        this.typeID = typeID;
        this.heading = getTitle();
    }

    public abstract String getTitle();

    public abstract String getDescription();

    public abstract Icon getTinyIcon();

    public abstract void visit(ReportFieldVisitor visitor) throws Exception;

    abstract ReportField copyImpl();

    public String getHeading() {
        return this.heading;
    }

    /**
     * supplyAsync is given no executor, so getHeading runs on the common ForkJoinPool.
     */
    public CompletableFuture<String> getHeadingAsync() {
        return CompletableFuture.supplyAsync(() -> getHeading());
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getTypeID() {
        return typeID;
    }

    public boolean isAutomaticHeadingAllowed() {
        return false;
    }

    public boolean isAutoEdit() {
        return false;
    }

    public boolean isAutomaticHeading() {
        return this.automaticHeading;
    }

    public void setAutomaticHeading(boolean auto) {
        this.automaticHeading = auto;
    }

    public boolean isShowHeading() {
        return this.showHeader;
    }

    public void setShowHeading(boolean showHeader) {
        this.showHeader = showHeader;
    }

    /**
     * Show-heading, the stored heading and automatic heading are carried over to the copy.
     */
    public ReportField copy() {
        // copyImpl runs first, so the heading state set afterwards replaces whatever the subclass
        // constructor set on the copy.
        ReportField copy = copyImpl();
        copy.setShowHeading(isShowHeading());
        copy.setHeading(this.heading);
        copy.setAutomaticHeading(isAutomaticHeading());
        return copy;
    }

    public void load(Element settingsElement) {
        // getElementsByTagName returns every descendant "setting" element in document order, not
        // only direct children; a later setting with the same name overwrites an earlier one.
        NodeList nl = settingsElement.getElementsByTagName("setting");
        for (int i = 0; i < nl.getLength(); i++) {
            Element settingElement = (Element) nl.item(i);
            String name = settingElement.getAttribute("name");
            if ("show-heading".equals(name)) {
                // new Boolean(String) gives true only for "true" in any case, the same rule as
                // parseBoolean, so missing or other text gives false.
                setShowHeading(new Boolean(settingElement.getTextContent()));
            } else if ("heading".equals(name)) {
                setHeading(settingElement.getTextContent());
            } else if ("automatic-heading".equals(name)) {
                setAutomaticHeading(Boolean.parseBoolean(settingElement.getTextContent()));
            } else {
                loadSetting(settingElement);
            }
        }
    }

    /**
     * Writes the three heading settings and then the subclass's settings, all as siblings in
     * settingsElement; a subclass must not reuse the names show-heading, automatic-heading or
     * heading, because load would consume them before loadSetting sees them.
     */
    public void save(Document doc, Element settingsElement) {
        Element showHeaderElement = doc.createElement("setting");
        showHeaderElement.setAttribute("name", "show-heading");
        showHeaderElement.setTextContent(isShowHeading() ? "true" : "false");
        settingsElement.appendChild(showHeaderElement);

        Element automaticHeadingElement = doc.createElement("setting");
        automaticHeadingElement.setAttribute("name", "automatic-heading");
        automaticHeadingElement.setTextContent(Boolean.toString(this.isAutomaticHeading()));
        settingsElement.appendChild(automaticHeadingElement);

        Element headingElement = doc.createElement("setting");
        headingElement.setAttribute("name", "heading");
        headingElement.setTextContent(getHeading());
        settingsElement.appendChild(headingElement);

        saveSettings(doc, settingsElement);
    }

    public CustomFieldEditor getCustomEditor(IconHelper iconHelper) {
        return null;
    }

    public boolean isEditable() {
        return true;
    }

    /**
     * The default hooks do nothing, which suits fields with no settings beyond the heading.
     */
    protected void loadSetting(Element settingElement) {
    }

    protected void saveSettings(Document doc, Element settingsElement) {
    }
}
