/*
 * Narrows the value type to Integer and keeps the inherited display, which is toString for numbers
 * and no-value text for null.
 */
package se.pelrabex.mt.merge.diff;

import se.pelrabex.extensions.store.MTStore;

public abstract class IntegerDifference<T> extends BasicDifference<T, Integer> {

	public IntegerDifference(MTStore store, T existingEntity, T newEntity, String descriptionKey) {
		super(store, existingEntity, newEntity, descriptionKey);
	}

	@Override
	public abstract Integer getExistingValue();

	@Override
	public abstract Integer getNewValue();

	@Override
	public abstract void updateExistingEntity();
}
