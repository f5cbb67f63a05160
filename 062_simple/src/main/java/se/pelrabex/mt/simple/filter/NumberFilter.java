/*
 * Holds a numeric attribute filter of up to two comparisons, each an operator and an optional
 * value, joined by AND or OR. A string passed at construction is read as a BooM expression or,
 * when BooM cannot parse it, as five pipe-separated fields; getFilterString writes the state back
 * as a BooM expression with each operator after its operands. NumberFilterEditor reads the state
 * through the package getters and replaces all of it at once with setFilterValues. The filter is
 * active only while at least one value is set.
 */
package se.pelrabex.mt.simple.filter;

import java.awt.Font;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;

import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.query.FilterEditorType;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTAttributeServerFilter;
import se.pelrabex.mt.boom.BooM;
import se.pelrabex.mt.boom.ParseNode;
import se.pelrabex.mt.boom.ParseResult;
import se.pelrabex.mt.boom.context.Context;

public class NumberFilter implements MTAttributeServerFilter {

    /**
     * Loaded once with the default locale, so the labels in getFilterRepresentation do not change
     * with later locale settings.
     */
    private static final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    /**
     * Five fields separated by '|', each allowed to be empty, for example
     * "GREATER|5|true|LESS|10"; find() lets surrounding text through.
     */
    private static final Pattern filterPattern = Pattern.compile("([^\\|]*)\\|([^\\|]*)\\|([^\\|]*)\\|([^\\|]*)\\|([^\\|]*)");

    /**
     * Each constant carries the operator text used both in BooM expressions and in the shown
     * representation.
     */
    enum CompareType {
        EQUALS("="),
        LESS("<"),
        LESS_OR_EQUAL("<="),
        GREATER(">"),
        GREATER_OR_EQUAL(">=");

        private final String op;

        CompareType(String operation) {
            this.op = operation;
        }

        public String getOperation() {
            return op;
        }
    }

    private final NumberFilterType filterType;
    private final MTAttributeType attributeType;

    private CompareType compare1 = CompareType.EQUALS;
    private Double value1;
    private boolean combineAnd = true;
    private CompareType compare2 = CompareType.EQUALS;
    private Double value2;

    public NumberFilter(NumberFilterType filterType, MTAttributeType attributeType) {
        this(filterType, attributeType, null);
    }

    public NumberFilter(NumberFilterType filterType, MTAttributeType attributeType,
            String filter) {
        this.filterType = filterType;
        this.attributeType = attributeType;
        // A null or blank string leaves the field defaults in place.
        if (filter != null && !filter.trim().isEmpty()) {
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
    public MTAttributeType getAttributeType() {
        return attributeType;
    }

    @Override
    public String getFilterString() {
        // With GREATER 5, AND, LESS 10 this yields "((#<uuid> 5.0 >)(#<uuid> 10.0 <) AND)"; values
        // print via Double.toString, an unset value drops its clause, the joiner appears only when
        // both are set, and no values give "()".
        StringBuilder sb = new StringBuilder("(");
        if (value1 != null) {
            sb.append("(#");
            sb.append(attributeType.getUUID()).append(" ");
            sb.append(value1);
            sb.append(" ").append(compare1.getOperation());
            sb.append(")");
        }
        if (value2 != null) {
            sb.append("(#");
            sb.append(attributeType.getUUID()).append(" ");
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

    /**
     * Either value being set makes the filter active.
     */
    @Override
    public boolean isFiltering() {
        return value1 != null || value2 != null;
    }

    @Override
    public boolean match(MTAttribute attribute, MTLanguage language) {
        return true;
    }

    @Override
    public String getFilterRepresentation() {
        // For title "Price" with > 5 AND < 10 this gives "Price: > 5.0", the localized and-word,
        // then "< 10.0"; with no values it shows the bundle's Filter.all text.
        StringBuilder s = new StringBuilder();
        s.append(attributeType.getTitle()).append(": ");
        if (!isFiltering()) {
            s.append(langBundle.getString("Filter.all"));
        } else {
            if (value1 != null) {
                s.append(compare1.getOperation()).append(" ").append(value1);
            }
            if (value2 != null) {
                if (value1 != null) {
                    s.append(" ").append(langBundle.getString(combineAnd ? "NumberFilter.and" : "NumberFilter.or")).append(" ");
                }
                s.append(compare2.getOperation()).append(" ").append(value2);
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
        return new NumberFilterEditor(font, this, onChange);
    }

    /**
     * Replaces the whole state in one call, so the caller passes all five values, including
     * unchanged ones.
     */
    void setFilterValues(CompareType compare1, Double value1, boolean combineAnd, CompareType compare2, Double value2) {
        this.compare1 = compare1;
        this.value1 = value1;
        this.combineAnd = combineAnd;
        this.compare2 = compare2;
        this.value2 = value2;
    }

    private boolean isUUID(String value) {
        try {
            UUID.fromString(value);
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    private void updateFromFilterString(String filterString) {

        if (filterString == null || filterString.isEmpty()) {
            setDefaults();
            return;
        }

        // A successfully parsed BooM expression takes precedence; the pipe form is tried only when
        // parsing fails.
        ParseResult pr = BooM.parse(filterString);

        if (pr.isParseOK()) {
            updateFromBooM(pr);
        } else {

            Matcher m = filterPattern.matcher(filterString);
            if (m.find()) {
                // valueOf expects a constant name such as LESS_OR_EQUAL, not an operator sign, and
                // throws IllegalArgumentException for any other text, including an empty field.
                compare1 = CompareType.valueOf(m.group(1));
                value1 = parseDouble(m.group(2));

                // Boolean.valueOf yields true only for "true" in any letter case, so any other
                // text, even "AND", selects OR.
                combineAnd = Boolean.valueOf(m.group(3));

                compare2 = CompareType.valueOf(m.group(4));
                value2 = parseDouble(m.group(5));
            } else {
                setDefaults();
            }
        }
    }

    private void updateFromBooM(ParseResult pr) {
        // Both lookup functions return empty; only literal payloads are read below.
        Context context = Context.createContext(str -> Optional.empty(), num -> Optional.empty());
        // Null marks that no operator has been seen yet, so the first operator visited fills
        // compare1 and any later one compare2.
        compare1 = null;
        BooM.rewrite(pr, (ParseNode node) -> {
            switch (node.getType()) {
                case BOOLEAN_OPERATOR:
                    // An AND token in any letter case, with surrounding spaces trimmed, selects
                    // AND; any other operator or a missing payload selects OR.
                    combineAnd = (Boolean) node.getPayload(context).map(op -> "AND".equalsIgnoreCase(((String) op).trim())).orElse(false);
                    break;
                case NUMBER_OPERATOR:
                    String operator = (String) node.getPayload(context).get();
                    Consumer<CompareType> f = compType -> {
                        if (compare1 == null) {
                            compare1 = compType;
                        } else {
                            compare2 = compType;
                        }
                    };
                    if (operator.equals(">")) {
                        f.accept(CompareType.GREATER);
                    } else if (operator.equals("<")) {
                        f.accept(CompareType.LESS);
                    } else if (operator.equals(">=")) {
                        f.accept(CompareType.GREATER_OR_EQUAL);
                    } else if (operator.equals("<=")) {
                        f.accept(CompareType.LESS_OR_EQUAL);
                    } else if (operator.equals("=")) {
                        f.accept(CompareType.EQUALS);
                    }
                    break;
                case NUMBER_COMPARABLE:
                    // Identifier nodes carry the attribute reference; only literal numbers are
                    // stored as values.
                    if (!node.isIdentifier()) {
                        Double operand = (Double) node.getPayload(context).get();
                        // Operands fill value1 and then value2 in visit order and any further ones
                        // are ignored; both fields start null from construction.
                        if (value1 == null) {
                            value1 = operand;
                        } else if (value2 == null) {
                            value2 = operand;
                        }
                    }
                    break;
            }
        });
        // Restores the default when the expression held no comparison operator; compare2 keeps its
        // EQUALS default in that case.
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
     * Blank or unparseable text gives null, leaving that comparison inactive instead of failing
     * the whole parse.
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
