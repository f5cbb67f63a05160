/*
 * Describes the published-date report field: a DateReportField with a localized title and
 * description and a calendar icon.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class PublishedDateField extends DateReportField {

	public PublishedDateField() {
		// The localized title is also passed to the DateReportField constructor.
		super("published-date", Babel.getInstance().getString("PublishedDate.title"));
	}

	@Override
	ReportField copyImpl() {
		// Builds a new field without reading anything from this one.
		return new PublishedDateField();
	}
	
	@Override
	public String getDescription() {
		return Babel.getInstance().getString("PublishedDate.description");
	}

	@Override
	public Icon getTinyIcon() {
		return new HiDpiIcon(
				URLS.createURL("icon:t16/calendar.png"));
	}

	@Override
	public String getTitle() {
		return Babel.getInstance().getString("PublishedDate.title");
	}

	@Override
	public void visit(ReportFieldVisitor v) throws Exception {
		v.accept(this);
	}
}
