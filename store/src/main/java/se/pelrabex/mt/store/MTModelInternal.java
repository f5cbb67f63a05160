package se.pelrabex.mt.store;

/**
 * Marks the store's own model implementation.
 */
public interface MTModelInternal {
}
