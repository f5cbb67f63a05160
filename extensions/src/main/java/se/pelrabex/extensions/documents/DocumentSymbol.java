package se.pelrabex.extensions.documents;

/**
 * A symbol as a document refers to it, for example as the one responsible for the document.
 */
@FunctionalInterface
public interface DocumentSymbol {

    String getTitle();
}
