package se.pelrabex.extensions.store.event;

/**
 * Describes a change of a symbol.
 */
public interface SymbolChangeEvent {

    int getEventType();
}
