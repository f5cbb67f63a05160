/*
 * Base for differences whose value is a URL. It narrows the value accessors and update method to
 * abstract URL-typed forms and leaves text and icons to the superclass.
 */
package se.pelrabex.mt.merge.diff;

import java.net.URL;

import se.pelrabex.extensions.store.MTStore;

public abstract class URLDifference<T> extends BasicDifference<T, URL> {
    public URLDifference(MTStore store, T existingEntity, T newEntity,
            String descriptionKey)
    {
        super(store, existingEntity, newEntity, descriptionKey);
    }

    @Override
    public abstract URL getExistingValue();
    @Override
    public abstract URL getNewValue();
    @Override
    public abstract void updateExistingEntity();

}
