package se.pelrabex.extensions.store;

/**
 * The side of a symbol that its label is placed against.
 */
public enum Direction {

    BOTTOM
}
