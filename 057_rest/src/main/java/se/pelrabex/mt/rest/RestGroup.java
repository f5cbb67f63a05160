/*
 * Identifies a group by numeric id, UUID and name.
 */
package se.pelrabex.mt.rest;

public interface RestGroup {

    long getId();

    String getUUID();

    String getName();
}
