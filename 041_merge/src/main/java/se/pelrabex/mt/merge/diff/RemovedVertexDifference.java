/*
 * Represents a vertex that exists only in the existing model, so the new side is always null.
 * updateExistingEntity only records that the removal was accepted. The vertex is removed from the
 * store when saveChanges is later given a bulk-operations object. If saveChanges runs before
 * updateExistingEntity, it does nothing.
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

public class RemovedVertexDifference extends BasicDifference<MTCompleteModel, MTCompleteVertex> {
    private ModelDifferences modelDiffs;
    /**
     * False until updateExistingEntity sets it; saveChanges checks it to decide whether to remove
     * the vertex.
     */
    private boolean shouldUpdate;
    private DrawableIconFactory iconFactory;
    private MTCompleteVertex existingVertex;

    public RemovedVertexDifference(ModelDifferences modelDiffs,
            MTStore store, DrawableIconFactory iconFactory,
            MTCompleteModel existingModel, MTCompleteModel newModel, 
            MTCompleteVertex existingVertex) 
    {
        // A null description key is passed because getDescription is overridden and shows the
        // vertex's symbol title instead.
        super(store, existingModel, newModel, null);
        this.iconFactory = iconFactory;
        this.existingVertex = existingVertex;
        this.modelDiffs = modelDiffs;
    }

    @Override
    public MTCompleteVertex getExistingValue() {
        return existingVertex;
    }

    @Override
    public MTCompleteVertex getNewValue() {
        return null;
    }

    @Override
    public String getDescription() {
        return getExistingValue().getSymbol().getTitle();
    }

    @Override
    public Icon getIcon() {
        // The row icon is drawn from the vertex's own variant at 16 by 16.
        return iconFactory
                .createDrawableIcon(getExistingValue().getVariant(), new Dimension(16, 16));
    }

    @Override
    public void updateExistingEntity() {
        shouldUpdate = true;
    }

    @Override
    public String getStringForValue(MTCompleteVertex value) {
        // Only the always-null new side reaches this branch; the existing vertex is non-null, so
        // it gets the changed text and pencil icon.
        if (value == null) {
            return Babel.getInstance().getString("RemovedDifference.removed");
        } else {
            return Babel.getInstance().getString("RemovedDifference.changed");
        }
    }

    @Override
    public Icon getIconForValue(MTCompleteVertex value) {
        if (value == null) {
            return new HiDpiIcon(URLS.createURL("icon:t16/trash.png"));
        } else {
            return new HiDpiIcon(URLS.createURL("icon:t16/pencil.png"));
        }
    }

    public void saveChanges(MTBulkOperations ops) {
        if (shouldUpdate) {
            ops.removeVertex(getExistingValue());
        }
        
    }

}
