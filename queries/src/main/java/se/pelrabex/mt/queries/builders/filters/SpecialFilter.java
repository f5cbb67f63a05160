/*
 * Two filters on object queries pick attribute types or attribute data types from an attribute
 * helper and narrow the objects by them. Both extend SpecialSelectionFilter, which holds the
 * helper and a text key and gives the shared name, description, icon and low priority. It offers a
 * filter only on SYMBOL queries, and only when a helper exists. Each subclass converts between the
 * helper's values and the UUIDs or IDs stored in the query state.
 */
package se.pelrabex.mt.queries.builders.filters;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryActionProvider;
import se.pelrabex.extensions.ui.querybuilder.QueryBuilderFactory;
import se.pelrabex.mt.queries.builders.Context;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.Babel;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.laf.HiDpiIcon;

/**
 * Less used filters on objects by the fields they have. Without an attribute helper they are not
 * offered.
 */
public interface SpecialFilter extends QueryFilter {

    /**
     * Objects that have a value in any of the chosen fields.
     */
    class AttributeTypeUUIDFilter extends SpecialSelectionFilter<MTAttributeType> {
        public AttributeTypeUUIDFilter(Context context, AttributeHelper attributeHelper) {
            super(context, attributeHelper, "SpecialFilter.attributeType");
        }

        @Override
        public boolean isApplied(MTQuery query) {
            // Applied whenever the state carries attribute types, whatever the result type.
            return query.getState().isWithAttributeType();
        }

        @Override
        List<MTAttributeType> loadValues() {
            // Only types connected to at least one object type are offered, sorted by title
            // ignoring case.
            return getAttributeHelper().getAttributeTypes().stream()
                    .filter(t -> !t.getConnectedSymbolTypes().isEmpty())
                    .sorted(Comparator.comparing(MTAttributeType::getTitle, String.CASE_INSENSITIVE_ORDER))
                    .collect(Collectors.toList());
        }

        @Override
        Object getKey(MTAttributeType type) {
            // Lower-cased with the root locale, so UUIDs that differ only in case give the same
            // key whatever the default locale is.
            return type.getUUID().toLowerCase(Locale.ROOT);
        }

        @Override
        String getValueName(MTAttributeType type) {
            return type.getTitle();
        }

        @Override
        Icon getValueIcon(MTAttributeType type) {
            return type.getIconURL(16) == null ? null : new HiDpiIcon(type.getIconURL(16));
        }

        @Override
        List<MTAttributeType> readSelection(MTQuery query) {
            // UUIDs the helper cannot resolve are dropped, so a saved query naming an unknown
            // field type loads without it.
            List<MTAttributeType> types = new ArrayList<>();
            query.getState().getAttributeTypeUUIDs()
                    .forEach(uuid -> getAttributeHelper().getAttributeType(uuid).ifPresent(types::add));
            return types;
        }

        @Override
        MTQuery applySelection(MTQuery query, List<MTAttributeType> types) {
            // The query gets the UUIDs as getUUID returns them, not the lower-cased keys.
            return query.symbols().withAttributeTypeUUIDs(
                    types.stream().map(MTAttributeType::getUUID).collect(Collectors.toList()));
        }
    }

    /**
     * Objects that have a value in a field of any of the chosen data types.
     */
    class AttributeDataTypeFilter extends SpecialSelectionFilter<AttributeDataType> {
        public AttributeDataTypeFilter(Context context, AttributeHelper attributeHelper) {
            super(context, attributeHelper, "SpecialFilter.dataType");
        }

        @Override
        public boolean isApplied(MTQuery query) {
            return query.getState().isWithAttributeDataType();
        }

        @Override
        List<AttributeDataType> loadValues() {
            // Sorted ignoring case by the name in the default locale, which is also the name
            // shown.
            return getAttributeHelper().getDataTypes().stream()
                    .sorted(Comparator.comparing((AttributeDataType t) -> t.getName(Locale.getDefault()),
                            String.CASE_INSENSITIVE_ORDER))
                    .collect(Collectors.toList());
        }

        @Override
        Object getKey(AttributeDataType type) {
            return type.getID();
        }

        @Override
        String getValueName(AttributeDataType type) {
            return type.getName(Locale.getDefault());
        }

        @Override
        Icon getValueIcon(AttributeDataType type) {
            // Data types are listed without icons.
            return null;
        }

        @Override
        List<AttributeDataType> readSelection(MTQuery query) {
            // The selection follows the helper's order, not the order in the state, and IDs the
            // helper does not know are dropped.
            List<String> ids = query.getState().getAttributeDataTypes();
            return getAttributeHelper().getDataTypes().stream()
                    .filter(t -> ids.contains(t.getID()))
                    .collect(Collectors.toList());
        }

        @Override
        MTQuery applySelection(MTQuery query, List<AttributeDataType> types) {
            // Narrows the object query by data type IDs.
            return query.symbols().withAttributeDataTypes(
                    types.stream().map(AttributeDataType::getID).collect(Collectors.toList()));
        }
    }
}

/**
 * A special filter on objects.
 */
abstract class SpecialSelectionFilter<V> extends ValueSelectionFilter<V> implements SpecialFilter {

    /**
     * May be null; isApplicable then keeps the filter from being offered.
     */
    private final AttributeHelper attributeHelper;
    /**
     * Text key for the name. The description key adds ".description", so "SpecialFilter.dataType"
     * gives "SpecialFilter.dataType.description".
     */
    private final String key;

    SpecialSelectionFilter(Context context, AttributeHelper attributeHelper, String key) {
        super(context);
        this.attributeHelper = attributeHelper;
        this.key = key;
        // Sets the selection to its current value once both fields are set; while super(context)
        // runs, attributeHelper is still null in this object. Passing false fires no change during
        // construction.
        setSelection(getSelection(), false);
    }

    AttributeHelper getAttributeHelper() {
        return attributeHelper;
    }

    @Override
    public String getName() {
        // With no key the name is empty.
        return key == null ? "" : Babel.getInstance().getString(key);
    }

    @Override
    public Optional<String> getDescription() {
        return Optional.of(Babel.getInstance().getString(key + ".description"));
    }

    @Override
    public Icon getIcon() {
        return new HiDpiIcon(URLS.createURL("icon:t24/tab_pane.png"));
    }

    @Override
    public MTQueryActionProvider.Priority getPriority() {
        // Low priority ranks these filters below others in the list of filters that can be added.
        return MTQueryActionProvider.Priority.LOW;
    }

    @Override
    public boolean isApplicable(MTQuery query) {
        // Both a helper and a SYMBOL result type are needed.
        return attributeHelper != null
                && getResultType(query).map(t -> t == QueryBuilderFactory.QueryType.SYMBOL).orElse(false);
    }
}
