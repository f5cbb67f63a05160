/*
 * Base for differences whose value is a symbol header, with subclasses supplying how it is read
 * and written. A non-null header shows its title and a 16 by 16 icon of the header's variant. A
 * null header falls back to the superclass text and shows no icon.
 */
package se.pelrabex.mt.merge.diff;

import java.awt.Dimension;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;

public abstract class SymbolDifference<T> extends BasicDifference<T, MTSymbolHeader> {
    private DrawableIconFactory iconFactory;
    
    public SymbolDifference(MTStore store, DrawableIconFactory iconFactory,
            T existingEntity, T newEntity, String descriptionKey)
    {
        super(store, existingEntity, newEntity, descriptionKey);
        this.iconFactory = iconFactory;
    }

    @Override
    public abstract MTSymbolHeader getExistingValue();
    @Override
    public abstract MTSymbolHeader getNewValue();
    @Override
    public abstract void updateExistingEntity();

    @Override
    public String getStringForValue(MTSymbolHeader value) {
        return value == null ? super.getStringForValue(value) : value
                .getTitle();
    }

    @Override
    public Icon getIconForValue(MTSymbolHeader value) {
        // The icon is built from the header's variant, not from the header itself, so two headers
        // with the same variant show identical icons and differ only by title.
        return value == null ? 
                null : iconFactory
                        .createDrawableIcon(value.getVariant(), new Dimension(
                                16, 16));
    }

}
