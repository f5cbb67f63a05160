/*
 * Describes a full document type. It adds titles per language, translation flags, a change date
 * and save() to the type header, and adds history through MTHistoryEnabled.
 */
package se.pelrabex.extensions.store;

import java.util.Date;

/**
 * A document type of a repository.
 */
public interface MTDocumentType extends MTDocumentTypeHeader, MTNamedObject, MTHistoryEnabled {

    /**
     * Returns this full type, and may throw MTAccessException.
     */
    MTDocumentType expand() throws MTAccessException;

    boolean isTranslated(MTLanguageHeader lang);

    void save() throws MTAccessException;

    void setLastModified(Date lastModified);

    void setTitle(String title);

    /**
     * Sets the title for one language. The one-argument setTitle takes no language.
     */
    void setTitle(MTLanguageHeader language, String title);

    void setTranslated(MTLanguageHeader language, boolean translated);

    /**
     * The default throws UnsupportedOperationException.
     */
    default void setUuid(String uuid) {
        throw new UnsupportedOperationException();
    }
}
