/*
 * Holds the settings of a report field that lists model contents: which symbol types are chosen
 * from a fixed list of available types, plus three display flags. The settings are written to and
 * read from DOM "setting" elements. The chosen types are stored as their IDs joined by colons and
 * resolved back against the available list on load. copyImpl gives the copy its own selection list
 * but shares the available-types list.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.editor.fields.CustomFieldEditor;
import se.pelrabex.mt.publish.report.editor.fields.ModelContentsEditor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ModelContentsField extends ReportField {

	private final List<SymbolType> avaliableTypes;
	/**
	 * Kept in the order types were chosen or loaded. setSelectedTypes stores the caller's list
	 * itself, not a copy, and loadSetting clears and refills whatever list is held here.
	 */
	private List<SymbolType> selected = new ArrayList<SymbolType>();
	private boolean breakdownProcessIncluded = false;
	private boolean showIcons;
	private boolean showEmpty;

	public ModelContentsField(List<SymbolType> avaliableTypes) {
		// New fields start with breakdown off, icons hidden and empty entries shown.
		this(avaliableTypes, false, false, true);
	}

	// HIDDEN CONSTRUCTOR
	private ModelContentsField(List<SymbolType> avaliableTypes,
			boolean breakdownProcessIncluded, boolean showIcons,
			boolean showEmpty) {
		super("model-contents");
		this.avaliableTypes = avaliableTypes;
		this.breakdownProcessIncluded = breakdownProcessIncluded;
		this.showIcons = showIcons;
		this.showEmpty = showEmpty;
	}

	@Override
	public String getTitle() {
		return Babel.getInstance().getString("ModelContentsField.title");
	}

	@Override
	public String getDescription() {
		return Babel.getInstance().getString("ModelContentsField.description");
	}

	@Override
	public ReportField copyImpl() {
		ModelContentsField copy = new ModelContentsField(this.avaliableTypes,
				this.breakdownProcessIncluded, this.showIcons, this.showEmpty);
		// A fresh list, so later loads or edits of the copy do not change this field's selection;
		// the SymbolType objects themselves are shared.
		copy.selected = new ArrayList<SymbolType>(this.selected);
		return copy;
	}

	@Override
	public Icon getTinyIcon() {
		return new HiDpiIcon(URLS.createURL("icon:t16/text_align_center.png"));
	}

	@Override
	public void visit(ReportFieldVisitor v) throws Exception {
		v.accept(this);
	}

	public CustomFieldEditor getCustomEditor(IconHelper iconHelper) {
		return new ModelContentsEditor(iconHelper);
	}

	public List<SymbolType> getAvaliableTypes() {
		return this.avaliableTypes;
	}

	public Icon getIconForType(SymbolType type) {
		return null;
	}

	public void setSelectedTypes(List<SymbolType> selected) {
		this.selected = selected;
	}

	public List<SymbolType> getSelectedTypes() {
		return this.selected;
	}

	@Override
	protected void loadSetting(Element settingElement) {
		// Under DOM rules a missing name attribute yields an empty string, so it matches no case;
		// any unknown name likewise changes nothing.
		switch (settingElement.getAttribute("name")) {
		case "selected-types": {
			this.selected.clear();
			// saveSettings ends every ID with a colon, so "A:B:" splits into "A" and "B". Empty
			// text gives one empty string, which is skipped below and leaves no selection.
			String[] ids = settingElement.getTextContent().trim().split(":");
			for (String id : ids) {
				if (!id.isEmpty()) {
					SymbolType type = this.getTypeByID(id);
					// IDs with no match among the available types are dropped without error.
					if (type != null) {
						this.selected.add(type);
					}
				}
			}
			break;
		}
		case "breakdown-process-included":
			// parseBoolean gives true only for "true" in any letter case; any other text,
			// including empty text, gives false.
			this.breakdownProcessIncluded = Boolean.parseBoolean(settingElement
					.getTextContent().trim());
			break;
		case "show-icons":
			this.showIcons = Boolean.parseBoolean(settingElement
					.getTextContent().trim());
			break;
		case "show-empty":
			this.showEmpty = Boolean.parseBoolean(settingElement
					.getTextContent().trim());
			break;
		}
	}

	@Override
	protected void saveSettings(Document doc, Element settingsElement) {
		Element selectedElem = doc.createElement("setting");
		selectedElem.setAttribute("name", "selected-types");
		StringBuilder sb = new StringBuilder();
		for (SymbolType type : this.selected) {
			// Each ID gets a trailing colon, so types with IDs A and B become "A:B:", and an empty
			// selection writes empty text.
			sb.append(type.getID()).append(":");
		}
		selectedElem.setTextContent(sb.toString());
		settingsElement.appendChild(selectedElem);
		Element breakdownElem = doc.createElement("setting");
		breakdownElem.setAttribute("name", "breakdown-process-included");
		breakdownElem.setTextContent(Boolean
				.toString(this.breakdownProcessIncluded));
		settingsElement.appendChild(breakdownElem);
		Element showIconsElem = doc.createElement("setting");
		showIconsElem.setAttribute("name", "show-icons");
		showIconsElem.setTextContent(Boolean.toString(this.showIcons));
		settingsElement.appendChild(showIconsElem);
		Element showEmptyElem = doc.createElement("setting");
		showEmptyElem.setAttribute("name", "show-empty");
		showEmptyElem.setTextContent(Boolean.toString(this.showEmpty));
		settingsElement.appendChild(showEmptyElem);
	}

	private SymbolType getTypeByID(String id) {
		// Linear search that returns the first type whose ID equals the given one, or null when
		// none does.
		for (SymbolType type : this.avaliableTypes) {
			if (id.equals(type.getID())) {
				return type;
			}
		}
		return null;
	}

	public boolean isBreakdownProcessIncluded() {
		return this.breakdownProcessIncluded;
	}

	public void setBreakdownProcessIncluded(boolean included) {
		this.breakdownProcessIncluded = included;
	}

	public boolean isShowIcons() {
		return this.showIcons;
	}

	public void setShowIcons(boolean show) {
		this.showIcons = show;
	}

	public boolean isShowEmpty() {
		return this.showEmpty;
	}

	public void setShowEmpty(boolean show) {
		this.showEmpty = show;
	}
}
