/*
 * Shows edge-type values by name, each with a 16 by 16 icon drawn by the supplied icon factory.
 * Null shows the base no-value text and no icon. The factory is stored at construction because
 * icons are produced on demand for each displayed value.
 */
package se.pelrabex.mt.merge.diff;

import java.awt.Dimension;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.type.EdgeType;

public abstract class EdgeTypeDifference<T> extends BasicDifference<T, EdgeType> {
	private DrawableIconFactory iconFactory;

	public EdgeTypeDifference(MTStore store, DrawableIconFactory iconFactory, T existingEntity, T newEntity, String descriptionKey) {
		super(store, existingEntity, newEntity, descriptionKey);
		this.iconFactory = iconFactory;
	}

	@Override
	public abstract EdgeType getExistingValue();

	@Override
	public abstract EdgeType getNewValue();

	@Override
	public abstract void updateExistingEntity();

	@Override
	public String getStringForValue(EdgeType value) {
		return value == null ? super.getStringForValue(value) : value.getName();
	}

	@Override
	public Icon getIconForValue(EdgeType value) {
		// The null check comes before calling the factory, so it is never asked to draw a missing
		// type.
		return value == null ? null : iconFactory.createDrawableIcon(value, new Dimension(16, 16));
	}
}
