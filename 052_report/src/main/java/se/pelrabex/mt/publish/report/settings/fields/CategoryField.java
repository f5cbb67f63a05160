/*
 * Report field keyed "category" whose title and description are localized strings looked up
 * through Babel, with a small pin icon. Copying returns a new instance, and visiting hands this
 * field to the visitor's accept.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.tools.URLS;

public class CategoryField extends ReportField {

	public CategoryField() {
		// The same localized title is given to the base constructor and returned again by
		// getTitle.
		super("category", Babel.getInstance().getString("CategoryField.title"));
	}

	@Override
	ReportField copyImpl() {
		return new CategoryField();
	}

	@Override
	public String getDescription() {
		return Babel.getInstance().getString("CategoryField.description");
	}

	@Override
	public Icon getTinyIcon() {
		return new ImageIcon(URLS.createURL("icon:o16/pin2.png"));
	}

	@Override
	public String getTitle() {
		return Babel.getInstance().getString("CategoryField.title");
	}

	@Override
	public void visit(ReportFieldVisitor v) throws Exception {
		v.accept(this);
	}

}
