/*
 * Base for differences whose value is a SymbolVariant, with subclasses supplying how it is read
 * and written. A non-null variant is shown by its name and drawn directly as a 16 by 16 icon. A
 * null variant falls back to the superclass text and shows no icon.
 */
package se.pelrabex.mt.merge.diff;

import java.awt.Dimension;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.SymbolVariant;

public abstract class SymbolVariantDifference<T> extends BasicDifference<T, SymbolVariant> {
    private DrawableIconFactory iconFactory;
    
    public SymbolVariantDifference(MTStore store,
            DrawableIconFactory iconFactory,
            T existingEntity, T newEntity, String descriptionKey)
    {
        super(store, existingEntity, newEntity, descriptionKey);
        this.iconFactory = iconFactory;
    }

    @Override
    public abstract SymbolVariant getExistingValue();
    @Override
    public abstract SymbolVariant getNewValue();
    @Override
    public abstract void updateExistingEntity();

    @Override
    public String getStringForValue(SymbolVariant value) {
        return value == null ? super.getStringForValue(value) : value
                .getName();
    }

    @Override
    public Icon getIconForValue(SymbolVariant value) {
        // The variant goes straight to the factory; null yields no icon at all, not a blank one.
        return value == null ? null : iconFactory.createDrawableIcon(value,
                new Dimension(16, 16));
    }

}
