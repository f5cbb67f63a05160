/*
 * Declares an editable repository status with a last-modified date and a title per language.
 */
package se.pelrabex.extensions.store;

import java.util.Date;

/**
 * A status of a repository.
 */
public interface MTStatus extends MTStatusHeader, MTNamedObject, MTHistoryEnabled {

    Date getLastModified();

    void setLastModified(Date date);

    void setTitle(MTLanguage language, String title);
}
