package se.pelrabex.extensions.store;

/**
 * The summary of a status.
 */
public interface MTStatusHeader extends MTNamedObject {
}
