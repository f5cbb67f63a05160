/*
 * A report field for the models a symbol takes part in. It carries a localized title, a
 * description and an icon.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class UsedInField extends ReportField {

    public UsedInField() {
	// The localized title is also passed to the base constructor alongside the type ID.
	super("symbol-participates-in", Babel.getInstance().getString("UsedInField.title"));
    }

    @Override
    public String getTitle() {
	return Babel.getInstance().getString("UsedInField.title");
    }

    @Override
    public String getDescription() {
	return Babel.getInstance().getString("UsedInField.description");
    }

    @Override
    public ReportField copyImpl() {
	return new UsedInField();
    }

    @Override
    public Icon getTinyIcon() {
	return new HiDpiIcon(URLS.createURL("icon:t16/element_selection.png"));
    }


    @Override
    public void visit(ReportFieldVisitor v) throws Exception {
        v.accept(this);
    }

}
