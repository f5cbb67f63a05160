/*
 * Holds a text filter for one attribute type: a match mode (contains, exact, starts with or ends
 * with), flags for match case and whole words, and a search string. The state round-trips through
 * a pipe-separated filter string, is shown as a short label, and is turned into a BooM expression.
 * A TextFilterEditor made by createCustomEditor changes the state through setFilterValues. match
 * returns true for every attribute.
 */
package se.pelrabex.mt.simple.filter;

import java.awt.Font;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTAttributeServerFilter;

public class TextFilter implements MTAttributeServerFilter {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    
    /**
     * Splits "TYPE|case|words|search" into four groups. The first three stop at '|' and the last
     * takes the rest, so a search string may contain '|' itself. For example,
     * "EXACT_MATCH|true|false|a|b" gives EXACT_MATCH, true, false and "a|b".
     */
    private static final Pattern filterPattern = Pattern.compile("([^\\|]*)\\|([^\\|]*)\\|([^\\|]*)\\|(.*)");

    private final TextFilterType filterType;
    
    private final MTAttributeType attributeType;
    
    enum MatchType {
        CONTAINS, 
        EXACT_MATCH, 
        STARTS_WITH, 
        ENDS_WITH};
    
    /**
     * These defaults match setDefaults, so a filter built without a filter string behaves like one
     * reset by a string that does not parse.
     */
    private String searchString = "";
    
    private MatchType matchType = MatchType.CONTAINS;
    
    private boolean matchCase = false;
    
    private boolean matchWholeWords = false;
    
    public TextFilter(final TextFilterType filterType, final MTAttributeType attributeType) {
        this(filterType, attributeType, null);
    }
    
    public TextFilter(final TextFilterType filterType, final MTAttributeType attributeType, final String filter) {
        this.filterType = filterType;
        this.attributeType = attributeType;
        
        // A null or whitespace-only string keeps the field defaults; any other string is parsed.
        if (filter != null && !filter.trim().isEmpty()) {
            updateFromFilterString(filter);
        }
    }

    public String getSearchString() {
        return searchString;
    }
    
    public MatchType getMatchType() {
        return matchType;
    }

    public boolean isMatchCase() {
        return matchCase;
    }

    public boolean isMatchWholeWords() {
        return matchWholeWords;
    }

    
    @Override
    public MTAttributeFilterType getFilterType() {
        return filterType;
    }

    @Override
    public MTAttributeType getAttributeType() {
        return attributeType;
    }

    @Override
    public String getFilterString() {
        // Writes the layout that filterPattern reads back. For example, CONTAINS with case off,
        // whole words on and search "foo" gives "CONTAINS|false|true|foo".
        StringBuilder sb = new StringBuilder();
        sb.append(matchType.name()).append("|")
          .append(matchCase).append("|")
          .append(matchWholeWords).append("|")
          .append(searchString);
        
        return sb.toString();
    }

    @Override
    public boolean isFiltering() {
        // A search of only spaces counts as not filtering, both here and in the label.
        return searchString != null && !searchString.trim().isEmpty();
    }

    @Override
    public boolean match(final MTAttribute attribute, final MTLanguage language) {
        // Returns true for every attribute and language, so this method excludes nothing.
        return true;
    }

    @Override
    public String getFilterRepresentation() {
        String s = attributeType.getTitle()+": ";
        if (!isFiltering()) {
            s += langBundle.getString("Filter.all");
        } else {
            s += searchString;
        }
        
        return s;
    }

    @Override
    public FilterEditorType getEditorType() {
        return FilterEditorType.CUSTOM;
    }

    @Override
    public JComponent createCustomEditor(final Font font,
                                         final Runnable onChange, 
                                         final Optional<Runnable> disposer) {
        return new TextFilterEditor(font, this, onChange);
    }

    @Override
    public String getBooMExpression() {
        
        // Whole words takes precedence over the match type and gives '^'. Otherwise CONTAINS gives
        // '~' and EXACT_MATCH gives '=', while STARTS_WITH and ENDS_WITH throw. An 'I' is appended
        // when case is not matched. For example, CONTAINS with case off and search "a]b" gives
        // "($<attribute UUID> [a\]b]~I)".
        String operator = "=";
        if (matchWholeWords)                                        operator = "^";
        else if (matchType == MatchType.CONTAINS)                   operator = "~";
        else if (matchType == MatchType.EXACT_MATCH)                operator = "=";
        else throw new UnsupportedOperationException("Starts with/Ends with not yet implemented.");
        
        operator = matchCase ? operator : operator+"I";
        
        StringBuilder sb = new StringBuilder();
        sb.append("($");
        sb.append(attributeType.getUUID());
        sb.append(" [");
        // The search string goes between the brackets as a literal: '\' and ']' get a '\' before
        // them, as BooM reads them back.
        sb.append(searchString.replace("\\", "\\\\").replace("]", "\\]"));
        sb.append("]");
        sb.append(operator);
        sb.append(")");
        
        return sb.toString();
    }

    /**
     * Package-private setter called by TextFilterEditor; it stores the values as given, without
     * checks.
     */
    void setFilterValues(final MatchType matchType, 
                                final boolean matchCase,
                                final boolean matchWholeWords, 
                                final String searchString) {
        this.matchType = matchType;
        this.matchCase = matchCase;
        this.matchWholeWords = matchWholeWords;
        this.searchString = searchString;
    }
    
    private void updateFromFilterString(final String filterString) {
        if (filterString == null || filterString.isEmpty()) {
            setDefaults();
        } else {
            Matcher m = filterPattern.matcher(filterString);
            // Boolean.valueOf gives true only for "true" in any letter case, so any other text
            // reads as false. A first group that names no MatchType makes valueOf throw
            // IllegalArgumentException. A string without three '|' falls back to defaults.
            if (m.find()) {
                matchType = MatchType.valueOf(m.group(1));
                matchCase = Boolean.valueOf(m.group(2));
                matchWholeWords = Boolean.valueOf(m.group(3));
                searchString = m.group(4);
            } else {
                setDefaults();
            }
        }
    }
    
    private void setDefaults() {
        searchString = "";
        matchType = MatchType.CONTAINS;
        matchCase = false;
        matchWholeWords = false;
    }
}
