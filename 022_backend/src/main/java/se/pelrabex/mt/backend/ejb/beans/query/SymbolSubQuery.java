/*
 * Runs one symbol query described by an XML query element and writes the resulting symbol ids,
 * plus per-context data, into a QueryResult. The package-private constructor reads every option
 * from the element and hands them by position to the private constructor, which stores them in
 * final fields. The private constructor lets the search space decide the effective locked and
 * initial-revision flags. executeQuery first picks exactly one selection source in a fixed
 * priority order and drops ids the caller may not read. It then makes at most one combined filter
 * call, optionally sorts, stores the ids, and loads context data for each requested context.
 */
package se.pelrabex.mt.backend.ejb.beans.query;

import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.w3c.dom.Element;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.mt.backend.dto.query.MtbQueryContextType;
import se.pelrabex.mt.backend.dto.query.MtbQueryType;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.SortColumn;
import se.pelrabex.mt.backend.ejb.beans.SqlBean;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeFilter;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeFilterType;
import se.pelrabex.mt.backend.ejb.beans.query.plugin.MTNamedQuery;
import se.pelrabex.mt.backend.ejb.beans.query.plugin.MTQueryProvider;
import se.pelrabex.mt.backend.ejb.beans.relations.RelationBean;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.ListEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;
import se.pelrabex.tpp2.generators.sql.SqlScriptResult;

/**
 * Every field is final and set once in the private constructor, so an instance describes one fixed
 * query and executeQuery only reads its fields.
 */
public class SymbolSubQuery extends SubQuery {

    private static final Logger LOG = Logger.getLogger(SymbolSubQuery.class.getName());

    private final QueryBean queryBean;
    private final AccessBean accessBean;
    private final SqlBean sqlBean;
    private final RelationBean relationBean;

    private final boolean selectAll;
    private final boolean selectUnused;
    private final List<Long> selectIdList;
    private final List<String> selectUUIDList;
    private final ListEntity selectList;
    private final MTNamedQuery namedQuery;
    private final List<ChartModelEntity> selectByModels;

    /**
     * Held as a set, so each context is loaded once even if it was listed twice; iteration order
     * is not defined.
     */
    private final Set<MtbQueryContextType> contexts;

    private final Instant withChangesSince;
    private final List<String> symbolTypes;
    private final boolean onlyLockedRevisions;
    private final boolean includeInitialRevisions;
    private final String titlePattern;
    private final LanguageEntity titleLanguage;
    private final SortColumn sortColumn;
    private final boolean ascending;
    private final LanguageEntity sortLanguage;
    private final Locale sortLocale;
    private final Boolean withMissingTranslations;
    private final Boolean withoutHomeModel;
    private final List<UserEntity> creators;
    private final List<UserEntity> owners;
    private final List<GroupEntity> groups;
    private final List<UserEntity> lastModifiedBy;
    private final Set<MTAttributeFilter> attributeFilters;
    private final boolean inLockedModels;
    private final boolean includeInitialModelRevisions;
    private final Collection<Document.DocumentID> documents;

    private final List<String> attributeDataTypeIDs;
    private final List<String> attributeTypeUUIDs;

    private final SearchSpace searchSpace;
    private final LanguageEntity language;
    private final Collection<MTQueryProvider> queryProviders;

    SymbolSubQuery(QueryBean queryBean, AccessBean accessBean, SqlBean sqlBean, RelationBean relationBean,
            SearchSpace searchSpace, LanguageEntity language,
            Collection<MTQueryProvider> queryProviders,
            Collection<MTAttributeFilterType> filterTypes,
            Collection<MtbQueryContextType> overrideContexts,
            Element queryElement) {
        // Arguments are passed by position, and many share a type (several booleans and string
        // lists), so swapping two of them compiles but silently changes the query. Missing
        // contexts become an empty list, so the private constructor always gets a non-null list
        // when no override is given.
        this(
                queryBean,
                accessBean,
                sqlBean,
                relationBean,
                searchSpace,
                language,
                queryProviders,
                filterTypes,
                overrideContexts,
                Optional.ofNullable(QueryXMLReader.readContexts(queryElement, "contexts")).orElse(List.of()),
                QueryXMLReader.readBoolean(queryElement, "select-all"),
                QueryXMLReader.readBoolean(queryElement, "select-unused"),
                QueryXMLReader.readLongList(queryElement, "select-id-list"),
                QueryXMLReader.readStringList(queryElement, "select-uuid-list"),
                QueryXMLReader.readMTList(searchSpace.getRepository(), queryElement, "select-list"),
                QueryXMLReader.readNamedQuery(queryElement, "select-named-query", queryProviders),
                QueryXMLReader.readModels(queryBean, searchSpace, queryElement),
                QueryXMLReader.readDate(queryElement, "with-changes-since"),
                QueryXMLReader.readStringList(queryElement, "symbol-types"),
                QueryXMLReader.readBoolean(queryElement, "only-locked-revisions"),
                QueryXMLReader.readBoolean(queryElement, "include-initial-revisions"),
                QueryXMLReader.readText(queryElement, "title-pattern"),
                QueryXMLReader.readLanguage(searchSpace.getRepository(), queryElement, "title-language"),
                QueryXMLReader.readSortColumn(queryElement, "sort-column"),
                QueryXMLReader.readBoolean(queryElement, "ascending"),
                QueryXMLReader.readLanguage(searchSpace.getRepository(), queryElement, "sort-language"),
                QueryXMLReader.readLocale(queryElement, "sort-locale"),
                QueryXMLReader.readBooleanObject(queryElement, "with-missing-translations"),
                QueryXMLReader.readBooleanObject(queryElement, "without-home-model"),
                QueryXMLReader.readUsers(searchSpace.getRepository(), queryElement, "creators"),
                QueryXMLReader.readUsers(searchSpace.getRepository(), queryElement, "owners"),
                QueryXMLReader.readGroups(queryBean, queryElement, "groups"),
                QueryXMLReader.readUsers(searchSpace.getRepository(), queryElement, "last-modified-by"),
                QueryXMLReader.readAttributeFilters(searchSpace.getWorkspace(), language, queryElement, filterTypes),
                QueryXMLReader.readStringList(queryElement, "attribute-data-type-ids"),
                QueryXMLReader.readStringList(queryElement, "attribute-type-uuids"),
                QueryXMLReader.readBoolean(queryElement, "in-locked-models"),
                QueryXMLReader.readBoolean(queryElement, "include-initial-model-revisions"),
                QueryXMLReader.readDocuments(queryElement, "documents"));
    }

    private SymbolSubQuery(QueryBean queryBean, AccessBean accessBean, SqlBean sqlBean, RelationBean relationBean,
            SearchSpace searchSpace, LanguageEntity language,
            Collection<MTQueryProvider> queryProviders,
            Collection<MTAttributeFilterType> filterTypes,
            Collection<MtbQueryContextType> overrideContexts,
            List<MtbQueryContextType> contexts,
            boolean selectAll,
            boolean selectUnused,
            List<Long> selectIdList,
            List<String> selectUUIDList,
            ListEntity selectList,
            MTNamedQuery namedQuery,
            List<ChartModelEntity> selectByModels,
            Instant withChangesSince,
            List<String> symbolTypes,
            boolean onlyLockedRevisions,
            boolean includeInitialRevisions,
            String titlePattern,
            LanguageEntity titleLanguage,
            SortColumn sortColumn,
            boolean ascending,
            LanguageEntity sortLanguage,
            Locale sortLocale,
            Boolean withMissingTranslations,
            Boolean withoutHomeModel,
            List<UserEntity> creators,
            List<UserEntity> owners,
            List<GroupEntity> groups,
            List<UserEntity> lastModifiedBy,
            Collection<MTAttributeFilter> attributeFilters,
            List<String> attributeDataTypeIDs,
            List<String> attributeTypeUUIDs,
            boolean inLockedModels,
            boolean includeInitialModelRevisions,
            Collection<Document.DocumentID> documents) {
        super(language);
        this.queryBean = queryBean;
        this.accessBean = accessBean;
        this.sqlBean = sqlBean;
        this.relationBean = relationBean;
        this.searchSpace = searchSpace;
        this.language = language;
        this.queryProviders = queryProviders;
        // A non-null override replaces the XML contexts entirely rather than adding to them; an
        // empty override therefore means no context data is loaded.
        this.contexts = new HashSet<>(Optional.ofNullable(overrideContexts).orElse(contexts));
        this.selectAll = selectAll;
        this.selectUnused = selectUnused;
        this.selectIdList = selectIdList;
        this.selectUUIDList = selectUUIDList;
        this.selectList = selectList;
        this.namedQuery = namedQuery;
        this.selectByModels = selectByModels;
        this.withChangesSince = withChangesSince;
        this.symbolTypes = symbolTypes;
        // The stored value is what the search space returns for the requested flag, not the raw
        // XML value; the same applies to the three flags that follow the same pattern.
        this.onlyLockedRevisions = searchSpace.isApprovedVersions(onlyLockedRevisions);
        this.includeInitialRevisions = searchSpace.isIncludeInitialVersions(includeInitialRevisions);
        this.titlePattern = titlePattern;
        this.titleLanguage = titleLanguage;
        this.sortColumn = sortColumn;
        this.ascending = ascending;
        this.sortLanguage = sortLanguage;
        this.sortLocale = sortLocale;
        this.withMissingTranslations = withMissingTranslations;
        this.withoutHomeModel = withoutHomeModel;
        this.creators = creators;
        this.owners = owners;
        this.groups = groups;
        this.lastModifiedBy = lastModifiedBy;
        // The filters are copied into a set, which requires a non-null collection here;
        // executeQuery relies on this field being non-null when it calls isEmpty.
        this.attributeFilters = new HashSet<>(attributeFilters);
        this.attributeDataTypeIDs = attributeDataTypeIDs;
        this.attributeTypeUUIDs = attributeTypeUUIDs;
        this.inLockedModels = searchSpace.isApprovedVersions(inLockedModels);
        this.includeInitialModelRevisions = searchSpace.isIncludeInitialVersions(includeInitialModelRevisions);
        this.documents = documents;
    }

    /**
     * inLockedModels counts as a selection on its own, and because it was already adjusted by the
     * search space, the search space alone can make this true.
     */
    @Override
    protected boolean hasSelection() {
        return selectAll || selectUnused || selectIdList != null || selectUUIDList != null || selectList != null
                || namedQuery != null || selectByModels != null || inLockedModels;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void executeQuery(QueryResult result) {
        // Set only when selectSymbols already applied symbolTypes, so the filter step does not
        // apply the same type restriction a second time.
        boolean typesFilteredInSelection = false;
        List<Long> symbols = new ArrayList<>();
        if (selectAll || selectUnused) {
            // selectUnused wins over inLockedModels. With selectAll and inLockedModels, the
            // locked-model query replaces the all-symbols query and the type flag stays false, so
            // symbolTypes is applied later in the filter step.
            if (inLockedModels && !selectUnused) {
                try {
                    symbols = queryBean.selectSymbolsInLockedModels(searchSpace.getWorkspaceId(), includeInitialModelRevisions);
                } catch (Exception ex) {
                    LOG.log(Level.WARNING, null, ex);
                    // A checked failure here aborts the whole query as an unchecked exception; the
                    // cause is logged first and kept in the exception.
                    throw new RuntimeException("Could not select symbols in locked models", ex);
                }
            } else {
                // When only selectUnused is set the flag stays false, so symbolTypes is still
                // passed to the filter step even though it was also given here.
                symbols = queryBean.selectSymbols(searchSpace, selectAll, selectUnused, symbolTypes);
                typesFilteredInSelection = selectAll;
            }
        } else if (selectIdList != null) {
            symbols = selectIdList;
        } else if (selectUUIDList != null) {
            // Passes a fresh copy of the UUID list, not the stored field itself.
            symbols = queryBean.selectSymbolsByUUID(searchSpace, new ArrayList<>(selectUUIDList));
        } else if (selectList != null) {
            // Only lists whose script yields symbol ids are accepted, and the check runs before
            // the script is executed.
            if (selectList.getResultType() != SqlScriptResult.ResultType.SYMBOL) {
                throw new IllegalArgumentException("The list has the wrong result type: " + selectList.getResultType()
                        .name());
            }
            // The ids come back untyped; this cast is why the method suppresses unchecked
            // warnings.
            symbols = (List<Long>) relationBean.executeForIDs(searchSpace, selectList.getScript(), null);
        } else if (namedQuery != null) {
            throw new RuntimeException("Not yet implemented");
        } else if (selectByModels != null) {
            // Reduces each model entity to its id before the lookup.
            symbols = queryBean.selectSymbolsByModelIDs(searchSpace, selectByModels.stream()
                    .map(ChartModelEntity::getId)
                    .collect(Collectors.toList()));
        } else if (inLockedModels) {
            // Reached only when no other selection source is set. If no branch matches at all,
            // symbols stays the empty list from above.
            symbols = queryBean.selectSymbolsInLockedModels(searchSpace.getWorkspaceId(), includeInitialModelRevisions);
        }
        // An empty selection is stored as-is and the method returns early, so no filtering,
        // sorting or context data is produced for it.
        if (symbols.isEmpty()) {
            result.setIDs(SymbolEntity.class, symbols);
            return;
        }

        // Filtering:
        accessBean.filterReadableSymbols(searchSpace.getRepositoryId(), symbols);
        // null means no type restriction in the filter call.
        List<String> typesForFilter = typesFilteredInSelection ? null : symbolTypes;
        // A single combined filter call is made only if at least one criterion is active. The
        // attribute id lists count as active only when non-empty, but the user and group lists
        // count as soon as they are non-null: creators set to an empty list still triggers the
        // call with an empty creatorIDs list.
        if (typesForFilter != null || onlyLockedRevisions || titlePattern != null || withChangesSince != null
                || withMissingTranslations != null || withoutHomeModel != null || creators != null || owners != null
                || groups != null || lastModifiedBy != null || !attributeFilters.isEmpty()
                || (attributeDataTypeIDs != null && !attributeDataTypeIDs.isEmpty())
                || (attributeTypeUUIDs != null && !attributeTypeUUIDs.isEmpty()) || documents != null) {
            // Each entity list becomes an id list here; a null list stays null, which tells
            // filterSymbols not to filter on that property.
            List<String> creatorIDs = null;
            if (creators != null) {
                creatorIDs = new ArrayList<>();
                for (UserEntity user : creators) {
                    creatorIDs.add(user.getUserId());
                }
            }
            List<String> ownerIDs = null;
            if (owners != null) {
                ownerIDs = new ArrayList<>();
                for (UserEntity user : owners) {
                    ownerIDs.add(user.getUserId());
                }
            }
            List<Long> groupIDs = null;
            if (groups != null) {
                groupIDs = new ArrayList<>();
                for (GroupEntity group : groups) {
                    groupIDs.add(group.getId());
                }
            }
            List<String> lastModifiedByIds = null;
            if (lastModifiedBy != null) {
                lastModifiedByIds = new ArrayList<>();
                for (UserEntity user : lastModifiedBy) {
                    lastModifiedByIds.add(user.getUserId());
                }
            }
            // Turns the attribute filter set into strings so it can be passed to filterSymbols
            // together with the other criteria.
            Collection<String> filterStrings = generateAttributeFilterStrings(attributeFilters);
            Collection<Map.Entry<String, String>> documentIds = null;
            // Each document id becomes a (source, id) pair; a null documents collection stays null
            // so no document filter is applied.
            if (documents != null) {
                documentIds = documents.stream()
                        .map(docId -> new AbstractMap.SimpleEntry<>(docId.getSource(), docId.getId()))
                        .collect(Collectors.toList());
            }
            // The filtered list replaces the selection. A null titleLanguage is passed as a null
            // id.
            symbols = queryBean.filterSymbols(searchSpace, symbols, typesForFilter, onlyLockedRevisions,
                    includeInitialRevisions, titlePattern, titleLanguage == null ? null : titleLanguage.getId(),
                    withChangesSince, withMissingTranslations, withoutHomeModel, creatorIDs, ownerIDs, groupIDs,
                    lastModifiedByIds, filterStrings, attributeDataTypeIDs, attributeTypeUUIDs, documentIds);
        }

        // Sorting:
        if (sortColumn != null && sortLanguage != null) {
            SortColumn dbColumn = SortColumn.valueOf(sortColumn.name());
            // Sorting needs both a column and a language; without either, the ids keep the order
            // produced by selection and filtering. sortLocale may be null.
            symbols = queryBean.sortSymbols(searchSpace, symbols, dbColumn, sortLanguage.getId(), sortLocale);
            // Descending order is the reversed ascending result, so ties also come out in reverse.
            // For example, ascending [a, b1, b2] becomes [b2, b1, a].
            if (!ascending) {
                Collections.reverse(symbols);
            }
        }

        // Stored after filtering and sorting, so the result and every context load below use the
        // same final id list.
        result.setIDs(SymbolEntity.class, symbols);

        // Set context data:
        for (MtbQueryContextType context : contexts) {
            // Context data is loaded once per context from the final id list; with several
            // contexts this makes several separate loads.
            result.setContextData(MtbQueryType.SYMBOL, context,
                    queryBean.loadSymbolContext(searchSpace, symbols, context.name()));
        }
    }

}
