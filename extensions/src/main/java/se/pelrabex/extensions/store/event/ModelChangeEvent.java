package se.pelrabex.extensions.store.event;

public interface ModelChangeEvent {
}
