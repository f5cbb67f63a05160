/*
 * A profile field that shows one published list chosen from a given set of available lists, with a
 * flag for filtering on the active model. The selection is stored by list UUID and its ID is
 * appended to the type ID, so fields with different lists get distinct type IDs. Title and
 * description are looked up via Babel by key, and the panel title and description use the selected
 * list's title when there is one.
 */
package se.pelrabex.mt.publish.html.profile.fields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.editor.fields.CustomFieldEditor;
import se.pelrabex.mt.publish.html.editor.fields.ListEditor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ListField extends HTMLField {

    private List<PublishListProvider.PublishedList> availableLists;
    private PublishListProvider.PublishedList selectedList;
    private boolean filterOnActiveModel;

    public ListField(List<PublishListProvider.PublishedList> availableLists) {
        super("static-list");
        this.availableLists = availableLists;
        // Defaults to the first available list; with an empty list nothing is selected.
        if(availableLists.size() > 0)
            selectedList = availableLists.get(0);
    }

    public ListField(List<PublishListProvider.PublishedList> availableLists, long selectedID) {
        this(availableLists);
        // Replaces the default with the list whose ID equals selectedID; if none matches, the
        // first list stays selected.
        for(final PublishListProvider.PublishedList list : availableLists) {
            if(list.getID() == selectedID) {
                setSelectedList(list);
                break;
            }
        }
    }

    @Override
    public String getTypeID() {
        String id = super.getTypeID();
        if(this.selectedList != null) {
            // E.g. a selected list with ID 42 gives "static-list-42"; with no selection the ID is
            // just "static-list".
            id = id + "-" + this.selectedList.getID();
        }

        return id;
    }

    public boolean isFilterOnActiveModel(){
        return filterOnActiveModel;
    }

    public void setFilterOnActiveModel(boolean isChecked){
        this.filterOnActiveModel = isChecked;
    }
    
    public List<PublishListProvider.PublishedList> getAvailableLists() {
        // Read-only view over the list the constructor was given; the constructor keeps that
        // reference rather than a copy.
        return Collections.unmodifiableList(availableLists);
    }

    public PublishListProvider.PublishedList getSelectedList() {
        return selectedList;
    }

    public void setSelectedList(PublishListProvider.PublishedList selectedRelation) {
        this.selectedList = selectedRelation;
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("ListField.title");
    }

    @Override
    public String getPanelTitle() {
        return (selectedList == null) ? super.getPanelTitle() : selectedList.getTitle();
    }

    @Override
    public String getDescription() {
        if(getSelectedList() == null)
            return Babel.getInstance().getString("ListField.description");
        else
            return getSelectedList().getTitle();
    }

    @Override
    public HTMLField copyImpl() {
        // The copy gets its own ArrayList of the same list objects, plus the selection and the
        // filter flag.
        ListField copy = new ListField(new ArrayList<>(availableLists));
        copy.setSelectedList(getSelectedList());
        copy.setFilterOnActiveModel(isFilterOnActiveModel());
        return copy;
    }

    @Override
    public Icon getTinyIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/list.png"));
    }

    @Override
    public CustomFieldEditor getCustomEditor() {
        return new ListEditor();
    }

    @Override
    protected void loadSetting(Element settingElement) {
        if("list-uuid".equals(settingElement.getAttribute("name"))) {
            String uuid = settingElement.getTextContent();
            // There is no break, so if several lists share the UUID the last one wins; when none
            // matches, the selection made by the constructor remains.
            for(final PublishListProvider.PublishedList list : availableLists) {
                if(list.getUUID().equals(uuid)) {
                    setSelectedList(list);
                }
            }
        }else if("filterOnActiveModel".equals(settingElement.getAttribute("name"))) {
            // Boolean.valueOf gives true only for "true" in any letter case; any other text turns
            // the filter off.
            setFilterOnActiveModel(Boolean.valueOf(settingElement.getTextContent()));
        }
    }

    @Override
    protected void saveSettings(Document doc, Element settingsElement) {

        // With no selection an empty UUID is written, so a saved profile always holds both
        // settings.
        String uuid = getSelectedList() == null ? "" : getSelectedList().getUUID();
        appendSetting(doc, settingsElement, "list-uuid", uuid);
        appendSetting(doc, settingsElement, "filterOnActiveModel", Boolean.toString(isFilterOnActiveModel()));
    }

    private void appendSetting(Document doc, Element parent, String name, String value) {
        Element e = doc.createElement("setting");
        e.setAttribute("name", name);
        e.setTextContent(value);
        parent.appendChild(e);
    }
}
