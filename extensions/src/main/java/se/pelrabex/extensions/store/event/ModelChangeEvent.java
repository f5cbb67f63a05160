package se.pelrabex.extensions.store.event;

/**
 * Describes a change of a model.
 */
public interface ModelChangeEvent {
}
