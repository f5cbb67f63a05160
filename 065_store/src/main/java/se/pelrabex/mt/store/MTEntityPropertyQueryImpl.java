/*
 * Builds and runs an immutable query for entity properties. Each builder method returns a new
 * instance that carries the current attributes through the private constructor, while selectAll
 * and selectByUUID start over with every other attribute cleared. The attributes are written to
 * and read back from an XML element under the same names in the same order. Execution first
 * selects property IDs from QueryService. When a pattern or filter is set, it runs each named
 * symbol or model query and passes their IDs to the service for filtering. It then sorts and
 * optionally reverses the IDs, and stores them on the result.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTEntityProperty;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTEntityPropertyQuery;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.server.QueryService;

public class MTEntityPropertyQueryImpl extends MTQueryImpl implements MTEntityPropertyQuery, Cloneable {

    /**
     * When true, execution fetches every entity property of the workspace and the UUID list is not
     * consulted.
     */
    private final boolean selectAll;
    /**
     * Null means no UUID selection; any non-null list, even an empty one, counts as a selection in
     * hasSelection.
     */
    private final List<String> selectUUIDList;
    /**
     * Holds the pattern after MTPatternQuery.addFlags has folded the exact-match and ignore-case
     * flags into it, so the state returns the flagged form.
     */
    private final String titlePattern;
    private final MTLanguage titleLanguage;
    private final MTQuery.SortColumn sortColumn;
    private final boolean ascending;
    /**
     * Sorting happens only when both this and sortColumn are non-null.
     */
    private final MTLanguage sortLanguage;
    private final Locale sortLocale;
    private final List<MTNamedQuery> symbolFilter;
    private final List<MTNamedQuery> modelFilter;

    /**
     * Starts with no selection, pattern, filter or sort; executing such a query stores an empty ID
     * list.
     */
    MTEntityPropertyQueryImpl(MTQueryImpl other) {
        this(other, false, null, null, null, null, null, null, false, null, null);
    }

    /**
     * Reads each attribute under the name serializeSubQuery writes, so a serialized query reads
     * back with the same attributes; languages and named filter queries are resolved through the
     * store of other.
     */
    MTEntityPropertyQueryImpl(MTQueryImpl other, Element queryElement) {
        this(other,
                readBoolean(queryElement, "select-all"),
                readStringList(queryElement, "select-uuid-list"),
                readText(queryElement, "title-pattern"),
                readLanguage(other.getStore(), queryElement, "title-language"),
                readNamedQueryList(queryElement, "symbol-filter", other.getStore().getQueryProviders()),
                readNamedQueryList(queryElement, "model-filter", other.getStore().getQueryProviders()),
                readSortColumn(queryElement, "sort-column"),
                readBoolean(queryElement, "ascending"),
                readLanguage(other.getStore(), queryElement, "sort-language"),
                readLocale(queryElement, "sort-locale"));
    }

    private MTEntityPropertyQueryImpl(MTQueryImpl other, boolean selectAll, List<String> selectUUIDList,
            String titlePattern, MTLanguage titleLanguage, List<MTNamedQuery> symbolFilter,
            List<MTNamedQuery> modelFilter, MTQuery.SortColumn sortColumn, boolean ascending, MTLanguage sortLanguage,
            Locale sortLocale) {
        super(MTEntityProperty.class, other, new HashSet<>(), new HashSet<>());
        this.selectAll = selectAll;
        this.selectUUIDList = selectUUIDList;
        this.titlePattern = titlePattern;
        this.titleLanguage = titleLanguage;
        this.sortColumn = sortColumn;
        this.ascending = ascending;
        this.sortLanguage = sortLanguage;
        this.sortLocale = sortLocale;
        this.symbolFilter = symbolFilter;
        this.modelFilter = modelFilter;
    }

    @Override
    protected boolean hasSelection() {
        // A query with only a pattern, filters or sort set reports no selection.
        return selectAll || (selectUUIDList != null);
    }

    @Override
    public se.pelrabex.extensions.store.query.MTQuery.State getState() {
        // The returned state reads this query's final fields directly. The list getters wrap the
        // stored lists, and Collections.unmodifiableList rejects null, so callers check
        // isSelectByUUIDs, isWithSymbolFilter or isWithModelFilter first.
        return new DefaultQueryState() {
            @Override
            public boolean isSelectAll() {
                return selectAll;
            }

            @Override
            public boolean isSelectByUUIDs() {
                return selectUUIDList != null;
            }

            @Override
            public List<String> getUUIDs() {
                return Collections.unmodifiableList(selectUUIDList);
            }

            @Override
            public boolean isWithPattern() {
                return titlePattern != null;
            }

            @Override
            public String getPattern() {
                return titlePattern;
            }

            @Override
            public MTLanguage getPatternLanguage() {
                return titleLanguage;
            }

            @Override
            public boolean isSort() {
                // Same condition executeSubQuery uses, apart from its extra need for more than one
                // property ID.
                return (sortColumn != null) && (sortLanguage != null);
            }

            @Override
            public boolean isSortAscending() {
                return ascending;
            }

            @Override
            public MTQuery.SortColumn getSortColumn() {
                return sortColumn;
            }

            @Override
            public MTLanguage getSortLanguage() {
                return sortLanguage;
            }

            @Override
            public Locale getSortLocale() {
                return sortLocale;
            }

            @Override
            public boolean isWithSymbolFilter() {
                return (symbolFilter != null) && !symbolFilter.isEmpty();
            }

            @Override
            public List<MTNamedQuery> getSymbolFilter() {
                return Collections.unmodifiableList(symbolFilter);
            }

            @Override
            public boolean isWithModelFilter() {
                return (modelFilter != null) && !modelFilter.isEmpty();
            }

            @Override
            public List<MTNamedQuery> getModelFilter() {
                return Collections.unmodifiableList(modelFilter);
            }
        };
    }

    /**
     * Each name here is the one the element constructor reads, so renaming one side alone breaks
     * reading back.
     */
    @Override
    public void serializeSubQuery(Element queryElement) {
        writeBoolean(queryElement, "select-all", selectAll);
        writeStringList(queryElement, "select-uuid-list", selectUUIDList);
        writeText(queryElement, "title-pattern", titlePattern);
        writeLanguage(queryElement, "title-language", titleLanguage);
        writeNamedQueryList(queryElement, "symbol-filter", symbolFilter);
        writeNamedQueryList(queryElement, "model-filter", modelFilter);
        writeSortColumn(queryElement, "sort-column", sortColumn);
        writeBoolean(queryElement, "ascending", ascending);
        writeLanguage(queryElement, "sort-language", sortLanguage);
        writeLocale(queryElement, "sort-locale", sortLocale);
    }

    public MTEntityPropertyQuery selectAll() {
        // Replaces the whole query: any pattern, filters and sort on this instance are dropped.
        return new MTEntityPropertyQueryImpl(this, true, null, null, null, null, null, null, false, null, null);
    }

    public MTEntityPropertyQuery selectByUUID(List<String> uuids) {
        // The list is copied; execution passes another copy to the service.
        return new MTEntityPropertyQueryImpl(this, false, uuids == null ? null : new ArrayList<String>(uuids), null, null, null, null, null, false, null, null);
    }

    @Override
    public MTEntityPropertyQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase) {
        // Keeps the selection, filters and sort and replaces only the pattern and its language.
        return new MTEntityPropertyQueryImpl(this, selectAll, selectUUIDList, MTPatternQuery.addFlags(pattern,
                exactMatch, ignoreCase), language, symbolFilter, modelFilter, sortColumn, ascending, sortLanguage,
                sortLocale);
    }

    @Override
    public MTEntityPropertyQuery withSymbolFilter(List<MTNamedQuery> filter) {
        return new MTEntityPropertyQueryImpl(this, selectAll, selectUUIDList, titlePattern, titleLanguage, filter,
                modelFilter, sortColumn, ascending, sortLanguage, sortLocale);
    }

    @Override
    public MTEntityPropertyQuery withModelFilter(List<MTNamedQuery> filter) {
        return new MTEntityPropertyQueryImpl(this, selectAll, selectUUIDList, titlePattern, titleLanguage,
                symbolFilter, filter, sortColumn, ascending, sortLanguage, sortLocale);
    }

    @Override
    public MTEntityPropertyQuery sort(MTQuery.SortColumn sortColumn, boolean ascending, MTLanguage language, Locale locale) {
        // Replaces all four sort attributes; a null language turns sorting off even when a column
        // is given.
        return new MTEntityPropertyQueryImpl(this, selectAll, selectUUIDList, titlePattern, titleLanguage,
                symbolFilter, modelFilter, sortColumn, ascending, language, locale);
    }

    @Override
    public void executeSubQuery(MTQueryResultImpl result) {
        // Starts empty, so with no selection the filter step is skipped, sorting is skipped and an
        // empty list is stored.
        List<Long> properties = new ArrayList<>();

        if (selectAll) {
            // Only this fetch is timed, and the time is printed to standard output.
            long time = System.currentTimeMillis();
            properties = service(QueryService.class).selectEntityProperties(workspaceID());
            System.out.println("Fetching entity properties: " + (System.currentTimeMillis() - time) + " ms.");
        } else if (this.selectUUIDList != null) {
            properties = service(QueryService.class).selectEntityPropertiesByUUID(workspaceID(), new ArrayList<>(selectUUIDList));
        }

        // With nothing selected, the named filter queries are not executed at all.
        if (!properties.isEmpty()) {
            List<Long> onSymbols = null;

            // IDs of symbols matched by each named query are concatenated; an ID matched by two
            // queries appears twice.
            if ((symbolFilter != null) && !symbolFilter.isEmpty()) {
                onSymbols = new ArrayList<>();

                for (MTNamedQuery query : symbolFilter) {
                    onSymbols.addAll(query.getQuery().execute().getIDs(MTSymbol.class));
                }
            }

            List<Long> onModels = null;

            if ((modelFilter != null) && !modelFilter.isEmpty()) {
                onModels = new ArrayList<>();

                for (MTNamedQuery query : modelFilter) {
                    onModels.addAll(query.getQuery().execute().getIDs(MTModel.class));
                }
            }

            // A non-null but empty filter list still leads into this call, with the matching
            // onSymbols or onModels left null; a missing title language is passed as a null ID.
            if ((titlePattern != null) || (symbolFilter != null) || (modelFilter != null)) {
                // Filter the fetched properties using these attributes
                properties = service(QueryService.class).filterEntityProperties(workspaceID(), properties, titlePattern,
                        (titleLanguage == null) ? null : Long.valueOf(titleLanguage.getID()), onSymbols, onModels);
            }
        }

        // Needs both column and language and at least two IDs, since zero or one ID has nothing to
        // order.
        if ((sortColumn != null) && (sortLanguage != null) && (properties.size() > 1)) {
            // Sort the filtered properties using the sorting attributes
            QueryService.SortColumn dbColumn = QueryService.SortColumn.valueOf(sortColumn.name());
            properties = service(QueryService.class).sortEntityProperties(workspaceID(), properties, dbColumn,
                    sortLanguage.getID(), sortLocale);

            // Descending order comes from reversing the service's result: if it returns [3, 5, 9],
            // the stored IDs become [9, 5, 3].
            if (!ascending) {
                Collections.reverse(properties);
            }
        }

        // Reached on every run that does not throw, so the result always gets an MTEntityProperty
        // entry, possibly empty.
        result.setIDs(MTEntityProperty.class, properties);
    }
}
