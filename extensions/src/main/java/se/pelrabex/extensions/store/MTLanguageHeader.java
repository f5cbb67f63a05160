/*
 * Describes the summary of a repository language, with its ID, UUID, locale, title and whether it
 * is the default. It can be expanded into a full MTLanguage.
 */
package se.pelrabex.extensions.store;

/**
 * The summary of a language.
 */
public interface MTLanguageHeader {

    MTLanguage expand() throws MTAccessException;

    long getID();

    MTLocale getLocale();

    String getTitle();

    String getUUID();

    boolean isDefaultLanguage();
}
