/*
 * Shows colors as a swatch icon with empty text. Null gives the base no-value text and no icon, so
 * only non-null colors render as a ColorIcon.
 */
package se.pelrabex.mt.merge.diff;

import java.awt.Color;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTStore;

public abstract class ColorDifference<T> extends BasicDifference<T, Color> {

	public ColorDifference(MTStore store, T existingEntity, T newEntity, String descriptionKey) {
		super(store, existingEntity, newEntity, descriptionKey);
	}

	@Override
	public abstract Color getExistingValue();

	@Override
	public abstract Color getNewValue();

	@Override
	public abstract void updateExistingEntity();

	@Override
	public String getStringForValue(Color value) {
		// Empty text leaves the swatch from getIconForValue as the only visible cue.
		return value == null ? super.getStringForValue(value) : "";
	}

	@Override
	public Icon getIconForValue(Color value) {
		return value == null ? null : new ColorIcon(value);
	}
}
