/*
 * Shows rectangle values through a localized pattern filled with x, y, width and height in that
 * order. For example, Rectangle(10, 20, 100, 50) passes 10, 20, 100, 50. Null shows the base
 * no-value text.
 */
package se.pelrabex.mt.merge.diff;

import java.awt.Rectangle;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.merge.Babel;

public abstract class BoundsDifference<T> extends BasicDifference<T, Rectangle> {

	public BoundsDifference(MTStore store, T existingEntity, T newEntity, String descriptionKey) {
		super(store, existingEntity, newEntity, descriptionKey);
	}

	@Override
	public abstract Rectangle getExistingValue();

	@Override
	public abstract Rectangle getNewValue();

	@Override
	public abstract void updateExistingEntity();

	@Override
	public String getStringForValue(Rectangle value) {
		return value == null ? super.getStringForValue(value)
				: String.format(Babel.getInstance().getString("BoundsDifference.bounds"), value.x, value.y, value.width, value.height);
	}
}
