/*
 * A report field that shows a title, either of a model or of a symbol, chosen by a constructor
 * flag.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class TitleField extends ReportField {

    private final String iconName = "element_copy_2.png";
    private boolean forModel;
    
    public TitleField(boolean forModel) {
	// The flag picks both the base ID and which description text getDescription returns.
	super(forModel ? "model-title" : "symbol-title");
	this.forModel = forModel;
    }

    
    @Override
    public String getTitle() {
	return Babel.getInstance().getString("TitleField.title");
    }

    @Override
    public String getDescription() {
	return forModel ? Babel.getInstance().getString("TitleField.modelDescription") : Babel.getInstance().getString("TitleField.symbolDescription");
    }

    @Override
    public ReportField copyImpl() {
	return new TitleField(forModel);
    }

    @Override
    public Icon getTinyIcon() {
	return new HiDpiIcon(URLS.createURL("icon:t16/font.png"));
    }

    /**
     * Editing is turned off for this field, unlike the title-with-heading variant.
     */
    @Override
    public boolean isEditable() {
	return false;
    }

    
    @Override
    public void visit(ReportFieldVisitor v) throws Exception {
        v.accept(this);
    }

}
