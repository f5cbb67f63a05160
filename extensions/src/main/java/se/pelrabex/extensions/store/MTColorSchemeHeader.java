package se.pelrabex.extensions.store;

public interface MTColorSchemeHeader {
    MTColorScheme expand() throws MTAccessException;

    long getID();

    String getTitle();
}
