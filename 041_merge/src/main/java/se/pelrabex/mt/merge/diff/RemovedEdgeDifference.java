/*
 * Represents an edge that exists only in the existing model, so the new side of this difference is
 * always null. Accepting it through updateExistingEntity does not touch the model; it only raises
 * a flag. The edge is removed later, when saveChanges is called with a bulk-operations object.
 * saveChanges must therefore run after updateExistingEntity, or nothing is removed.
 */
package se.pelrabex.mt.merge.diff;

import java.awt.Dimension;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.merge.Babel;
import se.pelrabex.mt.merge.ModelDifferences;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class RemovedEdgeDifference extends BasicDifference<MTCompleteModel, MTCompleteEdge> {
    private ModelDifferences modelDiffs;
    /**
     * Starts false, is set only by updateExistingEntity, and is read only by saveChanges.
     */
    private boolean shouldUpdate;
    private DrawableIconFactory iconFactory;
    private MTCompleteEdge existingEdge;

    public RemovedEdgeDifference(ModelDifferences modelDiffs,
            MTStore store, DrawableIconFactory iconFactory,
            MTCompleteModel existingModel, MTCompleteModel newModel, 
            MTCompleteEdge existingEdge) 
    {
        // The description key is null because getDescription below is overridden and builds its
        // text from a localized template instead.
        super(store, existingModel, newModel, null);
        this.iconFactory = iconFactory;
        this.existingEdge = existingEdge;
        this.modelDiffs = modelDiffs;
    }

    @Override
    public MTCompleteEdge getExistingValue() {
        return existingEdge;
    }

    @Override
    public MTCompleteEdge getNewValue() {
        return null;
    }

    @Override
    public String getDescription() {
        String s = Babel.getInstance().getString("ModelDifferences.relationBetween");
        // The template gets two format arguments in this order: the symbol title at the edge's
        // from-vertex, then the symbol title at its to-vertex.
        return String.format(
                s, 
                getExistingValue().getFrom().getSymbol().getTitle(),
                getExistingValue().getTo().getSymbol().getTitle());
    }

    @Override
    public Icon getIcon() {
        return iconFactory
                .createDrawableIcon(getExistingValue().getType(), new Dimension(16, 16));
    }

    @Override
    public void updateExistingEntity() {
        shouldUpdate = true;
    }

    /**
     * getNewValue is always null and the existing edge is set, so the new side shows the removed
     * text and trash icon, while the existing side shows the changed text and pencil icon.
     */
    @Override
    public String getStringForValue(MTCompleteEdge value) {
        if (value == null) {
            return Babel.getInstance().getString("RemovedDifference.removed");
        } else {
            return Babel.getInstance().getString("RemovedDifference.changed");
        }
    }

    @Override
    public Icon getIconForValue(MTCompleteEdge value) {
        if (value == null) {
            return new HiDpiIcon(URLS.createURL("icon:t16/trash.png"));
        } else {
            return new HiDpiIcon(URLS.createURL("icon:t16/pencil.png"));
        }
    }

    public void saveChanges(MTBulkOperations ops) {
        if (shouldUpdate) {
            ops.removeEdge(getExistingValue());
        }
        
    }
}
