package se.pelrabex.extensions.store;

public interface MTAttribute extends MTAttributeHeader {
    void clear();

    MTAttribute expand() throws MTAccessException;

    String getAttributeTypeUUID();

    String getData();

    String getData(MTLanguageHeader language);

    long getID();

    MTAttributeTypeHeader getType();

    String getUUID();

    boolean isEmpty();

    boolean isTranslated();

    boolean isTranslated(MTLanguage lang);

    void setData(String data);

    void setData(MTLanguageHeader language, String text);

    void setTranslated(MTLanguage mtl, boolean bln);

    default void setType(MTAttributeType type) {
        throw new UnsupportedOperationException();
    }

    default void setUuid(String uuid) {
        throw new UnsupportedOperationException();
    }
}
