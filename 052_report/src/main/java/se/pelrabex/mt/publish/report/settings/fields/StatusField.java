/*
 * Report field keyed "status" whose title and description are localized strings looked up through
 * Babel on each call, shown with a small pin icon. Copying returns a new instance, and visit hands
 * this field to the visitor's accept.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.tools.URLS;

public class StatusField extends ReportField {
	
	private final String iconName = "pin_blue.png";

	public StatusField() {
		// Only the key goes to the base constructor; the title is supplied through getTitle.
		super("status");
	}

	@Override
	ReportField copyImpl() {
		return new StatusField();
	}

	@Override
	public String getDescription() {
		return Babel.getInstance().getString("StatusField.description");
	}

	@Override
	public Icon getTinyIcon() {
		return new ImageIcon(URLS.createURL("icon:o16/pin.png"));
	}

	@Override
	public String getTitle() {
		return Babel.getInstance().getString("StatusField.title");
	}

	@Override
	public void visit(ReportFieldVisitor v) throws Exception {
		v.accept(this);
	}

}
