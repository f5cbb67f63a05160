package se.pelrabex.extensions.store;

import java.util.Date;

public interface MTVariable extends MTNamedObject, MTHistoryEnabled {
    String getKey();

    Date getLastModified();

    String getType();

    String getValue();

    void remove() throws MTAccessException;

    void save() throws MTAccessException;

    void setKey(String key);

    void setLastModified(Date lastModified);

    void setTitle(String value);

    void setTitle(MTLanguageHeader lang, String value);

    void setType(String type);

    void setValue(String value);
}
