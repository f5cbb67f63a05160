/*
 * Holds a plain text pattern with a locale and two match options. apply passes the pattern and
 * both options to the builder; it counts as filtering only when the pattern has non-whitespace
 * content, and it has neither a filter type nor an editor.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.filters;

import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.query.FilterEditorType;

public class PatternFilter extends AbstractFilterType.AbstractFilter {
  
  private final String pattern;
  private final String locale;
  private final boolean exactMatch;
  private final boolean ignoreCase;
  
  public PatternFilter(String pattern, String locale, boolean exactMatch, boolean ignoreCase) {
    super(false);
    this.pattern = pattern;
    this.locale = locale;
    this.exactMatch = exactMatch;
    this.ignoreCase = ignoreCase;
  }

  @Override
  public DocumentFilterBuilder apply(DocumentFilterBuilder builder) {
    // The locale is kept for getLocale but is not passed to the builder.
    return builder.withPattern(getFilterString(), isExactMatch(), isIgnoreCase());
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

  @Override
  public boolean isFiltering() {
    // A pattern of only spaces, such as "   ", counts as not filtering.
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
    // Returns null rather than a type, unlike the filters created by filter types.
    return null;
  }
  
}
