/*
 * Date field with type ID "last-modified". The date format, its saving and loading, and its editor
 * come from DateReportField, and this class adds localized text, a calendar icon and visitor
 * dispatch.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class LastModifiedField extends DateReportField {
    public LastModifiedField() {
        super("last-modified", Babel.getInstance().getString("LastModifiedField.title"));
    }

    @Override
    ReportField copyImpl() {
        // The new instance has a default format. The original's pattern is carried over only by
        // DateReportField.copy, not by this method.
        return new LastModifiedField();
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("LastModifiedField.description");
    }

    @Override
    public Icon getTinyIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/calendar.png"));
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("LastModifiedField.title");
    }

    @Override
    public void visit(ReportFieldVisitor v) throws Exception {
        v.accept(this);
    }
}
