/*
 * Presents a relation attribute as the entities that a stored list yields for the object holding
 * the attribute. The refinement names a list by UUID. The list is built once and kept in a weakly
 * referenced cache. The holder's UUID is turned into a numeric symbol or model id through SQL, and
 * the list's result ids for that object become RelationTableEntry values with a title, prefix and
 * icon. Single values are read through the cached list's headers, while batches gather result ids
 * for all objects and load their titles in one language through batched SQL. The sorted entries
 * are shown as text, as HTML lines or as a read-only one-column table.
 */
package se.pelrabex.mt.option.input;

import java.awt.Component;
import java.awt.Dimension;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import se.pelrabex.extensions.attribute.AttributeDataType;
import se.pelrabex.extensions.attribute.AttributeEditor;
import se.pelrabex.extensions.attribute.AttributePresenter;
import se.pelrabex.extensions.attribute.AttributeValue;
import se.pelrabex.extensions.attribute.AttributeWidget;
import se.pelrabex.extensions.attribute.Edit;
import se.pelrabex.extensions.attribute.EditCallback;
import se.pelrabex.extensions.attribute.PreparedAttribute;
import se.pelrabex.extensions.attribute.PreparedBatchEntry;
import se.pelrabex.extensions.attribute.Refinement;
import se.pelrabex.extensions.attribute.RefinementElement;
import se.pelrabex.extensions.store.MTCachedList;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTListHeader;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.tools.text.AlphaNumComparator;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.renderers.UITableCellRenderer;

public class RelationEditor implements AttributeEditor, AttributePresenter<RelationEditor.RelationPreparedAttribute> {

    /**
     * Set only through setStore and null until then. getList, prepare, prepareBatch and
     * loadAllListResults all dereference it, so setStore must run before any of them.
     */
    private MTStore store;

    @Override
    public Comparator<RelationPreparedAttribute> getComparator(String refinementString, MTLanguage lang, AttributeDataType dataType) {
        // Orders prepared relations by how many entries they hold, so an attribute with 2 related
        // entities sorts before one with 5. The refinement, language and data type arguments are
        // ignored.
        return Comparator.comparing(relAttr -> relAttr.entries.size());
    }

    enum ActionObjectType {
        SYMBOL, MODEL;

        /**
         * Drops a leading "s@" and then compares the rest with "selection@model" ignoring case.
         * For example "s@Selection@Model" gives MODEL, and any other action object, including an
         * unknown one, falls back to SYMBOL.
         */
        static ActionObjectType from(MTList l) {
            String actionObjectType = l.getActionObject();
            if (actionObjectType.startsWith("s@")) {
                actionObjectType = actionObjectType.substring(2);
            }
            if (actionObjectType.equalsIgnoreCase("selection@model")) {
                return MODEL;
            }
            return SYMBOL;
        }
    }

    /**
     * Builds one SQL template per result type, with a %s placeholder for a derived table of (id1,
     * id2) pairs. id1 is the action object id and id2 is a result id. The template joins the pairs
     * to the entity table and its language table, filtered to lang. The result maps each action
     * object id to its entries, and an unsupported type yields an empty map without any query.
     */
    static Map<Long, List<RelationTableEntry>> loadMTEntities(MTListHeader.ResultType entityType, Map<Long, List<Long>> resultIds, MTLanguage lang, MTStore store) {
        StringBuilder sqlBuilder = new StringBuilder();
        switch (entityType) {
            case DOCUMENT:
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
                        .append("  lang.fk_language = ").append(lang.getID()).append(" AND\n")
                        .append("  ao.id2 = doc.id;");
                break;
            case SYMBOL:
                sqlBuilder.append("SELECT\n")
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
                        .append("  lang.fk_language = ").append(lang.getID()).append(" AND\n")
                        .append("  ao.id2 = symbol.id;");
                break;
            case MODEL:
                sqlBuilder.append("SELECT\n")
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
                        .append("  lang.fk_language = ").append(lang.getID()).append(" AND\n")
                        .append("  ao.id2 = model.model_id;");
                break;
            default:
                return new HashMap<>();
        }
        Map<Long, List<RelationTableEntry>> result = new HashMap<>();
        // Caps each query at 500 pairs, so the union-built derived table stays bounded. For
        // example, 1200 pairs run as three queries covering 0–499, 500–999 and 1000–1199.
        final int BATCH_SIZE = 500;
        // Flattens the id map into one pair per result. For example {7:[10,11], 8:[12]} becomes
        // (7,10), (7,11), (8,12), so one object's results can span batches.
        List<Map.Entry<Long, Long>> entries = resultIds.entrySet().stream()
                .flatMap(entry -> entry.getValue().stream().map(id -> new AbstractMap.SimpleEntry<>(entry.getKey(), id)))
                .collect(Collectors.toList());
        String baseSQL = sqlBuilder.toString();
        for (int start = 0; start < entries.size(); start += BATCH_SIZE) {
            int end = Math.min(entries.size(), start + BATCH_SIZE);
            // Pairs with a null key or value are dropped before rendering, because entryString
            // calls toString on both.
            String selectList = entries.subList(start, end).stream()
                    .filter(id -> {
                        return id != null && id.getKey() != null && id.getValue() != null;
                    })
                    .map(entry -> entryString(entry))
                    .collect(Collectors.joining(" union\n"));
            // The template's %s is replaced with the union of one-row selects, which makes the
            // derived table "ao".
            List rows = store.runUnsafeSQL(String.format(baseSQL, selectList));
            // Row index 0 is skipped, and only rows from index 1 on are read as data.
            for (int i = 1; i < rows.size(); i++) {
                List columns = (List) rows.get(i);
                // The first column is read through Number, so any numeric type is accepted. The
                // second must already be a Long, or the cast throws ClassCastException.
                Long aoID = ((Number) columns.get(0)).longValue();
                Long resultID = (Long) columns.get(1);
                String title = (String) columns.get(2);
                String prefix = (String) columns.get(3);
                // The fifth column is document.icon_url, symbol.alt_symbol or model.model_type,
                // depending on the query. createEntry turns it into an icon URL.
                String typeURL = (String) columns.get(4);
                result.computeIfAbsent(aoID, key -> new ArrayList<>()).
                        add(RelationTableEntry.createEntry(title, prefix, typeURL, entityType));
            }
        }
        return result;
    }

    private static String entryString(Map.Entry<Long, Long> entry) {
        // Renders one pair as a single-row select. For example (7,10) gives "select 7 as id1, 10
        // as id2", which loadMTEntities joins with "union".
        return "    select " + entry.getKey().toString() + " as id1, " + entry.getValue().toString() + " as id2";
    }

    /**
     * Maps a list's id to its built MTCachedList. The weak reference lets the garbage collector
     * reclaim the list, and getList rebuilds it when the reference reads null. Cleared references
     * stay in the map until that list is requested again.
     */
    private final Map<Long, WeakReference<MTCachedList>> cache = new HashMap<>();

    /**
     * Holds the related entries for one attribute value. The given list is copied and sorted with
     * RelationComparator at construction, so later changes to the caller's list do not reach it.
     */
    static class RelationPreparedAttribute implements PreparedAttribute {

        private final static RelationComparator COMPARATOR = new RelationComparator();
        private final String value;
        private final String refinement;
        private final AttributeDataType dataType;
        private final List<RelationTableEntry> entries = new ArrayList<>();

        /**
         * Only forwards to the constructor, with resultList moved to the last position.
         */
        public static RelationPreparedAttribute prepared(List<RelationTableEntry> resultList,
                String value, String refinement, AttributeDataType dataType) {
            return new RelationPreparedAttribute(value, refinement, dataType, resultList);
        }

        public RelationPreparedAttribute(String value, String refinement, AttributeDataType dataType, List<RelationTableEntry> resultList) {
            this.value = value;
            this.refinement = refinement;
            this.dataType = dataType;
            entries.addAll(resultList);
            entries.sort(COMPARATOR);
        }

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
     * Returns null for a null list. Otherwise it reuses the cached list while its weak reference
     * still holds it, and in any other case creates a new list from the current repository.
     * buildResults runs before caching, so every list in the cache already has its results
     * computed.
     */
    private MTCachedList getList(MTList l) {
        if (l == null) {
            return null;
        }
        MTCachedList list = null;
        WeakReference<MTCachedList> ref = cache.get(l.getID());
        if (ref != null) {
            list = ref.get();
        }
        if (list == null) {
            list = store.getCurrentRepository().createCachedList(l);
            list.buildResults();
            cache.put(l.getID(), new WeakReference<>(list));
        }
        return list;
    }

    @Override
    public boolean isSupported(AttributeDataType type) {
        // Accepts only the exact data type id, compared case-sensitively.
        return type.getID().equals("se.pelrabex.relation.attribute");
    }

    @Override
    public String getName() {
        // Looks the name up in the "i18n" bundle on every call. A missing key throws
        // MissingResourceException.
        return ResourceBundle.getBundle("i18n").getString("relation.editor.name");
    }

    @Override
    public String getID() {
        return "se.pelrabex.relation.editor";
    }

    @Override
    public Set<AttributeWidget.WidgetType> getSupportedWidgetTypes() {
        return EnumSet.of(AttributeWidget.WidgetType.CANVAS);
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    /**
     * The list UUID is read from cell (0,0) of the refinement's first element. Any value without a
     * resolvable list gets an empty prepared attribute. Only valueHolderUUID drives the id lookup;
     * the value string is just carried into the result.
     */
    @Override
    public PreparedAttribute prepare(String value, String refinement, AttributeDataType dataType, String valueHolderUUID) {
        Refinement ref = dataType.createRefinement(refinement);
        RefinementElement element = (RefinementElement) ref.getElements().get(0);
        String listUuid = element.getValueAt(0, 0);
        MTList rawList = store.getCurrentRepository().findList(listUuid);
        MTCachedList list = getList(rawList);
        if (list == null) {
            return RelationPreparedAttribute.prepared(new ArrayList<>(), value, refinement, dataType);
        }
        AttributeValue tmp = new AttributeValue(value, valueHolderUUID);
        // A one-element list reuses the batch lookup. The action object type decides whether the
        // UUID is looked up among models or symbols, and an unmatched UUID yields a null id, which
        // becomes an empty entry list.
        Long id = findIDFor(Arrays.asList(tmp), ActionObjectType.from(rawList), store).get(tmp);
        List<RelationTableEntry> entries = loadListResultsForSingleObject(list, id);
        return RelationPreparedAttribute.prepared(entries, value, refinement, dataType);
    }

    /**
     * Does the same work as prepare, for many values at once. Ids are resolved in batched queries,
     * and titles come from loadAllListResults in lang rather than from the list's headers.
     */
    @Override
    public Collection<PreparedBatchEntry> prepareBatch(Collection<AttributeValue> values, MTLanguage lang, String refinement, AttributeDataType dataType) {
        List<PreparedBatchEntry> result = new ArrayList<>();
        Refinement ref = dataType.createRefinement(refinement);
        RefinementElement element = (RefinementElement) ref.getElements().get(0);
        String listUuid = element.getValueAt(0, 0);
        MTList rawList = store.getCurrentRepository().findList(listUuid);
        MTCachedList list = getList(rawList);
        if (list == null) {
            values.forEach(v -> {
                result.add(v.prepareWith(
                        RelationPreparedAttribute.prepared(new ArrayList<>(), v.rawValue, refinement, dataType)));
            });
            return result;
        }

        Map<AttributeValue, Long> ids = findIDFor(values, ActionObjectType.from(rawList), store);
        Map<Long, List<RelationTableEntry>> entries = loadAllListResults(list, lang, ids);
        for (AttributeValue val : values) {
            Long id = ids.get(val);
            // Values whose UUID found no id share the null key. HashMap allows a null key, so they
            // get an empty list instead of an exception. The constructor copies the list, so
            // values sharing an id or the null key do not share entries.
            List<RelationTableEntry> resultList = entries.computeIfAbsent(id, x -> new ArrayList<>());
            PreparedAttribute prepared = RelationPreparedAttribute.prepared(resultList, val.rawValue, refinement, dataType);
            result.add(val.prepareWith(prepared));
        }
        return result;
    }

    @Override
    public JComponent createSwingEditor(Edit edit, EditCallback callback, AttributeWidget.WidgetType type) {
        JScrollPane sp = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        JTable table = new JTable();
        sp.setViewportView(table);
        try {
            RelationPreparedAttribute prepared = (RelationPreparedAttribute) edit.getPreparedAttribute();
            RelationTableModel model = new RelationTableModel();
            prepared.getEntries().stream().forEach(entry -> {
                model.addEntry(entry);
            });
            table.setDefaultRenderer(Object.class, new RelationRenderer());
            table.setModel(model);
            table.setTableHeader(null);
            table.setShowGrid(false);
            // The preferred size goes on the scroll pane, not the table, so long lists scroll
            // inside a 300×100 area.
            sp.setPreferredSize(new Dimension(300, 100));
            return sp;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public JComponent createSwingPresenter(PreparedAttribute prepared, AttributeWidget.WidgetType type) {
        String s = stringPresentation(prepared);
        JLabel label = new JLabel();
        label.setIcon(null);
        label.setText(s);
        return label;
    }

    @Override
    public String stringPresentation(PreparedAttribute prepared) {
        if (prepared instanceof RelationPreparedAttribute) {
            RelationPreparedAttribute preparedRelation = (RelationPreparedAttribute) prepared;
            return preparedRelation.getEntries().stream().map(entry -> entry.toString()).
                    collect(Collectors.joining(", "));
        }
        return "";
    }

    @Override
    public Optional<String> htmlPresentation(PreparedAttribute prepared) {
        if (prepared instanceof RelationPreparedAttribute) {
            RelationPreparedAttribute preparedRelation = (RelationPreparedAttribute) prepared;
            return Optional.of(
                    preparedRelation.getEntries().stream().map(entry -> entry.toString()).
                    map(RelationEditor::escapeHtml).
                    collect(Collectors.joining("<br/>")));
        }
        return Optional.empty();
    }

    /**
     * The ampersand is replaced first. If it came later, the "&" inside "&lt;" would be turned
     * into "&amp;lt;". For example "a<b & c" becomes "a&lt;b &amp; c".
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
     * A null id, meaning the holder's UUID was not found, gives an empty list without touching the
     * list. Any failure while fetching is logged at SEVERE and also gives an empty list.
     */
    private List<RelationTableEntry> loadListResultsForSingleObject(MTCachedList list, Long id) {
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
     * Gathers result ids from the cached list for each distinct non-null object id. distinct is
     * needed because toMap throws IllegalStateException on a duplicate key. One id's failure is
     * logged and leaves that id with no results, while a failure anywhere else gives an empty map.
     */
    private Map<Long, List<RelationTableEntry>> loadAllListResults(MTCachedList list, MTLanguage lang, Map<AttributeValue, Long> vals) {
        if (list == null) {
            return new HashMap<>();
        }
        try {
            Map<Long, List<Long>> resultIDs = vals.values().stream()
                    .filter(id -> id != null).distinct()
                    .collect(Collectors.toMap(Function.identity(), id -> {
                        try {
                            return list.getResultIDs(id);
                        } catch (Exception ex) {
                            Logger.getLogger(RelationEditor.class.getName()).log(Level.SEVERE, null, ex);
                            return Collections.EMPTY_LIST;
                        }
                    }));
            return loadMTEntities(list.getList().getResultType(), resultIDs, lang, store);
        } catch (Exception ex) {
            Logger.getLogger(RelationEditor.class.getName()).log(Level.SEVERE, null, ex);
            return new HashMap<>();
        }
    }

    /**
     * Resolves each value's holder UUID to a numeric id in the model or symbol table. Values must
     * have distinct UUIDs, since toMap without a merge function throws IllegalStateException on
     * duplicates. A UUID with no matching row is mapped to null.
     */
    private static Map<AttributeValue, Long> findIDFor(Collection<AttributeValue> uuids, ActionObjectType actionObjectType, MTStore store) {
        Map<String, AttributeValue> uuidToVal = uuids.stream().collect(Collectors.toMap(v -> v.valueHolderUUID, Function.identity()));
        Map<AttributeValue, Long> result = new HashMap<>();
        if (actionObjectType == ActionObjectType.MODEL) {
            Map<String, Long> uuidToID = runUnsafe("model", "model_id",
                    uuids.stream().map(val -> val.valueHolderUUID).collect(Collectors.toList()), store);
            uuidToVal.forEach((uuid, val) -> {
                result.put(val, uuidToID.get(uuid));
            });
        } else {
            Map<String, Long> uuidToID = runUnsafe("symbol", "id",
                    uuids.stream().map(val -> val.valueHolderUUID).collect(Collectors.toList()), store);
            uuidToVal.forEach((uuid, val) -> {
                result.put(val, uuidToID.get(uuid));
            });
        }
        return result;
    }

    /**
     * Builds entries for one object id from the cached list's typed headers. Document icons come
     * from the header itself, symbol icons from the first variant's id and model icons from the
     * type id. An unknown result type gives an empty list.
     */
    private List<RelationTableEntry> fetchResultEntities(Long id, MTCachedList list) throws Exception {
        switch (list.getList().getResultType()) {
            case DOCUMENT:
                return (List) list.getResults(MTDocumentHeader.class, id).stream()
                        .map(d -> {
                            return new RelationTableEntry(d.getTitle(), d.getPrefix(), new HiDpiIcon(d.getIcon()));
                        })
                        .collect(Collectors.toList());
            case SYMBOL:
                return (List) list.getResults(MTSymbolHeader.class, id).stream()
                        .map(s -> {
                            return new RelationTableEntry(s.getTitle(), s.getPrefix(),
                                    new HiDpiIcon(URLS.createURL("type-icon:symbol/16/" + ((SymbolVariant) s.getType().getVariants().get(0)).getID())));
                        })
                        .collect(Collectors.toList());
            case MODEL:
                return (List) list.getResults(MTModelHeader.class, id).stream()
                        .map(m -> {
                            return new RelationTableEntry(m.getTitle(), m.getPrefix(),
                                    new HiDpiIcon(URLS.createURL("type-icon:model/16/" + m.getTypeID())));
                        })
                        .collect(Collectors.toList());
            default:
                return Collections.EMPTY_LIST;
        }
    }

    /**
     * Starts from the superclass's label so selection and focus styling are kept. It then replaces
     * the text and icon only when the cell value is a RelationTableEntry.
     */
    private class RelationRenderer extends UITableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (value instanceof RelationTableEntry) {
                RelationTableEntry entry = (RelationTableEntry) value;
                label.setText(entry.toString());
                label.setIcon(entry.icon);
            }
            return label;
        }
    }

    /**
     * A read-only single-column model whose cells are the entry objects themselves, so the
     * renderer receives RelationTableEntry values. addEntry fires no table events, so every entry
     * must be added before the model is set on a table, as createSwingEditor does.
     */
    private class RelationTableModel extends AbstractTableModel {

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
            // AbstractTableModel reports Object.class, which matches the renderer that
            // createSwingEditor registers for Object.class.
            return super.getColumnClass(columnIndex);
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // The column index is ignored, because there is only one column.
            return entries.get(rowIndex);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }
    }

    /**
     * One related entity as shown to the user. toString also serves as the sort key and as the
     * display text.
     */
    static class RelationTableEntry {

        private final String title;
        private final String prefix;
        private final HiDpiIcon icon;

        /**
         * The meaning of urlHint depends on the type. For documents it is a complete URL. For
         * symbols and models it is appended to a type-icon path, so a symbol hint "x" gives
         * "type-icon:symbol/16/x".
         */
        public static RelationTableEntry createEntry(String title, String prefix, String urlHint, MTListHeader.ResultType type) {
            switch (type) {
                case DOCUMENT:
                    return new RelationTableEntry(title, prefix, new HiDpiIcon(URLS.createURL(urlHint)));
                case SYMBOL:
                    return new RelationTableEntry(title, prefix, new HiDpiIcon(URLS.createURL("type-icon:symbol/16/" + urlHint)));
                case MODEL:
                    return new RelationTableEntry(title, prefix, new HiDpiIcon(URLS.createURL("type-icon:model/16/" + urlHint)));
                default:
                    throw new IllegalArgumentException("The supplied result type is from a list that did not compile.");
            }
        }

        public RelationTableEntry(String title, String prefix, HiDpiIcon icon) {
            this.title = title;
            this.prefix = prefix;
            this.icon = icon;
        }

        @Override
        public String toString() {
            // A null prefix shows the title alone. Otherwise a space joins them, so "S12" and
            // "Pump" give "S12 Pump".
            return prefix == null ? title : prefix + " " + title;
        }
    }

    /**
     * Compares entries by their display text with AlphaNumComparator, so the sort order matches
     * what the user reads.
     */
    private static class RelationComparator implements Comparator<RelationTableEntry> {

        private final AlphaNumComparator stringComp = new AlphaNumComparator();

        @Override
        public int compare(RelationTableEntry o1, RelationTableEntry o2) {
            int result = stringComp.compare(o1.toString(), o2.toString());
            return result;
        }
    }

    /**
     * Maps UUIDs to numeric ids in table, keeping only objects linked to the current workspace
     * through snapshot_<table>. For example ("model", "model_id") joins model with snapshot_model
     * on fk_model and model_uuid. UUIDs go 1000 per query, so 2500 run as three queries, and an
     * empty list runs none and gives an empty map.
     */
    static Map<String, Long> runUnsafe(String table, String idColumn, List<String> uuids, MTStore store) {
        Map<String, Long> result = new HashMap<>();
        final int BATCH_SIZE = 1000;
        for (int start = 0; start < uuids.size(); start += BATCH_SIZE) {
            int end = Math.min(uuids.size(), start + BATCH_SIZE);
            // quotes are doubled so a value cannot end the SQL string literal
            String inList = uuids.subList(start, end).stream()
                    .map(uuid -> "'" + String.valueOf(uuid).replace("'", "''") + "'")
                    .collect(Collectors.joining(",", "(", ")"));
            String sql
                    = new StringBuilder("select\n")
                            .append("  object.uuid,\n")
                            .append("  object.").append(idColumn).append("\n")
                            .append("from\n")
                            .append("  ").append(table).append(" object,\n")
                            .append("  snapshot_").append(table).append(" snapshot_object\n")
                            .append("where\n")
                            .append("  object.uuid in ").append(inList).append(" and\n")
                            .append("  object.").append(idColumn)
                            .append(" = snapshot_object.fk_").append(table).append(" and\n")
                            .append("  snapshot_object.").append(table).append("_uuid")
                            .append(" = object.uuid and\n")
                            .append("  snapshot_object.fk_snapshot = ")
                            .append(store.getCurrentWorkspace().getID())
                            .toString();
            // Row 0 is skipped as in loadMTEntities. A UUID that appears in several rows keeps the
            // id from the last one read.
            List rows = store.runUnsafeSQL(sql);
            for (int i = 1; i < rows.size(); i++) {
                List columns = (List) rows.get(i);
                result.put((String) columns.get(0), (Long) columns.get(1));
            }
        }
        return result;
    }

    /**
     * Must be called before any preparing or loading method, all of which read the store.
     */
    public void setStore(MTStore store) {
        this.store = store;
    }
}
