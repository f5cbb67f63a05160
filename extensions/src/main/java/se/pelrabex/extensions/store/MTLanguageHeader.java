package se.pelrabex.extensions.store;

public interface MTLanguageHeader {
    MTLanguage expand() throws MTAccessException;

    long getID();

    MTLocale getLocale();

    String getTitle();

    String getUUID();

    boolean isDefaultLanguage();
}
