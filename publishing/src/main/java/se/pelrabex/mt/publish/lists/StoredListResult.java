/*
 * Renders the rows of a query result as string cells for the chosen columns. The constructor loads
 * attribute values for every model and symbol row once. getValue and getExpandedValue then build a
 * cell from that loaded data or from the row object itself. The rows are also held grouped by
 * context ID, and getContextResult wraps one group in a result that shares the columns and loaded
 * data. The static columns and translationKey helpers let StoredList and the provider choose the
 * columns and name their translations before any result exists.
 */
package se.pelrabex.mt.publish.lists;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.store.MTDataObject;
import se.pelrabex.extensions.store.MTEntityProperty;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.queries.storage.AttributeHelper;
import se.pelrabex.mt.queries.ui.models.AttributeData;
import se.pelrabex.mt.queries.ui.models.Column;

/**
 * The rows of a stored query's result, with the columns its column filter chooses: the fixed
 * query columns and "attr." columns of attribute types, whose values are given as they are
 * published.
 */
class StoredListResult implements PublishListProvider.ListResult {

    private static final String TRANSLATION_PREFIX = "list.column.";

    private final List<String> columns;
    private final List<Object> entities;
    /**
     * Maps each context ID to its rows, in the order the contexts first got a row; empty in a
     * sub-result.
     */
    private final Map<Long, List<Object>> contexts;
    private final AttributeHelper attributes;
    private final AttributeData.ModelAttributeData modelAttributes;
    private final AttributeData.SymbolAttributeData symbolAttributes;

    StoredListResult(MTStore store, AttributeHelper attributes, List<String> columns, List<Object> entities,
            Map<Long, List<Object>> contexts) {
        this.columns = columns;
        this.entities = entities;
        this.contexts = contexts;
        this.attributes = attributes;
        // Loaded once here; sub-results read the same objects without loading again.
        this.modelAttributes = new AttributeData.ModelAttributeData(store, attributes, true);
        this.symbolAttributes = new AttributeData.SymbolAttributeData(store, attributes, true);
        // Only model and symbol rows load attribute data; documents and entity properties get
        // none.
        modelAttributes.load(of(entities, MTModel.class), columns);
        symbolAttributes.load(of(entities, MTSymbol.class), columns);
    }

    /**
     * A sub-result for one context, with no contexts of its own, so getAvailableContexts on it is
     * empty.
     */
    private StoredListResult(StoredListResult all, List<Object> entities) {
        this.columns = all.columns;
        this.entities = entities;
        this.contexts = new LinkedHashMap<>();
        this.attributes = all.attributes;
        this.modelAttributes = all.modelAttributes;
        this.symbolAttributes = all.symbolAttributes;
    }

    /**
     * The columns that the filter places, in its order; without a filter the title alone.
     */
    static List<String> columns(Function<String, Optional<Integer>> filter, AttributeHelper attributes) {
        if (filter == null) {
            return List.of(Column.TITLE.getId());
        }
        // The candidates are every fixed column in enum order, then one "attr." ID per attribute
        // type with its UUID in lower case.
        List<String> candidates = new ArrayList<>();
        for (Column column : Column.values()) {
            candidates.add(column.getId());
        }
        attributes.getAttributeTypes().forEach(type -> candidates.add("attr." + type.getUUID().toLowerCase()));
        // The filter gives each kept ID its position and is called twice per ID, so it must answer
        // the same each time. The sort is stable, so equal positions keep candidate order.
        // Example: position 0 for an attribute column and 1 for the title gives [that attribute
        // ID, the title ID].
        return candidates.stream()
                .filter(id -> filter.apply(id).isPresent())
                .sorted(Comparator.comparingInt(id -> filter.apply(id).get()))
                .collect(Collectors.toList());
    }

    static String translationKey(Column column) {
        return TRANSLATION_PREFIX + column.getId();
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> of(List<Object> entities, Class<T> type) {
        // The unchecked cast holds because only instances of type pass the filter.
        return (List<T>) entities.stream().filter(type::isInstance).collect(Collectors.toList());
    }

    @Override
    public List<String> getColumns() {
        return columns;
    }

    @Override
    public String getColumnName(String columnId, MTLanguage language) {
        if (columnId.startsWith("attr.")) {
            // substring(5) drops "attr." and leaves the UUID. An unknown type, or an unknown fixed
            // column below, gives an empty name.
            return attributes.getAttributeType(columnId.substring(5)).map(type -> type.getTitle(language)).orElse("");
        }
        return Column.valueOfId(columnId).map(Column::getTitle).orElse("");
    }

    @Override
    public Optional<String> getColumnTranslationKey(String columnId) {
        return Column.valueOfId(columnId).map(StoredListResult::translationKey);
    }

    @Override
    public String getDataTypeID(String columnId) {
        // Fixed columns and attribute columns of an unknown type give null.
        if (!columnId.startsWith("attr.")) {
            return null;
        }
        return attributes.getAttributeType(columnId.substring(5)).map(type -> type.getDataType()).orElse(null);
    }

    @Override
    public int getRowCount() {
        return entities.size();
    }

    @Override
    public Object getEntity(int row) {
        return entities.get(row);
    }

    @Override
    public String getValue(int row, String columnId, MTLanguage language) {
        // Example: a model with maintainers A and B gives "A, B", and an empty role list gives "".
        return String.join(", ", getExpandedValue(row, columnId, language));
    }

    /**
     * The people of a role column are one entry each; every other cell is one entry.
     */
    @Override
    public List<String> getExpandedValue(int row, String columnId, MTLanguage language) {
        Object entity = entities.get(row);
        if (columnId.startsWith("attr.")) {
            // Only model and symbol rows have attribute values; any other row gets one empty
            // entry.
            Object value = entity instanceof MTModel model ? modelAttributes.getValue(model, columnId, language, true)
                    : entity instanceof MTSymbol symbol ? symbolAttributes.getValue(symbol, columnId, language, true)
                    : "";
            return List.of(String.valueOf(value));
        }
        Optional<Column> column = Column.valueOfId(columnId);
        // An ID that is neither an attribute column nor a fixed column gives one empty entry.
        if (column.isEmpty()) {
            return List.of("");
        }
        // Role columns expand only for models. For other rows they reach value, whose default
        // gives an empty entry.
        if (entity instanceof MTModel model) {
            switch (column.get()) {
                case MAINTAINERS:
                    return names(model.getMaintainers());
                case REVIEWERS:
                    return names(model.getReviewers());
                case APPROVERS:
                    return names(model.getApprovers());
                default:
            }
        }
        return List.of(value(entity, column.get(), language));
    }

    @Override
    public Optional<String> getValueTranslationKey(int row, String columnId) {
        return Optional.empty();
    }

    @Override
    public List<Object> getAvailableContexts() {
        // Returns a copy, so callers cannot change the map's keys.
        return new ArrayList<>(contexts.keySet());
    }

    @Override
    public PublishListProvider.ListResult getContextResult(Object context) {
        // The context must be a Number and is looked up by its long value, so Integer and Long IDs
        // find the same group. An unknown ID gives a sub-result with no rows.
        return new StoredListResult(this, contexts.getOrDefault(((Number) context).longValue(), List.of()));
    }

    private static List<String> names(Collection<MTUserHeader> users) {
        return users.stream().map(MTUserHeader::getFullName).collect(Collectors.toList());
    }

    /**
     * A column that the row's type does not carry, or a column not listed here, gives an empty
     * string.
     */
    private static String value(Object entity, Column column, MTLanguage language) {
        switch (column) {
            case TITLE:
                return title(entity, language);
            case ID:
                return entity instanceof Document document ? document.getGlobalID().getId()
                        : entity instanceof MTEntityProperty property ? String.valueOf(property.getID())
                        : String.valueOf(((MTNamedObject) entity).getID());
            case ID_FOR_WEBB:
                return entity instanceof MTModelHeader model ? webID(model.getReferenceID(), model)
                        : entity instanceof MTSymbolHeader symbol ? webID(symbol.getReferenceID(), symbol)
                        : "";
            case PREFIX:
                return entity instanceof MTDataObject object ? text(object.getPrefix()) : "";
            case REVISION:
                return entity instanceof MTModelHeader model ? String.valueOf(model.getRevision().getRevision())
                        : entity instanceof MTSymbolHeader symbol ? String.valueOf(symbol.getRevision().getRevision())
                        : "";
            // CREATED and LAST_MODIFIED give "full name - date"; LAST_MODIFIED_BY and
            // LAST_MODIFIED_DATE give each part alone.
            case CREATED:
                return entity instanceof MTModel model ? userDate(model.getCreatedBy(), model.getCreated())
                        : entity instanceof MTSymbol symbol ? userDate(symbol.getCreatedBy(), symbol.getCreated())
                        : "";
            case LAST_MODIFIED:
                return entity instanceof MTModel model ? userDate(model.getLastModifiedBy(), model.getLastModified())
                        : entity instanceof MTSymbol symbol
                                ? userDate(symbol.getLastModifiedBy(), symbol.getLastModified())
                        : "";
            case LAST_MODIFIED_BY:
                return entity instanceof MTDataObject object ? text(object.getLastModifiedByName()) : "";
            case LAST_MODIFIED_DATE:
                return entity instanceof MTDataObject object ? date(object.getLastModified()) : "";
            case GROUP:
                return entity instanceof MTModelHeader model ? text(model.getGroupTitle())
                        : entity instanceof MTSymbolHeader symbol ? text(symbol.getGroupTitle())
                        : "";
            default:
                return "";
        }
    }

    private static String title(Object entity, MTLanguage language) {
        // Document titles take no language; other rows use the given language.
        if (entity instanceof Document) {
            return text(((Document) entity).getTitle());
        } else if (entity instanceof MTEntityProperty) {
            return text(((MTEntityProperty) entity).getTitle(language));
        }
        return text(((MTNamedObject) entity).getTitle(language));
    }

    /**
     * A reference ID that is only the UUID is no web ID.
     */
    private static String webID(String referenceID, Object entity) {
        // A null reference ID also gives "".
        return referenceID == null || referenceID.equals(((MTNamedObject) entity).getUUID()) ? "" : referenceID;
    }

    private static String userDate(MTUserHeader user, Date date) {
        // A missing user leaves the date alone; a missing date leaves "full name - " with nothing
        // after it.
        return (user == null ? "" : user.getFullName() + " - ") + date(date);
    }

    private static String date(Date date) {
        // Uses short date and short time in the default locale. A new formatter is made for each
        // call, so no formatter is shared between calls.
        return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
    }

    private static String text(String text) {
        return text == null ? "" : text;
    }
}
