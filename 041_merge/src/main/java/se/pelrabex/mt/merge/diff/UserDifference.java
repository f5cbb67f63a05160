/*
 * Base for differences whose value is a user header, with subclasses supplying how it is read and
 * written. A non-null user is shown by full name with one fixed user icon, so the icon never tells
 * two users apart. A null user uses the superclass text and shows no icon.
 */
package se.pelrabex.mt.merge.diff;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public abstract class UserDifference<T> extends BasicDifference<T, MTUserHeader> {
    public UserDifference(MTStore store, T existingEntity, T newEntity,
            String descriptionKey)
    {
        super(store, existingEntity, newEntity, descriptionKey);
    }

    @Override
    public abstract MTUserHeader getExistingValue();
    @Override
    public abstract MTUserHeader getNewValue();
    @Override
    public abstract void updateExistingEntity();

    @Override
    public String getStringForValue(MTUserHeader value) {
        return value == null ? super.getStringForValue(value) : value
                .getFullName();
    }

    @Override
    public Icon getIconForValue(MTUserHeader value) {
        return value == null ? null : new HiDpiIcon(
                URLS.createURL("icon:16/user.png"));
    }

}
