package se.pelrabex.extensions.store;

/**
 * The summary of an attribute.
 */
public interface MTAttributeHeader {

    /**
     * @return the value in the current language
     */
    String getData();
}
