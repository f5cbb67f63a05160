/*
 * Shows font values as a fixed localized sample text. getFontForValue returns the font itself, so
 * the sample is rendered in that font and the two sides can be compared by appearance. Null shows
 * the base no-value text.
 */
package se.pelrabex.mt.merge.diff;

import java.awt.Font;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.merge.Babel;

public abstract class FontDifference<T> extends BasicDifference<T, Font> {

	public FontDifference(MTStore store, T existingEntity, T newEntity, String descriptionKey) {
		super(store, existingEntity, newEntity, descriptionKey);
	}

	@Override
	public abstract Font getExistingValue();

	@Override
	public abstract Font getNewValue();

	@Override
	public abstract void updateExistingEntity();

	@Override
	public String getStringForValue(Font value) {
		return value == null ? super.getStringForValue(value) : Babel.getInstance().getString("FontDifference.exampleText");
	}

	@Override
	public Font getFontForValue(Font value) {
		// The value is returned unchanged as its own display font.
		return value;
	}
}
