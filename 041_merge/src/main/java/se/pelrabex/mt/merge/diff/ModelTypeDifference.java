/*
 * Shows a difference whose value is a ModelType and leaves it to subclasses to read that value
 * from each entity and write it back. A non-null type is rendered by its name and as a 16 by 16
 * icon drawn by the injected icon factory. A null value falls back to the superclass text and gets
 * no icon.
 */
package se.pelrabex.mt.merge.diff;

import java.awt.Dimension;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.ModelType;

public abstract class ModelTypeDifference<T> extends BasicDifference<T, ModelType> {
    private DrawableIconFactory iconFactory;
    
    public ModelTypeDifference(MTStore store, DrawableIconFactory iconFactory,
            T existingEntity, T newEntity, String descriptionKey)
    {
        super(store, existingEntity, newEntity, descriptionKey);
        this.iconFactory = iconFactory;
    }

    @Override
    public abstract ModelType getExistingValue();
    @Override
    public abstract ModelType getNewValue();
    @Override
    public abstract void updateExistingEntity();

    @Override
    public String getStringForValue(ModelType value) {
        return value == null ? super.getStringForValue(value) : value
                .getName();
    }

    @Override
    public Icon getIconForValue(ModelType value) {
        return value == null ? 
                null : iconFactory
                        .createDrawableIcon(value, new Dimension(16, 16));
    }

}
