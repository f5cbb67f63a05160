/*
 * Turns a decorator Filter into a symbol query, starting from a query that selects all symbols and
 * narrowing it per filter type. Symbol type ids are resolved against the given types, and
 * attribute type UUIDs and data type ids are passed straight through. Attribute value entries are
 * parsed as BooM expressions and turned into MTAttributeFilter objects. An expression is dropped
 * without notice if it does not parse, names other than exactly one identifier, or has no matching
 * attribute or filter type.
 */
package se.pelrabex.fieldsdrawable.ui.editor.model;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.query.MTAttributeFilter;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilder;
import se.pelrabex.mt.boom.BooM;
import se.pelrabex.mt.boom.ParseNode;
import se.pelrabex.mt.boom.ParseResult;
import se.pelrabex.mt.boom.context.Context;

public class FromFilter {
    /**
     * Filter types are applied in enum declaration order, and a type whose list is null or empty
     * adds no condition, so an empty Filter yields the select-all query.
     */
    public static MTQuery fromFilter(Filter model,
        QueryBuilder qb, Collection<Type> types,
        Collection<MTAttributeFilterType> filters,
        Collection<MTAttributeType> attributeTypes) {
        var query = qb.getQuery();
        MTSymbolQuery squery = query.symbols().selectAll();
        for (var filterType : Filter.FilterType.values()) {
            var filterStrings = model.getFilterStrings(filterType);
            if (filterStrings != null && !filterStrings.isEmpty()) {
                squery = switch (filterType) {
                    case SYMBOL_TYPE -> squery.withTypes(typesFrom(filterStrings, types));
                    case ATTRIBUTE_TYPE -> squery.withAttributeTypeUUIDs(filterStrings);
                    case DATA_TYPE -> squery.withAttributeDataTypes(filterStrings);
                    // Each resulting attribute filter is added by its own withAttributeValues
                    // call.
                    case ATTRIBUTE_VALUE -> {
                        for (var f : attributeFiltersFrom(filterStrings, filters, attributeTypes)) {
                            squery = squery.withAttributeValues(f);
                        }
                        yield squery;
                    }
                    default -> squery;
                };
            }
        }
        return squery;
    }

    /**
     * Context for reading literal payloads: a number never resolves, and a string variable
     * resolves to its own name.
     */
    private static final class DirectContext implements Context {

        @Override
        public Optional<Double> asDouble(String variableName) {
            return Optional.empty();
        }

        @Override
        public Optional<String> asString(String variableName) {
            return Optional.of(variableName);
        }
    }

    /**
     * Builds one attribute filter per expression, choosing the form by the attribute's data type.
     * Text types take the argument string from getTextFilterString, choice-like types collect
     * literals from the parse tree, and numbers pass the raw expression. Unknown data types give
     * null, which is filtered out.
     */
    private static List<MTAttributeFilter> attributeFiltersFrom(List<String> boomExpressions,
        Collection<MTAttributeFilterType> filters,
        Collection<MTAttributeType> attributeTypes) {
        return boomExpressions.stream()
            .map(expression -> {
                var parseResult = BooM.parseLogException(expression);
                if (parseResult.isParseOK()) {
                    // String and number identifiers go into one set, so an expression that names
                    // the same attribute twice still counts as one identifier.
                    Set<String> identifiers = Stream.of(
                            BooM.stringIdentifiers(parseResult),
                            BooM.numberIdentifiers(parseResult)
                            )
                        .flatMap(Collection::stream)
                        .collect(Collectors.toSet());
                    // Simple case, only one identifier in the Boom expression, and it is
                    // an attribute UUID.
                    if (identifiers.size() == 1) {
                        var attributeType = findAttributeType(identifiers.stream().findAny().get(), attributeTypes);
                        if (attributeType.isPresent()) {
                            var filterType = findFilterType(attributeType.get(), filters);
                            if (filterType.isPresent()) {
                                return switch (attributeType.get().getDataType()) {
                                    case "se.pelrabex.simple.text", "se.pelrabex.rich.text" ->
                                        filterType.get().createFilter(attributeType.get(), getTextFilterString(expression));
                                    case "se.pelrabex.checklist.attribute", "se.pelrabex.option.attribute",
                                        "se.pelrabex.symbol.attribute" ->
                                        getAttributeFilter(parseResult, filters, attributeTypes).orElse(null);
                                    case "se.pelrabex.number" ->
                                        filterType.get().createFilter(attributeType.get(), expression);
                                    default -> null;
                                };
                            }
                        }
                    }
                }
                return null;
            })
            .filter(Objects::nonNull)
            .toList();
    }

    /**
     * If several filter types apply, which one findAny returns is not specified.
     */
    private static Optional<MTAttributeFilterType> findFilterType(MTAttributeType type,
            Collection<MTAttributeFilterType> filters) {
        return filters.stream()
            .filter(f -> f.isApplicable(type))
            .findAny();
    }

    private static Optional<MTAttributeType> findAttributeType(String str, Collection<MTAttributeType> types) {
        return types.stream()
            .filter(type -> type.getUUID().equals(str))
            .findAny();
    }

    /**
     * Keeps only SymbolType entries whose id appears in the filter; unknown ids are ignored, and
     * the order follows the lookup collection.
     */
    private static SymbolType [] typesFrom(List<String> types, Collection<Type> typeLookup) {
        return typeLookup.stream()
            .filter(type -> types.contains(type.getID()) && type instanceof SymbolType)
            .map(SymbolType.class::cast)
            .toList()
            .toArray(new SymbolType [] { });
    }

    /**
     * Walks the parse tree. Identifier nodes set the attribute type and filter type, with the last
     * one seen winning, and literal nodes add their string payloads. The literals are joined with
     * "|" to form the argument for createFilter; being held in a HashSet, duplicates collapse and
     * their order is not fixed.
     */
    private static Optional<MTAttributeFilter> getAttributeFilter(ParseResult parseResult,
            Collection<MTAttributeFilterType> filters,
            Collection<MTAttributeType> attributeTypes) {
        final var context = new DirectContext();
        final var literals = new HashSet<String>();
        // One-element arrays let the lambda below store its results, which a plain local variable
        // would not allow.
        final Optional<MTAttributeType> [] attributeType = new Optional [1];
        final Optional<MTAttributeFilterType> [] attributeFilterType = new Optional [1];
        BooM.rewrite(parseResult, node -> {
            if (ParseNode.NodeType.STRING_COMPARABLE.equals(node.getType())) {
                if(node.isIdentifier() && node.getIdentifier().isPresent()) {
                    var uuid = node.getIdentifier().get();
                    attributeType[0] = findAttributeType(uuid, attributeTypes);
                    if (attributeType[0].isPresent()) {
                        attributeFilterType[0] = findFilterType(attributeType[0].get(), filters);
                    }
                }
                else {
                    node.getPayload(context)
                        .map(payload -> {
                            if (payload instanceof String) {
                                String stringPayload = (String) payload;
                                // Strips one leading and one trailing bar, e.g. "|red|" becomes
                                // "red", and then wraps every no-option marker in brackets, so
                                // "no-option" becomes "[no-option]".
                                if (stringPayload.startsWith("|")) {
                                    stringPayload = stringPayload.substring(1);
                                }
                                if (stringPayload.endsWith("|")) {
                                    stringPayload = stringPayload.substring(0, stringPayload.length() - 1);
                                }
                                if (stringPayload.contains("no-option")) {
                                    stringPayload = stringPayload.replaceAll("no-option", "[no-option]");
                                }
                                return stringPayload;
                            }
                            else {
                                return payload;
                            }
                        })
                        .filter(payload -> payload instanceof String)
                        .map(payload -> (String) payload)
                        .ifPresent(literals::add);
                }
            }
        });
        if (attributeType[0].isPresent() && attributeFilterType[0].isPresent()) {
            return Optional.of(attributeFilterType[0].get().createFilter(attributeType[0].get(), String.join("|", literals)));
        }
        else {
            return Optional.empty();
        }
    }

    /**
     * Matches expressions of the form ($<uuid> [text] op), where op is "=" or "~" and may be
     * followed by I, and returns "type|case|wholeWords|text" with wholeWords always false. For
     * example ($<uuid> [red car] ~I) gives "CONTAINS|true|false|red car". An expression that does
     * not match, or one with a bar as the operator, gives an empty string.
     */
    private static String getTextFilterString(String expression) {
        final var filterPattern = Pattern.compile(
            "^\\(\\$([a-f0-9]{" + 8 + "}-[a-f0-9]{" + 4 + "}-" +
                "[a-f0-9]{" + 4 + "}-[a-f0-9]{" + 4 + "}-[a-f0-9]{" + 12 + "})" +
                " \\[(.*)] ([=|~])(I?)\\)");
        Matcher m = filterPattern.matcher(expression);
        if(m.find()) {
            // Type
            var matchType = "=".equals(m.group(3)) ? "EXACT_MATCH" : "~".equals(m.group(3)) ? "CONTAINS" : null;
            // Case
            var matchCase = "I".equals(m.group(4)) ? "true" : "false";
            // Whole words
            var matchWholeWords = "false";
            // Search string
            var searchString = m.group(2);
            return matchType != null ? matchType + "|" + matchCase + "|" + matchWholeWords + "|" + searchString : "";
        }
        else {
            return "";
        }
    }
}
