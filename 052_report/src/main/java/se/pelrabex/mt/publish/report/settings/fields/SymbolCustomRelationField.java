/*
 * A report field that lists a symbol's relations from one chosen relation list. The field is built
 * with the lists it may pick from, and it keeps one of them as its selection. That selection feeds
 * the type ID, the description and the automatic heading. It is stored in and restored from
 * settings XML by the list's UUID.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTList;
import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.editor.fields.CustomFieldEditor;
import se.pelrabex.mt.publish.report.editor.fields.SymbolCustomRelationEditor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class SymbolCustomRelationField extends ReportField {

    private List<MTList> availableRelations;
    private MTList selectedRelation;

    public SymbolCustomRelationField(List<MTList> availableRelations) {
	super("symbol-custom-relation", Babel.getInstance().getString("CustomRelationsField.title"));
	setAutomaticHeading(true);
	this.availableRelations = availableRelations;
	// With an empty list the selection stays null, so the heading and description fall back to
	// their defaults.
	if (availableRelations.size() >0) {
	    selectedRelation = availableRelations.get(0);
	}
    }
    
    /**
     * The first list is preselected by the other constructor. If no list has this ID, that first
     * list stays selected.
     */
    public SymbolCustomRelationField(List<MTList> availableRelations, long selectedID) {
	this(availableRelations);
	for (MTList relation : availableRelations) {
	    if (relation.getID() == selectedID) {
		setSelectedRelation(relation);
		break;
	    }
	}
    }
    
    
    @Override
    public boolean isAutoEdit() {
	return true;
    }
    
    @Override
    public boolean isAutomaticHeadingAllowed() {
	return true;
    }

    @Override
    public String getTypeID() {
	String id = super.getTypeID();
	
	if (selectedRelation != null) {
	    // The selected list's ID is appended to the base type ID, so fields bound to different
	    // lists get different IDs. For example, a list with ID 42 adds the suffix "-42".
	    id += "-"+selectedRelation.getID();
	}
	
	return id;
    }

    
    
    public List<MTList> getAvailableRelations() {
	return Collections.unmodifiableList(availableRelations);
    }

    public MTList getSelectedRelation() {
	return selectedRelation;
    }

    public void setSelectedRelation(MTList selectedRelation) {
	this.selectedRelation = selectedRelation;
    }

    
    @Override
    public String getTitle() {
	return Babel.getInstance().getString("CustomRelationsField.title");
    }

    @Override
    public String getDescription() {
	if (getSelectedRelation() == null) {
	    return Babel.getInstance().getString("CustomRelationsField.description");
	}
	return getSelectedRelation().getTitle();
    }

    @Override
    public String getHeading() {
	if (isAutomaticHeading() && (selectedRelation != null)) {
	    return selectedRelation.getTitle();
	}
	return super.getHeading();
    }

    @Override
    public ReportField copyImpl() {
	// Passing a new list means the copy's available relations are not the same list object as this
	// field's. The constructor's default pick is then replaced by this field's selection.
	SymbolCustomRelationField copy = new SymbolCustomRelationField(new ArrayList<>(availableRelations));
	copy.setSelectedRelation(getSelectedRelation());
	return copy;
    }

    @Override
    public Icon getTinyIcon() {
	return new HiDpiIcon(URLS.createURL("icon:t16/graph_connection_directed.png"));
    }

    @Override
    public CustomFieldEditor getCustomEditor(IconHelper iconHelper) {
	return new SymbolCustomRelationEditor();
    }

    @Override
    protected void loadSetting(Element settingElement) {
	// Only the "list-uuid" setting is read. If no available list has that UUID, the current
	// selection is kept. The loop does not stop at a match, so when UUIDs repeat, the last
	// matching list wins.
	if ("list-uuid".equals(settingElement.getAttribute("name"))) {
	    String uuid = settingElement.getTextContent();
	    for (MTList relation : availableRelations) {
	        if (relation.getUUID().equals(uuid)) {
	           setSelectedRelation(relation);
	        }
	    }
	}
    }

    @Override
    protected void saveSettings(Document doc, Element settingsElement) {
	// A null selection is written as an empty string, so the setting element is always present.
	String uuid = getSelectedRelation() == null ? "" : getSelectedRelation().getUUID();
	appendSetting(doc, settingsElement, "list-uuid", uuid);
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
