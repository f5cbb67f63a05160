/*
 * Keeps six independent on/off flags that choose which document properties the field shows, all on
 * by default. The flags are saved as six named "setting" elements holding "true" or "false" and
 * read back one element at a time by name. copyImpl carries all six flags over to the new field,
 * and editing goes through a PropertiesEditor.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.editor.fields.CustomFieldEditor;
import se.pelrabex.mt.publish.report.editor.fields.PropertiesEditor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * This field is a container for certain properties,
 * like: Owner, Group, Creation date, Last modified date,
 * Last modified by, Time and date.
 *
 */
public class PropertiesField extends ReportField {

	/**
	 * All six flags start true, so on a new field any flag that its saved settings lack stays
	 * shown.
	 */
	private boolean showOwner = true;
	private boolean showGroup = true;
	private boolean showCreationDate = true;
	private boolean showLastModifiedDate = true;
	private boolean showLastModifiedBy = true;
	private boolean showTimeAndDate = true;

	public PropertiesField() {
		// The second argument is the fixed text "Properties", while getTitle returns a localized
		// string.
		super("properties", "Properties");
	}

	public boolean isShowCreationDate() {
		return this.showCreationDate;
	}

	public void setShowCreationDate(boolean showCreationDate) {
		this.showCreationDate = showCreationDate;
	}

	public boolean isShowGroup() {
		return this.showGroup;
	}

	public void setShowGroup(boolean showGroup) {
		this.showGroup = showGroup;
	}

	public boolean isShowLastModifiedBy() {
		return this.showLastModifiedBy;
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
	ReportField copyImpl() {
		// Starts from a new field, where every flag is true, then overwrites each flag, so the
		// copy's six flags match this one's.
		PropertiesField copy = new PropertiesField();
		copy.showOwner = this.showOwner;
		copy.showGroup = this.showGroup;
		copy.showCreationDate = this.showCreationDate;
		copy.showLastModifiedDate = this.showLastModifiedDate;
		copy.showLastModifiedBy = this.showLastModifiedBy;
		copy.showTimeAndDate = this.showTimeAndDate;
		return copy;
	}
	
	@Override
	public String getDescription() {
		return Babel.getInstance().getString("PropertiesField.description");
	}

	@Override
	public Icon getTinyIcon() {
		return new HiDpiIcon(URLS.createURL("icon:t16/book2.png"));
	}

	@Override
	public String getTitle() {
		return Babel.getInstance().getString("PropertiesField.title");
	}

	@Override
	protected void loadSetting(Element settingElement) {
		// Names are compared exactly; each match sets one flag, and an unknown name changes
		// nothing.
		if ("show-owner".equals(settingElement.getAttribute("name"))) {
			// new Boolean(String) gives true only for "true" in any letter case, the same result
			// parseBoolean gives on the last branch. Text is not trimmed, so surrounding spaces or
			// empty text give false.
			setShowOwner(new Boolean(settingElement.getTextContent()));
		} else if ("show-group".equals(settingElement.getAttribute("name"))) {
			setShowGroup(new Boolean(settingElement.getTextContent()));
		} else if ("show-creation-date".equals(settingElement.getAttribute("name"))) {
			setShowCreationDate(new Boolean(settingElement.getTextContent()));
		} else if ("show-last-modified-date".equals(settingElement.getAttribute("name"))) {
			setShowLastModifiedDate(new Boolean(settingElement.getTextContent()));
		} else if ("show-last-modified-by".equals(settingElement.getAttribute("name"))) {
			setShowLastModifiedBy(new Boolean(settingElement.getTextContent()));
		} else if ("show-time-and-date".equals(settingElement.getAttribute("name"))) {
			setShowTimeAndDate(Boolean.parseBoolean(settingElement.getTextContent()));
		}
	}

	@Override
	protected void saveSettings(Document doc, Element settingsElement) {
		// One element variable is reused for all six settings; each element is appended before the
		// variable is pointed at a new one.
		Element e = doc.createElement("setting");
		e.setAttribute("name", "show-owner");
		// Written as the exact strings that loadSetting reads back as true and false.
		e.setTextContent((isShowOwner() ? "true" : "false"));
		settingsElement.appendChild(e);
		e = doc.createElement("setting");
		e.setAttribute("name", "show-group");
		e.setTextContent((isShowGroup() ? "true" : "false"));
		settingsElement.appendChild(e);
		e = doc.createElement("setting");
		e.setAttribute("name", "show-creation-date");
		e.setTextContent((isShowCreationDate() ? "true" : "false"));
		settingsElement.appendChild(e);
		e = doc.createElement("setting");
		e.setAttribute("name", "show-last-modified-date");
		e.setTextContent((isShowLastModifiedDate() ? "true" : "false"));
		settingsElement.appendChild(e);
		e = doc.createElement("setting");
		e.setAttribute("name", "show-last-modified-by");
		e.setTextContent((isShowLastModifiedBy() ? "true" : "false"));
		settingsElement.appendChild(e);
		e = doc.createElement("setting");
		e.setAttribute("name", "show-time-and-date");
		e.setTextContent((isShowTimeAndDate() ? "true" : "false"));
		settingsElement.appendChild(e);
	}

	@Override
	public CustomFieldEditor getCustomEditor(IconHelper iconHelper) {
		// The icon helper is not passed on to this editor.
		return new PropertiesEditor();
	}

	@Override
	public void visit(ReportFieldVisitor v) throws Exception {
		v.accept(this);
	}

}
