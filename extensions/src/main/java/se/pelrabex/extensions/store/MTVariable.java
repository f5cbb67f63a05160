/*
 * Defines a named, history-enabled repository variable holding a key, type, value and
 * last-modified date, with title setters for no language or a given one; save and remove declare
 * MTAccessException.
 */
package se.pelrabex.extensions.store;

import java.util.Date;

/**
 * A variable of a repository, used in links of documents.
 */
public interface MTVariable extends MTNamedObject, MTHistoryEnabled {

    String getKey();

    Date getLastModified();

    String getType();

    String getValue();

    void remove() throws MTAccessException;

    void save() throws MTAccessException;

    void setKey(String key);

    void setLastModified(Date lastModified);

    void setTitle(String title);

    void setTitle(MTLanguageHeader lang, String title);

    void setType(String type);

    void setValue(String value);
}
