package se.pelrabex.extensions.store;

import java.awt.Color;

/**
 * Gives the color of a symbol or relation from a base color.
 */
public interface MTColorTransformer {

    Color getBaseColor();

    MTColorTransformer.Type getType();

    Color transformColor(Color color);

    public enum Type {
        SOLID_COLOR,
        HSB_TRANSFORMATION
    }
}
