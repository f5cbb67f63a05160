/*
 * Lets a query builder narrow model or object queries to types declared by the loaded extensions.
 * Each concrete filter gathers its candidate types from every extension and sorts them by name. It
 * turns the chosen types into a withTypes call on the query and draws each type with an icon URL
 * built from an ID. The shared base decides applicability from the query's result type. It reads a
 * saved query back by matching the stored type IDs against that same candidate list, and it keys
 * and names each type by its ID and name.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.type.Type;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Filters that narrow models or objects to some of the types the model extensions define. They
 * are always shown on queries of their result type; with no type chosen every type is found.
 */
public interface ExtensionTypeFilter extends QueryFilter {

    /**
     * Narrows models to the chosen model types.
     */
    class Models extends TypeSelectionFilter<ModelType> {
        public Models(Context context) {
            super(context, QueryBuilderFactory.QueryType.MODEL, "ExtensionTypeFilter.models");
        }

        @Override
        List<ModelType> loadValues() {
            // Flattens the model types of every extension into one list, casting each to
            // ModelType, and sorts it by name ignoring case. Types of equal name keep their stream
            // order, so duplicates across extensions both appear.
            return getContext().getTypeHelper().getExtensions().stream()
                    .flatMap(ext -> ext.getModelTypes().stream())
                    .map(t -> (ModelType) t)
                    .sorted(Comparator.comparing(Type::getName, String.CASE_INSENSITIVE_ORDER))
                    .collect(Collectors.toList());
        }

        @Override
        Icon getValueIcon(ModelType type) {
            // The icon URL is built from the type ID, so each model type gets its own small icon.
            return new HiDpiIcon(URLS.createURL("icon:model/16/" + type.getID()));
        }

        @Override
        public Icon getIcon() {
            return new HiDpiIcon(URLS.createURL("icon:t24/document_empty_landscape.png"));
        }

        @Override
        MTQuery applySelection(MTQuery query, List<ModelType> types) {
            // The selection is passed as an array; an empty list gives an empty array.
            return query.models().withTypes(types.toArray(new ModelType[0]));
        }
    }

    /**
     * Narrows objects to the chosen symbol types.
     */
    class Symbols extends TypeSelectionFilter<SymbolType> {
        public Symbols(Context context) {
            super(context, QueryBuilderFactory.QueryType.SYMBOL, "ExtensionTypeFilter.symbols");
        }

        @Override
        List<SymbolType> loadValues() {
            return getContext().getTypeHelper().getExtensions().stream()
                    .flatMap(ext -> ext.getSymbolTypes().stream())
                    .map(t -> (SymbolType) t)
                    .sorted(Comparator.comparing(Type::getName, String.CASE_INSENSITIVE_ORDER))
                    .collect(Collectors.toList());
        }

        @Override
        Icon getValueIcon(SymbolType type) {
            // A symbol type takes the icon of its first variant; a type with no variants gets a
            // null icon.
            List<SymbolVariant> variants = type.getVariants();
            return variants.isEmpty() ? null
                    : new HiDpiIcon(URLS.createURL("icon:symbol/16/" + variants.get(0).getID()));
        }

        @Override
        public Icon getIcon() {
            return new HiDpiIcon(URLS.createURL("icon:t24/objects.png"));
        }

        @Override
        MTQuery applySelection(MTQuery query, List<SymbolType> types) {
            return query.symbols().withTypes(types.toArray(new SymbolType[0]));
        }
    }
}

/**
 * A type filter on one result type. The query holds the IDs of the chosen types.
 */
abstract class TypeSelectionFilter<T extends Type> extends ValueSelectionFilter<T> implements ExtensionTypeFilter {

    /**
     * The result type the filter belongs to, compared by identity with the query's result type in
     * isApplicable.
     */
    private final QueryBuilderFactory.QueryType resultType;
    private final String key;

    /**
     * The key names the bundle entries for the filter's name and, with ".description" appended,
     * its description.
     */
    TypeSelectionFilter(Context context, QueryBuilderFactory.QueryType resultType, String key) {
        super(context);
        this.resultType = resultType;
        this.key = key;
        setSelection(getSelection(), false);
    }

    @Override
    public String getName() {
        return key == null ? "" : Babel.getInstance().getString(key);
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString(key + ".description"));
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        // getResultType yields an Optional; a query with no result type is treated as not
        // applicable rather than failing.
        return getResultType(query).map(t -> t == resultType).orElse(false);
    }

    @Override
    public boolean isApplied(MTQuery query) {
        // A query counts as holding this filter only if it is of the right result type and has a
        // type restriction stored.
        return isApplicable(query) && query.getState().isWithTypes();
    }

    @Override
    List<T> readSelection(MTQuery query) {
        // The stored IDs are matched against a fresh load of all extension types. IDs no longer
        // known are dropped, and the result follows the name order of loadValues rather than the
        // stored order.
        List<String> ids = query.getState().getTypes();
        return loadValues().stream().filter(t -> ids.contains(t.getID())).collect(Collectors.toList());
    }

    @Override
    Object getKey(T type) {
        return type.getID();
    }

    @Override
    String getValueName(T type) {
        return type.getName();
    }
}
