/*
 * Compares the colour transformer of one vertex as found in the existing and new models. On
 * update, it sets the new vertex's transformer object onto the existing vertex. The value is shown
 * only as an image: its text is empty, and each side is a 24 by 24 icon of the existing vertex's
 * variant.
 */
package se.pelrabex.mt.merge.diff;

import java.awt.Dimension;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.merge.Babel;

public class VertexColorDifference extends BasicDifference<MTCompleteModel, MTColorTransformer>
{
    private DrawableIconFactory iconFactory;
    private MTCompleteVertex existingVertex;
    private MTCompleteVertex newVertex;
    
    public VertexColorDifference(MTStore store,
            DrawableIconFactory iconFactory,
            MTCompleteModel existingEntity, MTCompleteModel newEntity,
            MTCompleteVertex existingVertex, MTCompleteVertex newVertex) 
    {
        // The description key is null because getDescription returns a fixed localized label
        // instead.
        super(store, existingEntity, newEntity, null);
        this.iconFactory = iconFactory;
        this.existingVertex = existingVertex;
        this.newVertex = newVertex;
    }

    @Override
    public MTColorTransformer getExistingValue() {
        return existingVertex.getColorTransformer();
    }

    @Override
    public MTColorTransformer getNewValue() {
        return newVertex.getColorTransformer();
    }

    @Override
    public void updateExistingEntity() {
        existingVertex.setColorTransformer(getNewValue());
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("ModelDifferences.color");
    }

    @Override
    public String getStringForValue(MTColorTransformer value) {
        // Empty text for every value, null included, so the icons carry the whole comparison.
        return "";
    }

    @Override
    public Icon getIconForValue(MTColorTransformer value) {
        if (value == null) {
            // With no transformer, the variant is drawn plainly; otherwise the transformer is
            // passed to the factory. Both branches draw the existing vertex's variant, so the two
            // sides can differ only in colour.
            return iconFactory.createDrawableIcon(
                    existingVertex.getVariant(), 
                    new Dimension(24, 24));

        } else {
            return iconFactory.createDrawableIcon(
                    existingVertex.getVariant(), 
                    new Dimension(24, 24), value);
            
        }
    }

}
