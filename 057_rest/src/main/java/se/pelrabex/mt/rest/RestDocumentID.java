/*
 * Identifies a document by a source plus an id, encodable as one string.
 */
package se.pelrabex.mt.rest;

public interface RestDocumentID {

    String getSource();

    String getID();

    String encode();
}
