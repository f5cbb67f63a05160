package se.pelrabex.extensions.store;

public interface MTDocumentTypeHeader {
    long getID();

    String getTitle();

    String getTitle(MTLanguageHeader lang);

    String getUUID();
}
