/*
 * Describes the light form of a stored document, with its content, source, dates, owner name and
 * prefix. It can be expanded into the full MTDocument or removed.
 */
package se.pelrabex.extensions.store;

import java.net.URL;
import java.util.Date;

/**
 * The summary of a stored document, as loaded for lists.
 */
public interface MTDocumentHeader extends MTNamedObject {

    /**
     * Returns MTDocument, which itself extends this header, and may throw MTAccessException.
     */
    MTDocument expand() throws MTAccessException;

    String getContent();

    String getContentSource();

    Date getCreated();

    URL getIcon();

    Date getLastModified();

    String getLastModifiedByName();

    String getOwnerName();

    String getPrefix();

    boolean isCopyOnPublish();

    boolean isShowInPanel();

    /**
     * Declares MTAccessException, so a failed removal reaches the caller.
     */
    void remove() throws MTAccessException;
}
