/*
 * Runs the document part of a query. The constructor reads the selection, filters, title pattern,
 * sort order and contexts from a query XML element. executeQuery then walks the document sources
 * and builds one list of document IDs per source for the QueryResult. For each source it picks a
 * selection (explicit IDs, documents tied to chart models, or IDs from a list script), applies
 * that source's filters and an optional title-pattern filter, and asks the source for sorted IDs.
 * It then drops used documents if asked, removes duplicates, and loads context data for every
 * requested context. All fields are set once in the private constructor and are only read during
 * execution.
 */
package se.pelrabex.mt.backend.ejb.beans.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentFilter;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.mt.backend.dto.query.MtbQueryContextType;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.SqlUtils;
import se.pelrabex.mt.backend.ejb.beans.query.plugin.MTQueryProvider;
import se.pelrabex.mt.backend.ejb.beans.relations.RelationBean;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.ListEntity;

public class DocumentSubQuery extends SubQuery {

    private final QueryBean queryBean;
    private final AccessBean accessBean;
    private final RelationBean relationBean;
    private final boolean selectAll;
    private final boolean selectUnused;
    /**
     * Explicit document IDs, each carrying its source; when non-null, sources holding none of
     * these IDs are skipped entirely.
     */
    private final List<Document.DocumentID> selectedIds;
    private final List<ChartModelEntity> selectByModelsAndSymbols;
    private final ListEntity selectList;
    private final Set<MtbQueryContextType> contexts;
    private final boolean inLockedModels;
    private final boolean includeInitialModelRevisions;

    /**
     * Null means every source in allSources is queried.
     */
    private final Collection<DocumentSource> selectedSources;
    private final Collection<DocumentFilter> filters;
    private final String titlePattern;
    private final MetaDataType sortBy;
    private final boolean ascending;
    private final LanguageEntity sortLanguage;
    private final Locale sortLocale;
    private final Collection<DocumentSource> allSources;
    private final SearchSpace searchSpace;

    DocumentSubQuery(final QueryBean queryBean,
                     final AccessBean accessBean,
                     final RelationBean relationBean,
                     final SearchSpace searchSpace,
                     final LanguageEntity language,
                     final Collection<MTQueryProvider> queryProviders,
                     final Collection<DocumentSource> documentSources,
                     final Collection<DocumentSource> allSources,
                     final Collection<MtbQueryContextType> overrideContext,
                     final Element queryElement
    ) {
        // A missing contexts element becomes an empty list. The filter types offered to the reader
        // come from every source, so a filter may target any source. The ascending flag falls back
        // to true when absent.
        this(queryBean, accessBean, relationBean, searchSpace, language,
             overrideContext,
             Optional.ofNullable(QueryXMLReader.readContexts(queryElement, "contexts")).orElse(List.of()),
             QueryXMLReader.readBoolean(queryElement, "in-locked-models"),
             QueryXMLReader.readBoolean(queryElement, "include-initial-model-revisions"),
             allSources,
             QueryXMLReader.readBoolean(queryElement, "select-all"),
             QueryXMLReader.readBoolean(queryElement, "select-unused"),
             QueryXMLReader.readDocumentIds(queryElement, allSources),
             QueryXMLReader.readModels(queryBean, searchSpace, queryElement),
             QueryXMLReader.readMTList(searchSpace.getRepository(), queryElement, "select-list"),
             QueryXMLReader.readDocumentSources(queryElement, "sources", allSources),
             QueryXMLReader.readDocumentFilters(queryElement, allSources.stream()
                     .flatMap(s -> s.getFilterTypes().stream()).collect(Collectors.toList())),
             QueryXMLReader.readText(queryElement, "title-pattern"),
             QueryXMLReader.readMetaDataType(queryElement, "sort-by", allSources),
             QueryXMLReader.readBooleanObject(queryElement, "ascending", true),
             QueryXMLReader.readLanguage(searchSpace.getRepository(), queryElement, "sort-language"),
             QueryXMLReader.readLocale(queryElement, "sort-locale")
        );
    }

    private DocumentSubQuery(
            final QueryBean queryBean,
            final AccessBean accessBean,
            final RelationBean relationBean,
            final SearchSpace searchSpace,
            final LanguageEntity language,
            final Collection<MtbQueryContextType> overrideContext,
            final List<MtbQueryContextType> contexts,
            final boolean inLockedModels,
            final boolean includeInitialModelRevisions,
            final Collection<DocumentSource> allSources,
            final boolean selectAll,
            final boolean selectUnused,
            final List<Document.DocumentID> selectedIds,
            final List<ChartModelEntity> selectByModelsAndSymbols,
            final ListEntity selectList,
            final Collection<DocumentSource> selectedSources,
            final Collection<DocumentFilter> filters,
            final String titlePattern,
            final MetaDataType sortBy,
            final boolean ascending,
            final LanguageEntity sortLanguage,
            final Locale sortLocale
    ) {
        super(language);
        this.queryBean = queryBean;
        this.accessBean = accessBean;
        this.relationBean = relationBean;
        this.searchSpace = searchSpace;
        this.allSources = allSources;
        // A non-null override replaces the XML contexts completely, even when it is empty. The
        // HashSet drops duplicate contexts and does not keep their order.
        this.contexts = new HashSet<>(Optional.ofNullable(overrideContext).orElse(contexts));
        // The search space turns the XML flags into the effective values, so what the XML says may
        // not be what is used.
        this.inLockedModels = searchSpace.isApprovedVersions(inLockedModels);
        this.includeInitialModelRevisions = searchSpace.isIncludeInitialVersions(includeInitialModelRevisions);
        this.selectAll = selectAll;
        this.selectUnused = selectUnused;
        this.selectedIds = selectedIds;
        this.selectByModelsAndSymbols = selectByModelsAndSymbols;
        this.selectList = selectList;
        this.selectedSources = selectedSources;
        this.filters = filters;
        this.titlePattern = titlePattern;
        this.sortBy = sortBy;
        this.ascending = ascending;
        this.sortLanguage = sortLanguage;
        this.sortLocale = sortLocale;
    }

    @Override
    protected boolean hasSelection() {
        // Sources, filters and a title pattern alone do not count as a selection; one of these
        // five selection modes must be present.
        return selectAll || selectUnused || selectedIds != null || selectByModelsAndSymbols != null
               || selectList != null;
    }

    @Override
    protected void executeQuery(final QueryResult result) {
        // Iterates over a copy, so the loop never works directly on the configured collections.
        final Collection<DocumentSource> currentSources =
                selectedSources == null ? new ArrayList<>(allSources) : new ArrayList<>(selectedSources);

        // Every known source is registered with the result, including sources skipped below.
        result.setDocumentSources(allSources);
        final Collection<DocumentFilter> allFilters = filters == null ? new ArrayList<>() : filters;

        for (final DocumentSource source : currentSources) {
            // Because && binds tighter than ||, a source is skipped in two cases. The first is
            // when a list is selected and the source is not "mt.documents". The second is when
            // explicit IDs are given and none of them belong to this source.
            if (selectList != null
                && !source.getID().equals("mt.documents")
                || selectedIds != null
                   && selectedIds.stream().noneMatch(id -> id.getSource().equals(source.getID()))) {
                continue;
            }

            // Keeps only filters whose filter type belongs to this source; the title-pattern
            // filter is appended to this same per-source list.
            final Collection<DocumentFilter> sourceFilters = allFilters.stream()
                    .filter(f -> source.equals(f.getFilterType().getDocumentSource()))
                    .collect(Collectors.toList());

            if (titlePattern != null) {
                String pattern = titlePattern;

                boolean exactMatch = false;
                boolean ignoreCase = false;

                // Suffixes switch modes and are stripped before matching. For example,
                // "Report//Q1/=i" loses its last 3 characters, giving exact, case-insensitive
                // matching on "Report//Q1". "/=" alone means exact match, and "/i" alone means
                // ignore case.
                if (pattern.endsWith("/=i")) {
                    exactMatch = true;
                    ignoreCase = true;
                    pattern = pattern.substring(0, pattern.length() - 3);
                } else if (titlePattern.endsWith("/=")) {
                    exactMatch = true;
                    pattern = pattern.substring(0, pattern.length() - 2);
                } else if (titlePattern.endsWith("/i")) {
                    ignoreCase = true;
                    pattern = pattern.substring(0, pattern.length() - 2);
                }

                // A doubled slash is collapsed to a single slash after the suffix is removed, so
                // "Report//Q1" is matched as "Report/Q1".
                pattern = pattern.replace("//", "/");

                // The source may return no filter for the pattern, in which case only the other
                // filters apply.
                source.getPatternFilter(pattern, getLocale(),
                                        exactMatch, ignoreCase).ifPresent(sourceFilters::add);
            }

            Collection<String> selection = null;

            // The selection modes are checked in a fixed order: explicit IDs first, then models,
            // then a list. A null selection means the whole source, narrowed only by filters.
            if (selectedIds != null) {
                selection = selectedIds.stream()
                        .filter(id -> id.getSource().equals(source.getID()))
                        .map(Document.DocumentID::getId)
                        .collect(Collectors.toSet());
            } else if (selectByModelsAndSymbols != null) {
                // Duplicate model IDs collapse in the set before querying.
                final Collection<Long> modelIds = selectByModelsAndSymbols.stream()
                        .map(ChartModelEntity::getId)
                                                        .collect(Collectors.toSet());
                selection = new HashSet<>();

                Collection<Long> subset;
                // removeFirstNElements takes the next batch out of modelIds. The loop ends when a
                // batch comes back empty, which leaves modelIds drained.
                while (!(subset = SqlUtils.removeFirstNElements(modelIds)).isEmpty()) {
                    selection.addAll(queryBean.findDocumentsByModelsAndSymbols(source.getID(), subset));
                }
            } else if (selectList != null) {
                // Runs the list's script in this search space with no extra argument and treats
                // the returned IDs as document ID strings.
                selection = (Collection<String>) relationBean.executeForIDs(
                        searchSpace, selectList.getScript(), null);
            }

            // Without an explicit sort-by, the source's TITLE metadata type is used and the order
            // is forced to ascending. If the source has no TITLE type, sortType is null. An
            // explicit sort-by uses the configured ascending flag.
            final MetaDataType sortType = sortBy != null ? sortBy :
                                          source.getMetaDataTypes().stream()
                                                  .filter(t -> t.isValue(MetaDataType.ColumnType.TITLE))
                                                  .findAny()
                                                  .orElse(null);
            final boolean sortAscending = sortBy != null ? ascending : true;

            List<String> ids = new ArrayList<>();
            if (selection == null) {
                ids.addAll(source.getDocumentIDs(sourceFilters, sortType, sortAscending));
            } else {
                ids.addAll(source.getDocumentIDs(selection, sourceFilters, sortType, sortAscending));
            }

            // The used-documents lookup is skipped when there is nothing to remove from.
            if (selectUnused && !ids.isEmpty()) {
                ids.removeAll(queryBean.findUsedDocuments(searchSpace.getRepositoryId(), source.getID()));
            }

            // distinct keeps the first occurrence of each ID, so the sort order from the source
            // survives.
            ids = ids.stream().distinct().collect(Collectors.toList());
            result.setDocumentIDs(source.getID(), ids);

            // Context data is loaded for each context from the final ID list. The locked-models
            // variant also receives the initial-revisions flag.
            for (final MtbQueryContextType context : contexts) {
                if (inLockedModels) {
                    result.setDocumentSourceContextData(source, context,
                                                        queryBean.loadDocumentSourceContextLockedModels(
                                                                searchSpace.getWorkspaceId(),
                                                                source.getID(),
                                                                ids,
                                                                context.name(),
                                                                includeInitialModelRevisions));
                } else {
                    result.setDocumentSourceContextData(source, context, queryBean.loadDocumentSourceContext(
                            searchSpace.getWorkspaceId(),
                            source.getID(),
                            ids,
                            context.name()));
                }
            }
        }
    }

}
