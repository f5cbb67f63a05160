package se.pelrabex.extensions.store;

/**
 * A group of users.
 */
public interface MTGroup extends MTGroupHeader {
}
