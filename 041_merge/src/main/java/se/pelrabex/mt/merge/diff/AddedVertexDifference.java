/*
 * Represents a vertex that exists only in the incoming model. Choosing the incoming side through
 * applyChanges only sets a flag. saveChanges later copies the vertex into the existing model,
 * carries over its z-order and saves it through the bulk operations. The existing value is always
 * null, so the two sides display as removed (trash icon) versus changed (pencil icon). The
 * description and icon come from the vertex's symbol title and variant.
 */
package se.pelrabex.mt.merge.diff;

import java.awt.Dimension;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.merge.Babel;
import se.pelrabex.mt.merge.ModelDifferences;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class AddedVertexDifference extends BasicDifference<MTCompleteModel, MTCompleteVertex> {
	private ModelDifferences modelDiffs;
	/**
	 * Set only by updateExistingEntity, so saveChanges does nothing when the existing side is
	 * kept.
	 */
	private boolean shouldUpdate;
	private DrawableIconFactory iconFactory;
	private MTCompleteVertex newVertex;

	public AddedVertexDifference(ModelDifferences modelDiffs, MTStore store, DrawableIconFactory iconFactory,
			MTCompleteModel existingModel, MTCompleteModel newModel, MTCompleteVertex newVertex) {
		super(store, existingModel, newModel, null);
		this.iconFactory = iconFactory;
		this.newVertex = newVertex;
		this.modelDiffs = modelDiffs;
	}

	@Override
	public MTCompleteVertex getExistingValue() {
		return null;
	}

	@Override
	public MTCompleteVertex getNewValue() {
		return newVertex;
	}

	@Override
	public String getDescription() {
		return getNewValue().getSymbol().getTitle();
	}

	@Override
	public Icon getIcon() {
		// The icon is drawn from the vertex's variant at 16 by 16 pixels.
		return iconFactory.createDrawableIcon(getNewValue().getVariant(), new Dimension(16, 16));
	}

	@Override
	public void updateExistingEntity() {
		shouldUpdate = true;
	}

	@Override
	public String getStringForValue(MTCompleteVertex value) {
		// A null value stands for the side without the vertex, which is labelled as removed.
		if (value == null)
			return Babel.getInstance().getString("AddedDifference.removed");
		return Babel.getInstance().getString("AddedDifference.changed");
	}

	@Override
	public Icon getIconForValue(MTCompleteVertex value) {
		if (value == null)
			return new HiDpiIcon(URLS.createURL("icon:t16/trash.png"));
		return new HiDpiIcon(URLS.createURL("icon:t16/pencil.png"));
	}

	public void saveChanges(MTBulkOperations ops) {
		if (shouldUpdate) {
			MTCompleteVertex copy = getNewValue().copy(getExistingEntity(), true);
			// Z-order is set explicitly from the incoming vertex, so the copy keeps its stacking
			// position in the existing model.
			copy.setZOrder(getNewValue().getZOrder());
			ops.saveVertex(copy);
		}
	}
}
