package se.pelrabex.mt.rest;

/**
 * Document type.
 */
public interface RestDocumentType extends RestData {

    /**
     * @return identifying number
     */
    long getId();
}
