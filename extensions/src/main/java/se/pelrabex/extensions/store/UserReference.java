package se.pelrabex.extensions.store;

/**
 * A reference to a user of a server.
 */
public interface UserReference {
}
