/*
 * Thin wrapper over a DrawableIconFactory that produces square icons of size by size pixels for a
 * symbol variant, a model type or an edge type. Each overload, chosen by the argument's
 * compile-time type, delegates to the factory passed at construction.
 */
package se.pelrabex.mt.publish.report;

import java.awt.Dimension;

import javax.swing.Icon;

import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * <strong>Internal use only!</strong> provides common functionality for publish engines.
 */
public class IconHelper {
    /**
     * May be null if Context built this helper before any icon factory was registered.
     */
    private final DrawableIconFactory dif;

    public IconHelper(DrawableIconFactory dif) {
        this.dif = dif;
    }

    public Icon getIcon(SymbolVariant variant, int size) {
        return dif.createDrawableIcon(variant, new Dimension(size, size));
    }

    public Icon getIcon(ModelType modelType, int size) {
        return dif.createDrawableIcon(modelType, new Dimension(size, size));
    }

    public Icon getIcon(EdgeType edgeType, int size) {
        return dif.createDrawableIcon(edgeType, new Dimension(size, size));
    }
}
