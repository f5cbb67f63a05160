/*
 * Base for differences whose value is a SymbolType, with subclasses supplying how it is read from
 * and written to each entity. A non-null type is shown by its name and a 16 by 16 icon. A null
 * type uses the superclass text and shows no icon.
 */
package se.pelrabex.mt.merge.diff;

import java.awt.Dimension;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.SymbolType;

public abstract class SymbolTypeDifference<T> extends BasicDifference<T, SymbolType> {
    private DrawableIconFactory iconFactory;
    
    public SymbolTypeDifference(MTStore store, DrawableIconFactory iconFactory,
            T existingEntity, T newEntity, String descriptionKey)
    {
        super(store, existingEntity, newEntity, descriptionKey);
        this.iconFactory = iconFactory;
    }

    @Override
    public abstract SymbolType getExistingValue();
    @Override
    public abstract SymbolType getNewValue();
    @Override
    public abstract void updateExistingEntity();

    @Override
    public String getStringForValue(SymbolType value) {
        return value == null ? super.getStringForValue(value) : value
                .getName();
    }

    @Override
    public Icon getIconForValue(SymbolType value) {
        // Only the first entry of getVariants() is drawn, so a non-null type must have at least
        // one variant. Two types that share a first variant look the same here.
        return value == null ? 
                null : iconFactory
                        .createDrawableIcon(value.getVariants().get(0), new Dimension(
                                16, 16));
    }

}
