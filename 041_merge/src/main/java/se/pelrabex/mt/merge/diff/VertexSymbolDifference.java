/*
 * Compares the symbol attached to one vertex in the existing and new models. On update, it gives
 * the existing vertex the symbol object read from the new vertex. Symbols are shown by title and
 * by a 16 by 16 icon of the symbol's variant, while a null symbol falls back to the superclass
 * text with no icon.
 */
package se.pelrabex.mt.merge.diff;

import java.awt.Dimension;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.merge.Babel;

public class VertexSymbolDifference extends BasicDifference<MTCompleteModel, MTCompleteSymbol> {
    private DrawableIconFactory iconFactory;
    private MTCompleteVertex existingVertex;
    private MTCompleteVertex newVertex;
    
    public VertexSymbolDifference(MTStore store,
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
    public MTCompleteSymbol getExistingValue() {
        return existingVertex.getSymbol();
    }

    @Override
    public MTCompleteSymbol getNewValue() {
        return newVertex.getSymbol();
    }

    @Override
    public void updateExistingEntity() {
        // The symbol is read from the new vertex at update time, so this reflects the new vertex's
        // state when it is applied, not when the difference was built.
        existingVertex.setSymbol(getNewValue());
    }

    @Override
    public String getDescription() {
        return Babel.getInstance().getString("ModelDifferences.symbol");
    }

    @Override
    public String getStringForValue(MTCompleteSymbol value) {
        // A null symbol uses the superclass text; any other symbol shows its title.
        return value == null ? super.getStringForValue(value) : value
                .getTitle();
    }

    @Override
    public Icon getIconForValue(MTCompleteSymbol value) {
        // The icon is drawn from the symbol's variant, so symbols sharing a variant show identical
        // icons and differ only by title.
        return value == null ? null : iconFactory.createDrawableIcon(
                value.getVariant(), 
                new Dimension(16, 16));
    }

}
