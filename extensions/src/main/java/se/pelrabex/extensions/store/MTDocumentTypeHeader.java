package se.pelrabex.extensions.store;

/**
 * The summary of a document type.
 */
public interface MTDocumentTypeHeader {

    long getID();

    String getTitle();

    String getTitle(MTLanguageHeader lang);

    String getUUID();
}
