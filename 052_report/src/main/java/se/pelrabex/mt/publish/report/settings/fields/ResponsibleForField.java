/*
 * Report field with no settings beyond the heading state kept in ReportField; it supplies a
 * localized title, description and icon and routes visit to its visitor overload.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ResponsibleForField extends ReportField {

    public ResponsibleForField() {
        // The one-argument super constructor sets the initial heading from getTitle().
        super("symbol-responsible-for");
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("ResponsibleForField.title");
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("ResponsibleForField.description");
    }

    @Override
    public ReportField copyImpl() {
        // ReportField.copy copies the heading state after this returns.
        return new ResponsibleForField();
    }

    @Override
    public Icon getTinyIcon() {
    	return new HiDpiIcon( URLS.createURL("icon:t16/document_empty.png"));
    }

    @Override
    public void visit(ReportFieldVisitor v) throws Exception {
        v.accept(this);
    }
}
