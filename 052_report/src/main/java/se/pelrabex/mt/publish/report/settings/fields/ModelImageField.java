/*
 * Describes a report field for the model image, with a localized title and description and a fixed
 * icon. It carries no state of its own, so copyImpl returns a fresh instance, and it reports
 * itself as not editable.
 */
package se.pelrabex.mt.publish.report.settings.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.report.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class ModelImageField extends ReportField {

	public ModelImageField() {
		super("model-image");
	}

	@Override
	public String getTitle() {
		return Babel.getInstance().getString("ModelImageField.title");
	}

	@Override
	public String getDescription() {
		return Babel.getInstance().getString("ModelImageField.description");
	}

	@Override
	public ReportField copyImpl() {
		return new ModelImageField();
	}

	@Override
	public Icon getTinyIcon() {
		return new HiDpiIcon(
				URLS.createURL("icon:t16/photo_landscape.png"));
	}

	@Override
	public void visit(ReportFieldVisitor v) throws Exception {
		v.accept(this);
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}

}
