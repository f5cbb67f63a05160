/*
 * Report field with type ID "ends-with", giving its localized title and description, a
 * barrier-arrow icon and visitor dispatch. It holds no state.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class EndsWithField extends ReportField {
    public EndsWithField() {
        // The heading is set once from the localized title, while getTitle looks it up again on
        // each call.
        super("ends-with", Babel.getInstance().getString("EndsWithField.title"));
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("EndsWithField.title");
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("EndsWithField.description");
    }

    @Override
    public ReportField copyImpl() {
        return new EndsWithField();
    }

    @Override
    public Icon getTinyIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/arrow_barrier.png"));
    }

    @Override
    public void visit(ReportFieldVisitor v) throws Exception {
        // Passing this with its static type picks the visitor overload for EndsWithField.
        v.accept(this);
    }
}
