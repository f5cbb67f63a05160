package se.pelrabex.mt.backend.ejb.beans.documents.exampledocumentsource;

/**
 * getDocumentIDs applies only filters of this type to the loaded documents.
 */
public interface ExampleDocumentFilter {

  /**
   * Checks if the document matches this filter.
   *
   * @param document the document to check
   * @return {@code true} if the document matches the filter
   */
  boolean isMatch(ExampleDocument document);
}
