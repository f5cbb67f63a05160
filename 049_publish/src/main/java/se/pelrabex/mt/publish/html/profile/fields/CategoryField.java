/*
 * Shows a field with the fixed type id category; its title, description and icon are constant, and
 * a copy is a fresh instance since the field holds no state.
 */
package se.pelrabex.mt.publish.html.profile.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class CategoryField extends HTMLField {

	public CategoryField() {
		super("category");
	}

	@Override
	HTMLField copyImpl() {
		return new CategoryField();
	}

	@Override
	public String getDescription() {
		return Babel.getInstance().getString("CategoryField.description");
	}

	@Override
	public Icon getTinyIcon() {
		return new HiDpiIcon(URLS.createURL("icon:t16/pin2.png"));
	}

	@Override
	public String getTitle() {
		return Babel.getInstance().getString("CategoryField.title");
	}

}
