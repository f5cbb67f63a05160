package se.pelrabex.extensions.drawable;

import java.awt.Dimension;

import javax.swing.Icon;

import se.pelrabex.extensions.store.MTColorTransformer;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * Service that paints the drawables of types as Swing icons.
 */
public interface DrawableIconFactory {

    Icon createDrawableIcon(ModelType type, Dimension size);

    Icon createDrawableIcon(SymbolVariant variant, Dimension size);

    /**
     * @param transformer the colour transformer to paint with instead of the one of the colour
     *                    scheme
     */
    Icon createDrawableIcon(SymbolVariant variant, Dimension size, MTColorTransformer transformer);

    Icon createDrawableIcon(EdgeType type, Dimension size);

    /**
     * @param drawableSize the natural size of the drawable; the icon keeps its width to height
     *                     ratio
     */
    Icon createDrawableIcon(Drawable drawable, Dimension size, Dimension drawableSize);
}
