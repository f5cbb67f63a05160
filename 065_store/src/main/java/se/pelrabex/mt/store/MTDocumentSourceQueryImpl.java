/*
 * Builds and runs queries that pick documents out of document sources. Each builder method returns
 * a new instance that copies every setting except the ones it changes, so a query can be refined
 * step by step without altering the query it came from. Queries start either bare or from an XML
 * element that uses the same keys serializeSubQuery writes. executeSubQuery walks the chosen
 * sources and narrows each one by selection, filters and title pattern. It then fetches sorted IDs
 * from the source and stores them, plus any requested context data, on the result model.
 */
package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTNamedObject;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTDocumentSourceQuery;
import se.pelrabex.extensions.store.query.MTPatternQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.server.QueryService;

/**
 * Immutable: every field is final and all changes go through the private full constructor.
 */
public class MTDocumentSourceQueryImpl extends MTQueryImpl implements MTDocumentSourceQuery {

    /**
     * The six selection fields are mutually exclusive in practice: each select method sets one of
     * them and clears the other five.
     */
    private final boolean selectAll;
    private final boolean selectUnused;
    private final List<Document.DocumentID> selectedIds;
    private final List<MTModelHeader> selectByModelsAndSymbols;
    private final List<MTSymbolHeader> selectBySymbols;
    private final MTList selectList;

    /**
     * Context names whose data executeSubQuery loads for the matched IDs; never null after
     * construction.
     */
    private final List<MTQuery.ResultContext> contexts;
    /**
     * When true, context data comes from the locked-models service call if the service provides
     * it.
     */
    private final boolean inLockedModels;
    private final boolean includeInitialModelRevisions;

    /**
     * Null means query every available source; the available set itself travels through the parent
     * class.
     */
    private final Collection<DocumentSource> sources;
    private final Collection<DocumentFilter> filters;
    /**
     * May end in an unescaped flag suffix ("/=i", "/=" or "/i") that executeSubQuery turns back
     * into exact-match and ignore-case flags.
     */
    private final String titlePattern;
    private final MTLanguage titleLanguage;
    /**
     * Null makes executeSubQuery sort by the source's TITLE metadata type instead.
     */
    private final MetaDataType sortBy;
    /**
     * Only takes effect in executeSubQuery when sortBy is set; otherwise sorting is ascending.
     */
    private final boolean ascending;
    private final MTLanguage sortLanguage;
    private final Locale sortLocale;

    MTDocumentSourceQueryImpl(MTQueryImpl query, Collection<DocumentSource> sources) {
        // Starts with no selection, no filters, no pattern and no explicit sort, with ascending
        // set to true; the null contexts become an empty list.
        this(query, null, false, false, sources, false, false, null, null, null, null, null, null, null, null, null, true, null, null);
    }

    /**
     * Rebuilds a query from its serialized form; missing contexts default to an empty list and
     * ascending defaults to true when absent.
     */
    MTDocumentSourceQueryImpl(MTQueryImpl query, Collection<DocumentSource> sources, Element element) {
        this(query,
                Optional.ofNullable(readContexts(element, "contexts")).orElse(new ArrayList<>()),
                readBoolean(element, "in-locked-models"),
                readBoolean(element, "include-initial-model-revisions"),
                sources,
                readBoolean(element, "select-all"),
                readBoolean(element, "select-unused"),
                readDocumentIds(element, sources),
                readModels(query.getWorkspace(), element),
                readSymbols(query.getWorkspace(), element),
                readMTList(query.getStore().getCurrentRepository(), element, "select-list"),
                readDocumentSources(element, "sources", sources),
                readDocumentFilters(element, sources.stream().flatMap(s -> s.getFilterTypes().stream()).collect(Collectors.toList())),
                readText(element, "title-pattern"),
                readLanguage(query.getStore(), element, "title-language"),
                readMetaDataType(element, "sort-by", sources),
                readBooleanObject(element, "ascending", true),
                readLanguage(query.getStore(), element, "sort-language"),
                readLocale(element, "sort-locale"));
    }

    /**
     * Full constructor shared by every builder method; the argument order must match the fields
     * exactly because many adjacent parameters share a type.
     */
    private MTDocumentSourceQueryImpl(MTQueryImpl query, List<MTQuery.ResultContext> contexts,
                                     boolean inLockedModels, boolean includeInitialModelRevisions,
                                     Collection<DocumentSource> availableSources,
                                     boolean selectAll,
                                     boolean selectUnused,
                                     List<Document.DocumentID> selectedIds, List<MTModelHeader> selectByModelsAndSymbols, List<MTSymbolHeader> selectBySymbols, MTList selectList,
                                     Collection<DocumentSource> sources, Collection<DocumentFilter> filters, String titlePattern, MTLanguage titleLanguage, MetaDataType sortBy, boolean ascending, MTLanguage sortLanguage, Locale sortLocale) {
        // Builder methods pass getDocumentSources() back in as availableSources, so the available
        // set carries over to every derived query.
        super(Document.class, query, new HashSet<>(), availableSources);
        // Guards the contexts loop in executeSubQuery and getContexts against a null list.
        this.contexts = Optional.ofNullable(contexts).orElse(new ArrayList<>());
        this.inLockedModels = inLockedModels;
        this.includeInitialModelRevisions = includeInitialModelRevisions;
        this.selectAll = selectAll;
        this.selectUnused = selectUnused;
        this.selectedIds = selectedIds;
        this.selectByModelsAndSymbols = selectByModelsAndSymbols;
        this.selectBySymbols = selectBySymbols;
        this.selectList = selectList;
        this.sources = sources;
        this.filters = filters;
        this.titlePattern = titlePattern;
        this.titleLanguage = titleLanguage;
        this.sortBy = sortBy;
        this.ascending = ascending;
        this.sortLanguage = sortLanguage;
        this.sortLocale = sortLocale;
    }

    @Override
    protected boolean hasSelection() {
        // Filters, pattern and sort do not count as a selection; only the six selection modes do.
        return selectAll || selectUnused || selectedIds != null || selectByModelsAndSymbols != null || selectBySymbols != null || selectList != null;
    }

    @Override
    public MTQuery.State getState() {
        // Exposes the query settings as a read-only snapshot view; the collection getters wrap the
        // fields in unmodifiable views.
        return new DefaultQueryState() {
            @Override
            public List<MTQuery.ResultContext> getContexts() {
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
                return selectedIds != null;
            }

            @Override
            public List<Document.DocumentID> getDocumentSourceIDs() {
                return selectedIds;
            }

            @Override
            public boolean isSelectByModelsAndSymbols() {
                return selectByModelsAndSymbols != null;
            }

            @Override
            public boolean isSelectBySymbols() {
                return selectBySymbols != null;
            }

            @Override
            public List<MTModelHeader> getModels() {
                return Collections.unmodifiableList(selectByModelsAndSymbols);
            }


            @Override
            public boolean isSelectList() {
                return selectList != null;
            }

            @Override
            public MTList getList() {
                return selectList;
            }

            @Override
            public boolean isSort() {
                // Reports a sort only when both type and language are set, although
                // executeSubQuery sorts whenever sortBy alone is set.
                return sortBy != null && sortLanguage != null;
            }

            @Override
            public boolean isSortAscending() {
                return ascending;
            }

            @Override
            public MetaDataType getSortByType() {
                return sortBy;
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
            public boolean isWithDocumentSources() {
                return sources != null;
            }

            @Override
            public Collection<DocumentSource> getDocumentSources() {
                return Collections.unmodifiableCollection(sources);
            }

            @Override
            public boolean isWithDocumentFilters() {
                return filters != null;
            }

            @Override
            public Collection<DocumentFilter> getDocumentFilters() {
                return Collections.unmodifiableCollection(filters);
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
            public boolean isInLockedModels() {
                return inLockedModels;
            }

            @Override
            public boolean isIncludeInitialModelRevisions() {
                return includeInitialModelRevisions;
            }

        };
    }

    @Override
    public void serializeSubQuery(Element element) {
        // Keys here must stay in step with the readers in the element constructor, or a round trip
        // loses settings.
        writeContexts(element, "contexts", contexts);
        writeBoolean(element, "in-locked-models", inLockedModels);
        writeBoolean(element, "include-initial-model-revisions", includeInitialModelRevisions);
        writeBoolean(element, "select-all", selectAll);
        writeBoolean(element, "select-unused", selectUnused);
        writeDocumentIds(element, this.selectedIds);
        writeModels(element, "select-by-models", this.selectByModelsAndSymbols);
        // Symbols are stored by UUID string rather than as headers; null is passed through when no
        // symbol selection exists.
        writeStringList(element, "select-by-symbols", this.selectBySymbols == null ? null
                : this.selectBySymbols.stream().map(MTSymbolHeader::getUUID).collect(Collectors.toList()));
        writeMTList(element, "select-list", this.selectList);
        writeDocumentSources(element, "sources", this.sources);
        writeDocumentFilters(element, this.filters);
        writeText(element, "title-pattern", this.titlePattern);
        writeLanguage(element, "title-language", this.titleLanguage);
        writeMetaDataType(element, "sort-by", this.sortBy);
        writeBoolean(element, "ascending", this.ascending);
        writeLanguage(element, "sort-language", this.sortLanguage);
        writeLocale(element, "sort-locale", this.sortLocale);
    }

    @Override
    public MTDocumentSourceQuery selectAll() {
        // Switches to select-all and resets the locked-model flags, while keeping contexts,
        // filters, pattern and sort.
        return new MTDocumentSourceQueryImpl(this, contexts,
                false, false,
                getDocumentSources(), true, false, null, null, null, null,
                sources, filters, titlePattern, titleLanguage, sortBy, ascending, sortLanguage, sortLocale);
    }

    public MTDocumentSourceQuery selectUnused() {
        return new MTDocumentSourceQueryImpl(this, contexts,
                false, false,
                getDocumentSources(), false, true, null, null, null, null,
                sources, filters, titlePattern, titleLanguage, sortBy, ascending, sortLanguage, sortLocale);
    }

    public MTDocumentSourceQuery select(List<Document.DocumentID> documentIDs) {
        return new MTDocumentSourceQueryImpl(this, contexts,
                false, false,
                getDocumentSources(), false, false, documentIDs, null, null, null,
                sources, filters, titlePattern, titleLanguage, sortBy, ascending, sortLanguage, sortLocale);
    }

    @Override
    public MTDocumentSourceQuery selectByModelsAndSymbols(MTModelHeader... models) {
        // The varargs array is wrapped, not copied, by Arrays.asList.
        return new MTDocumentSourceQueryImpl(this, contexts,
                false, false,
                getDocumentSources(), false, false, null, Arrays.asList(models), null, null,
                sources, filters, titlePattern, titleLanguage, sortBy, ascending, sortLanguage, sortLocale);
    }

    public MTDocumentSourceQuery selectByModelsAndSymbols(Collection<MTModelHeader> models) {
        // Copies the collection so later changes by the caller do not reach this query.
        return new MTDocumentSourceQueryImpl(this, contexts,
                false, false,
                getDocumentSources(), false, false, null, new ArrayList<>(models), null, null,
                sources, filters, titlePattern, titleLanguage, sortBy, ascending, sortLanguage, sortLocale);
    }

    public MTDocumentSourceQuery selectByModels(MTModelHeader... models) {
        // Fills the same selectByModelsAndSymbols field as selectByModelsAndSymbols, so both
        // methods select identically.
        return new MTDocumentSourceQueryImpl(this, contexts,
                false, false,
                getDocumentSources(), false, false, null, Arrays.asList(models), null, null,
                sources, filters, titlePattern, titleLanguage, sortBy, ascending, sortLanguage, sortLocale);
    }

    public MTDocumentSourceQuery selectByModels(Collection<MTModelHeader> models) {
        return new MTDocumentSourceQueryImpl(this, contexts,
                false, false, getDocumentSources(), false, false, null, new ArrayList<>(models), null, null,
                sources, filters, titlePattern, titleLanguage, sortBy, ascending, sortLanguage, sortLocale);
    }

    public MTDocumentSourceQuery selectBySymbols(MTSymbolHeader... symbols) {
        // Clears the model selection; executeSubQuery looks up documents by symbol IDs only.
        return new MTDocumentSourceQueryImpl(this, contexts,
                false, false, getDocumentSources(), false, false, null, null, Arrays.asList(symbols), null,
                sources, filters, titlePattern, titleLanguage, sortBy, ascending, sortLanguage, sortLocale);
    }

    public MTDocumentSourceQuery selectBySymbols(Collection<MTSymbolHeader> symbols) {
        return new MTDocumentSourceQueryImpl(this, contexts,
                false, false, getDocumentSources(), false, false, null, null, new ArrayList<>(symbols), null,
                sources, filters, titlePattern, titleLanguage, sortBy, ascending, sortLanguage, sortLocale);
    }

    public MTDocumentSourceQuery select(MTList list) {
        // List selection is only applied to the source whose ID is "mt.documents"; executeSubQuery
        // skips every other source.
        return new MTDocumentSourceQueryImpl(this, contexts,
                false, false, getDocumentSources(), false, false, null, null, null, list,
                sources, filters, titlePattern, titleLanguage, sortBy, ascending, sortLanguage, sortLocale);
    }

    public MTDocumentSourceQuery withSources(Collection<DocumentSource> sources) {
        // Unlike the select methods, this keeps the current selection and the locked-model flags.
        return new MTDocumentSourceQueryImpl(this, contexts,
                inLockedModels, includeInitialModelRevisions,
                getDocumentSources(), selectAll, selectUnused, selectedIds, selectByModelsAndSymbols, selectBySymbols, selectList,
                sources, filters, titlePattern, titleLanguage, sortBy, ascending, sortLanguage, sortLocale);
    }

    @Override
    public MTDocumentSourceQuery withFilter(DocumentFilter filter) {
        // Copies into a fresh list so the query this one came from keeps its own filters; repeated
        // calls accumulate filters.
        List<DocumentFilter> newFilters = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
        newFilters.add(filter);
            return new MTDocumentSourceQueryImpl(this, contexts,
                inLockedModels, includeInitialModelRevisions,
                getDocumentSources(), selectAll, selectUnused, selectedIds, selectByModelsAndSymbols, selectBySymbols, selectList,
                sources, newFilters, titlePattern, titleLanguage, sortBy, ascending, sortLanguage, sortLocale);
    }

    public MTDocumentSourceQuery sort(MetaDataType type, boolean ascending, MTLanguage language, Locale locale) {
        // The ascending parameter shadows the field, so the new query gets the caller's value.
        return new MTDocumentSourceQueryImpl(this, contexts,
                inLockedModels, includeInitialModelRevisions,
                getDocumentSources(), selectAll, selectUnused, selectedIds, selectByModelsAndSymbols, selectBySymbols, selectList,
                sources, filters, titlePattern, titleLanguage, type, ascending, language, locale);
    }

    @Override
    public MTDocumentSourceQuery withPattern(String pattern, MTLanguage language, boolean exactMatch, boolean ignoreCase) {
        // The exact-match and ignore-case flags travel inside the pattern string; executeSubQuery
        // parses them back from its suffix.
        return new MTDocumentSourceQueryImpl(this, contexts,
                inLockedModels, includeInitialModelRevisions,
                getDocumentSources(), selectAll, selectUnused, selectedIds, selectByModelsAndSymbols, selectBySymbols, selectList,
                sources, filters, MTPatternQuery.addFlags(pattern, exactMatch, ignoreCase), language,
                sortBy, ascending, sortLanguage, sortLocale);
    }

    @Override
    public MTDocumentSourceQuery storeContexts(MTQuery.ResultContext... contexts) {
        // Plain context loading: both locked-model flags are reset to false.
        return new MTDocumentSourceQueryImpl(this, Arrays.asList(contexts),
                false, false,
                getDocumentSources(), selectAll, selectUnused, selectedIds, selectByModelsAndSymbols, selectBySymbols, selectList,
                sources, filters, titlePattern, titleLanguage, sortBy, ascending, sortLanguage, sortLocale);
    }

    @Override
    public MTDocumentSourceQuery storeContextsLockedRevisions(boolean includeInitialModelRevisions, MTQuery.ResultContext... contexts) {
        // Turns on locked-model loading for these contexts, with the caller's choice about initial
        // model revisions.
        return new MTDocumentSourceQueryImpl(this, Arrays.asList(contexts),
                true, includeInitialModelRevisions,
                getDocumentSources(), selectAll, selectUnused, selectedIds, selectByModelsAndSymbols, selectBySymbols, selectList,
                sources, filters, titlePattern, titleLanguage, sortBy, ascending, sortLanguage, sortLocale);
    }

    @Override
    public void executeSubQuery(MTQueryResultImpl resultModel) {

        // Works on a copy so the source list the query holds is never changed during the run.
        Collection<DocumentSource> currentSources = sources == null ? new ArrayList<>(getDocumentSources()) : new ArrayList<>(sources);
        // The result always records the full available set, even when sources narrows the run.
        resultModel.setDocumentSources(getDocumentSources());

        // Missing filters act as an empty filter list.
        Collection<DocumentFilter> allFilters = filters == null ? new ArrayList<>() : filters;

        for(DocumentSource source : currentSources) {

            // Skips sources the selection cannot touch: any source other than "mt.documents" under
            // a list selection, and under an ID selection any source that none of the IDs name.
            // For example, IDs from sources A and B make source C skipped.
            if((selectList != null && !source.getID().equals("mt.documents")) ||
                    (selectedIds != null && selectedIds.stream().noneMatch(id -> id.getSource().equals(source.getID())))) {
                continue;
            }

            // Keeps only the filters whose filter type belongs to this source.
            Collection<DocumentFilter> sourceFilters =
                    allFilters
                            .stream()
                            .filter(filter -> source.equals(filter.getFilterType().getDocumentSource()))
                            .collect(Collectors.toList());

            // A pattern without a language is ignored.
            if(titlePattern != null && titleLanguage != null) {
                String pattern = titlePattern;
                boolean exactMatch = false;
                boolean ignoreCase = false;

                // Matches a trailing "/=i" whose slash is not escaped, that is, preceded by an
                // even run of slashes; (?s) lets the prefix span newlines. For example "abc/=i"
                // gives exact and ignore-case with pattern "abc", "abc///=i" gives "abc//", and
                // "abc//=i" does not match.
                if(pattern.matches("(?s)(.*[^/])?(//)*/=i")) {
                    exactMatch = true;
                    ignoreCase = true;
                    pattern = pattern.substring(0, pattern.length() - 3);
                } else if(titlePattern.matches("(?s)(.*[^/])?(//)*/=")) {
                    exactMatch = true;
                    pattern = pattern.substring(0, pattern.length() - 2);
                } else if(titlePattern.matches("(?s)(.*[^/])?(//)*/i")) {
                    ignoreCase = true;
                    pattern = pattern.substring(0, pattern.length() - 2);
                }

                // Unescapes doubled slashes, so a pattern left as "abc//=i" is searched as the
                // literal "abc/=i".
                pattern = pattern.replace("//", "/");

                // The source may offer no pattern filter, in which case the title pattern adds
                // nothing for it.
                source.getPatternFilter(pattern, titleLanguage.getLocale().getCombinedISOCode(), exactMatch, ignoreCase).ifPresent(sourceFilters::add);
            }

            // Null means no ID restriction; a non-null set, even an empty one, limits the source
            // to those IDs.
            Collection<String> searchSpace = null;
            if(selectedIds != null) {
                // Collects into a set, so an ID named twice is looked up only once.
                searchSpace = selectedIds
                        .stream()
                        .filter(id -> id.getSource().equals(source.getID()))
                        .map(Document.DocumentID::getId)
                        .collect(Collectors.toSet());
            } else if(selectByModelsAndSymbols != null) {
                // Model IDs go through a set before batching, so duplicate headers are queried
                // once.
                Collection<Long> searchModelIds = selectByModelsAndSymbols.stream().map(MTNamedObject::getID).collect(Collectors.toSet());
                searchSpace = new HashSet<>();
                // The initial value is replaced by the loop condition before it is ever used.
                var lastBatch = searchModelIds;

                int batchSize = 500;
                // Each pass hands removeFirstNElements a batch size of 500 and queries the service
                // with the batch it returns; the loop ends on an empty batch.
                while((lastBatch = removeFirstNElements(searchModelIds, batchSize)).size() > 0) {
                    searchSpace.addAll(service(QueryService.class).findDocumentsByModelsAndSymbols(source.getID(), lastBatch));
                }
            } else if(selectBySymbols != null) {
                // Same batching as the model case, but the service looks up documents by symbols
                // only.
                Collection<Long> searchSymbolIds = selectBySymbols.stream().map(MTNamedObject::getID).collect(Collectors.toSet());
                searchSpace = new HashSet<>();
                var lastBatch = searchSymbolIds;
                int batchSize = 500;
                while((lastBatch = removeFirstNElements(searchSymbolIds, batchSize)).size() > 0) {
                    searchSpace.addAll(service(QueryService.class).findDocumentsBySymbols(source.getID(), lastBatch));
                }
            } else if(selectList != null) {
                // Runs a nested documents query in the current workspace with the same list, and
                // uses its MTDocument IDs as the search space.
                searchSpace = getStore().getCurrentWorkspace().createQuery().documents()
                        .select(selectList)
                        .execute()
                        .getStringIDs(MTDocument.class);
            }

            MetaDataType sortType = null;
            if(sortBy != null) {
                sortType = sortBy;
            } else {
                // Without an explicit sort, any metadata type of the source marked as TITLE is
                // used; null if the source has none.
                sortType = source.getMetaDataTypes().stream().filter(type -> type.isValue(MetaDataType.ColumnType.TITLE)).findAny().orElse(null);
            }

            // The default title sort is always ascending, whatever the ascending field holds.
            boolean sortAscending = sortBy != null ? ascending : true;

            List<String> ids = new ArrayList<>();
            if(searchSpace == null) {
                // Without a search space the source lists every document that passes the filters.
                ids.addAll(source.getDocumentIDs(sourceFilters, sortType, sortAscending));
            } else {
                ids.addAll(source.getDocumentIDs(searchSpace, sourceFilters, sortType, sortAscending));
            }

            // Used-document lookup is skipped when nothing matched, which saves a service call.
            if(selectUnused && !ids.isEmpty()) {
                ids.removeAll(service(QueryService.class).findUsedDocuments(repoID(), source.getID()));
            }

            // distinct keeps the first occurrence of each ID, so the order the source sorted
            // survives.
            ids =  ids.stream().distinct().collect(Collectors.toList());

            // IDs are stored per source class, so two sources of the same class share one entry.
            resultModel.setStringIDs(source.getClass(), ids);

            for(MTQuery.ResultContext context : contexts) {
                // Falls back to plain context loading if the service lacks the locked-models
                // method; then includeInitialModelRevisions has no effect.
                if(inLockedModels && hasServiceMethod(QueryService.class, "loadDocumentSourceContextLockedModels")) {
                    resultModel.setDocumentSourceContextData(source, context, service(QueryService.class).loadDocumentSourceContextLockedModels(workspaceID(), source.getID(), ids, context.name(), includeInitialModelRevisions));
                }else {
                    resultModel.setDocumentSourceContextData(source, context, service(QueryService.class).loadDocumentSourceContext(workspaceID(), source.getID(), ids, context.name()));
                }
            }
        }
    }
}
