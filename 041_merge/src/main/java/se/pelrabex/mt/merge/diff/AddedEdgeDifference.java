/*
 * Represents an edge that exists only in the incoming model. Choosing the incoming side through
 * applyChanges merely sets a flag, and the real insertion happens later in saveChanges.
 * saveChanges consults ModelDifferences so an edge is added only if both endpoint vertices will
 * exist after the merge. It then resolves those endpoints in the existing model by UUID, copies
 * the edge onto them and saves the copy through the bulk operations. The existing value is always
 * null, so the two sides display as removed (trash icon) versus changed (pencil icon).
 */
package se.pelrabex.mt.merge.diff;

import java.awt.Dimension;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.merge.Difference;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.merge.Babel;
import se.pelrabex.mt.merge.ModelDifferences;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class AddedEdgeDifference extends BasicDifference<MTCompleteModel, MTCompleteEdge> {
	private ModelDifferences modelDiffs;
	/**
	 * Stays false unless updateExistingEntity runs, which happens only when keep-existing is false
	 * at apply time.
	 */
	private boolean shouldUpdate;
	private DrawableIconFactory iconFactory;
	private MTCompleteEdge newEdge;

	public AddedEdgeDifference(ModelDifferences modelDiffs, MTStore store, DrawableIconFactory iconFactory,
			MTCompleteModel existingModel, MTCompleteModel newModel, MTCompleteEdge newEdge) {
		// No description key is passed because getDescription is overridden below.
		super(store, existingModel, newModel, null);
		this.iconFactory = iconFactory;
		this.newEdge = newEdge;
		this.modelDiffs = modelDiffs;
	}

	@Override
	public MTCompleteEdge getExistingValue() {
		return null;
	}

	@Override
	public MTCompleteEdge getNewValue() {
		return newEdge;
	}

	@Override
	public String getDescription() {
		String s = Babel.getInstance().getString("ModelDifferences.relationBetween");
		// The localized pattern receives the title of the start vertex's symbol, then the title of
		// the end vertex's symbol.
		return String.format(s, getNewValue().getFrom().getSymbol().getTitle(), getNewValue().getTo().getSymbol().getTitle());
	}

	@Override
	public Icon getIcon() {
		return iconFactory.createDrawableIcon(getNewValue().getType(), new Dimension(16, 16));
	}

	@Override
	public void updateExistingEntity() {
		shouldUpdate = true;
	}

	@Override
	public String getStringForValue(MTCompleteEdge value) {
		if (value == null)
			return Babel.getInstance().getString("AddedDifference.removed");
		return Babel.getInstance().getString("AddedDifference.changed");
	}

	@Override
	public Icon getIconForValue(MTCompleteEdge value) {
		if (value == null)
			return new HiDpiIcon(URLS.createURL("icon:t16/trash.png"));
		return new HiDpiIcon(URLS.createURL("icon:t16/pencil.png"));
	}

	public void saveChanges(MTBulkOperations ops) {
		// Both conditions are needed: the user chose to add the edge, and both endpoints will be
		// present after the merge, otherwise the edge would point at a missing vertex.
		if (shouldUpdate && (modelDiffs.willVertexExist(getNewValue().getFrom()) && modelDiffs.willVertexExist(getNewValue().getTo()))) {
			MTCompleteVertex from = findExistingVertex(getNewValue().getFrom().getUUID());
			MTCompleteVertex to = findExistingVertex(getNewValue().getTo().getUUID());
			// If either UUID has no vertex in the existing model, a warning naming the edge UUID
			// is logged and nothing is saved.
			if (from == null || to == null) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING,
						"Model does not contain vertices for edge: " + getNewValue().getUUID());
				return;
			}
			MTCompleteEdge copy = getNewValue().copy(getExistingEntity(), from, to, true);
			Difference diff1 = modelDiffs.getVertexBoundsDifference(getNewValue().getFrom());
			Difference diff2 = modelDiffs.getVertexBoundsDifference(getNewValue().getTo());
			// If either endpoint keeps its existing bounds, the copied path loses its control
			// points, so it does not keep bends from the incoming layout while an endpoint stays
			// where it was.
			if ((diff1 != null && diff1.isKeepExisting()) || (diff2 != null && diff2.isKeepExisting()))
				copy.getPath().clearControlPoints();
			ops.saveEdge(copy);
		}
	}

	/**
	 * Linear scan over the existing model's vertices by UUID; returns null when none matches.
	 */
	private MTCompleteVertex findExistingVertex(String uuid) {
		for (MTCompleteVertex vertex : getExistingEntity().getVertices()) {
			if (vertex.getUUID().equals(uuid))
				return vertex;
		}
		return null;
	}
}
