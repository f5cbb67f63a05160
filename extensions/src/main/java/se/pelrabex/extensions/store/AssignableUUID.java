package se.pelrabex.extensions.store;

/**
 * An object whose UUID can be given before it is stored, as importers and
 * converters do. Stored objects keep the UUID they were created with.
 */
interface AssignableUUID {

    default void setUuid(String uuid) {
        throw new UnsupportedOperationException();
    }
}
