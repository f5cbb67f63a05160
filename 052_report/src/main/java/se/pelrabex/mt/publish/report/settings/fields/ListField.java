/*
 * Report field that shows one published list chosen from those available. The selected list sets
 * the type ID, the automatic heading and the description. It is saved by UUID together with a
 * filterOnActiveModel flag, and loading looks the UUID up again among the available lists. The
 * constructors select either the first list or the list with a given numeric ID.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.publish.PublishListProvider.PublishedList;
import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.editor.fields.CustomFieldEditor;
import se.pelrabex.mt.publish.report.editor.fields.ListEditor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ListField extends ReportField {
    /**
     * Kept as passed in. getAvailableLists wraps it read-only, and copyImpl copies it into a new
     * ArrayList.
     */
    private final List<PublishedList> availableLists;
    private PublishedList selectedList;
    private boolean filterOnActiveModel;

    public ListField(List<PublishedList> availableLists) {
        super("static-list", Babel.getInstance().getString("ListField.title"));
        setAutomaticHeading(true);
        this.availableLists = availableLists;
        // An empty list leaves nothing selected, and a null list throws NullPointerException.
        if (availableLists.size() > 0) {
            selectedList = availableLists.get(0);
        }
    }

    public ListField(List<PublishedList> availableLists, long selectedID) {
        this(availableLists);
        // An ID that matches no list leaves the first list selected.
        for (PublishedList list : availableLists) {
            if (list.getID() == selectedID) {
                setSelectedList(list);
                break;
            }
        }
    }

    @Override
    public boolean isAutomaticHeadingAllowed() {
        return true;
    }

    @Override
    public boolean isAutoEdit() {
        return true;
    }

    @Override
    public String getTypeID() {
        // With list ID 42 selected this gives static-list-42, and with none selected it gives
        // plain static-list.
        return getSelectedList().map(selectedList -> super.getTypeID() + "-" + selectedList.getID())
                .orElse(super.getTypeID());
    }

    public boolean isFilterOnActiveModel() {
        return filterOnActiveModel;
    }

    public void setFilterOnActiveModel(boolean filterOnActiveModel) {
        this.filterOnActiveModel = filterOnActiveModel;
    }

    public List<PublishedList> getAvailableLists() {
        return Collections.unmodifiableList(availableLists);
    }

    public Optional<PublishedList> getSelectedList() {
        return Optional.ofNullable(selectedList);
    }

    public void setSelectedList(PublishedList selectedList) {
        this.selectedList = selectedList;
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("ListField.title");
    }

    @Override
    public String getHeading() {
        // The list's title is used only when a list is selected and automatic heading is on.
        // super.getHeading is evaluated in either case, as the orElse argument.
        return getSelectedList().filter(selectedList -> isAutomaticHeading()).map(PublishedList::getTitle)
                .orElse(super.getHeading());
    }

    @Override
    public String getDescription() {
        // Falls back to the localized generic description only when no list is selected.
        return getSelectedList().map(PublishedList::getTitle)
                .orElse(Babel.getInstance().getString("ListField.description"));
    }

    @Override
    public ReportField copyImpl() {
        // The copy gets its own ArrayList of the same list objects. It then takes this field's
        // selection and flag, replacing the first-list default the constructor picked.
        ListField copy = new ListField(new ArrayList<>(availableLists));
        copy.setSelectedList(getSelectedList().orElse(null));
        copy.setFilterOnActiveModel(isFilterOnActiveModel());
        return copy;
    }

    @Override
    public Icon getTinyIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/list.png"));
    }

    @Override
    public CustomFieldEditor getCustomEditor(IconHelper iconHelper) {
        return new ListEditor();
    }

    @Override
    protected void loadSetting(Element settingElement) {
        switch (settingElement.getAttribute("name")) {
        case "list-uuid":
            String uuid = settingElement.getTextContent();
            // There is no break, so if several lists share the UUID the last one wins. A UUID that
            // matches no list keeps the current selection.
            for (PublishedList list : availableLists) {
                if (list.getUUID().equals(uuid)) {
                    setSelectedList(list);
                }
            }
            break;
        // parseBoolean yields true only for the text true in any letter case. Setting names other
        // than these two are ignored by the switch.
        case "filterOnActiveModel":
            setFilterOnActiveModel(Boolean.parseBoolean(settingElement.getTextContent()));
            break;
        }
    }

    @Override
    protected void saveSettings(Document doc, Element settingsElement) {
        // With nothing selected, an empty UUID value is written.
        String uuid = getSelectedList().map(PublishedList::getUUID).orElse("");
        appendSetting(doc, settingsElement, "list-uuid", uuid);
        appendSetting(doc, settingsElement, "filterOnActiveModel", Boolean.toString(isFilterOnActiveModel()));
    }

    private void appendSetting(Document doc, Element parent, String name, String value) {
        Element e = doc.createElement("setting");
        e.setAttribute("name", name);
        e.setTextContent(value);
        parent.appendChild(e);
    }

    @Override
    public void visit(ReportFieldVisitor v) throws Exception {
        v.accept(this);
    }
}
