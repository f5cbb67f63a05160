/*
 * Report field with type ID "all-related-documents", giving its localized title, description and
 * small icon and sending visitors to the matching accept overload.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class AllRelatedDocumentsField extends ReportField {
    public AllRelatedDocumentsField() {
        // The heading is the localized title looked up once here, while getTitle looks it up again
        // on each call.
        super("all-related-documents", Babel.getInstance().getString("AllRelatedDocumentsField.title"));
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("AllRelatedDocumentsField.title");
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("AllRelatedDocumentsField.description");
    }

    @Override
    public ReportField copyImpl() {
        return new AllRelatedDocumentsField();
    }

    @Override
    public Icon getTinyIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/document_empty_right.png"));
    }

    @Override
    public void visit(ReportFieldVisitor v) throws Exception {
        // Passing this with its static type picks the visitor overload for this class.
        v.accept(this);
    }
}
