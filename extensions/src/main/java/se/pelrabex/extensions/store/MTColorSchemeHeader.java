package se.pelrabex.extensions.store;

/**
 * The summary of a color scheme.
 */
public interface MTColorSchemeHeader {

    MTColorScheme expand() throws MTAccessException;

    long getID();

    String getTitle();
}
