/*
 * Editable category that adds a last-modified date and per-language titles to its header.
 */
package se.pelrabex.extensions.store;

import java.util.Date;

/**
 * A category of a repository.
 */
public interface MTCategory extends MTCategoryHeader, MTNamedObject, MTHistoryEnabled {

    Date getLastModified();

    void setLastModified(Date date);

    void setTitle(MTLanguage language, String title);
}
