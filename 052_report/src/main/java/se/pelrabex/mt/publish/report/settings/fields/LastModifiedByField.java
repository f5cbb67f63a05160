/*
 * Report field with type ID "last-modified-by", giving its localized title and description, a user
 * icon and visitor dispatch. It keeps no state.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class LastModifiedByField extends ReportField {
    public LastModifiedByField() {
        // The heading is the localized title fetched once here.
        super("last-modified-by", Babel.getInstance().getString("LastModifiedByField.title"));
    }

    @Override
    ReportField copyImpl() {
        // Returns a fresh instance, since this class adds no fields that need copying.
        return new LastModifiedByField();
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("LastModifiedByField.description");
    }

    @Override
    public Icon getTinyIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/user.png"));
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("LastModifiedByField.title");
    }

    @Override
    public void visit(ReportFieldVisitor v) throws Exception {
        v.accept(this);
    }
}
