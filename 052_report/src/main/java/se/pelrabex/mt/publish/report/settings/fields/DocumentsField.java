/*
 * Report field listing documents of either a model or a symbol, depending on the constructor flag.
 * The flag sets the type ID and is kept so that copies are of the same kind.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class DocumentsField extends ReportField {
    private boolean forModel;

    public DocumentsField(boolean forModel) {
        // true gives "model-documents" and false gives "symbol-documents". No heading is passed to
        // the base constructor.
        super(forModel ? "model-documents" : "symbol-documents");
        this.forModel = forModel;
    }

    @Override
    public String getTitle() {
        return Babel.getInstance().getString("DocumentsField.title");
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("DocumentsField.description");
    }

    @Override
    public ReportField copyImpl() {
        // Passing forModel again keeps the copy's type ID equal to this one's.
        return new DocumentsField(forModel);
    }

    @Override
    public Icon getTinyIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t16/document_empty.png"));
    }

    @Override
    public void visit(ReportFieldVisitor v) throws Exception {
        v.accept(this);
    }
}
