/*
 * Holds a numeric filter on one attribute as up to two comparisons, each an operator and an
 * optional value, joined by AND or OR, and converts it to and from text. The constructor reads a
 * saved filter string, first as a BooM expression and, if that does not parse, as five
 * pipe-separated fields. getFilterString writes the BooM form back, and getFilterRepresentation
 * gives a readable summary. The custom editor receives this instance, and setFilterValues replaces
 * all five values at once. Matching happens on the server, so match accepts every attribute.
 */
package se.pelrabex.mt.simple.filter;

import java.awt.Font;
import java.util.Optional;
import java.util.ResourceBundle;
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
    private static final ResourceBundle langBundle = ResourceBundle.getBundle("i18n");
    /**
     * Fallback format of five fields split by '|': compare1 name, value1, combineAnd, compare2
     * name, value2, e.g. "GREATER|5|true|LESS|10". Each group may be empty, so a match always
     * yields five non-null groups. The compare groups must be CompareType constant names, not
     * symbols.
     */
    private static final Pattern filterPattern = Pattern.compile("([^\\|]*)\\|([^\\|]*)\\|([^\\|]*)\\|([^\\|]*)\\|([^\\|]*)");

    /**
     * Each constant carries the operator symbol used both in the BooM expression and in the
     * readable representation.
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

    /**
     * The fields start as an empty filter: both values null, EQUALS operators and AND joining.
     */
    private CompareType compare1 = CompareType.EQUALS;
    /**
     * A null value switches that comparison off, and its operator is then ignored in every output.
     */
    private Double value1;
    private boolean combineAnd = true;
    private CompareType compare2 = CompareType.EQUALS;
    private Double value2;

    public NumberFilter(NumberFilterType filterType, MTAttributeType attributeType) {
        this(filterType, attributeType, null);
    }

    public NumberFilter(NumberFilterType filterType, MTAttributeType attributeType, String filter) {
        this.filterType = filterType;
        this.attributeType = attributeType;

        // A null or blank filter keeps the field defaults, so isFiltering stays false.
        if (filter != null && ! filter.trim().isEmpty()) {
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
        // Each set value becomes "(#uuid value op)", with the operands before the operator, and
        // the AND/OR joiner is appended only after both. For example, GREATER 5.0 and LESS 10.0
        // with combineAnd give "((#uuid 5.0 >)(#uuid 10.0 <) AND)". With no values the result is
        // "()".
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
        // The stored filter string is itself the BooM expression, so both methods share one
        // format.
        return getFilterString();
    }

    @Override
    public boolean isFiltering() {
        // Either value being set means the expression filters.
        return value1 != null || value2 != null;
    }

    @Override
    public boolean match(MTAttribute attribute, MTLanguage language) {
        return true; //Server side matter only
    }

    @Override
    public String getFilterRepresentation() {
        StringBuilder s = new StringBuilder();
        s.append(attributeType.getTitle()).append(": ");

        if (! isFiltering()) {
            s.append(langBundle.getString("Filter.all"));
        }
        else {
            // Doubles print in their default form, so 5 appears as "5.0". The localized joiner
            // word is added only when both sides are set.
            if (value1 != null) {
                s.append(compare1.getOperation()).append(" ").append(value1);
            }

            if (value2 != null) {
                if (value1 != null) {
                    s.append(" ").append(
                            langBundle.getString(combineAnd ? "NumberFilter.and" : "NumberFilter.or")
                    ).append(" ");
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
     * Replaces all five values without checks. A null value switches that side off.
     */
    void setFilterValues(CompareType compare1, Double value1, boolean combineAnd, CompareType compare2, Double value2) {
        this.compare1 = compare1;
        this.value1 = value1;
        this.combineAnd = combineAnd;
        this.compare2 = compare2;
        this.value2 = value2;
    }

    /**
     * The BooM form is tried first. Only text that BooM rejects is read as the pipe-separated
     * form, and text that matches neither resets to defaults.
     */
    private void updateFromFilterString(String filterString) {
        if (filterString == null || filterString.isEmpty()) {
            setDefaults();
            return;
        }

        ParseResult pr = BooM.parse(filterString);
        if (pr.isParseOK()) {
            updateFromBooM(pr);
        }
        else {
            Matcher m = filterPattern.matcher(filterString);
            if (m.find()) {
                compare1 = CompareType.valueOf(m.group(1));
                value1 = parseDouble(m.group(2));
                // Boolean.valueOf gives true only for "true" in any letter case, so an empty or
                // different third field means OR.
                combineAnd = Boolean.valueOf(m.group(3));
                compare2 = CompareType.valueOf(m.group(4));
                value2 = parseDouble(m.group(5));
            }
            else {
                setDefaults();
            }
        }
    }

    private void updateFromBooM(ParseResult pr) {
        // Operators are cleared to null, not EQUALS, so the setter below can tell whether it is
        // assigning the first or the second operator.
        clear();

        // Both lookup functions of this context return empty, so payloads are read from the nodes
        // themselves and nothing is resolved from outside.
        Context context = Context.createContext(str -> Optional.empty(), num -> Optional.empty());

        // Values are assigned in the order the nodes are visited: the first operator and the first
        // literal number go to side 1, the next ones to side 2. Later operators overwrite
        // compare2, and later numbers are dropped.
        BooM.rewrite(pr, node -> {
            ParseNode.NodeType type = node.getType();

            switch (type) {
                case BOOLEAN_OPERATOR:
                    // Only the payload "AND" sets AND; any other operator or a missing payload
                    // means OR.
                    combineAnd = node.getPayload(context).map(op -> "AND".equals((String) op)).orElse(false);
                    break;
                case NUMBER_OPERATOR: {
                    String operator = (String) node.getPayload(context).get();
                    Consumer<CompareType> setter = compType -> {
                        if (compare1 == null) {
                            compare1 = compType;
                        }
                        else {
                            compare2 = compType;
                        }
                    };

                    if (operator.equals(">")) {
                        setter.accept(CompareType.GREATER);
                    }
                    else if (operator.equals("<")) {
                        setter.accept(CompareType.LESS);
                    }
                    else if (operator.equals(">=")) {
                        setter.accept(CompareType.GREATER_OR_EQUAL);
                    }
                    else if (operator.equals("<=")) {
                        setter.accept(CompareType.LESS_OR_EQUAL);
                    }
                    else if (operator.equals("=")) {
                        setter.accept(CompareType.EQUALS);
                    }
                    break;
                }
                case NUMBER_COMPARABLE:
                    // The attribute reference (#uuid) is an identifier node and is skipped, so
                    // only literal numbers fill the values.
                    if (! node.isIdentifier()) {
                        Double operand = (Double) node.getPayload(context).get();
                        if (value1 == null) {
                            value1 = operand;
                        }
                        else if (value2 == null) {
                            value2 = operand;
                        }
                    }
                    break;
            }
        });

        // A side with no operator in the expression falls back to EQUALS, matching the defaults.
        if (compare1 == null) compare1 = CompareType.EQUALS;
        if (compare2 == null) compare2 = CompareType.EQUALS;
    }

    private void setDefaults() {
        compare1 = CompareType.EQUALS;
        value1 = null;
        combineAnd = true;
        compare2 = CompareType.EQUALS;
        value2 = null;
    }

    private void clear() {
        compare1 = null;
        value1 = null;
        combineAnd = true;
        compare2 = null;
        value2 = null;
    }

    private Double parseDouble(String s) {
        // Blank or unparseable text yields null, which switches that comparison off instead of
        // failing.
        if (s.trim().isEmpty()) return null;

        try {
            return Double.parseDouble(s.trim());
        }
        catch (NumberFormatException ex) {
            return null;
        }
    }
}
