package se.pelrabex.mt.tools.text;

/**
 * Vertical placement of a block of text lines within its bounds.
 */
public enum VerticalAlign {
    TOP,
    MIDDLE,
    BOTTOM
}
