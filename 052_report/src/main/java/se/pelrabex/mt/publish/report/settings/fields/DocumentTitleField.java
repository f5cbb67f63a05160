/*
 * Report field with type ID "document-title", giving its localized title and description, a font
 * icon and visitor dispatch. It has no state of its own.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DocumentTitleField extends ReportField {
    public DocumentTitleField() {
        // The heading starts as the same localized text getTitle returns, looked up once at
        // construction.
        super("document-title", Babel.getInstance().getString("DocumentTitleField.title"));
    }

    @Override
    ReportField copyImpl() {
        // Overriding with package-private access means the base copyImpl is package-private too,
        // so only this package can call it directly.
        return new DocumentTitleField();
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("DocumentTitleField.description");
    }

    @Override
    public Icon getTinyIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/font.png"));
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("DocumentTitleField.title");
    }

    @Override
    public void visit(ReportFieldVisitor v) throws Exception {
        v.accept(this);
    }
}
