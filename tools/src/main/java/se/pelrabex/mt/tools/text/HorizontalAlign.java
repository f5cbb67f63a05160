package se.pelrabex.mt.tools.text;

/**
 * Horizontal placement of text lines within their bounds.
 */
public enum HorizontalAlign {
    LEFT,
    CENTER,
    RIGHT
}
