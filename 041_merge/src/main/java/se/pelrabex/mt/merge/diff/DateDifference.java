/*
 * Formats date values with a short date and short time in the default locale, and shows the base
 * no-value text for null.
 */
package se.pelrabex.mt.merge.diff;

import java.text.DateFormat;
import java.util.Date;

import se.pelrabex.extensions.store.MTStore;

public abstract class DateDifference<T> extends BasicDifference<T, Date> {
	/**
	 * Each difference owns its own formatter instance instead of sharing one.
	 */
	private DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	public DateDifference(MTStore store, T existingEntity, T newEntity, String descriptionKey) {
		super(store, existingEntity, newEntity, descriptionKey);
	}

	@Override
	public abstract Date getExistingValue();

	@Override
	public abstract Date getNewValue();

	@Override
	public abstract void updateExistingEntity();

	@Override
	public String getStringForValue(Date value) {
		return value == null ? super.getStringForValue(value) : df.format(value);
	}
}
