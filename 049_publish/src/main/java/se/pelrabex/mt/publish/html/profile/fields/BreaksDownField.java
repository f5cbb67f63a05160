/*
 * Shows a symbol field with the fixed type id symbol-breaksdown; its title and description come
 * from Babel strings, and a copy is a fresh instance since the field holds no state.
 */
package se.pelrabex.mt.publish.html.profile.fields;

import javax.swing.Icon;

import se.pelrabex.mt.publish.html.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class BreaksDownField extends HTMLField {

	public BreaksDownField() {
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
	public HTMLField copyImpl() {
		return new BreaksDownField();
	}

	@Override
	public Icon getTinyIcon() {
		return new HiDpiIcon(URLS.createURL("icon:t16/nav_down.png"));
	}

}
