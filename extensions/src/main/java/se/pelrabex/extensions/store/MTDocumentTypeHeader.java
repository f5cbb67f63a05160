/*
 * Describes the summary of a document type, with its ID, UUID, change date and titles, and a way
 * to remove it.
 */
package se.pelrabex.extensions.store;

import java.util.Date;

/**
 * The summary of a document type.
 */
public interface MTDocumentTypeHeader extends MTNamedObject {

    long getID();

    Date getLastModified();

    String getTitle();

    /**
     * Takes a language, unlike the no-argument getTitle.
     */
    String getTitle(MTLanguageHeader lang);

    String getUUID();

    void remove() throws MTAccessException;
}
