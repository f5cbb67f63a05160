/*
 * Compares which layer type one vertex belongs to in the existing and new models. On update, it
 * asks the existing vertex's own model to move that vertex to the new layer type rather than
 * editing the vertex directly. Values are shown by layer-type title and by the icon at the layer
 * type's URL.
 */
package se.pelrabex.mt.merge.diff;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.merge.Babel;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

public class VertexLayerDifference extends BasicDifference<MTCompleteModel, MTLayerType> {
    private DrawableIconFactory iconFactory;
    private MTCompleteVertex existingVertex;
    private MTCompleteVertex newVertex;
    
    public VertexLayerDifference(MTStore store,
            DrawableIconFactory iconFactory,
            MTCompleteModel existingEntity, MTCompleteModel newEntity,
            MTCompleteVertex existingVertex, MTCompleteVertex newVertex) 
    {
        // The description key is null because getDescription is overridden with a fixed localized
        // label.
        super(store, existingEntity, newEntity, null);
        this.iconFactory = iconFactory;
        this.existingVertex = existingVertex;
        this.newVertex = newVertex;
    }

    @Override
    public MTLayerType getExistingValue() {
        // Both values are read through the vertex's current layer, so each vertex must have a
        // layer when this is called.
        return existingVertex.getLayer().getLayerType();
    }

    @Override
    public MTLayerType getNewValue() {
        return newVertex.getLayer().getLayerType();
    }

    @Override
    public void updateExistingEntity() {
        // The move goes through the model, which receives both the vertex and the target layer
        // type, instead of a setter on the vertex.
        existingVertex.getModel().moveVertexToLayerType(
        		existingVertex, 
        		getNewValue());
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("ModelDifferences.layer");
    }

    @Override
    public String getStringForValue(MTLayerType value) {
        // A null layer type falls back to the superclass text; any other shows its title.
        return value == null ? super.getStringForValue(value) : value
                .getTitle();
    }

    @Override
    public Icon getIconForValue(MTLayerType value) {
        // A null layer type gets no icon; any other gets the icon loaded from its own URL.
        return value == null ? null : new HiDpiIcon(value.getIconURL());
    }

}
