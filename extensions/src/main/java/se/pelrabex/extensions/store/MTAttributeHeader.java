package se.pelrabex.extensions.store;

/**
 * The summary of an attribute.
 */
public interface MTAttributeHeader {
}
