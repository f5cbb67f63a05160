package se.pelrabex.extensions.store;

public interface MTGroupHeader {
    MTGroup expand() throws MTAccessException;

    long getID();

    String getTitle();

    String getUUID();
}
