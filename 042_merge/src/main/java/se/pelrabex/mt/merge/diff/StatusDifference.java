package se.pelrabex.mt.merge.diff;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.tools.URLS;

/**
 * A difference whose values are status headers, for any entity type.
 */
public abstract class StatusDifference<T> extends BasicDifference<T, MTStatusHeader> {

    /**
     * Create a new status difference
     * 
     * @param store
     *            an MT store
     * @param existingEntity
     *            the existing entity
     * @param newEntity
     *            the new entity
     * @param descriptionKey
     *            the key of the difference description
     */
    public StatusDifference(final MTStore store, final T existingEntity, final T newEntity, final String descriptionKey) {

        super(store, existingEntity, newEntity, descriptionKey);
    }

    @Override
    public abstract MTStatusHeader getExistingValue();

    @Override
    public abstract MTStatusHeader getNewValue();

    @Override
    public abstract void updateExistingEntity();

    @Override
    public String getStringForValue(final MTStatusHeader value) {
        // A null header falls back to the base class text; otherwise the header's title is shown.
        return value == null ? super.getStringForValue(value) : value.getTitle();
    }

    @Override
    public Icon getIconForValue(final MTStatusHeader value) {
        // A null header gets no icon; any other header gets the same pin icon.
        return value == null ? null : new ImageIcon(URLS.createURL("icon:o16/pin.png"));
    }
}
