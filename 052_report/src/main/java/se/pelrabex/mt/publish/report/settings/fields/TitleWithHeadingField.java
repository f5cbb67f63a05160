/*
 * A report field for a title with a heading. It reuses the model title's localized title and
 * description, and it can be edited.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class TitleWithHeadingField extends ReportField {

    public TitleWithHeadingField() {
	super("title-with-heading");
    }

    
    @Override
    public String getTitle() {
	return Babel.getInstance().getString("TitleField.title");
    }

    @Override
    public String getDescription() {
	return Babel.getInstance().getString("TitleField.modelDescription");
    }

    @Override
    public ReportField copyImpl() {
	return new TitleWithHeadingField();
    }

    @Override
    public Icon getTinyIcon() {
	// The icon is built from the path string directly here, rather than from a URL made by URLS.
	return new HiDpiIcon("icon:t16/element_copy.png");
    }

    @Override
    public boolean isEditable() {
	return true;
    }

    
    @Override
    public void visit(ReportFieldVisitor v) throws Exception {
        v.accept(this);
    }

}
