/*
 * Holds the settings of a text-column filter (match type, case and whole-word flags, search text),
 * converts them to and from a pipe-separated filter string, and renders them as a BooM expression
 * and a short label. A TextFilterType creates it through one of the two constructors. The string
 * constructor parses its argument with filterPattern. getFilterString writes the same four fields
 * back in the same order, so a filter string survives a round trip. The language is used only to
 * pick the attribute title in getFilterRepresentation.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter.simple.filter;

import java.awt.Font;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;

import se.pelrabex.mt.backend.ejb.beans.query.filter.FilterEditorType;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttribute;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeFilterType;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeServerFilter;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;

/**
 * Filter for text columns.
 *
 */
public class TextFilter implements MTAttributeServerFilter {
    /**
     * Four pipe-separated groups, and the last one takes everything left:
     * "CONTAINS|false|true|a|b" yields the search text "a|b", while the first three groups can
     * never contain a pipe.
     */
    private static final Pattern filterPattern = Pattern.compile("([^\\|]*)\\|([^\\|]*)\\|([^\\|]*)\\|(.*)");

    enum MatchType {
        CONTAINS,
        EXACT_MATCH,
        STARTS_WITH,
        ENDS_WITH
    }
    private final TextFilterType filterType;
    private final DescriptionTypeEntity attributeType;
    private String searchString = "";
    private MatchType matchType = MatchType.CONTAINS;
    private boolean matchCase = false;
    private boolean matchWholeWords = false;
    private LanguageEntity language;

    public TextFilter(TextFilterType filterType, DescriptionTypeEntity attributeType, LanguageEntity language) {
        this(filterType, attributeType, null, language);
    }

    public TextFilter(TextFilterType filterType, DescriptionTypeEntity attributeType, String filter, LanguageEntity language) {
        this.filterType = filterType;
        this.attributeType = attributeType;
        this.language = language;
        // A null or blank filter string keeps the field defaults, which are the same values
        // setDefaults assigns.
        if ((filter != null) && !filter.trim().isEmpty()) {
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
    public DescriptionTypeEntity getAttributeType() {
        return attributeType;
    }

    @Override
    public String getFilterString() {
        StringBuilder sb = new StringBuilder();
        sb.append(matchType.name())
                .append("|")
                .append(matchCase)
                .append("|")
                .append(matchWholeWords)
                .append("|")
                .append(searchString);
        return sb.toString();
    }

    @Override
    public boolean isFiltering() {
        // A null search text, or one of whitespace only, counts as not filtering.
        return (searchString != null) && !searchString.trim().isEmpty();
    }

    @Override
    public boolean match(MTAttribute attribute) {
        return true;
    }

    @Override
    public String getFilterRepresentation() {
        // The label is the attribute title in the filter's language, for example "Name: foo", or
        // just "Name: " when the filter is not filtering.
        String s = attributeType.getTitle(language) + ": ";
        if(isFiltering()) {
            s +=searchString;
        }
        return s;
    }

    @Override
    public FilterEditorType getEditorType() {
        return FilterEditorType.CUSTOM;
    }

    @Override
    public JComponent createCustomEditor(Font font, Runnable onChange, Optional<Runnable> disposer) {
        throw new RuntimeException("Not yet implemented");
    }

    @Override
    public String getBooMExpression() {
         // Whole-word matching takes priority over the match type and selects "^"; otherwise
         // CONTAINS gives "~" and EXACT_MATCH gives "=".
         String operator = "=";
         if(matchWholeWords) {
             operator = "^";
         }
         else if (matchType == MatchType.CONTAINS) {
             operator = "~";
         }
         else if(matchType == MatchType.EXACT_MATCH) {
             operator = "=";
         }
         else {
             throw new UnsupportedOperationException("Starts with/Ends with not yet implemented.");
         }

         // A case-insensitive search appends "I", so CONTAINS without matchCase gives "~I".
         operator = matchCase ? operator : operator + "I"; 

         // Example: attribute uuid U, search text "a]b", CONTAINS and case-insensitive give "($U
         // [a\]b]~I)".
         StringBuilder sb = new StringBuilder("($");
         sb.append(attributeType.getUuid());
         sb.append(" ");
         sb.append("[");
         // '\' and ']' get a '\' before them, so BooM reads the search text back as one literal.
         sb.append(searchString.replace("\\", "\\\\").replace("]", "\\]"));
         sb.append("]");

         sb.append(operator);

         sb.append(")");
         return sb.toString();
    }

    /**
     * Sets all four settings at once without checking them; a null search text makes isFiltering
     * return false.
     */
    void setFilterValues(MatchType matchType, boolean matchCase, boolean matchWholeWords, String searchString) {
        this.matchType = matchType;
        this.matchCase = matchCase;
        this.matchWholeWords = matchWholeWords;
        this.searchString = searchString;
    }

    private void updateFromFilterString(String filterString) {
        if ((filterString != null) && !filterString.isEmpty()) {
            Matcher m = filterPattern.matcher(filterString);

            if (m.find()) {
                // valueOf throws IllegalArgumentException for a name that is not a MatchType
                // constant. Boolean.valueOf yields true only for "true" in any letter case, so any
                // other text becomes false.
                this.matchType = MatchType.valueOf(m.group(1));
                this.matchCase = Boolean.valueOf(m.group(2));
                this.matchWholeWords = Boolean.valueOf(m.group(3));
                this.searchString = m.group(4);
            }
            else {
                // A string with fewer than three pipes does not match, and every setting is reset.
                setDefaults();
            }
        }
        else {
            setDefaults();
        }
    }

    private void setDefaults() {
        this.searchString = "";
        this.matchType = MatchType.CONTAINS;
        this.matchCase = false;
        this.matchWholeWords = false;
    }
}
