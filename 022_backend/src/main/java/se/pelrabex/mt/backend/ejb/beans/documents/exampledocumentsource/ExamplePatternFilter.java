/*
 * Matches documents by comparing their title with a text pattern, either as whole-title equality
 * or as substring containment, optionally ignoring case. The source creates it in getPatternFilter
 * and applies it through ExampleDocumentFilter. The locale is stored and returned but plays no
 * part in matching.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.exampledocumentsource;

import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.query.FilterEditorType;

/**
 * Pattern filter document filter.
 */
public class ExamplePatternFilter implements DocumentFilter, ExampleDocumentFilter {

  private final String pattern;
  private final String locale;
  private final boolean exactMatch;
  private final boolean ignoreCase;

  public ExamplePatternFilter(String pattern, String locale, boolean exactMatch, boolean ignoreCase) {
    this.pattern = pattern;
    this.locale = locale;
    this.exactMatch = exactMatch;
    this.ignoreCase = ignoreCase;
  }


  /**
   * Example: with pattern "Rep" and ignoreCase set, the title "Report" becomes "report" and
   * contains "rep", so it matches. With exactMatch also set, it fails, because "report" is not
   * equal to "rep".
   */
  @Override
  public boolean isMatch(ExampleDocument document) {
    String documentTitle = ignoreCase ? document.getTitle().toLowerCase() : document.getTitle();
    String filterPattern = ignoreCase ? pattern.toLowerCase() : pattern;

    if (exactMatch) {
      return documentTitle.equals(filterPattern);
    }
    return documentTitle.contains(filterPattern);
  }


  public String getLocale() {
    return locale;
  }

  public boolean isExactMatch() {
    return exactMatch;
  }

  public boolean isIgnoreCase() {
    return ignoreCase;
  }

  /**
   * A pattern that is empty or only whitespace counts as not filtering, so the source skips it.
   */
  @Override
  public boolean isFiltering() {
    return !pattern.isBlank();
  }

  public String getFilterString() {
    return pattern;
  }

  public String getFilterRepresentation() {
    return pattern;
  }

  public FilterEditorType getEditorType() {
    return FilterEditorType.NONE;
  }

  @Override
  public DocumentFilterType getFilterType() {
    return null;
  }
}
