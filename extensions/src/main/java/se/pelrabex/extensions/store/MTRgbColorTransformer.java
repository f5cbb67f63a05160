package se.pelrabex.extensions.store;

import java.awt.Color;

/**
 * Gives one fixed color.
 */
public interface MTRgbColorTransformer extends MTColorTransformer {

    Color getColor();
}
