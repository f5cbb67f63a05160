/*
 * Describes an attribute by id, UUID, data and input type, icon, and locale-dependent texts.
 */
package se.pelrabex.mt.rest;

public interface RestAttribute extends RestData {

    long getId();

    String getUUID();

    String getDataType();

    String getInputType();

    String getIcon();

    String getTitle(RestLocale locale);

    String getRefinement(RestLocale locale);
}
