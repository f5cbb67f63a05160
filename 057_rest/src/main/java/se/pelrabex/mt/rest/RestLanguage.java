/*
 * Describes a language with its RestLocale and whether it is default.
 */
package se.pelrabex.mt.rest;

public interface RestLanguage {

    long getId();

    String getUUID();

    String getName();

    RestLocale getLocale();

    boolean isDefault();
}
