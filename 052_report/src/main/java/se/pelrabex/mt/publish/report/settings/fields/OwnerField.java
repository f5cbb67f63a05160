/*
 * Describes a stateless report field for the owner, supplying a localized title and description, a
 * user icon and visitor dispatch. copyImpl just builds a new instance.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class OwnerField extends ReportField {
	
	public OwnerField() {
		super("owner");
	}

	@Override
	ReportField copyImpl() {
		return new OwnerField();
	}

	@Override
	public String getDescription() {
		return Babel.getInstance().getString("OwnerField.description");
	}

	@Override
	public Icon getTinyIcon() {
		return new HiDpiIcon(URLS.createURL("icon:t16/user.png"));
	}

	@Override
	public String getTitle() {
		return Babel.getInstance().getString("OwnerField.title");
	}

	@Override
	public void visit(ReportFieldVisitor v) throws Exception {
		v.accept(this);
	}
}
