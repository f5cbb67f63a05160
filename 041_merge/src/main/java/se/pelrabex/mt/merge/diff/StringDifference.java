/*
 * Base for differences whose compared value is a String. It adds no behaviour of its own and only
 * narrows the value accessors and the update method to abstract String-typed forms.
 */
package se.pelrabex.mt.merge.diff;

import se.pelrabex.extensions.store.MTStore;

public abstract class StringDifference<T> extends BasicDifference<T, String> {
    public StringDifference(MTStore store, T existingEntity, T newEntity,
            String descriptionKey)
    {
        super(store, existingEntity, newEntity, descriptionKey);
    }

    @Override
    public abstract String getExistingValue();
    @Override
    public abstract String getNewValue();
    @Override
    public abstract void updateExistingEntity();

}
