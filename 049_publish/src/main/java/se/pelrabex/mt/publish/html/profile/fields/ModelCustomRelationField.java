/*
 * A profile field that shows one custom relation chosen from a given list of MTList relations,
 * exposing the available relations and the selection through the CustomRelationField interface.
 * The selection is stored by UUID under the setting name "list-uuid", and its ID is appended to
 * the type ID. Title and description are looked up via Babel by key, and the panel title and
 * description use the selected relation's title when there is one.
 */
package se.pelrabex.mt.publish.html.profile.fields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.publish.html.editor.fields.CustomFieldEditor;
import se.pelrabex.mt.publish.html.editor.fields.CustomRelationEditor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ModelCustomRelationField extends HTMLField implements CustomRelationField {

    private List<MTList> availableRelations;
    private MTList selectedRelation;

    public ModelCustomRelationField(List<MTList> availableRelations) {
        super("model-custom-relation");
        this.availableRelations = availableRelations;
        // The first relation is the default; an empty list leaves the selection null and the type
        // ID without a suffix.
        if(availableRelations.size() > 0)
            selectedRelation = availableRelations.get(0);
    }

    public ModelCustomRelationField(List<MTList> availableRelations, long selectedID) {
        this(availableRelations);

        // Picks the relation with this ID and stops at the first match; without a match the
        // default stays.
        for(final MTList relation : availableRelations) {
            if(relation.getID() == selectedID) {
                setSelectedRelation(relation);
                break;
            }
        }
    }

    @Override
    public String getTypeID() {
        String id = super.getTypeID();
        if(this.selectedRelation != null) {
            // E.g. relation ID 7 gives "model-custom-relation-7".
            id = id + "-" + this.selectedRelation.getID();
        }

        return id;
    }
    
    @Override
    public List<MTList> getAvailableRelations() {
        return Collections.unmodifiableList(availableRelations);
    }

    @Override
    public MTList getSelectedRelation() {
        return selectedRelation;
    }

    @Override
    public void setSelectedRelation(MTList selectedRelation) {
        this.selectedRelation = selectedRelation;
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("CustomRelationsField.title");
    }

    @Override
    public String getPanelTitle() {
        // The panel title is the selected relation's own title, or else the generic title from
        // getTitle.
        return (selectedRelation == null) ? super.getPanelTitle() : selectedRelation.getTitle();
    }

    @Override
    public String getDescription() {
        if(getSelectedRelation() == null)
            return Babel.getInstance().getString("CustomRelationsField.description");
        else
            return getSelectedRelation().getTitle();
    }

    @Override
    public HTMLField copyImpl() {
        // The copy holds a new ArrayList of the same relation objects and the same selected
        // relation.
        ModelCustomRelationField copy = new ModelCustomRelationField(new ArrayList<>(availableRelations));
        copy.setSelectedRelation(getSelectedRelation());
        return copy;
    }

    @Override
    public Icon getTinyIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/graph_connection_directed.png"));
    }

    @Override
    public CustomFieldEditor getCustomEditor() {
        return new CustomRelationEditor();
    }

    @Override
    protected void loadSetting(Element settingElement) {
        if("list-uuid".equals(settingElement.getAttribute("name"))) {
            String uuid = settingElement.getTextContent();
            // Without a break, the last relation whose UUID matches is kept; an unknown UUID
            // leaves the current selection unchanged.
            for(final MTList relation : availableRelations) {
                if(relation.getUUID().equals(uuid)) {
                    setSelectedRelation(relation);
                }
            }
        }
    }

    @Override
    protected void saveSettings(Document doc, Element settingsElement) {

        // Writes an empty UUID when nothing is selected, so the setting is always present.
        String uuid = getSelectedRelation() == null ? "" : getSelectedRelation().getUUID();
        appendSetting(doc, settingsElement, "list-uuid", uuid);
    }

    /**
     * Builds one setting element with the given name attribute and the value as its text, then
     * appends it to parent.
     */
    private void appendSetting(Document doc, Element parent, String name, String value) {
        Element e = doc.createElement("setting");
        e.setAttribute("name", name);
        e.setTextContent(value);
        parent.appendChild(e);
    }
}
