/*
 * Report field that prints a description attribute of symbols or of models, picked from a list of
 * attribute type headers. The selected type drives the type ID, the automatic heading and the
 * description text, so setDescriptionType changes how the field is identified and labelled. A
 * show-icons flag is the only extra setting, written by saveSettings and read back by loadSetting.
 * Copies are rebuilt through the UUID-selecting constructor.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.editor.fields.CustomFieldEditor;
import se.pelrabex.mt.publish.report.editor.fields.DescriptionEditor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DescriptionField extends ReportField {
    /**
     * Held as given, not copied. getAvailableTypes only wraps it read-only, and copyImpl passes
     * this same list on.
     */
    private List<MTAttributeTypeHeader> availableTypes;
    private MTAttributeTypeHeader descriptionType;
    private boolean isForSymbol;
    private boolean showIcons;

    public DescriptionField(boolean isForSymbol, List<MTAttributeTypeHeader> availableTypes) {
        super(isForSymbol ? "symbol-descriptions" : "model-descriptions",
                Babel.getInstance().getString("DescriptionField.title"));
        setAutomaticHeading(true);
        this.isForSymbol = isForSymbol;
        this.availableTypes = availableTypes;
        // An empty list leaves descriptionType null, and a null list throws NullPointerException
        // here.
        if (availableTypes.size() > 0) {
            descriptionType = availableTypes.get(0);
        }
    }

    public DescriptionField(boolean isForSymbol, List<MTAttributeTypeHeader> availableTypes, String selectedUUID) {
        this(isForSymbol, availableTypes);
        setAutomaticHeading(true);
        // A UUID that equals none of the types' UUIDs leaves the first type, chosen by the other
        // constructor, selected.
        for (MTAttributeTypeHeader type : availableTypes) {
            if (type.getUUID().equals(selectedUUID)) {
                setDescriptionType(type);
                break;
            }
        }
    }

    @Override
    public boolean isAutoEdit() {
        return true;
    }

    @Override
    public String getTypeID() {
        String id = super.getTypeID();
        if (descriptionType != null) {
            // With a selected type whose UUID is u, the ID becomes symbol-descriptions-u or
            // model-descriptions-u, so each description type gets its own ID.
            id += "-" + descriptionType.getUUID();
        }
        return id;
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("DescriptionField.title");
    }

    @Override
    public String getDescription() {
        return descriptionType == null ? "" : descriptionType.getSummary();
    }

    @Override
    public String getHeading() {
        // The type's title is used only when automatic heading is on and a type is selected.
        // Otherwise the heading stored in ReportField applies.
        if (isAutomaticHeading()) {
            if (descriptionType != null) {
                return descriptionType.getTitle();
            }
        }
        return super.getHeading();
    }

    @Override
    public ReportField copyImpl() {
        // The selection is carried by UUID, so the copy finds the same header object in the shared
        // list. showIcons is set afterwards because the constructor leaves it false.
        DescriptionField copy = new DescriptionField(isForSymbol, availableTypes,
                descriptionType == null ? null : descriptionType.getUUID());
        copy.setShowIcons(showIcons);
        return copy;
    }

    @Override
    public Icon getTinyIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/text.png"));
    }

    @Override
    public CustomFieldEditor getCustomEditor(IconHelper iconHelper) {
        return new DescriptionEditor();
    }

    @Override
    public void visit(ReportFieldVisitor v) throws Exception {
        v.accept(this);
    }

    @Override
    public boolean isAutomaticHeadingAllowed() {
        return true;
    }

    public List<MTAttributeTypeHeader> getAvailableTypes() {
        return Collections.unmodifiableList(availableTypes);
    }

    public MTAttributeTypeHeader getDescriptionType() {
        return descriptionType;
    }

    public void setDescriptionType(MTAttributeTypeHeader descriptionType) {
        this.descriptionType = descriptionType;
    }

    public boolean isShowIcons() {
        return showIcons;
    }

    public void setShowIcons(boolean show) {
        this.showIcons = show;
    }

    @Override
    protected void loadSetting(Element settingElement) {
        switch (settingElement.getAttribute("name")) {
        case "show-icons":
            // The text is trimmed before parsing. parseBoolean gives true only for "true" in any
            // letter case, so any other text turns icons off. Other setting names are ignored.
            showIcons = Boolean.parseBoolean(settingElement.getTextContent().trim());
            break;
        }
    }

    @Override
    protected void saveSettings(Document doc, Element settingsElement) {
        Element e = doc.createElement("setting");
        e.setAttribute("name", "show-icons");
        e.setTextContent(Boolean.toString(showIcons));
        settingsElement.appendChild(e);
    }
}
