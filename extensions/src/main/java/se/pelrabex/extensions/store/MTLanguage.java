/*
 * Describes a full language of a repository. It adds hyphenation dictionary, locale, title, UUID,
 * making it the default language, saving and removal to the language header.
 */
package se.pelrabex.extensions.store;

import java.util.UUID;

import se.pelrabex.extensions.ui.ProgressCallback;

/**
 * A language of a repository.
 */
public interface MTLanguage extends MTLanguageHeader {

    String getHyphenationDictionary();

    /**
     * Reports the outcome as a boolean, and may also throw MTAccessException.
     */
    boolean remove() throws MTAccessException;

    boolean save() throws MTAccessException;

    /**
     * Saves with progress reports and a source language. Unlike save(), it declares no checked
     * exception.
     */
    boolean save(ProgressCallback callback, MTLanguage copyFrom);

    void setAsDefaultLanguage();

    void setHyphenationDictionary(String hypDict);

    void setLocale(MTLocale locale);

    void setTitle(String title);

    /**
     * Takes a java.util.UUID, while getUUID on the header returns a String.
     */
    void setUUID(UUID uuid);
}
