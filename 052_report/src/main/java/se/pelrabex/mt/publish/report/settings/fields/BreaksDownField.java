/*
 * Report field with type ID "symbol-breaksdown", giving its localized title and description, a
 * down-arrow icon and visitor dispatch. It holds no state of its own.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class BreaksDownField extends ReportField {
    public BreaksDownField() {
        // Unlike most sibling fields, no heading is passed, so the heading is whatever
        // ReportField's one-argument constructor sets.
        super("symbol-breaksdown");
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("BreaksDownField.title");
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("BreaksDownField.description");
    }

    @Override
    public ReportField copyImpl() {
        return new BreaksDownField();
    }

    @Override
    public Icon getTinyIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/nav_down.png"));
    }

    @Override
    public void visit(ReportFieldVisitor v) throws Exception {
        v.accept(this);
    }
}
