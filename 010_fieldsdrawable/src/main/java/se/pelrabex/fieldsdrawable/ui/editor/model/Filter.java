/*
 * Holds a decorator's filter criteria as lists of strings keyed by FilterType and converts them to
 * and from FieldFilter XML. An instance is not changed after construction, because addFilter
 * copies the map and the list it touches. Since every map here is an EnumMap, iteration and the
 * generated XML follow the enum declaration order.
 */
package se.pelrabex.fieldsdrawable.ui.editor.model;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jsoup.nodes.Element;

import se.pelrabex.fieldsdrawable.filter.AttributeType;
import se.pelrabex.fieldsdrawable.filter.AttributeValue;
import se.pelrabex.fieldsdrawable.filter.DataType;
import se.pelrabex.fieldsdrawable.filter.FieldFilter;
import se.pelrabex.fieldsdrawable.filter.Symbol;

public final class Filter {
    private final Map<FilterType, List<String>> filters;

    public boolean isEmpty() {
        return this.filters.isEmpty();
    }

    public enum FilterType {
        ATTRIBUTE_TYPE, DATA_TYPE, SYMBOL_TYPE, ATTRIBUTE_VALUE;
    }

    private Filter(Map<FilterType, List<String>> filters) {
        this.filters = filters;
    }

    public static Filter empty() {
        return new Filter(new EnumMap<>(FilterType.class));
    }

    /**
     * Turns each recognised child tag into a type/value pair, reading a different attribute per
     * tag, and drops unknown tags. Repeated tags accumulate: two symbol children with type-id A
     * and B plus an attribute child with value v give SYMBOL_TYPE [A, B] and ATTRIBUTE_VALUE [v].
     */
    public static Filter fromFieldFilterXML(Element elem) {
        var filters = elem.children().stream()
            .map(child -> {
                return switch (child.tagName().toLowerCase()) {
                case "attribute-type" ->
                    new AbstractMap.SimpleEntry<>(FilterType.ATTRIBUTE_TYPE, child.attr("uuid"));
                case "data-type" ->
                    new AbstractMap.SimpleEntry<>(FilterType.DATA_TYPE, child.attr("id"));
                case "symbol" ->
                    new AbstractMap.SimpleEntry<>(FilterType.SYMBOL_TYPE, child.attr("type-id"));
                case "attribute" -> {
                    yield new AbstractMap.SimpleEntry<>(FilterType.ATTRIBUTE_VALUE, child.attr("value"));
                }
                default -> null;
                };
            })
            .filter(Objects::nonNull)
            .reduce(new EnumMap<FilterType, List<String>>(FilterType.class), (map, entry) -> {
                map.computeIfAbsent(entry.getKey(), key -> new ArrayList<>()).add(entry.getValue());
                return map;
            }, (a, b) -> a);
        return new Filter(filters);
    }

    /**
     * Copies the map and this type's list before appending, so the receiver stays unchanged; a
     * duplicate value is appended, not merged.
     */
    public Filter addFilter(FilterType type, String value) {
        var updated = new EnumMap<FilterType, List<String>>(this.filters);
        updated.compute(type, (t, list) -> list == null ? new ArrayList<>() : new ArrayList<>(list)).add(value);
        return new Filter(updated);
    }

    /**
     * Returns null, not an empty list, when no value of this type is stored; FromFilter checks for
     * that null.
     */
    public List<String> getFilterStrings(FilterType type) {
        return this.filters.get(type);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Filter) {
            return ((Filter) obj).filters.equals(this.filters);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.filters.hashCode();
    }

    @Override
    public String toString() {
        return this.asFieldFilterXML().toString();
    }

    /**
     * Returns this filter as a FieldFilterXML.
     *
     * @return the filter XML root element
     */
    /* Package private */ Element asFieldFilterXML() {
        // Builds a FieldFilter with one clause per stored value and wraps it in its root element.
        return FieldFilter.root(Filter.asFieldFilter(this.filters));
    }

    private static FieldFilter asFieldFilter(Map<Filter.FilterType, List<String>> filters) {
        FieldFilter ff = FieldFilter.create();
        for (var entry : filters.entrySet()) {
            var type = entry.getKey();
            for (var value : entry.getValue()) {
                ff = switch (type) {
                case ATTRIBUTE_TYPE ->
                     ff.attributeType(AttributeType.UUID, value);
                case DATA_TYPE ->
                     ff.dataType(DataType.ID, value);
                case SYMBOL_TYPE ->
                     ff.symbol(Symbol.TYPE_ID, value);
                case ATTRIBUTE_VALUE ->
                     ff.attributeValue(AttributeValue.VALUE, value);
                };
            }

        }
        return ff;
    }
}
