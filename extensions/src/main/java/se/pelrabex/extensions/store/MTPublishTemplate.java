/*
 * Declares a stored publish template with ID, title and type; expand, remove and save may throw
 * MTAccessException.
 */
package se.pelrabex.extensions.store;

/**
 * A stored template for publishing.
 */
public interface MTPublishTemplate {

    MTPublishTemplate expand() throws MTAccessException;

    long getID();

    String getTitle();

    String getType();

    boolean isDefaultPublishTemplate();

    void remove() throws MTAccessException;

    void save() throws MTAccessException;
}
