/*
 * Report field holding user-written text. StaticTextEditor edits the text, which is stored as one
 * "content" setting next to the heading settings that ReportField writes.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import javax.swing.Icon;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.publish.report.IconHelper;
import se.pelrabex.mt.publish.report.editor.fields.CustomFieldEditor;
import se.pelrabex.mt.publish.report.editor.fields.StaticTextEditor;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class StaticTextField extends ReportField {

	/**
	 * Starts empty until set through setContent or loaded from a "content" setting.
	 */
	private String content = "";
	
	public StaticTextField() {
		super("static-text");
	}

	public String getContent() {
		return this.content;
	}
	
	public void setContent( String content) {
		this.content = content;
	}
	
	@Override
	ReportField copyImpl() {
		StaticTextField copy = new StaticTextField();
		// Strings are immutable, so assigning the same content is enough for an independent copy.
		copy.content = this.content;
		return copy;
	}

	@Override
	public String getDescription() {
		return Babel.getInstance().getString( "StaticTextField.description");
	}

	@Override
	public CustomFieldEditor getCustomEditor(IconHelper iconHelper) {
		return new StaticTextEditor();
	}

	@Override
	public Icon getTinyIcon() {
		return new HiDpiIcon( URLS.createURL("icon:t16/text_align_center.png"));
	}

	@Override
	public String getTitle() {
		return Babel.getInstance().getString("StaticTextField.title");
	}

	@Override
	public void visit(ReportFieldVisitor v) throws Exception {
		v.accept( this);		
	}
	
	@Override
	protected void loadSetting(Element settingsElement) {
		if( "content".equals(settingsElement.getAttribute("name"))) {
			// The text is trimmed on load, so leading and trailing whitespace does not survive a
			// save and load: "  Hi " comes back as "Hi".
			content = settingsElement.getTextContent().trim();
		}
	}

	@Override
	protected void saveSettings(Document doc, Element settingsElement) {
		Element setting = doc.createElement("setting");
		setting.setAttribute("name", "content");
		// The text is saved untrimmed; trimming happens only in loadSetting.
		setting.setTextContent( content);
		settingsElement.appendChild( setting);
	}
}
