/*
 * Value of an attribute on a model or symbol, read and written as a whole or per language, with
 * translated flags per language. setType and the inherited setUuid are optional: their defaults
 * throw UnsupportedOperationException.
 */
package se.pelrabex.extensions.store;

/**
 * The value of an attribute of a model or symbol.
 */
public interface MTAttribute extends MTAttributeHeader, AssignableUUID {

    void clear();

    MTAttribute expand() throws MTAccessException;

    String getAttributeTypeUUID();

    String getData(MTLanguageHeader language);

    long getID();

    MTAttributeTypeHeader getType();

    String getUUID();

    boolean isEmpty();

    boolean isTranslated();

    boolean isTranslated(MTLanguage lang);

    void setData(String data);

    void setData(MTLanguageHeader language, String data);

    void setTranslated(MTLanguage lang, boolean translated);

    default void setType(MTAttributeType type) {
        throw new UnsupportedOperationException();
    }

}
