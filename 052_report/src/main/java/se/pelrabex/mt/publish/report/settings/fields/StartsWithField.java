/*
 * Report field with no settings of its own, registered under the type ID "starts-with"; its title
 * and description come from Babel, and visit routes to the StartsWithField overload.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class StartsWithField extends ReportField {

	public StartsWithField() {
		// The one-argument super constructor sets the initial heading from getTitle().
		super("starts-with");
	}

	@Override
	public String getTitle() {
		return Babel.getInstance().getString( "StartsWithField.title");
	}

	@Override
	public String getDescription() {
		return Babel.getInstance().getString("StartsWithField.description");
	}

	@Override
	public ReportField copyImpl() {
		return new StartsWithField();
	}

	@Override
	public Icon getTinyIcon() {
		return new HiDpiIcon( URLS.createURL("icon:t16/arrow_from.png"));
	}

	@Override
	public void visit(ReportFieldVisitor v) throws Exception {
		v.accept( this);		
	}
}
