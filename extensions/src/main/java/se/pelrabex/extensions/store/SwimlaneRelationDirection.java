package se.pelrabex.extensions.store;

/**
 * Direction of the relation created when a symbol is dropped in a swimlane:
 * from the swimlane to the symbol, or the reverse.
 */
public enum SwimlaneRelationDirection {

    FORWARD,
    REVERSED
}
