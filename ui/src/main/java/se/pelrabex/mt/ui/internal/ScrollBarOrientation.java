package se.pelrabex.mt.ui.internal;

/**
 * The orientation of a scroll bar that a skin is made for.
 */
public enum ScrollBarOrientation {
    HORIZONTAL, VERTICAL
}
