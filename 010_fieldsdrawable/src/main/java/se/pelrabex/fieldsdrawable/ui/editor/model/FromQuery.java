/*
 * Turns the state of an MTQuery into a Filter by starting from Filter.empty() and adding one entry
 * per symbol type, attribute type UUID, data type ID and attribute filter, always keeping the
 * Filter returned by addFilter. Attribute filters become ATTRIBUTE_VALUE entries whose value is an
 * expression string built by one of the private helpers, chosen by the attribute's data type. Each
 * expression is a parenthesised group with its operands first and its operator last.
 */
package se.pelrabex.fieldsdrawable.ui.editor.model;

import java.util.Collection;
import java.util.stream.Stream;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.query.MTAttributeFilter;
import se.pelrabex.extensions.store.query.MTQuery;

public class FromQuery {
    /**
     * Each list is read only when its matching isWith flag is set. Every addFilter result replaces
     * newFilter, so later entries build on earlier ones.
     */
    public static Filter fromQuery(MTQuery query) {
        MTQuery.State state = query.getState();
        Filter newFilter = Filter.empty();

        if (state.isWithTypes()) {
            for (String type : state.getTypes()) {
                newFilter = newFilter.addFilter(Filter.FilterType.SYMBOL_TYPE, type);
            }
        }
        if (state.isWithAttributeType()) {
            for (String attributeTypeUUID : state.getAttributeTypeUUIDs()) {
                newFilter = newFilter.addFilter(Filter.FilterType.ATTRIBUTE_TYPE, attributeTypeUUID);
            }
        }
        if (state.isWithAttributeDataType()) {
            for (String dataTypeID : state.getAttributeDataTypes()) {
                newFilter = newFilter.addFilter(Filter.FilterType.DATA_TYPE, dataTypeID);
            }
        }
        Collection<MTAttributeFilter> attrFilters = state.getAttributeFilters();
        // A null or empty collection adds nothing.
        if (attrFilters != null && !attrFilters.isEmpty()) {
            for (MTAttributeFilter attributeFilter : attrFilters) {
                MTAttributeType type = attributeFilter.getAttributeType();
                String dataType = attributeFilter.getAttributeType().getDataType();
                String filterData = attributeFilter.getFilterString();
                Filter filter;
                // Number filters pass their filter string through unchanged. Any data type not
                // listed here leaves the filter as it was.
                switch (dataType) {
                    case "se.pelrabex.number":
                        filter = newFilter.addFilter(Filter.FilterType.ATTRIBUTE_VALUE, filterData);
                        break;
                    case "se.pelrabex.simple.text":
                    case "se.pelrabex.rich.text":
                        filter = newFilter.addFilter(Filter.FilterType.ATTRIBUTE_VALUE, toTextBooM(type, filterData));
                        break;
                    case "se.pelrabex.checklist.attribute":
                        filter = newFilter.addFilter(Filter.FilterType.ATTRIBUTE_VALUE, toChecklistBooM(type, filterData));
                        break;
                    case "se.pelrabex.option.attribute":
                        filter = newFilter.addFilter(Filter.FilterType.ATTRIBUTE_VALUE, toOptionBooM(type, filterData));
                        break;
                    case "se.pelrabex.symbol.attribute":
                        filter = newFilter.addFilter(Filter.FilterType.ATTRIBUTE_VALUE, toSymbolBooM(type, filterData));
                        break;
                    default:
                        filter = newFilter;
                        break;
                }
                newFilter = filter;
            }
        }
        return newFilter;
    }

    /**
     * The literal [no-option] gives a single equality test. Any other value gives two ~ tests
     * joined by OR; toTextBooM uses ~ for CONTAINS.
     */
    private static String toChecklistBooM(MTAttributeType type, String filterData) {
        if ("[no-option]".equals(filterData)) {
            return "([no-option] $" + type.getUUID()  + " =)";
        }
        return "((" + "$" + type.getUUID() + "[|" + filterData + "|]  ~)" +
                " ([|" + filterData + "|] $" + type.getUUID() + " ~)" +  " OR)";
    }

    private static String toTextBooM(MTAttributeType type, String filterData) {
        // The filter string is read as matchType|matchCase|matchWholeWords|search, and the limit
        // of 4 keeps any further bars inside the search text. Fewer than four parts makes parts[3]
        // throw ArrayIndexOutOfBoundsException. For example, "CONTAINS|false|false| Foo " gives
        // "($U [foo] ~)" for UUID U.
        String[] parts = filterData.split("\\|", 4);
        String matchType = parts[0];
        boolean matchCase = Boolean.parseBoolean(parts[1]);
        boolean matchWholeWords = Boolean.parseBoolean(parts[2]);
        String searchString = parts[3].trim();

        if (!matchCase) {
            searchString = searchString.toLowerCase();
        }
        // A matchType other than EXACT_MATCH or CONTAINS keeps the default "=".
        String operator = "=";
        if ("EXACT_MATCH".equals(matchType)) {
            operator = "=";
        } else if ("CONTAINS".equals(matchType)) {
            operator = "~";
        }
        if (matchCase) {
            operator = operator + "I";
        }
        if (matchWholeWords) {
            // TODO implement
            throw new UnsupportedOperationException("Word matching is not implemented yet");
        } else {
            return "($" + type.getUUID() + " [" + searchString + "] " + operator + ")";
        }
    }

    private static String toOptionBooM(MTAttributeType type, String filterData) {
        // Each bar-separated option becomes "([opt] $U =)", and the reduce folds them from the
        // left into nested ORs. For example, "a|b" gives "(([a] $U =)([b] $U =) OR)".
        String[] options = filterData.split("\\|");
        return Stream.of(options).map(it -> new StringBuilder()
                .append("([").append(it).append("] ")
                .append("$").append(type.getUUID()).append(" =)"))
                .reduce("",
                        (accumulated, builder) -> {
                            return accumulated.isEmpty()
                                    ? builder.toString()
                                    : "(" + accumulated + builder.toString() + " OR)";
                        },
                        (a, b) -> a // TODO find proper combine strategy
                        ).replaceAll("\\[no-option]", "no-option");
    }

    /**
     * The whole filter string is one operand, tested for equality against the attribute.
     */
    private static String toSymbolBooM(MTAttributeType type, String filterData) {
        return "([" + filterData + "] $" + type.getUUID() + " =)";
    }
}
