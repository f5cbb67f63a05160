/*
 * Builds per-operation query documentation by walking the resource tree reachable from
 * ApiNode-annotated classes. For each resource it derives the valid projections and the field
 * paths usable for selection, filtering and sorting. Each OpenAPI operationId is mapped to its
 * resource's Options in an immutable map that is replaced as a whole. Until initialize has run,
 * forOperation returns null because the map is empty. Declarations separately collects the query
 * parameters declared in Operation annotations on Path resources. Options.apply then writes
 * supported values and descriptions into a Swagger parameter model.
 */
package se.pelrabex.mt.backend.web;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;

import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.reflections.Reflections;

import se.pelrabex.jpaqueryframework.ejb.ApiResource;
import se.pelrabex.jpaqueryframework.ejb.ApiResourceProvider;
import se.pelrabex.jpaqueryframework.ejb.ApiResourceSnippet;
import se.pelrabex.jpaqueryframework.ejb.CompoundApiResource;
import se.pelrabex.jpaqueryframework.ejb.Projection;
import se.pelrabex.jpaqueryframework.ejb.ResourceAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourceCasesAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourcePluralAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingleAttribute;
import se.pelrabex.jpaqueryframework.ejb.ResourceSingularAttribute;
import se.pelrabex.jpaqueryframework.ejb.SimpleApiResource;
import se.pelrabex.jpaqueryframework.ejb.annotations.ApiNode;
import se.pelrabex.jpaqueryframework.ejb.apitree.ApiTreeNode;

/** Supplies per-endpoint projection and filtering documentation. */
public final class EndpointQueryOptions {

    /**
     * Volatile, so the map published by initialize is visible to other threads; it is only ever
     * replaced, never mutated.
     */
    private static volatile Map<String, Options> operations = Map.of();

    private EndpointQueryOptions() {}

    public static void initialize(ApiResourceProvider apiResourceProvider) {
        // The set of ApiNode names serves two purposes: candidate roots here, and candidate child
        // names in collect.
        var roots = new Reflections(
                        "se.pelrabex.mt.backend.web.resources")
                .getTypesAnnotatedWith(ApiNode.class).stream()
                .map(type -> type.getAnnotation(ApiNode.class).value())
                .collect(Collectors.toSet());
        var snapshot = new HashMap<String, Options>();
        // Identity-based, so a node reachable from several parents is described only once and
        // cyclic links end.
        var traversed = Collections.<ApiTreeNode>newSetFromMap(
                new IdentityHashMap<>());
        for (var root : roots) {
            ApiTreeNode node;
            try {
                // Names that the provider does not hold as roots throw NoSuchElementException and
                // are skipped here.
                node = apiResourceProvider.get(root);
            } catch (NoSuchElementException notARoot) {
                // Child nodes are reached from their configured parent.
                continue;
            }
            collect(node, roots, traversed, snapshot);
        }
        // Published only after the whole walk, so readers never see a partly filled map. If
        // describe throws, the previous map stays in place.
        operations = Map.copyOf(snapshot);
    }

    private static void collect(
            ApiTreeNode node, Set<String> roots, Set<ApiTreeNode> traversed,
            Map<String, Options> snapshot) {
        // add returns false for a node already visited, which stops the recursion.
        if (!traversed.add(node)) {
            return;
        }
        var resource = node.getApiResource();
        var options = describe(resource);
        // One generated descriptor can serve several related operations.
        for (var method : resource.getClass().getMethods()) {
            var operation = method.getAnnotation(Operation.class);
            if (operation != null && !operation.operationId().isBlank()) {
                snapshot.put(operation.operationId(), options);
            }
        }
        // Children are found by trying every ApiNode name on the node, so only names present in
        // roots can be discovered as children.
        for (var root : roots) {
            node.getChildBy(root).ifPresent(
                    child -> collect(child, roots, traversed, snapshot));
        }
    }

    static Options forOperation(String operationId) {
        // Returns null both for a null id and for an id that was not collected.
        return operationId == null ? null : operations.get(operationId);
    }

    /**
     * Holder class: PARAMETERS is built by class initialization on the first call to declaration.
     * The JVM runs that initialization once and makes it thread-safe.
     */
    private static final class Declarations {
        private static final Map<String, Map<String, Parameter>> PARAMETERS =
                read();

        private static Map<String, Map<String, Parameter>> read() {
            var result = new HashMap<String, Map<String, Parameter>>();
            for (var resource : new Reflections(
                    "se.pelrabex.mt.backend.web.resources")
                    .getTypesAnnotatedWith(Path.class)) {
                for (var method : resource.getMethods()) {
                    var operation = method.getAnnotation(Operation.class);
                    if (operation == null || operation.operationId().isBlank()) {
                        continue;
                    }
                    var parameters = new HashMap<String, Parameter>();
                    for (var parameter : operation.parameters()) {
                        // Only query parameters are kept, keyed by name; if two share a name, the
                        // later one wins.
                        if (parameter.in() == ParameterIn.QUERY) {
                            parameters.put(parameter.name(), parameter);
                        }
                    }
                    // When the same operationId appears in two resource classes, the last one read
                    // replaces the first.
                    result.put(operation.operationId(), Map.copyOf(parameters));
                }
            }
            return Map.copyOf(result);
        }
    }

    static Parameter declaration(String operationId, String name) {
        if (operationId == null) {
            return null;
        }
        // An unknown operation falls back to an empty map, so the result is null.
        return Declarations.PARAMETERS.getOrDefault(operationId, Map.of())
                .get(name);
    }

    /**
     * collection is true when the path lies anywhere beneath a plural attribute. text is true for
     * string leaves and for associations that have a text descendant.
     */
    private record Field(
            ResourceAttribute<?, ?> attribute, boolean collection,
            boolean text) {}

    private static Map<String, Field> fields(ApiResourceSnippet<?> resource) {
        // A TreeMap keeps paths sorted, so every name list derived from it comes out in
        // alphabetical order.
        var result = new TreeMap<String, Field>();
        collectFields(resource, "", false, result);
        return result;
    }

    private static void collectFields(
            ApiResourceSnippet<?> resource, String prefix, boolean collection,
            Map<String, Field> result) {
        for (var attribute : resource.getAllFirstLevelAttributes()) {
            var path = prefix + attribute.getName();
            // The collection flag is inherited, so once under a plural attribute, every descendant
            // counts as a collection.
            var nested = collection
                    || attribute instanceof ResourcePluralAttribute;
            var child = child(attribute);
            if (child != null) {
                collectFields(child, path + ".", nested, result);
            }
            // Only simple String attributes that are singular or case attributes count as text
            // themselves.
            var own = attribute.isSimple()
                    && String.class.equals(attribute.getValueType())
                    && (attribute instanceof ResourceSingularAttribute
                            || attribute instanceof ResourceCasesAttribute);
            // For an association, text is true if any already collected path under "path." is
            // text. For example, "titles" is text when "titles.title" is a string.
            var text = child == null ? own : result.entrySet().stream()
                    .anyMatch(entry -> entry.getKey()
                            .startsWith(path + ".")
                            && entry.getValue().text());
            result.put(path, new Field(attribute, nested, text));
        }
    }

    /**
     * Returns the nested snippet for a non-simple singular attribute (null when absent) or a
     * plural attribute; null marks a leaf.
     */
    private static ApiResourceSnippet<?> child(
            ResourceAttribute<?, ?> attribute) {
        if (attribute instanceof ResourceSingularAttribute<?, ?> singular
                && !singular.isSimple()) {
            return singular.getResourcePart().orElse(null);
        }
        if (attribute instanceof ResourcePluralAttribute<?, ?> plural) {
            return plural.getResourcePart();
        }
        return null;
    }

    static Options describe(ApiResource resource) {
        // Keeps each Projection constant the resource validates. Any resource that is not a
        // SimpleApiResource is cast to CompoundApiResource.
        var projections = Arrays.stream(Projection.values())
                .filter(projection -> resource instanceof
                        SimpleApiResource<?> simple
                        ? simple.validateProjection(projection).isSuccess()
                        : ((CompoundApiResource)
                                resource).validateProjection(projection)
                                        .isSuccess())
                .map(Projection::name).toList();
        // Each path maps to one Field per contributing resource: exactly one for a simple
        // resource, up to one per mapped child for a compound.
        var fields = new TreeMap<String, List<Field>>();
        int expectedTranslations;
        boolean localizedSort;
        if (resource instanceof SimpleApiResource<?> simple) {
            fields(simple).forEach((name, field) -> fields.put(name, List.of(field)));
            // expectedTranslations is the number of Fields a path needs in order to be sortable. A
            // compound path qualifies only when every child supplies it.
            expectedTranslations = 1;
            localizedSort = simple.hasCustomQueryParam("sortLanguage");
        } else {
            var compound = (CompoundApiResource) resource;
            expectedTranslations = compound.getChildResources().size();
            localizedSort = compound.hasCustomQueryParam("sortLanguage");
            compound.getChildResources().forEach((child, mappings) -> {
                var childFields = fields(child);
                mappings.forEach((parentName, childName) -> {
                    // A null child name means this parent attribute has no counterpart in that
                    // child.
                    if (childName == null) {
                        return;
                    }
                    var parent = compound.getAttributeWithCase(parentName);
                    childFields.forEach((path, field) -> {
                        // Matches case-insensitively on the exact path or a "childName." prefix,
                        // then swaps the prefix for the parent name. For example, childName
                        // "Symbol" with path "symbol.titles.title" and parent "symbol" yields
                        // "symbol.titles.title".
                        if (path.equalsIgnoreCase(childName)
                                || path.toLowerCase(Locale.ROOT).startsWith(
                                        childName.toLowerCase(Locale.ROOT)
                                                + ".")) {
                            var name = parent + path.substring(childName
                                    .length());
                            // When several children map to the same parent name, their Fields
                            // accumulate in one list.
                            fields.computeIfAbsent(name,
                                    ignored -> new ArrayList<>()).add(field);
                        }
                    });
                });
            });
        }
        // A path is selectable when the resource accepts its lower-cased form as a selection
        // attribute.
        var projectionFields = names(fields,
                entry -> resource.validateSelectionAttribute(
                        entry.getKey().toLowerCase(Locale.ROOT)).isSuccess());
        var compoundFiltering = resource instanceof
                CompoundApiResource;
        // Compound resources can filter on every selectable path; simple resources only on
        // selectable paths that contain text.
        var filterFields = compoundFiltering ? projectionFields
                : names(fields, entry -> projectionFields
                        .contains(entry.getKey())
                        && entry.getValue().stream().anyMatch(Field::text));
        // For example, in a compound with two children, a path mapped from only one child has a
        // list size of 1 and fails. Differing value types also fail, as does any path that is not
        // a simple single attribute.
        Predicate<Map.Entry<String, List<Field>>> translated = entry ->
                entry.getValue().size() == expectedTranslations
                && entry.getValue().stream().allMatch(field ->
                        field.attribute() instanceof ResourceSingleAttribute
                        && field.attribute().isSimple())
                && entry.getValue().stream().map(
                        field -> field.attribute().getValueType())
                        .distinct().count() == 1;
        // Plain sort paths must not lie under any collection.
        var sortFields = names(fields,
                translated.and(entry -> entry.getValue().stream()
                        .noneMatch(Field::collection)));
        // Localized sorting is offered only for the two fixed title paths, only beneath a
        // collection, and only when the resource accepts sortLanguage.
        var localizedSortFields = localizedSort
                ? names(fields, translated.and(entry ->
                        entry.getValue().stream().anyMatch(Field::collection)
                        && (entry.getKey().equals("titles.title")
                                || entry.getKey().equals(
                                    "symbol.titles.title"))))
                : List.<String>of();
        // Exactly one localized sort path must result when sortLanguage is supported; otherwise
        // initialize fails with this exception.
        if (localizedSort && localizedSortFields.size() != 1) {
            throw new IllegalStateException(
                    "Review localized sort documentation for "
                            + resource.getClass().getName());
        }
        return new Options(projections,
                projectionFields, filterFields, sortFields, localizedSortFields,
                resource.getDefaultSortAttribute(), compoundFiltering);
    }

    private static List<String> names(Map<String, List<Field>> fields,
            Predicate<Map.Entry<String, List<Field>>> filter) {
        return fields.entrySet().stream().filter(filter).map(Map.Entry::getKey)
                .toList();
    }

    record Options(
            List<String> projections, List<String> fields,
            List<String> filterFields, List<String> sortFields,
            List<String> localizedSortFields,
            String defaultSort, boolean compoundFiltering) {
        /**
         * Dispatches on the query parameter name. Parameters with any other name keep their
         * declared description.
         */
        void apply(io.swagger.v3.oas.models.parameters.Parameter parameter) {
            switch (parameter.getName()) {
                case "projection" -> {
                    // The unchecked cast lets the string list be set as the enum of a schema whose
                    // declared type is unchecked.
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    var schema = (io.swagger.v3.oas.models.media.Schema<String>)
                            parameter.getSchema();
                    // Restricts the schema's allowed values to the projections this resource
                    // validated.
                    schema.setEnum(projections);
                    parameter.setDescription("Supported projections: "
                            + code(projections) + ". Omit to use `DEFAULT`. Projection names are case-insensitive. "
                            + (projections.contains("SIMPLE")
                                    ? "`SIMPLE` selects the resource's compact field set. "
                                    : "")
                            + "`ALL` selects all available fields."
                            + " Field access still depends on your privileges.");
                }
                case "fields" -> {
                    values(parameter, fields);
                    parameter.setDescription("Optional comma-separated selection paths: "
                            + code(fields) + ". Names are case-insensitive. Omit to use the projection; explicit fields and projection fields are combined. "
                            + "Association names select their child fields. These are request paths; response transformations can rename or flatten them."
                            + " Some fields require additional privileges.");
                }
                case "filterFields" -> {
                    values(parameter, filterFields);
                    parameter.setDescription("Optional comma-separated filter paths: "
                            + code(filterFields) + ". Names are case-insensitive. Omit to search the selected fields (projection plus fields). "
                            + filterBehavior()
                            + " Field access still depends on privileges.");
                }
                case "filter" -> parameter.setDescription(
                        "Optional case-insensitive text match. Use `*` as a wildcard, for example `*Process*`; escape a literal asterisk with a backslash. Use `filterFields` to choose from "
                        + code(filterFields)
                        + ". Omit `filterFields` to search selected fields. "
                        + filterBehavior());
                case "sortBy" -> {
                    // The advertised values include the localized paths. The description lists
                    // them separately because they depend on sortLanguage.
                    var allSortFields = new ArrayList<>(sortFields);
                    allSortFields.addAll(localizedSortFields);
                    values(parameter, allSortFields);
                    var description = "Optional sort path: "
                            + code(sortFields)
                            + ". Names are case-insensitive. "
                            + (defaultSort == null
                                    ? "Omit to use internal identifier ordering."
                                    : "Omit to sort by `" + defaultSort
                                            + "`.")
                            + " Use one scalar path, not an association container.";
                    if (!localizedSortFields.isEmpty()) {
                        // Kept as a separate extension so clients can tell which sort values go
                        // with sortLanguage.
                        parameter.addExtension(
                                "x-2c8-localized-sort-values",
                                localizedSortFields);
                        description += " You can also sort by "
                                + code(localizedSortFields)
                                + " using `sortLanguage` (one language UUID from this repository). "
                                + "Omit `sortLanguage` to use the repository's default language; "
                                + "a default language must exist. "
                                + "Other collection sorts require "
                                + "a qualifier and are not offered here.";
                    }
                    parameter.setDescription(description);
                }
                default -> {
                    // Other parameters keep their declared description.
                }
            }
        }

        private String filterBehavior() {
            // Chosen by resource kind because compound and simple resources match filters
            // differently.
            return compoundFiltering
                    ? "This compound resource matches transformed field values, recursively searching associations. Non-string scalar values are matched as text."
                    : "Association paths search their text children. Matching uses stored text before response transformations; non-text values do not participate.";
        }
    }

    private static void values(io.swagger.v3.oas.models.parameters.Parameter parameter,
            List<String> values) {
        // Supported values go into a vendor extension rather than a schema enum, so the schema
        // itself is not restricted.
        parameter.addExtension("x-2c8-supported-values", values);
    }

    private static String code(List<String> values) {
        // For example, ["A", "B"] renders as "`A`, `B`", and an empty list renders as "none".
        return values.isEmpty() ? "none" : values.stream().map(value -> "`" + value + "`")
                .collect(Collectors.joining(", "));
    }
}
