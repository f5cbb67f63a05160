/*
 * Looks up and displays the entities that a stored list relates to each attribute holder, for
 * example the symbols or models a list returns for one object. The refinement's first element
 * holds a list UUID in cell (0,0). That list is resolved in the current repository and its built
 * results are cached weakly by list ID. Holder UUIDs are mapped to numeric symbol or model IDs
 * with SQL scoped to the current workspace snapshot. The result IDs for each object then become
 * title/prefix/icon entries, which are shown read-only as a table, a label or HTML. setStore must
 * run before any prepare call, because every lookup dereferences the stored MTStore.
 */
package se.pelrabex.mt.option.input;

import java.awt.Component;
import java.awt.Dimension;
import java.lang.ref.WeakReference;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.AttributeValue;
import se.pelrabex.extensions.attribute.AttributeWidget.WidgetType;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.attribute.PreparedBatchEntry;
import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.DocumentBridge;
import se.pelrabex.extensions.store.MTCachedList;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader.ResultType;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.AlphaNumComparator;
import se.pelrabex.mt.tools.text.GenericAlphaNumComparator;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

/**
 * Read-only relation presenter: isEditable is false, and the "editor" widget only lists the
 * prepared entries.
 */
public class RelationEditor implements AttributeEditor, AttributePresenter<RelationEditor.RelationPreparedAttribute> {

    /**
     * Chooses whether list action objects are symbols or models, which decides the table the
     * holder UUIDs are looked up in.
     */
    enum ActionObjectType {

        SYMBOL,
        MODEL;

        /**
         * Strips an optional "s@" prefix, then compares case-insensitively, so "s@Selection@Model"
         * gives MODEL and any other value, such as "selection@symbol", falls back to SYMBOL. It
         * requires a non-null action object string.
         */
        static ActionObjectType from(MTList l) {
            String actionObjectType = l.getActionObject();
            if (actionObjectType.startsWith("s@")) {
                actionObjectType = actionObjectType.substring(2);
            }

            if (actionObjectType.equalsIgnoreCase("selection@model")) {
                return ActionObjectType.MODEL;
            }

            return ActionObjectType.SYMBOL;
        }
    }

    /**
     * Maps each UUID to the numeric value of idColumn for rows of table that also have a snapshot
     * row in the current workspace. The work runs in batches of 1000, so 2500 UUIDs give three
     * queries covering 0–999, 1000–1999 and 2000–2499. An empty list runs no query and returns an
     * empty map. UUIDs without a matching row are simply absent. Callers pass the fixed pairs
     * "model"/"model_id" and "symbol"/"id", which are concatenated into the SQL text.
     */
    static Map<String, Long> runUnsafe(String table, String idColumn, List<String> uuids,
            MTStore store) {
        Map<String, Long> result = new HashMap<>();

        int BATCH_SIZE = 1000;
        for (int start = 0; start < uuids.size(); start += BATCH_SIZE) {
            int end = Math.min(uuids.size(), start + BATCH_SIZE);

            // Each UUID is wrapped in single quotes with embedded quotes doubled, giving a list
            // such as ('a','b'). String.valueOf turns a null element into the text null.
            String inList = uuids.subList(start, end).stream()
                    .map((uuid) -> "'" + String.valueOf(uuid).replace("'", "''") + "'")
                    .collect(Collectors.joining(",", "(", ")"));

            // The snapshot join requires fk_<table> to equal the object's id column, <table>_uuid
            // to equal the object UUID, and fk_snapshot to be the current workspace ID. Objects
            // outside the current workspace are therefore never returned.
            var sql = "select\n"
                    + "  object.uuid,\n"
                    + "  object." + idColumn + "\n"
                    + "from\n"
                    + "  " + table + " object,\n"
                    + "  snapshot_" + table + " snapshot_object\n"
                    + "where\n"
                    + "  object.uuid in " + inList + " and\n"
                    + "  object." + idColumn + " = snapshot_object.fk_" + table + " and\n"
                    + "  snapshot_object." + table + "_uuid = object.uuid and\n"
                    + "  snapshot_object.fk_snapshot = " + store.getCurrentWorkspace().getID();

            List<?> rows = store.runUnsafeSQL(sql);

            // The loop starts at index 1, so the first returned row is never read as data. Column
            // 1 is cast directly to Long.
            for (int i = 1; i < rows.size(); i++) {
                List<?> columns = (List<?>) rows.get(i);
                result.put(
                        (String) columns.get(0),
                        (Long) columns.get(1));
            }
        }

        return result;
    }

    /**
     * Loads display data for many objects at once. It flattens object→result-ID lists into pairs
     * and turns each batch of 500 pairs into an inline union table "ao(id1,id2)". That table is
     * joined with the entity table and its language table for lang. For example, {7:[11,12],
     * 8:[11]} becomes the pairs (7,11), (7,12) and (8,11) in one query, producing two entries
     * under 7 and one under 8. Objects with no matching rows are missing from the result.
     * Unsupported result types return an empty map without querying.
     */
    static Map<Long, List<RelationTableEntry>> loadMTEntities(ResultType entityType, Map<Long, List<Long>> resultIds,
            MTLanguage lang, MTStore store) {

        StringBuilder sqlBuilder = new StringBuilder();
        switch (entityType) {
            case DOCUMENT -> {
                sqlBuilder.append("SELECT\n")
                        .append("  ao.id1,\n")
                        .append("  doc.id,\n")
                        .append("  lang.title,\n")
                        .append("  doc.short_id,\n")
                        .append("  doc.icon_url\n")
                        .append("FROM\n")
                        .append("  (\n%s\n  ) as ao,\n")
                        .append("  external_doc doc,\n")
                        .append("  language_external_doc lang\n")
                        .append("WHERE\n")
                        .append("  doc.id = lang.fk_external_doc AND\n")
                        .append("  lang.fk_language = ")
                        .append(lang.getID())
                        .append(" AND\n")
                        .append("  ao.id2 = doc.id;");
            }
            // Column 4 differs per type: icon_url for documents, alt_symbol for symbols and
            // model_type for models. createEntry turns it into an icon URL.
            case SYMBOL -> {
                sqlBuilder
                        .append("SELECT\n")
                        .append("  ao.id1,\n")
                        .append("  symbol.id,\n")
                        .append("  lang.title,\n")
                        .append("  symbol.short_id,\n")
                        .append("  symbol.alt_symbol\n")
                        .append("FROM\n")
                        .append("  (\n%s\n  ) as ao,\n")
                        .append("  symbol symbol,\n")
                        .append("  language_symbol lang\n")
                        .append("WHERE\n")
                        .append("  symbol.id = lang.fk_symbol AND\n")
                        .append("  lang.fk_language = ")
                        .append(lang.getID())
                        .append(" AND\n")
                        .append("  ao.id2 = symbol.id;");
            }
            case MODEL -> {
                sqlBuilder
                        .append("SELECT\n")
                        .append("  ao.id1,\n")
                        .append("  model.model_id,\n")
                        .append("  lang.title,\n")
                        .append("  model.short_id,\n")
                        .append("  model.model_type\n")
                        .append("FROM\n")
                        .append("  (\n%s\n  ) as ao,\n")
                        .append("  model model,\n")
                        .append("  language_model lang\n")
                        .append("WHERE\n")
                        .append("  model.model_id = lang.fk_model AND\n")
                        .append("  lang.fk_language = ")
                        .append(lang.getID())
                        .append(" AND\n")
                        .append("  ao.id2 = model.model_id;");
            }
            default -> {
                return new HashMap<>();
            }
        }

        // Maps object ID (id1) to the entries related to it; the list order follows the row order
        // until RelationPreparedAttribute sorts it.
        Map<Long, List<RelationTableEntry>> result = new HashMap<>();

        int BATCH_SIZE = 500;
        List<Entry<Long, Long>> entries = resultIds.entrySet()
                .stream()
                .flatMap((entry) -> entry.getValue()
                .stream()
                .map((id) -> new SimpleEntry<>(entry.getKey(), id))).collect(Collectors.toList());

        String baseSQL = sqlBuilder.toString();
        for (int start = 0; start < entries.size(); start += BATCH_SIZE) {
            int end = Math.min(entries.size(), start + BATCH_SIZE);

            // Pairs with a null object or result ID are dropped before the select list is built.
            String selectList = entries.subList(start, end).stream().filter((id) -> {
                return id != null && id.getKey() != null && id.getValue() != null;
            }).map(RelationEditor::entryString).collect(Collectors.joining(" union\n"));

            var sql = String.format(baseSQL, selectList);

            List<?> rows = store.runUnsafeSQL(sql);

            for (int i = 1; i < rows.size(); i++) {
                List<?> columns = (List<?>) rows.get(i);
                // The object ID is read through Number, so any numeric column type works. Column
                // 1, the entity ID, is not used.
                Long aoID = ((Number) columns.get(0)).longValue();
                String title = (String) columns.get(2);
                String prefix = (String) columns.get(3);
                String typeURL = (String) columns.get(4);

                result.computeIfAbsent(aoID, (key) -> new ArrayList<>())
                        .add(RelationTableEntry.createEntry(
                                title,
                                prefix,
                                typeURL,
                                entityType));
            }
        }

        return result;
    }

    /**
     * Produces one union member, for example "    select 7 as id1, 11 as id2" for the pair (7,
     * 11).
     */
    private static String entryString(Entry<Long, Long> entry) {
        return "    select " + entry.getKey().toString() + " as id1, " + entry.getValue().toString() + " as id2";
    }

    /**
     * Set by setStore and read on every lookup; prepare and prepareBatch need it to be non-null.
     */
    private final AtomicReference<MTStore> store = new AtomicReference<>();

    /**
     * Keyed by list ID. The weak references let a built list be garbage collected, after which
     * getList rebuilds it. It is a plain HashMap with no synchronization.
     */
    private final Map<Long, WeakReference<MTCachedList<?>>> cache = new HashMap<>();

    /**
     * Orders prepared attributes by their comma-joined stringPresentation text, using alphanumeric
     * comparison.
     */
    @Override
    public Comparator<RelationPreparedAttribute> getComparator(String refinement, MTLanguage language,
            AttributeDataType dataType) {
        return new GenericAlphaNumComparator<>((attribute) -> stringPresentation(attribute));
    }

    @Override
    public boolean isSupported(AttributeDataType type) {
        return type.getID().equals("se.pelrabex.relation.attribute");
    }

    @Override
    public String getName() {
        return ResourceBundle.getBundle("i18n").getString("relation.editor.name");
    }

    @Override
    public String getID() {
        return "se.pelrabex.relation.editor";
    }

    @Override
    public Set<WidgetType> getSupportedWidgetTypes() {
        return EnumSet.of(WidgetType.CANVAS);
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    /**
     * Single-value path. It resolves the list named in the refinement, maps the holder UUID to an
     * ID, and reads that object's results straight from the cached list. It returns an empty entry
     * list when the list is unknown or the holder has no ID. The raw value is only kept, never
     * used for the lookup.
     */
    @Override
    public PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType,
            String valueHolderUUID) {

        // Only the first refinement element, and within it cell (0,0), is consulted for the list
        // UUID.
        Refinement ref = dataType.createRefinement(refinement);
        RefinementElement element = ref.getElements().get(0);
        String listUuid = element.getValueAt(0, 0);
        MTList rawList = store.get().getCurrentRepository().findList(listUuid);
        MTCachedList<?> list = getList(rawList);
        if (list == null) {
            return RelationPreparedAttribute.prepared(new ArrayList<>(), value, refinement, dataType);
        }

        AttributeValue attributeValue = new AttributeValue(value, valueHolderUUID);
        // The same AttributeValue instance is used both as input and as the lookup key in the
        // returned map.
        Long id = findIDFor(Collections.singletonList(attributeValue),
                ActionObjectType.from(rawList),
                store.get()).get(attributeValue);

        if (id == null) {
            return RelationPreparedAttribute.prepared(new ArrayList<>(), value, refinement, dataType);
        }

        List<RelationTableEntry> entries = loadListResultsForSingleObject(list, id);
        return RelationPreparedAttribute.prepared(entries, value, refinement, dataType);
    }

    /**
     * Batch path. It uses one set of ID queries and batched entity SQL for all values instead of
     * per-object list reads. The output has one entry per input value, in the iteration order of
     * values.
     */
    @Override
    public Collection<PreparedBatchEntry> prepareBatch(Collection<AttributeValue> values,
            MTLanguage lang, String refinement, AttributeDataType dataType) {

        List<PreparedBatchEntry> result = new ArrayList<>();

        Refinement ref = dataType.createRefinement(refinement);
        RefinementElement element = ref.getElements().get(0);
        String listUuid = element.getValueAt(0, 0);
        MTList rawList = store.get().getCurrentRepository().findList(listUuid);
        MTCachedList<?> list = getList(rawList);
        // Without a resolvable list, every value is still returned, each prepared with no entries.
        if (list == null) {
            values.forEach((v) -> {
                result.add(v.prepareWith(
                        RelationPreparedAttribute.prepared(
                                new ArrayList<>(),
                                v.rawValue,
                                refinement,
                                dataType)));
            });
            return result;
        }

        Map<AttributeValue, Long> ids = findIDFor(values, ActionObjectType.from(rawList), store.get());
        Map<Long, List<RelationTableEntry>> entries = loadAllListResults(list, lang, ids);

        for (var attributeValue : values) {
            Long id = ids.get(attributeValue);

            // A value whose holder had no ID gets null here. HashMap accepts a null key, so that
            // value also receives an empty list, as does an object with no related rows. Values
            // sharing an ID share one list, but each prepared attribute copies it.
            List<RelationTableEntry> resultList = entries.computeIfAbsent(id, (x) -> new ArrayList<>());

            PreparedAttribute prepared = RelationPreparedAttribute.prepared(
                    resultList,
                    attributeValue.rawValue,
                    refinement,
                    dataType);
            result.add(attributeValue.prepareWith(prepared));
        }

        return result;
    }

    /**
     * Returns the cached built list while its weak reference is alive. Otherwise it creates a
     * cached list from the current repository, builds its results and caches it. A null list gives
     * null.
     */
    private MTCachedList<?> getList(MTList l) {
        if (l == null) {
            return null;
        }

        MTCachedList<?> list = null;
        WeakReference<MTCachedList<?>> ref = cache.get(l.getID());
        if (ref != null) {
            list = ref.get();
        }
        if (list == null) {
            list = store.get().getCurrentRepository().createCachedList(l);
            list.buildResults();
            cache.put(l.getID(), new WeakReference<>(list));
        }

        return list;
    }

    /**
     * Maps each value to the numeric ID of its holder, using the model table for MODEL lists and
     * the symbol table otherwise. Holders that cannot be found are logged at WARNING and left out.
     * Distinct values must have distinct holder UUIDs, because Collectors.toMap throws
     * IllegalStateException on a duplicate key.
     */
    private static Map<AttributeValue, Long> findIDFor(Collection<AttributeValue> values,
            ActionObjectType actionObjectType, MTStore store) {

        Map<String, AttributeValue> uuidToVal = values
                .stream()
                .distinct()
                .collect(Collectors.toMap((v) -> v.valueHolderUUID, Function.identity()));

        Map<AttributeValue, Long> result = new HashMap<>();

        if (actionObjectType == ActionObjectType.MODEL) {
            Map<String, Long> uuidToID = runUnsafe("model", "model_id",
                    values.stream()
                            .map((val) -> val.valueHolderUUID)
                            .collect(Collectors.toList()),
                    store);
            uuidToVal.forEach((uuid, val) -> {
                Long id = uuidToID.get(uuid);
                if (id == null) {
                    Logger.getLogger(RelationEditor.class.getName()).log(Level.WARNING, "Could not find model ID for UUID = " + uuid);
                } else {
                    result.put(val, id);
                }
            });
        } else {
            Map<String, Long> uuidToID = runUnsafe("symbol", "id",
                    values.stream()
                            .map((val) -> val.valueHolderUUID)
                            .collect(Collectors.toList()),
                    store);
            uuidToVal.forEach((uuid, val) -> {
                Long id = uuidToID.get(uuid);
                if (id == null) {
                    Logger.getLogger(RelationEditor.class.getName()).log(Level.WARNING, "Could not find symbol ID for UUID = " + uuid);
                } else {
                    result.put(val, id);
                }
            });
        }

        return result;
    }

    /**
     * Any exception while reading the list is logged at SEVERE and yields an empty list, so
     * prepare never fails on it.
     */
    private List<RelationTableEntry> loadListResultsForSingleObject(MTCachedList<?> list, Long id) {
        if (id == null) {
            return new ArrayList<>();
        }

        try {
            return fetchResultEntities(id, list);
        } catch (Exception ex) {
            Logger.getLogger(RelationEditor.class.getName()).log(Level.SEVERE, null, ex);
            return new ArrayList<>();
        }
    }

    /**
     * Collects each distinct object ID's result IDs from the cached list, then hands them to
     * loadMTEntities for the list's result type. A failure for one ID is logged and gives that ID
     * an empty list. A failure of the whole step is logged and yields an empty map.
     */
    private Map<Long, List<RelationTableEntry>> loadAllListResults(MTCachedList<?> list, MTLanguage lang,
            Map<AttributeValue, Long> vals) {

        if (list == null) {
            return new HashMap<>();
        }

        try {
            Map<Long, List<Long>> resultIDs = vals.values().stream()
                    .distinct()
                    .collect(Collectors.toMap((id) -> id, (id) -> {
                        try {
                            // The list's result IDs are cast unchecked to List<Long>;
                            // loadMTEntities later prints them into SQL via toString.
                            return (List<Long>) list.getResultIDs(id);
                        } catch (Exception ex) {
                            Logger.getLogger(RelationEditor.class.getName()).log(Level.SEVERE, null, ex);
                            return Collections.emptyList();
                        }
                    }));

            return loadMTEntities(list.getList().getResultType(),
                    resultIDs,
                    lang,
                    store.get());

        } catch (Exception ex) {
            Logger.getLogger(RelationEditor.class.getName()).log(Level.SEVERE, null, ex);
        }

        return new HashMap<>();
    }

    /**
     * Builds entries from typed result objects of the cached list rather than from SQL. Symbols
     * use the ID of their type's first variant for a 16-pixel icon, models use their type ID, and
     * documents use their own icon. Other result types give an empty list.
     */
    private List<RelationTableEntry> fetchResultEntities(Long id, MTCachedList<?> list) throws Exception {
        return switch (list.getList().getResultType()) {
            case DOCUMENT -> {
                yield list.getResults(Document.class, id)
                        .stream()
                        .map((d) -> new RelationTableEntry(d.getTitle(),
                        DocumentBridge.getPrefix(d),
                        new HiDpiIcon(d.getIcon())))
                        .collect(Collectors.toList());
            }
            case SYMBOL -> {
                yield list.getResults(MTSymbolHeader.class, id)
                        .stream()
                        .map((s) -> new RelationTableEntry(s.getTitle(), s.getPrefix(), new HiDpiIcon(URLS.createURL(
                        "type-icon:symbol/16/" + s.getType().getVariants().get(0).getID()))))
                        .collect(Collectors.toList());
            }
            case MODEL -> {
                yield list.getResults(MTModelHeader.class, id)
                        .stream()
                        .map((m) -> new RelationTableEntry(m.getTitle(), m.getPrefix(), new HiDpiIcon(URLS.createURL(
                        "type-icon:model/16/" + m.getTypeID()))))
                        .collect(Collectors.toList());
            }
            default -> {
                yield Collections.emptyList();
            }
        };
    }

    /**
     * Shows the prepared entries in a one-column, headerless, gridless table. Any exception,
     * including a failed cast of the prepared attribute, is rethrown as a RuntimeException.
     */
    @Override
    public JComponent createSwingEditor(Edit edit, EditCallback callback, WidgetType type) {
        JTable table = new JTable();
        try {
            RelationPreparedAttribute prepared = (RelationPreparedAttribute) edit.getPreparedAttribute();
            RelationTableModel model = new RelationTableModel();
            prepared.getEntries().forEach(model::addEntry);
            RelationRenderer renderer = new RelationRenderer();

            table.setDefaultRenderer(Object.class, renderer);
            table.setModel(model);
            table.setTableHeader(null);
            table.setShowGrid(false);
            // Twelve entries or fewer return the bare table; thirteen or more are wrapped in a
            // 300×250 scroll pane.
            if (model.getRowCount() < 13) {
                return table;
            }

            JScrollPane sp = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            sp.setViewportView(table);
            sp.setPreferredSize(new Dimension(300, 250));
            return sp;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public JComponent createSwingPresenter(PreparedAttribute prepared, WidgetType type) {
        // The label shows the same comma-joined text as stringPresentation, without an icon.
        String s = stringPresentation(prepared);
        JLabel label = new JLabel();
        label.setIcon(null);
        label.setText(s);
        return label;
    }

    /**
     * Sorts the entry strings with plain String order, not with the entry comparator. For example,
     * "A2 Pump" and "A10 Valve" give "A10 Valve, A2 Pump". Any other prepared type gives an empty
     * string.
     */
    @Override
    public String stringPresentation(PreparedAttribute prepared) {
        if (prepared instanceof RelationPreparedAttribute preparedRelation) {
            return preparedRelation.getEntries().stream()
                    .map(RelationTableEntry::toString)
                    .sorted()
                    .collect(Collectors.joining(", "));
        }

        return "";
    }

    /**
     * Uses the same order as stringPresentation, escapes each entry and joins them with <br/>. No
     * entries give Optional.of(""), while a foreign prepared type gives Optional.empty().
     */
    @Override
    public Optional<String> htmlPresentation(PreparedAttribute prepared) {
        if (prepared instanceof RelationPreparedAttribute preparedRelation) {
            return Optional.of(preparedRelation.getEntries().stream()
                    .map(RelationTableEntry::toString)
                    .sorted()
                    .map(RelationEditor::escapeHtml)
                    .collect(Collectors.joining("<br/>")));
        }
        return Optional.empty();
    }

    /**
     * The ampersand is replaced first, so the entities added by the later replacements are not
     * escaped again; for example, "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Relation lists always take the full row width.
     */
    @Override
    public boolean isFullWidth(PreparedAttribute p) {
        return true;
    }

    /**
     * Returns false, so no column-width adjustment is made to the component.
     */
    @Override
    public boolean setMainColumnWidth(int w, JComponent component) {
        return false;
    }

    @Override
    public void setStore(MTStore store) {
        this.store.set(store);
    }

    /**
     * Holds a sorted copy of the entries alongside the raw value, refinement and data type.
     */
    static class RelationPreparedAttribute implements PreparedAttribute {

        private static final RelationComparator COMPARATOR = new RelationComparator();

        public static RelationPreparedAttribute prepared(List<RelationTableEntry> resultList, String value,
                String refinement, AttributeDataType dataType) {
            return new RelationPreparedAttribute(value, refinement, dataType, resultList);
        }

        private final String value;
        private final String refinement;
        private final AttributeDataType dataType;
        private final List<RelationTableEntry> entries = new ArrayList<>();

        public RelationPreparedAttribute(
                String value,
                String refinement,
                AttributeDataType dataType,
                List<RelationTableEntry> resultList) {
            this.value = value;
            this.refinement = refinement;
            this.dataType = dataType;
            // The caller's list is copied and then sorted with RelationComparator, so later
            // changes to resultList do not affect this attribute.
            entries.addAll(resultList);
            entries.sort(COMPARATOR);
        }

        /**
         * Returns the internal mutable list itself; changing it changes what every presentation
         * shows.
         */
        public List<RelationTableEntry> getEntries() {
            return entries;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String getRefinement() {
            return refinement;
        }

        @Override
        public AttributeDataType getDataType() {
            return dataType;
        }
    }

    /**
     * One related entity as shown in the table: a title, an optional prefix and an icon.
     */
    static class RelationTableEntry {

        private final String title;
        private final String prefix;
        private final HiDpiIcon icon;

        /**
         * For documents, urlHint is the full icon URL. For symbols and models it is appended to a
         * 16-pixel type-icon path, for example "type-icon:model/16/" plus the model type. Any
         * other result type throws IllegalArgumentException.
         */
        public static RelationTableEntry createEntry(String title, String prefix, String urlHint, ResultType type) {
            return switch (type) {
                case DOCUMENT -> {
                    yield new RelationTableEntry(title, prefix, new HiDpiIcon(URLS.createURL(urlHint)));
                }
                case SYMBOL -> {
                    yield new RelationTableEntry(title, prefix, new HiDpiIcon(URLS.createURL("type-icon:symbol/16/" + urlHint)));
                }
                case MODEL -> {
                    yield new RelationTableEntry(title, prefix, new HiDpiIcon(URLS.createURL("type-icon:model/16/" + urlHint)));
                }
                default -> {
                    throw new IllegalArgumentException("The supplied result type is from a list that did not compile.");

                }
            };
        }

        public RelationTableEntry(String title, String prefix, HiDpiIcon icon) {
            this.title = title;
            this.prefix = prefix;
            this.icon = icon;
        }

        @Override
        public String toString() {
            // Joins the prefix and title with a space, for example "S12 Pump", or gives just the
            // title when the prefix is null.
            return prefix == null ? title : prefix + " " + title;
        }
    }

    /**
     * Reuses the base label, then replaces its text and icon for RelationTableEntry values; any
     * other value keeps the base rendering.
     */
    private static class RelationRenderer extends UITableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(
                    table,
                    value,
                    isSelected,
                    hasFocus,
                    row,
                    column);
            if (value instanceof RelationTableEntry entry) {
                label.setText(entry.toString());
                label.setIcon(entry.icon);
            }
            return label;
        }
    }

    /**
     * A single-column model in which each cell returns its row's entry object. addEntry fires no
     * model event; createSwingEditor fills the model before setModel, so the table reads the full
     * list when it is attached.
     */
    private static class RelationTableModel extends AbstractTableModel {

        private final List<RelationTableEntry> entries = new ArrayList<>();

        public void addEntry(RelationTableEntry value) {
            entries.add(value);
        }

        @Override
        public int getRowCount() {
            return entries.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return super.getColumnClass(columnIndex);
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return entries.get(rowIndex);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }
    }

    /**
     * Orders entries by their displayed "prefix title" text with AlphaNumComparator. It decides
     * the table row order.
     */
    private static class RelationComparator implements Comparator<RelationTableEntry> {

        private final AlphaNumComparator stringComp = new AlphaNumComparator();

        @Override
        public int compare(RelationTableEntry o1, RelationTableEntry o2) {
            return stringComp.compare(o1.toString(), o2.toString());
        }
    }
}
