package se.pelrabex.extensions.store;

/**
 * The summary of a group.
 */
public interface MTGroupHeader {

    MTGroup expand() throws MTAccessException;

    long getID();

    String getTitle();

    String getUUID();
}
