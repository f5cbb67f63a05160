package se.pelrabex.extensions.store.event;

public interface SymbolChangeEvent {
    int getEventType();
}
