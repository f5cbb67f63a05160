/*
 * Adapts a symbol type to a refinement option. The label is the type's localised name, the value
 * is its ID, and the icon is its first variant drawn by the given factory at 16 by 16.
 */
package se.pelrabex.mt.option.attribute;

import java.awt.Dimension;
import java.util.Locale;

import javax.swing.Icon;

import se.pelrabex.extensions.attribute.RefinementOption;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;

public class SymbolOption implements RefinementOption {
    private final DrawableIconFactory icons;
    private final SymbolType type;

    public SymbolOption(final DrawableIconFactory icons, final SymbolType type) {
        this.icons = icons;
        this.type = type;
    }

    public Icon getIcon() {
        // Always draws variant 0. A type with no variants makes get(0) throw
        // IndexOutOfBoundsException.
        return icons.createDrawableIcon(type.getVariants().get(0), new Dimension(16, 16));
    }

    @Override
    public String getLabel(final Locale l) {
        return type.getName(l);
    }

    @Override
    public String getValue() {
        return type.getID();
    }
}
