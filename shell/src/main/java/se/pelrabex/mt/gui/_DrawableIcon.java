package se.pelrabex.mt.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.drawable.DrawableIconFactory;
import se.pelrabex.extensions.type.SymbolVariant;

/**
 * A square icon that shows how a symbol variant is drawn, made by the drawable icon factory when
 * it is first painted. It stays empty while no factory is registered.
 */
public class _DrawableIcon implements Icon {

    private final SymbolVariant variant;
    private final int size;
    private Icon icon;

    public _DrawableIcon(SymbolVariant variant, int size) {
        this.variant = variant;
        this.size = size;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (icon == null && variant != null) {
            DrawableIconFactory factory = ExtensionFramework.getService(DrawableIconFactory.class);
            if (factory != null) {
                icon = factory.createDrawableIcon(variant, new Dimension(size, size));
            }
        }
        if (icon != null) {
            icon.paintIcon(c, g, x, y);
        }
    }

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }
}
