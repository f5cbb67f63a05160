/*
 * Describes a stateless report field for the page number, supplying localized text, an icon and
 * visitor dispatch.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class PageNumberField extends ReportField {
	public PageNumberField() {
		// The localized title is also passed to the superclass constructor as its second argument.
		super("page-number", Babel.getInstance().getString("PageNumberField.title"));
	}
	
	@Override
	ReportField copyImpl() {
		// Nothing is copied from this field; a new one is built instead.
		return new PageNumberField();
	}
	
	@Override
	public String getDescription() {
		return Babel.getInstance().getString("PageNumberField.description");
	}
	
	@Override
	public Icon getTinyIcon() {
		return new HiDpiIcon(URLS.createURL("icon:t16/document_page_number.png"));
	}
	
	@Override
	public String getTitle() {
		return Babel.getInstance().getString("PageNumberField.title");
	}

	@Override
	public void visit(ReportFieldVisitor v) throws Exception {
		v.accept(this);
	}
	
}
