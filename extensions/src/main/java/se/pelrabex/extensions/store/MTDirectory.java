package se.pelrabex.extensions.store;

/**
 * A directory of repositories on a server.
 */
public interface MTDirectory {

    long getID();
}
