/*
 * Holds a numeric filter on one attribute as up to two comparisons, each an operator and a value,
 * joined by AND or OR. The state comes from a filter string at construction, read as a BooM
 * expression or else as an older pipe-separated format, or is set directly through
 * setFilterValues. getFilterString writes it back as BooM text, which getBooMExpression also
 * returns, so the output can be fed to the constructor again. getFilterRepresentation gives a
 * readable summary using the attribute's title in the filter's language.
 */
package se.pelrabex.mt.backend.ejb.beans.query.filter.simple.filter;

import java.awt.Font;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;

import se.pelrabex.mt.backend.ejb.beans.query.filter.FilterEditorType;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttribute;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeFilterType;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeServerFilter;
import se.pelrabex.mt.backend.web.db.entities.DescriptionTypeEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.utils.boom.BooM;
import se.pelrabex.mt.backend.web.utils.boom.Context;
import se.pelrabex.mt.backend.web.utils.boom.ParseNode;
import se.pelrabex.mt.backend.web.utils.boom.ParseResult;

public class NumberFilter implements MTAttributeServerFilter {

    /**
     * Loaded once for the JVM default locale, not the filter's language, and supplies the all, and
     * and or words.
     */
    private static final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    /**
     * Matches five fields of non-pipe characters separated by four pipes, in the order compare1,
     * value1, combineAnd, compare2, value2, for example "GREATER|5|true|LESS|10".
     */
    private static final Pattern filterPattern = Pattern.compile("([^\\|]*)\\|([^\\|]*)\\|([^\\|]*)\\|([^\\|]*)\\|([^\\|]*)");

    private final NumberFilterType filterType;
    private final DescriptionTypeEntity attributeType;

    enum CompareType {
        EQUALS("="), LESS("<"), LESS_OR_EQUAL("<="), GREATER(">"), GREATER_OR_EQUAL(">=");

        private final String op;

        CompareType(String operation) {
            op = operation;
        }

        public String getOperation() {
            return op;
        }

    }

    /**
     * Defaults that stay when no filter string is given; value1 null means isFiltering reports
     * false.
     */
    private CompareType compare1 = CompareType.EQUALS;
    private Double value1;
    private boolean combineAnd = true;
    private CompareType compare2 = CompareType.EQUALS;
    private Double value2;

    private LanguageEntity language;

    public NumberFilter(NumberFilterType filterType, DescriptionTypeEntity attributeType, LanguageEntity language) {
        this(filterType, attributeType, null, language);
    }

    /**
     * A null or blank filter string leaves the field defaults in place; anything else is parsed by
     * updateFromFilterString.
     */
    public NumberFilter(NumberFilterType filterType, DescriptionTypeEntity attributeType, String filter, LanguageEntity language) {
        this.filterType = filterType;
        this.attributeType = attributeType;
        this.language = language;
        if ((filter != null) && (!filter.trim().isEmpty())) {
            updateFromFilterString(filter);
        }
    }

    CompareType getCompare1() {
        return compare1;
    }

    Double getValue1() {
        return value1;
    }

    boolean isCombineAnd() {
        return combineAnd;
    }

    CompareType getCompare2() {
        return compare2;
    }

    Double getValue2() {
        return value2;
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
        // Each set value becomes a group with the attribute's UUID, the value and then its
        // operator, and the AND or OR word follows both groups. For example value1 5.0 with
        // GREATER, value2 10.0 with LESS and combineAnd true gives "((#<uuid> 5.0 >)(#<uuid> 10.0
        // <) AND)", while no values give "()".
        final StringBuilder sb = new StringBuilder("(");
        if (value1 != null) {
            sb.append("(#");
            sb.append(attributeType.getUuid()).append(" " );
            sb.append(value1);
            sb.append(" ").append(compare1.getOperation());
            sb.append(")");
        }
        if (value2 != null) {
            sb.append("(#");
            sb.append(attributeType.getUuid()).append(" " );
            sb.append(value2);
            sb.append(" ").append(compare2.getOperation());
            sb.append(")");
        }
        if (value1 != null && value2 != null) {
            sb.append(combineAnd ? " AND" : " OR");
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public String getBooMExpression() {
        return getFilterString();
    }

    @Override
    public boolean isFiltering() {
        return value1 != null;
    }

    @Override
    public boolean match(MTAttribute attribute) {
        return true;
    }

    @Override
    public String getFilterRepresentation() {
        // Without value1 this gives the title followed by the bundle's Filter.all text; otherwise
        // the title, then "> 5.0", and when value2 is set the bundle's and or or word followed by
        // "< 10.0".
        final StringBuilder s = new StringBuilder();
        s.append(attributeType.getTitle(language)).append(": ");
        if (!isFiltering()) {
            s.append(langBundle.getString("Filter.all"));
        } else {
            s.append(compare1.getOperation()).append(" ").append(value1);
            if (value2 != null) {
                s.append(" ").append(langBundle.getString(combineAnd ? "NumberFilter.and" : "NumberFilter.or")).append(" ")
                        .append(compare2.getOperation()).append(" ")
                        .append(value2);
            }
        }
        return s.toString();
    }

    @Override
    public FilterEditorType getEditorType() {
        return FilterEditorType.CUSTOM;
    }

    @Override
    public JComponent createCustomEditor(Font font, Runnable onChange, Optional<Runnable> disposer) {
        throw new RuntimeException("Not yet implemented");
    }

    /**
     * Sets all five parts at once with no checks, so the caller decides which values are null.
     */
    void setFilterValues(CompareType compare1, Double value1, boolean combineAnd, CompareType compare2, Double value2) {
        this.compare1 = compare1;
        this.value1 = value1;
        this.combineAnd = combineAnd;
        this.compare2 = compare2;
        this.value2 = value2;
    }

    private boolean isUUID(String text) {
        try {
            UUID.fromString(text);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Update settings from a filter string. Upon an invalid string the instance
     * will reset its settings
     *
     * @param filterString the filter string
     */
    private void updateFromFilterString(String filterString) {
        if ((filterString != null) && (!filterString.isEmpty())) {

            // Text that parses as BooM wins; the pipe format is only tried when BooM rejects it.
            final ParseResult pr = BooM.parse(filterString);
            if (pr.isParseOK()) {
                updateFromBooM(pr);
            } else {
                // No valid boom. Check if we have an old type
                // filter string and import it
                final Matcher m = filterPattern.matcher(filterString);
                if (m.find()) {
                    // CompareType.valueOf expects a constant name such as GREATER_OR_EQUAL, not a
                    // symbol like ">=", and throws IllegalArgumentException on anything else;
                    // blank or non-numeric value fields become null through parseDouble.
                    compare1 = CompareType.valueOf(m.group(1));
                    value1 = parseDouble(m.group(2));
                    combineAnd = Boolean.valueOf(m.group(3));
                    compare2 = CompareType.valueOf(m.group(4));
                    value2 = parseDouble(m.group(5));
                } else {
                    // just set defaults
                    setDefaults();
                }
            }
        } else {
            // just set defaults
            setDefaults();
        }
    }

    /**
     * Fills the fields from the nodes BooM.rewrite hands to the callback. Both lookups given to
     * the context return empty.
     */
    private void updateFromBooM(ParseResult pr) {
        final Context context = Context.createContext((String name) -> Optional.empty(),
                                                      (String number) -> Optional.empty());
        // the first operator found fills compare1, any later one compare2
        compare1 = null;
        BooM.rewrite(pr, (ParseNode<?> node) -> {
            final ParseNode.NodeType type = node.getType();
            switch (type) {
                case BOOLEAN_OPERATOR:
                    combineAnd = node.getPayload(context).map(op -> Boolean.valueOf((String) op)).orElse(false);
                    break;

                case NUMBER_OPERATOR:
                    // The payload is taken with get(), so an operator node must carry one;
                    // operator text other than the five listed leaves both comparisons unchanged.
                    final String operator = (String) node.getPayload(context).get();
                    final Consumer<CompareType> setter = (CompareType compType) -> {
                        if (compare1 == null) {
                            compare1 = compType;
                        } else {
                            compare2 = compType;
                        }
                    };
                    if (operator.equals(">")) {
                        setter.accept(NumberFilter.CompareType.GREATER);
                    } else if (operator.equals("<")) {
                        setter.accept(NumberFilter.CompareType.LESS);
                    } else if (operator.equals(">=")) {
                        setter.accept(NumberFilter.CompareType.GREATER_OR_EQUAL);
                    } else if (operator.equals("<=")) {
                        setter.accept(NumberFilter.CompareType.LESS_OR_EQUAL);
                    } else if (operator.equals("=")) {
                        setter.accept(NumberFilter.CompareType.EQUALS);
                    }
                    break;

                case NUMBER_COMPARABLE:
                    // Identifier nodes are skipped. The first numeric literal fills value1, the
                    // second value2, and any further ones are dropped; this relies on both values
                    // being null on entry, which holds because this runs only from the
                    // constructor.
                    if (!node.isIdentifier()) {
                        final Double operand = (Double) node.getPayload(context).get();
                        if (value1 == null) {
                            value1 = operand;
                        } else if (value2 == null) {
                            value2 = operand;
                        }
                    }
                    break;
            }
        });
        // An expression with no comparison operator still leaves compare1 usable, as EQUALS.
        if (compare1 == null) {
            compare1 = CompareType.EQUALS;
        }
    }

    private void setDefaults() {
        compare1 = CompareType.EQUALS;
        value1 = null;
        combineAnd = true;
        compare2 = CompareType.EQUALS;
        value2 = null;
    }

    /**
     * Trims before parsing, so " 7 " gives 7.0; blank or unparseable text gives null instead of an
     * exception.
     */
    private Double parseDouble(String s) {
        if (s.trim().isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
