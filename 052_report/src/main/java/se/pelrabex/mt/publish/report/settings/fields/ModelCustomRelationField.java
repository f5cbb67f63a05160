/*
 * Holds a report field bound to one custom relation list chosen from a given set. Every selected
 * list must have the model as its action object. The selection decides the field's type ID and
 * description, and also its heading when automatic headings are on. The selection is stored by the
 * list's UUID in a "setting" element and restored by matching that UUID against the available
 * lists.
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
import se.pelrabex.mt.publish.report.editor.fields.ModelCustomRelationEditor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ModelCustomRelationField extends ReportField { 
	private List<MTList> availableRelations;
	
	private MTList selectedRelation;
	
	public ModelCustomRelationField(List<MTList> availableRelations) {
		// Automatic heading is switched on and the first available list is preselected. A
		// non-empty set whose first list is not model-bound therefore makes construction throw.
		super("model-custom-relation", 
			  Babel.getInstance().getString("CustomRelationsField.title"));
		setAutomaticHeading(true);
		
		this.availableRelations = availableRelations; 
		if (availableRelations.size() > 0) {
			setSelectedRelation(availableRelations.get(0));
		}
	}
	
	public ModelCustomRelationField(List<MTList> availableRelations, long selectedID) {
		this(availableRelations);
		// Replaces the preselection with the list whose ID matches; with no match, the first list
		// stays selected.
		for(MTList relation : availableRelations) {
			if (relation.getID() == selectedID) {
				setSelectedRelation(relation);
				break;
			}
		}
	}
	
	public boolean isAutoEdit() {
		return true;
	}
	
	@Override
	public boolean isAutomaticHeadingAllowed() {
		return true;
	}
	
	@Override
	public String getTypeID() {
		// A selected list with ID 42 adds "-42" to the base ID, so fields bound to different lists
		// get different type IDs.
		String id = super.getTypeID();
		if (selectedRelation != null) {
			id += "-" + selectedRelation.getID();
		}
		return id;
	}
	
	public List<MTList> getAvailableRelations() {
		// Read-only view; any attempt to change the list through it throws
		// UnsupportedOperationException.
		return Collections.unmodifiableList(availableRelations);
	}
	
	public MTList getSelectedRelation() {
		return selectedRelation;
	}
	public void setSelectedRelation(MTList selectedRelation) {
		// Null is accepted and clears the selection; otherwise the action object must equal
		// "SELECTION@MODEL", ignoring case.
		if ((selectedRelation != null) &&
			!selectedRelation.getActionObject().equalsIgnoreCase("SELECTION@MODEL")) {
			throw new RuntimeException("Model custom relations list's action object " +
									   "must be model, but was " + 
									   selectedRelation.getActionObject());
		}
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
		if (isAutomaticHeading() && 
			selectedRelation != null) {
			return selectedRelation.getTitle();
		}
		return super.getHeading();
	}

	@Override
	public ReportField copyImpl() {
		// The constructor preselects the first list, and the next line replaces that choice,
		// including with null when this field has nothing selected.
		ModelCustomRelationField copy = new ModelCustomRelationField(
											new ArrayList<MTList>(availableRelations));
		copy.setSelectedRelation(getSelectedRelation());
		return copy;
	}

	@Override
	public Icon getTinyIcon() {
		return new HiDpiIcon(URLS.createURL("icon:t16/graph_connection_directed.png"));
	}

	@Override
	public CustomFieldEditor getCustomEditor(IconHelper iconHelper) {
		return new ModelCustomRelationEditor();
	}
	
	@Override
	protected void loadSetting(Element settingElement) {
		if ("list-uuid".equals(settingElement.getAttribute("name"))) {
			String uuid = settingElement.getTextContent();
			// The loop has no break, so if several lists share the UUID the last one wins; with no
			// match the current selection is kept.
			for (MTList relation : availableRelations) {
				if (relation.getUUID().equals(uuid)) {
					setSelectedRelation(relation);
				}
			}
		}
	}

	@Override
	protected void saveSettings(Document doc, Element settingsElement) {
		// An empty string is written when nothing is selected.
		String uuid = (getSelectedRelation() == null ? "" : getSelectedRelation().getUUID());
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
