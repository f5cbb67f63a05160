package se.pelrabex.extensions.store.event;

/**
 * Describes a change of a list.
 */
public interface ListChangeEvent {
}
