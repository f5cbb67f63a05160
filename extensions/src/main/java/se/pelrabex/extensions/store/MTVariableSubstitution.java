package se.pelrabex.extensions.store;

/**
 * Replaces references to repository variables in links.
 */
public interface MTVariableSubstitution {

    String substituteVariables(String text);

    /**
     * @return the link of the document with its variables replaced
     */
    String substituteVariables(MTDocumentHeader document);
}
