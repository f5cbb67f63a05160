/*
 * Shows boolean values as localized yes or no text, and falls back to the base no-value text for
 * null.
 */
package se.pelrabex.mt.merge.diff;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.merge.Babel;

public abstract class BooleanDifference<T> extends BasicDifference<T, Boolean> {

	public BooleanDifference(MTStore store, T existingEntity, T newEntity, String descriptionKey) {
		super(store, existingEntity, newEntity, descriptionKey);
	}

	@Override
	public abstract Boolean getExistingValue();

	@Override
	public abstract Boolean getNewValue();

	@Override
	public abstract void updateExistingEntity();

	@Override
	public String getStringForValue(Boolean value) {
		if (value == null)
			return super.getStringForValue(value);
		// Boolean.TRUE.equals maps only true to "text.yes" and false to "text.no".
		return Babel.getInstance().getString(Boolean.TRUE.equals(value) ? "text.yes" : "text.no");
	}
}
