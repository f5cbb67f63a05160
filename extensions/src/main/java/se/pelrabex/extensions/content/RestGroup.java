/*
 * Read-only view of a permission group: numeric ID, UUID and name.
 */
package se.pelrabex.extensions.content;

/**
 * A permission group.
 */
public interface RestGroup {

    long getId();

    String getUUID();

    String getName();
}
