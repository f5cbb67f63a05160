/*
 * Holds a plain text pattern together with a locale and exact-match and ignore-case flags, and
 * exposes it through the document filter contract. The pattern is returned unchanged as both the
 * filter string and its displayed representation, and the filter offers no editor.
 */
package se.pelrabex.mt.documents.filters;

import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentFilterType;
import se.pelrabex.extensions.store.query.FilterEditorType;

public class PatternFilter implements DocumentFilter
{
    private final String pattern;
    private final String locale;
    private final boolean exactMatch;
    private final boolean ignoreCase;

    public PatternFilter (final String pattern,
            final String locale,
            final boolean exactMatch,
            final boolean ignoreCase)
    {
        this.pattern    = pattern;
        this.locale     = locale;
        this.exactMatch = exactMatch;
        this.ignoreCase = ignoreCase;
    }

    public String getLocale()
    {
        return locale;
    }

    public boolean isExactMatch()
    {
        return exactMatch;
    }

    public boolean isIgnoreCase()
    {
        return ignoreCase;
    }

    @Override
    public boolean isFiltering()
    {
        // Counts as filtering only when the pattern has a non-whitespace character, so "" and "  "
        // both report false; a null pattern makes this throw NullPointerException.
        return !pattern.isBlank();
    }

    @Override
    public String getFilterString()
    {
        return pattern;
    }

    @Override
    public String getFilterRepresentation()
    {
        return pattern;
    }

    @Override
    public FilterEditorType getEditorType()
    {
        return FilterEditorType.NONE;
    }

    @Override
    public DocumentFilterType getFilterType()
    {
        return null;
    }
}
