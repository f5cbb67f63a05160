/*
 * Builds and runs queries that find symbol IDs in a workspace. Every field is final; each builder
 * passes all fields to the private constructor with only its own changes, so a query can be shared
 * and built on freely. The Element constructor and serializeSubQuery pair each field with one
 * element name, and getState exposes the fields read-only. executeSubQuery makes one selection
 * call chosen by a fixed order of precedence, stops early when it is empty, then calls the filter
 * service only when some filter is set and the sort service only when both a sort column and a
 * sort language are set. The resulting ID list is written into the query result under MTSymbol.
 */
package se.pelrabex.mt.store;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTAttributeFilter;
import se.pelrabex.extensions.store.query.MTAttributeFilterType;
import se.pelrabex.extensions.store.query.MTNamedQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTSymbolQuery;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.server.QueryService;

/**
 * A query on the symbols of a workspace. Every builder returns a new query and leaves this one as
 * it is. Execution takes one selection (all or unused symbols, IDs, UUIDs, the symbols of models,
 * or a named query), then the filters in one service call, then the sort.
 */
public class MTSymbolQueryImpl extends MTQueryImpl implements MTSymbolQuery {

    /**
     * Never null: the constructor turns a null list into an empty one.
     */
    private final List<ResultContext> contexts;
    private final boolean selectAll;
    private final boolean selectUnused;
    /**
     * Null means the query does not select by ID; a non-null list, even an empty one, is the
     * selection.
     */
    private final List<Long> selectIdList;
    private final List<String> selectUUIDList;
    private final MTNamedQuery namedQuery;
    private final List<MTModelHeader> selectByModels;
    /**
     * Null means no type filter; an empty list is still sent to the filter service.
     */
    private final List<String> symbolTypes;
    /**
     * When true, the filter service is told to keep locked revisions only, and
     * includeInitialRevisions is sent with it.
     */
    private final boolean onlyLockedRevisions;
    private final boolean includeInitialRevisions;
    /**
     * Acts both as a selection of its own and as a flag on the all-symbols and by-model
     * selections.
     */
    private final boolean inLockedModels;
    private final boolean includeInitialModelRevisions;
    /**
     * Holds the pattern with the exact-match and ignore-case flags already added by
     * MTPatternQuery.addFlags.
     */
    private final String titlePattern;
    private final MTLanguage titleLanguage;
    /**
     * Sorting takes place only when both this and sortLanguage are set.
     */
    private final SortColumn sortColumn;
    private final boolean ascending;
    private final MTLanguage sortLanguage;
    private final Locale sortLocale;
    /**
     * Never null and always a HashSet of this query's own.
     */
    private final Collection<MTAttributeFilter> attributeFilters;
    private final List<String> attributeDataTypeIDs;
    private final List<String> attributeTypeUUIDs;
    /**
     * Null means no document filter; any non-null collection, even an empty one, makes
     * executeSubQuery call the filter service.
     */
    private final Collection<Document.DocumentID> documents;

    /**
     * Starts with no selection, no filters and no sort.
     */
    MTSymbolQueryImpl(MTQueryImpl q, Collection<MTAttributeFilterType> types) {
        // Every selection field is null or false, so hasSelection is false until a select method
        // or inLockedModels is called.
        this(q, types, null, false, false, null, null, null, null, null, false, false, false, false,
                null, null, null, false, null, null, new HashSet<>(), null, null, null);
    }

    /**
     * Rebuilds a query from the elements written by serializeSubQuery.
     */
    MTSymbolQueryImpl(MTQueryImpl q, Collection<MTAttributeFilterType> types, Element parent) {
        // The reads are in the private constructor's parameter order, and each name matches the
        // one serializeSubQuery writes; adding a field means changing the read, the write and the
        // constructor together.
        this(q, types,
                readContexts(parent, "contexts"),
                readBoolean(parent, "select-all"),
                readBoolean(parent, "select-unused"),
                readLongList(parent, "select-id-list"),
                readStringList(parent, "select-uuid-list"),
                readNamedQuery(parent, "select-named-query", q.getStore().getQueryProviders()),
                readModels(q.getWorkspace(), parent),
                readStringList(parent, "symbol-types"),
                readBoolean(parent, "only-locked-revisions"),
                readBoolean(parent, "include-initial-revisions"),
                readBoolean(parent, "in-locked-models"),
                readBoolean(parent, "include-initial-model-revisions"),
                readText(parent, "title-pattern"),
                readLanguage(q.getStore(), parent, "title-language"),
                readSortColumn(parent, "sort-column"),
                readBoolean(parent, "ascending"),
                readLanguage(q.getStore(), parent, "sort-language"),
                readLocale(parent, "sort-locale"),
                readAttributeFilters(q.getWorkspace(), parent, types),
                readStringList(parent, "attribute-data-type-ids"),
                readStringList(parent, "attribute-type-uuids"),
                readDocuments(parent, "documents"));
    }

    private MTSymbolQueryImpl(
            MTQueryImpl q, Collection<MTAttributeFilterType> types, List<ResultContext> contexts,
            boolean selectAll, boolean selectUnused, List<Long> selectIdList, List<String> selectUUIDList,
            MTNamedQuery namedQuery, List<MTModelHeader> selectByModels, List<String> symbolTypes,
            boolean onlyLockedRevisions, boolean includeInitialRevisions,
            boolean inLockedModels, boolean includeInitialModelRevisions,
            String titlePattern, MTLanguage titleLanguage, SortColumn sortColumn, boolean ascending,
            MTLanguage sortLanguage, Locale sortLocale, Collection<MTAttributeFilter> attributeFilters,
            List<String> attributeDataTypeIDs, List<String> attributeTypeUUIDs,
            Collection<Document.DocumentID> documents) {
        super(MTSymbol.class, q, types, new HashSet<>());
        // A null list becomes an empty one, so getState and serializeSubQuery never have to handle
        // null contexts.
        this.contexts = Optional.ofNullable(contexts).orElse(new ArrayList<>());
        this.selectAll = selectAll;
        this.selectUnused = selectUnused;
        this.selectIdList = selectIdList;
        this.selectUUIDList = selectUUIDList;
        this.namedQuery = namedQuery;
        this.selectByModels = selectByModels;
        this.symbolTypes = symbolTypes;
        this.onlyLockedRevisions = onlyLockedRevisions;
        this.includeInitialRevisions = includeInitialRevisions;
        this.inLockedModels = inLockedModels;
        this.includeInitialModelRevisions = includeInitialModelRevisions;
        this.titlePattern = titlePattern;
        this.titleLanguage = titleLanguage;
        this.sortColumn = sortColumn;
        this.ascending = ascending;
        this.sortLanguage = sortLanguage;
        this.sortLocale = sortLocale;
        // Copying into a new HashSet keeps this query apart from the collection it was built from;
        // filters that are equal collapse into one.
        this.attributeFilters = attributeFilters == null ? new HashSet<>() : new HashSet<>(attributeFilters);
        this.attributeDataTypeIDs = attributeDataTypeIDs;
        this.attributeTypeUUIDs = attributeTypeUUIDs;
        this.documents = documents;
    }

    /**
     * A copy of this query with another selection; filters and sort are kept.
     */
    private MTSymbolQueryImpl withSelection(boolean selectAll, boolean selectUnused, List<Long> ids,
            List<String> uuids, MTNamedQuery namedQuery, List<MTModelHeader> models) {
        // Each select method goes through here, so a new selection replaces the old one;
        // inLockedModels is not a parameter here and stays as it was.
        return new MTSymbolQueryImpl(this, getAttributeFilters(), contexts, selectAll, selectUnused, ids, uuids,
                namedQuery, models, symbolTypes, onlyLockedRevisions, includeInitialRevisions, inLockedModels,
                includeInitialModelRevisions, titlePattern, titleLanguage, sortColumn, ascending, sortLanguage,
                sortLocale, attributeFilters, attributeDataTypeIDs, attributeTypeUUIDs, documents);
    }

    @Override
    protected boolean hasSelection() {
        // inLockedModels alone counts as a selection, which matches the last branch of
        // executeSubQuery.
        return selectAll || selectUnused || selectIdList != null || selectUUIDList != null
                || namedQuery != null || selectByModels != null || inLockedModels;
    }

    @Override
    public MTQuery.State getState() {
        // Collections.unmodifiableList and unmodifiableCollection throw NullPointerException for a
        // null list, so a caller must check the matching isSelect or isWith method before reading
        // a list.
        return new DefaultQueryState() {

            @Override
            public List<ResultContext> getContexts() {
                return Collections.unmodifiableList(contexts);
            }

            @Override
            public boolean isSelectAll() {
                return selectAll;
            }

            @Override
            public boolean isSelectUnused() {
                return selectUnused;
            }

            @Override
            public boolean isSelectByIDs() {
                return selectIdList != null;
            }

            @Override
            public List<Long> getIDs() {
                return Collections.unmodifiableList(selectIdList);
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
            public boolean isSelectNamedQuery() {
                return namedQuery != null;
            }

            @Override
            public MTNamedQuery getNamedQuery() {
                return namedQuery;
            }

            @Override
            public boolean isSelectByModels() {
                return selectByModels != null;
            }

            @Override
            public List<MTModelHeader> getModels() {
                return Collections.unmodifiableList(selectByModels);
            }

            @Override
            public boolean isWithTypes() {
                return symbolTypes != null;
            }

            @Override
            public List<String> getTypes() {
                return Collections.unmodifiableList(symbolTypes);
            }

            @Override
            public boolean isWithLockedRevisions() {
                return onlyLockedRevisions;
            }

            @Override
            public boolean isIncludeInitialRevisions() {
                return includeInitialRevisions;
            }

            @Override
            public boolean isInLockedModels() {
                return inLockedModels;
            }

            @Override
            public boolean isIncludeInitialModelRevisions() {
                return includeInitialModelRevisions;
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
                // Uses the same test as executeSubQuery, so isSort is true exactly when a sort is
                // applied.
                return sortColumn != null && sortLanguage != null;
            }

            @Override
            public boolean isSortAscending() {
                return ascending;
            }

            @Override
            public SortColumn getSortColumn() {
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
            public Collection<MTAttributeFilter> getAttributeFilters() {
                return Collections.unmodifiableCollection(attributeFilters);
            }

            @Override
            public boolean isWithDocuments() {
                // Counts an empty collection as no document filter, while executeSubQuery filters
                // whenever documents is non-null.
                return documents != null && !documents.isEmpty();
            }

            @Override
            public Collection<Document.DocumentID> getDocuments() {
                return Collections.unmodifiableCollection(documents);
            }
        };
    }

    /**
     * Writes one element per field under the names the Element constructor reads.
     */
    @Override
    public void serializeSubQuery(Element parent) {
        // The names here must stay the same as those the Element constructor reads, or a stored
        // query loses the field when it is read back.
        writeContexts(parent, "contexts", contexts);
        writeBoolean(parent, "select-all", selectAll);
        writeBoolean(parent, "select-unused", selectUnused);
        writeLongList(parent, "select-id-list", selectIdList);
        writeStringList(parent, "select-uuid-list", selectUUIDList);
        writeNamedQuery(parent, "select-named-query", namedQuery);
        writeModels(parent, "select-by-models", selectByModels);
        writeStringList(parent, "symbol-types", symbolTypes);
        writeBoolean(parent, "only-locked-revisions", onlyLockedRevisions);
        writeBoolean(parent, "include-initial-revisions", includeInitialRevisions);
        writeBoolean(parent, "in-locked-models", inLockedModels);
        writeBoolean(parent, "include-initial-model-revisions", includeInitialModelRevisions);
        writeText(parent, "title-pattern", titlePattern);
        writeLanguage(parent, "title-language", titleLanguage);
        writeSortColumn(parent, "sort-column", sortColumn);
        writeBoolean(parent, "ascending", ascending);
        writeLanguage(parent, "sort-language", sortLanguage);
        writeLocale(parent, "sort-locale", sortLocale);
        writeAttributeFilters(parent, attributeFilters);
        writeStringList(parent, "attribute-data-type-ids", attributeDataTypeIDs);
        writeStringList(parent, "attribute-type-uuids", attributeTypeUUIDs);
        writeDocuments(parent, "documents", documents);
    }

    /**
     * A copy of the IDs is used as the selection.
     */
    @Override
    public MTSymbolQuery select(List<Long> ids) {
        // A null list gives a query with no ID selection; otherwise later changes to the caller's
        // list do not reach the query.
        return withSelection(false, false, ids == null ? null : new ArrayList<Long>(ids), null, null, null);
    }

    @Override
    public MTSymbolQuery selectByUUID(List<String> uuids) {
        // The list is copied, so it must not be null.
        return withSelection(false, false, null, new ArrayList<>(uuids), null, null);
    }

    @Override
    public MTSymbolQuery selectAll() {
        // selectAll and selectUnused are each set alone, so a query never has both from these
        // builders.
        return withSelection(true, false, null, null, null, null);
    }

    @Override
    public MTSymbolQuery selectUnused() {
        return withSelection(false, true, null, null, null, null);
    }

    @Override
    public MTSymbolQuery selectByNamedQuery(MTNamedQuery namedQuery) {
        return withSelection(false, false, null, null, namedQuery, null);
    }

    /**
     * Selects the symbols used in the models; the query is stored by the models' UUIDs.
     */
    @Override
    public MTSymbolQuery selectByModels(MTModelHeader... models) {
        // The models are kept as given and turned into IDs only when the query runs.
        return withSelection(false, false, null, null, null, Arrays.asList(models));
    }

    /**
     * Replaces any earlier types. No types keeps no symbol.
     */
    @Override
    public MTSymbolQuery withTypes(SymbolType... types) {
        // Only each type's ID is kept; an empty argument list still gives a non-null list, which
        // is sent to the filter.
        List<String> typeIDs = new ArrayList<>();
        for (SymbolType type : types) {
            typeIDs.add(type.getID());
        }
        return new MTSymbolQueryImpl(this, getAttributeFilters(), contexts, selectAll, selectUnused, selectIdList,
                selectUUIDList, namedQuery, selectByModels, typeIDs, onlyLockedRevisions, includeInitialRevisions,
                inLockedModels, includeInitialModelRevisions, titlePattern, titleLanguage, sortColumn, ascending,
                sortLanguage, sortLocale, attributeFilters, attributeDataTypeIDs, attributeTypeUUIDs, documents);
    }

    /**
     * Keeps the symbols that have an attribute of one of the types.
     */
    @Override
    public MTSymbolQuery withAttributeTypeUUIDs(List<String> uuids) {
        return new MTSymbolQueryImpl(this, getAttributeFilters(), contexts, selectAll, selectUnused, selectIdList,
                selectUUIDList, namedQuery, selectByModels, symbolTypes, onlyLockedRevisions, includeInitialRevisions,
                inLockedModels, includeInitialModelRevisions, titlePattern, titleLanguage, sortColumn, ascending,
                sortLanguage, sortLocale, attributeFilters, attributeDataTypeIDs, new ArrayList<>(uuids), documents);
    }

    /**
     * Keeps the symbols that have an attribute of one of the data types.
     */
    @Override
    public MTSymbolQuery withAttributeDataTypes(List<String> dataTypes) {
        return new MTSymbolQueryImpl(this, getAttributeFilters(), contexts, selectAll, selectUnused, selectIdList,
                selectUUIDList, namedQuery, selectByModels, symbolTypes, onlyLockedRevisions, includeInitialRevisions,
                inLockedModels, includeInitialModelRevisions, titlePattern, titleLanguage, sortColumn, ascending,
                sortLanguage, sortLocale, attributeFilters, new ArrayList<>(dataTypes), attributeTypeUUIDs, documents);
    }

    /**
     * Adds to the attribute filters already set.
     */
    @Override
    public MTSymbolQuery withAttributeValues(MTAttributeFilter filter) {
        // This query's filters are copied before the new one is added, so this query itself does
        // not change.
        Collection<MTAttributeFilter> newFilters = new HashSet<>(attributeFilters);
        newFilters.add(filter);
        return new MTSymbolQueryImpl(this, getAttributeFilters(), contexts, selectAll, selectUnused, selectIdList,
                selectUUIDList, namedQuery, selectByModels, symbolTypes, onlyLockedRevisions, includeInitialRevisions,
                inLockedModels, includeInitialModelRevisions, titlePattern, titleLanguage, sortColumn, ascending,
                sortLanguage, sortLocale, newFilters, attributeDataTypeIDs, attributeTypeUUIDs, documents);
    }

    @Override
    public MTSymbolQuery withDocuments(Document.DocumentID... documents) {
        // Even with no arguments the list is non-null, so the filter service is still called.
        return new MTSymbolQueryImpl(this, getAttributeFilters(), contexts, selectAll, selectUnused, selectIdList,
                selectUUIDList, namedQuery, selectByModels, symbolTypes, onlyLockedRevisions, includeInitialRevisions,
                inLockedModels, includeInitialModelRevisions, titlePattern, titleLanguage, sortColumn, ascending,
                sortLanguage, sortLocale, attributeFilters, attributeDataTypeIDs, attributeTypeUUIDs,
                Arrays.asList(documents));
    }

    @Override
    public MTSymbolQuery withCurrentRevisions() {
        // Clears both revision flags, so the filter no longer limits symbols to locked revisions.
        return new MTSymbolQueryImpl(this, getAttributeFilters(), contexts, selectAll, selectUnused, selectIdList,
                selectUUIDList, namedQuery, selectByModels, symbolTypes, false, false,
                inLockedModels, includeInitialModelRevisions, titlePattern, titleLanguage, sortColumn, ascending,
                sortLanguage, sortLocale, attributeFilters, attributeDataTypeIDs, attributeTypeUUIDs, documents);
    }

    @Override
    public MTSymbolQuery withLockedRevisions(boolean includeInitialRevisions) {
        // The flag for initial revisions is taken from the argument and replaces the earlier one.
        return new MTSymbolQueryImpl(this, getAttributeFilters(), contexts, selectAll, selectUnused, selectIdList,
                selectUUIDList, namedQuery, selectByModels, symbolTypes, true, includeInitialRevisions,
                inLockedModels, includeInitialModelRevisions, titlePattern, titleLanguage, sortColumn, ascending,
                sortLanguage, sortLocale, attributeFilters, attributeDataTypeIDs, attributeTypeUUIDs, documents);
    }

    @Override
    public MTSymbolQuery inLockedModels(boolean includeInitialModelRevisions) {
        // Also makes hasSelection true, so this alone is enough for the query to select symbols.
        return new MTSymbolQueryImpl(this, getAttributeFilters(), contexts, selectAll, selectUnused, selectIdList,
                selectUUIDList, namedQuery, selectByModels, symbolTypes, onlyLockedRevisions, includeInitialRevisions,
                true, includeInitialModelRevisions, titlePattern, titleLanguage, sortColumn, ascending,
                sortLanguage, sortLocale, attributeFilters, attributeDataTypeIDs, attributeTypeUUIDs, documents);
    }

    /**
     * Replaces any earlier pattern; exact match and case are kept in the stored pattern.
     */
    @Override
    public MTSymbolQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase) {
        // The pattern goes through validate before the flags are added.
        pattern = validate(pattern);
        return new MTSymbolQueryImpl(this, getAttributeFilters(), contexts, selectAll, selectUnused, selectIdList,
                selectUUIDList, namedQuery, selectByModels, symbolTypes, onlyLockedRevisions, includeInitialRevisions,
                inLockedModels, includeInitialModelRevisions, MTPatternQuery.addFlags(pattern, exactMatch, ignoreCase),
                language, sortColumn, ascending, sortLanguage, sortLocale, attributeFilters, attributeDataTypeIDs,
                attributeTypeUUIDs, documents);
    }

    /**
     * A null language leaves the symbols unsorted.
     */
    @Override
    public MTSymbolQuery sort(SortColumn column, boolean ascending, MTLanguage language, Locale sortLocale) {
        // Replaces column, direction, language and locale at once; the title pattern's language is
        // a separate field and stays as it was.
        return new MTSymbolQueryImpl(this, getAttributeFilters(), contexts, selectAll, selectUnused, selectIdList,
                selectUUIDList, namedQuery, selectByModels, symbolTypes, onlyLockedRevisions, includeInitialRevisions,
                inLockedModels, includeInitialModelRevisions, titlePattern, titleLanguage, column, ascending,
                language, sortLocale, attributeFilters, attributeDataTypeIDs, attributeTypeUUIDs, documents);
    }

    @Override
    public void executeSubQuery(MTQueryResultImpl result) {
        // Starts empty, so when no selection matches, the query returns no symbols.
        List<Long> symbols = new ArrayList<>();
        QueryService queryService = service(QueryService.class);
        // Precedence, as the chain runs: all or unused, then IDs, UUIDs, named query, models, and
        // last locked models on their own.
        if (selectAll || selectUnused) {
            // Symbols of locked models are selected only for all symbols, not for unused ones.
            if (inLockedModels && !selectUnused) {
                symbols = queryService.selectSymbolsInLockedModels(workspaceID(), includeInitialModelRevisions);
            } else {
                symbols = queryService.selectSymbols(workspaceID(), selectAll, selectUnused);
            }
        } else if (selectIdList != null) {
            // The given IDs are used as the selection without a service call.
            symbols = selectIdList;
        } else if (selectUUIDList != null) {
            symbols = queryService.selectSymbolsByUUID(workspaceID(), new ArrayList<>(selectUUIDList));
        } else if (namedQuery != null) {
            // Runs the named query's own query in full and takes the symbol IDs from its result.
            symbols = namedQuery.getQuery().symbols().execute().getIDs(MTSymbol.class);
        } else if (selectByModels != null) {
            // The models are turned into IDs here, and the locked-model flags are passed on to the
            // service with them.
            List<Long> modelIDs = selectByModels.stream().map(MTModelHeader::getID).collect(Collectors.toList());
            symbols = queryService.selectSymbolsByModelIDs(workspaceID(), modelIDs, inLockedModels,
                    includeInitialModelRevisions);
        } else if (inLockedModels) {
            // Reached only when inLockedModels is the query's sole selection.
            symbols = queryService.selectSymbolsInLockedModels(workspaceID(), includeInitialModelRevisions);
        }
        // An empty selection ends the run before any filter or sort call.
        if (symbols.isEmpty()) {
            result.setIDs(MTSymbol.class, new ArrayList<>());
            return;
        }

        // One service call applies every filter that is set. A null list means "no filter", which
        // the service tells apart from an empty one.
        if (symbolTypes != null || onlyLockedRevisions || titlePattern != null || !attributeFilters.isEmpty()
                || (attributeDataTypeIDs != null && !attributeDataTypeIDs.isEmpty())
                || (attributeTypeUUIDs != null && !attributeTypeUUIDs.isEmpty()) || documents != null) {
            // The attribute filters are turned into strings for the service.
            Collection<String> filterStrings = generateAttributeFilterStrings(attributeFilters);
            Collection<Map.Entry<String, String>> documentIds = null;
            if (documents != null) {
                // Each document ID becomes a pair of its source and its ID.
                documentIds = documents.stream()
                        .map((Document.DocumentID docId) -> new AbstractMap.SimpleEntry<>(docId.getSource(), docId.getId()))
                        .collect(Collectors.toList());
            }
            // The filter service is given the current ID list and returns the ones that pass; the
            // title language goes as its ID, or null when none is set.
            symbols = queryService.filterSymbols(workspaceID(), symbols, symbolTypes, onlyLockedRevisions,
                    includeInitialRevisions, titlePattern, titleLanguage == null ? null : titleLanguage.getID(),
                    null, null, null, null, null, null, null, filterStrings, attributeDataTypeIDs,
                    attributeTypeUUIDs, documentIds);
        }

        if (sortColumn != null && sortLanguage != null) {
            // The store's column is matched to the service's column by constant name; a name with
            // no match makes valueOf throw IllegalArgumentException.
            QueryService.SortColumn dbColumn = QueryService.SortColumn.valueOf(sortColumn.name());
            symbols = queryService.sortSymbols(workspaceID(), symbols, dbColumn, sortLanguage.getID(), sortLocale);
            // The service sorts ascending only.
            if (!ascending) {
                // For a descending sort, an ascending result of 3, 1, 2 is reversed to 2, 1, 3.
                Collections.reverse(symbols);
            }
        }
        // The final list, after selection, filter and sort, is stored in the result under
        // MTSymbol.
        result.setIDs(MTSymbol.class, symbols);
    }
}
