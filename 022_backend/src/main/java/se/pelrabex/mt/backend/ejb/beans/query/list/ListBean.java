/*
 * Builds, runs and pages list queries over a repository snapshot, and turns their results into
 * transfer objects. Saved list definitions are plugin data rows stored under a fixed plugin id and
 * key, and fixed lists are checked before them. For a list, executeList resolves the language and
 * loads or builds a StoredQuery. It parses the query XML into a Query, executes it, picks a result
 * table by the query's single result type, and walks that table row by row to build rows of string
 * cells. executeQuery uses the same parse-and-execute path but returns only ids and context ids,
 * while findLists pages saved lists in memory, sorted by title in the default language.
 */
package se.pelrabex.mt.backend.ejb.beans.query.list;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.ejb.EJB;
import jakarta.ejb.Stateless;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.ws.rs.NotFoundException;

import java.io.StringReader;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.jpaqueryframework.ejb.ResourceListParameters;
import se.pelrabex.mt.backend.dto.MtbTitleDto;
import se.pelrabex.mt.backend.dto.documents.MtbDocumentIdDto;
import se.pelrabex.mt.backend.dto.query.MtbListDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultColumnDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultColumnHeaderDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultDto;
import se.pelrabex.mt.backend.dto.query.MtbListResultRowDto;
import se.pelrabex.mt.backend.dto.query.MtbQueryContextType;
import se.pelrabex.mt.backend.dto.query.MtbQueryResultDto;
import se.pelrabex.mt.backend.dto.query.MtbQueryType;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.ModelLookupBean;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.SqlBean;
import se.pelrabex.mt.backend.ejb.beans.documents.DocumentBean;
import se.pelrabex.mt.backend.ejb.beans.query.Query;
import se.pelrabex.mt.backend.ejb.beans.query.QueryBean;
import se.pelrabex.mt.backend.ejb.beans.query.QueryResult;
import se.pelrabex.mt.backend.ejb.beans.query.filter.MTAttributeFilterType;
import se.pelrabex.mt.backend.ejb.beans.query.filter.option.filter.ChecklistFilterType;
import se.pelrabex.mt.backend.ejb.beans.query.filter.option.filter.OptionFilterType;
import se.pelrabex.mt.backend.ejb.beans.query.filter.option.filter.SymbolFilterType;
import se.pelrabex.mt.backend.ejb.beans.query.filter.simple.filter.NumberFilterType;
import se.pelrabex.mt.backend.ejb.beans.query.filter.simple.filter.TextFilterType;
import se.pelrabex.mt.backend.ejb.beans.query.plugin.MTQueryProvider;
import se.pelrabex.mt.backend.ejb.beans.query.plugin.NamedQueryProvider;
import se.pelrabex.mt.backend.ejb.beans.relations.RelationBean;
import se.pelrabex.mt.backend.utils.NumberUtils;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocLinkEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.PluginDataEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SnapshotEntity;
import se.pelrabex.mt.backend.web.db.entities.UserEntity;
import se.pelrabex.mt.backend.web.db.entities.VertexEntity;
import se.pelrabex.web.java.rest.PageDto;

@Stateless
public class ListBean {

    /**
     * Plugin id and key under which saved lists are kept as plugin data. Both list loaders pass
     * these to the same named query, so changing either value hides every list saved earlier.
     */
    private static final String QUERY_DATA_PROVIDER_PLUGIN_ID = "93e42c60-8419-11e3-baa7-0800200c9a66";
    private static final String QUERY_DATA_PROVIDER_KEY = "query";

    public static enum ListResultType {

        MODEL, SYMBOL,

        DOCUMENT,

        ENTITY_PROPERTY,

        UNCOMPILABLE;
    }

    @Inject
    private Logger logger;

    @PersistenceContext(unitName = "mt-backend")
    private EntityManager em;

    @Inject
    private QueryBean queryBean;

    @Inject
    private AccessBean accessBean;

    @Inject
    private SqlBean sqlBean;

    /**
     * Supplies the document sources for a workspace and language, and is handed on to the document
     * and model tables.
     */
    @EJB
    DocumentBean documentBean;

    @Inject
    private RelationBean relationBean;

    @EJB
    private ModelLookupBean modelLookupBean;

    /**
     * Runs a list by id. A null language UUID means the repository default. The list is looked up
     * among fixed lists first, then saved ones. When nothing matches, the method logs a warning
     * and returns null rather than throwing.
     */
    public MtbListResultDto executeList(SearchSpace searchSpace, UUID listUUID, List<String> overrideColumns,
            UUID languageUUID, List<MtbQueryContextType> overrideResultContext, UUID filterOnModel) {
        RepositoryEntity repository = searchSpace.getRepository();
        LanguageEntity language = getLanguage(repository, languageUUID);
        StoredQuery storedQuery = findList(repository, listUUID);
        if (storedQuery == null) {
            logger.warning("Could not find stored query with uuid=" + listUUID + " in repo id=" + repository.getId());
            return null;
        }
        // Only null keeps the saved column filter. Any list, even an empty one, replaces it,
        // joined with ':', so ["a","b"] becomes "a:b" and [] becomes "".
        if (overrideColumns != null) {
            storedQuery.setColumnIdFilter(String.join(":", overrideColumns));
        }
        return executeList(searchSpace, storedQuery, language, overrideResultContext, filterOnModel);
    }

    /**
     * Runs an ad-hoc list by wrapping the XML in a throwaway StoredQuery with a random UUID and a
     * placeholder title in the chosen language. columns must not be null, because String.join
     * throws NullPointerException on a null collection.
     */
    public MtbListResultDto executeList(SearchSpace searchSpace, String queryXml, List<String> columns,
            UUID languageUUID, List<MtbQueryContextType> overrideResultContext, UUID filterOnModel) {
        LanguageEntity language = getLanguage(searchSpace.getRepository(), languageUUID);
        StoredQuery storedQuery = new StoredQuery();
        storedQuery.setUuid(UUID.randomUUID());
        storedQuery.setTitle(language.getUuid(), "Unnamed list");
        storedQuery.setQueryXML(queryXml);
        storedQuery.setColumnIdFilter(String.join(":", columns));
        return executeList(searchSpace, storedQuery, language, overrideResultContext, filterOnModel);
    }

    /**
     * Executes a query and returns ids only. Document results come back as source/id pairs with an
     * empty context map. Any other type returns the ids of the query's single result type, each
     * mapped to its context ids.
     */
    public MtbQueryResultDto executeQuery(SearchSpace searchSpace, UUID languageUUID, String queryXML, Collection<MtbQueryContextType> overrideResultContext) {
		LanguageEntity language = getLanguage(searchSpace.getRepository(), languageUUID);
		SnapshotEntity workspace = searchSpace.getWorkspace();
		Collection<DocumentSource> documentSources = documentBean.getDocumentSources(workspace.getRepositoryID(),
				workspace.getId(), language.getId());
		try {
			Query query = createQuery(searchSpace, queryXML, language, documentSources, overrideResultContext);
			QueryResult result = query.execute();
			if (query.getSingleResultType() == MtbQueryType.DOCUMENT) {
				List<Document.DocumentID> documentIDs = result.getIDs(MtbQueryType.DOCUMENT);
				List<MtbDocumentIdDto> idDtos = documentIDs.stream()
						.map(id -> new MtbDocumentIdDto(id.getSource(), id.getId()))
						.toList();
				return MtbQueryResultDto.documentIds(idDtos, new HashMap<>());
			}
			List<Long> ids = result.getIDs(query.getSingleResultType());
			Map<Long, List<Long>> contexts = new HashMap<>();
			// Only one context type is used, chosen by findAny among those with available
			// contexts, even when several qualify. Ids whose context list is null or empty are
			// left out of the map, so the map can be smaller than ids.
			Arrays.stream(MtbQueryContextType.values())
					.filter(context -> !result
							.getAvailableContexts(query.getSingleResultType(), context)
							.isEmpty())
					.findAny()
					.ifPresent(resultContext -> ids.forEach(id -> {
						List<Long> context = result.getResultContexts(query.getSingleResultType(), resultContext, id);
						if (context != null && !context.isEmpty()) {
							contexts.put(id, context);
						}
					}));
			return MtbQueryResultDto.longIds(ids, contexts);
		} catch (Exception ex) {
			throw new RuntimeException("Failed to create query: " + queryXML, ex);
		}
	}

    /**
     * Shared list execution. The steps run in order: model filter, document sources, query
     * creation and execution, then table building. The table needs the executed result, the
     * sources and the filter model.
     */
    private MtbListResultDto executeList(SearchSpace searchSpace, StoredQuery storedQuery, LanguageEntity language,
            Collection<MtbQueryContextType> overrideContext, UUID filterOnModelUUID) {
        String queryXML = storedQuery.getQueryXML();
        if (queryXML == null) {
            throw new RuntimeException("stored query has null queryXML, listUUID=" + storedQuery.getUUID());
        }

        // A null UUID, or one that the lookup bean cannot map to an id, gives a null filter,
        // meaning no model filtering.
        ChartModelEntity filterModel = getModelFilter(searchSpace, filterOnModelUUID);

        SnapshotEntity workspace = searchSpace.getWorkspace();
        Collection<DocumentSource> documentSources = documentBean.getDocumentSources(workspace.getRepositoryID(),
                workspace.getId(), language.getId());

        Query query = createQuery(searchSpace, queryXML, language, documentSources, overrideContext);
        MtbQueryType resultType = query.getSingleResultType();
        QueryResult queryResult = query.execute();

        MtbListResultDto result = new MtbListResultDto();
        result.setTitle(storedQuery.getTitle(language.getUuid()));
        result.setResultType(resultType);

        List<MtbListResultRowDto> rows = new ArrayList<>();
        // The filter model affects only symbol and document tables. Model and entity property
        // tables ignore it.
        ListResultTable<?> table = createTable(searchSpace, queryResult, resultType, language, documentSources,
                storedQuery.getColumnFilter(), filterModel);

        // Headers are built in getColumnIDs order, and each row's cells below use the same order,
        // so header i always describes cell i of every row.
        List<String> columnIDs = table.getColumnIDs();
        result.setColumns(columnIDs.stream().map(
                (String columnId) -> new MtbListResultColumnHeaderDto(table.getColumnTitles().get(columnId), ","))
                .toList());

        // Cursor protocol: nextRow must be called after hasMoreRows and before any row getter,
        // otherwise the getters read no current row.
        while (table.hasMoreRows()) {
            table.nextRow();

            MtbListResultRowDto row = new MtbListResultRowDto();

            // Each table kind exposes its row identity differently. Documents are identified by a
            // source plus id pair, the others by a UUID plus a web id. Any other table class is
            // rejected.
            if (table instanceof DocumentSourceListResultTable) {
                DocumentSourceListResultTable docTable = (DocumentSourceListResultTable) table;
                Document.DocumentID docId = docTable.getRowId();
                row.setDocumentId(new MtbDocumentIdDto(docId.getSource(), docId.getId()));
            } else if (table instanceof ModelListResultTable) {
                ModelListResultTable modelTable = (ModelListResultTable) table;
                row.setUuid(modelTable.getRowId());
                row.setWebId(modelTable.getRowWebId());
            } else if (table instanceof SymbolListResultTable) {
                SymbolListResultTable symbolTable = (SymbolListResultTable) table;
                row.setUuid(symbolTable.getRowId());
                row.setWebId(symbolTable.getRowWebId());
            } else if (table instanceof EntityPropertyListResultTable) {
                EntityPropertyListResultTable entityPropertyTable = (EntityPropertyListResultTable) table;
                row.setUuid(entityPropertyTable.getRowId());
                row.setWebId(entityPropertyTable.getRowWebId());
            } else {
                throw new IllegalStateException("Unexpected table type: " + table.getClass().getSimpleName());
            }

            // Prefix, icon and contexts are read the same way for every table kind.
            row.setPrefix(table.getRowPrefix());
            row.setIcon(table.getRowIcon());
            row.setContexts(table.getRowContexts());

            List<MtbListResultColumnDto> columns = new ArrayList<>();
            for (String columnId : columnIDs) {
                // Each cell combines the table's values and linked documents for that column of
                // the current row.
                List<Object> values = table.getCellValue(columnId);
                List<MtbDocumentIdDto> documents = table.getDocuments(columnId);
                columns.add(createCellFromValues(values, documents));
            }

            row.setColumns(columns);
            rows.add(row);
        }

        result.setRows(rows);
        return result;
    }

    /**
     * Resolves the optional model to filter on. It returns null when the UUID is null or the
     * lookup finds no id, and otherwise loads the model by primary key.
     */
    private ChartModelEntity getModelFilter(SearchSpace searchSpace, UUID modelUUID) {
        if (modelUUID == null) {
            return null;
        }
        Long modelId = modelLookupBean.modelUuidToId(searchSpace, modelUUID);
        return modelId != null ? em.find(ChartModelEntity.class, modelId) : null;
    }

    /**
     * Matches on the UUID's string form. A missing row returns null instead of propagating
     * NoResultException, and callers decide which exception to raise.
     */
    private RepositoryEntity getRepository(UUID repoId) {
        try {
            return em.createQuery("select e from RepositoryEntity e where e.uuid = :repoId", RepositoryEntity.class)
                    .setParameter("repoId", repoId.toString()).getSingleResult();
        } catch (NoResultException ex) {
            return null;
        }
    }

    /**
     * A null UUID gives the repository's default language. Otherwise the match is case-insensitive
     * on the UUID string, and no match logs and throws with the available UUIDs comma-joined, e.g.
     * "choices are: u1,u2".
     */
    private LanguageEntity getLanguage(RepositoryEntity repository, UUID languageUUID) {
        if (languageUUID == null) {
            return repository.getDefaultLanguage();
        }
        Collection<LanguageEntity> languages = repository.getLanguages();
        LanguageEntity entity = languages.stream()
                .filter(lang -> lang.getUuid().equalsIgnoreCase(languageUUID.toString()))
                .findAny()
                .orElse(null);
        if (entity == null) {
            String existing = languages.stream().map(LanguageEntity::getUuid).collect(Collectors.joining(","));
            logger.warning("No language found for uuid='" + languageUUID + "', choices are: " + existing);
            throw new RuntimeException("No language found for uuid='" + languageUUID + "', choices are: " + existing);
        }
        return entity;
    }

    /**
     * Parses the query XML and builds a Query over it. The same five attribute filter types are
     * created fresh on every call and passed in. Any parse or construction failure comes back as a
     * RuntimeException carrying the XML.
     */
    public Query createQuery(SearchSpace searchSpace, String queryXML, LanguageEntity language,
            Collection<DocumentSource> documentSources,
            Collection<MtbQueryContextType> overrideContext) {
        Collection<MTAttributeFilterType> attributeFilters = List.of(new ChecklistFilterType(), new SymbolFilterType(),
                new OptionFilterType(), new NumberFilterType(), new TextFilterType());
        try {
            // Query XML never needs a DTD; refusing one blocks external entity resolution
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            org.w3c.dom.Document doc = factory
                    .newDocumentBuilder()
                    .parse(new InputSource(new StringReader(queryXML)));
            // The root element of the parsed document is what the Query reads. Query providers are
            // built per call for the search space's repository.
            return new Query(queryBean, this, accessBean, sqlBean, relationBean, searchSpace, attributeFilters,
                    documentSources, getQueryProviders(searchSpace.getRepository()), language, overrideContext,
                    doc.getDocumentElement());
        } catch (Exception ex) {
            throw new RuntimeException("Failed to create query: " + queryXML, ex);
        }
    }

    /**
     * Returns a single provider, created anew on each call and bound to this bean and the given
     * repository.
     */
    public Collection<MTQueryProvider> getQueryProviders(RepositoryEntity repository) {
        return List.of(new NamedQueryProvider(this, repository));
    }

    /**
     * Paged listing for a repository id. An unknown repository raises NotFoundException. startAt
     * and maxResults are parsed through NumberUtils with defaults 0 and 10.
     */
    public PageDto<MtbListDto> findLists(UUID repoUUID, ResourceListParameters listParameters) {
        RepositoryEntity repository = getRepository(repoUUID);
        if (repository == null) {
            throw new NotFoundException("No repository found with id=" + repoUUID);
        }
        int startAt = NumberUtils.parseNonNegativeInt(listParameters.getStartAt(), 0, "startAt");
        int maxResults = NumberUtils.parseMaxResults(listParameters.getMaxResults(), 10);
        return findPaginatedLists(repository, startAt, maxResults);
    }

    /**
     * Loads every saved list of the repository from plugin data, each read with the repository's
     * default language, and sorts them by their title in that language.
     */
    public List<StoredQuery> findLists(RepositoryEntity repo) {
        List<PluginDataEntity> pluginDataEntities = em.createNamedQuery("PluginDataService.listEntitiesByRepositoryAndKey")
                .setParameter("pluginUUID", QUERY_DATA_PROVIDER_PLUGIN_ID)
                .setParameter("key", QUERY_DATA_PROVIDER_KEY)
                .setParameter("repositoryID", repo.getId())
                .getResultList();
        return pluginDataEntities.stream()
                .map(data -> StoredQuery.loadFromPluginData(data, repo.getDefaultLanguage()))
                .sorted(
                        Comparator.comparing(list -> list.getTitle(repo.getDefaultLanguage().getUuid().toString())))
                .toList();
    }

    /**
     * Unlike the paged lookup, an unknown repository here raises a plain RuntimeException, not
     * NotFoundException.
     */
    public StoredQuery findList(UUID repoUUID, UUID listUUID) {
        RepositoryEntity repository = getRepository(repoUUID);
        if (repository == null) {
            throw new RuntimeException("No repository found with id=" + repoUUID);
        }
        return findList(repository, listUUID);
    }

    /**
     * Fixed lists take precedence, so a saved list sharing a fixed list's UUID is never returned.
     * Otherwise all saved lists are reloaded and scanned on each call, and null means no match.
     */
    public StoredQuery findList(RepositoryEntity repo, UUID listUUID) {
        StoredQuery fixedList = FixedLists.getList(listUUID,
                UUID.fromString(repo.getDefaultLanguage().getUuid()));
        if (fixedList != null) {
            return fixedList;
        }
        return findLists(repo).stream()
                .filter(list -> listUUID.equals(list.getUUID()))
                .findAny()
                .orElse(null);
    }

    /**
     * Builds the fixed queries. Here that is only one: every model, sorted by title ascending. The
     * annotation silences the SpotBugs warning about newlines in a format string, which comes from
     * the text block passed to formatted.
     */
    @SuppressFBWarnings("VA_FORMAT_STRING_USES_NEWLINE")
    public List<StoredQuery> createCommonFixedQueries(RepositoryEntity repository) {
        List<StoredQuery> result = new ArrayList<>();
        StoredQuery models = new StoredQuery();
        // Uses the local helper, which falls back to some language when none is flagged default,
        // instead of repository.getDefaultLanguage().
        LanguageEntity defaultLanguage = getDefaultLanguage(repository);
        // Placeholders are filled in order: language UUID, language tag, then tag again. For UUID
        // U and locale sv-SE this gives <sort-language>U|sv-SE</sort-language> and
        // <sort-locale>sv-SE</sort-locale>.
        models.setQueryXML("""
                <?xml version="1.0" encoding="UTF-8"?>
                <query>
                    <sub-query query-type="se.pelrabex.mt.store.MTModelQueryImpl" result-type="se.pelrabex.extensions.store.MTModel">
                        <contexts/>
                        <select-all>true</select-all>
                        <select-favorites>false</select-favorites>
                        <select-subset>false</select-subset>
                        <owning-subset>false</owning-subset>
                        <only-locked-revisions>false</only-locked-revisions>
                        <include-initial-revisions>false</include-initial-revisions>
                        <sort-column>TITLE</sort-column>
                        <ascending>true</ascending>
                        <sort-language>%s|%s</sort-language>
                        <sort-locale>%s</sort-locale>
                    </sub-query>
                </query>""".formatted(defaultLanguage.getUuid(), defaultLanguage.getLocale().toLanguageTag(),
                defaultLanguage.getLocale().toLanguageTag()));
        // A constant UUID, so callers can address this list by the same id on every call.
        models.setUuid(UUID.fromString("915ff87d-cc37-4776-a7f1-516b58e966b6"));
        result.add(models);
        return result;
    }

    /**
     * Formats as first name, space, last name, " - ", then the ISO local date-time of the instant
     * in the server's default zone.
     */
    public static String getUserDateString(UserEntity user, Instant date) {
        return user.getFirstName() + " " + user.getLastName()
                + " - "
                + dateToIsoString(date);
    }

    /**
     * Wraps one value in an immutable list. null gives an empty list, so a cell shows no value
     * instead of the text "null".
     */
    public static List<Object> noNullList(Object value) {
        return value != null ? List.of(value) : List.of();
    }

    /**
     * Returns the language flagged as default. If none is flagged, it returns the last language
     * the iteration visits, so [A, B] with no default gives B. A repository with no languages
     * throws.
     */
    private LanguageEntity getDefaultLanguage(RepositoryEntity repo) {
        LanguageEntity anyLanguage = null;
        for (LanguageEntity language : repo.getLanguages()) {
            anyLanguage = language;
            if (language.isDefaultLanguage()) {
                return language;
            }
        }
        if (anyLanguage == null) {
            throw new RuntimeException("No language in repository");
        }
        return anyLanguage;
    }

    /**
     * Picks the table implementation from the query's single result type. The ids or document ids
     * come from the executed result, and a type without a table throws.
     */
    private ListResultTable createTable(SearchSpace searchSpace, QueryResult queryResult, MtbQueryType resultType,
            LanguageEntity language, Collection<DocumentSource> documentSources,
            Function<String, Optional<Integer>> columnFilter,
            ChartModelEntity filterOnModel) {
        if (resultType == MtbQueryType.MODEL) {
            List<Long> modelIDs = queryResult.getIDs(resultType);
            return new ModelListResultTable(searchSpace, modelIDs, language, em, documentBean, relationBean,
                    columnFilter);
        }
        if (resultType == MtbQueryType.SYMBOL) {
            List<Long> symbolIDs = queryResult.getIDs(resultType);
            // With a filter model, only symbols drawn in that model's vertices are kept.
            if (filterOnModel != null) {
                symbolIDs = filterOnModelSymbols(symbolIDs, filterOnModel);
            }
            return new SymbolListResultTable(searchSpace, symbolIDs, language, em, queryResult, documentBean,
                    relationBean, columnFilter);
        }
        if (resultType == MtbQueryType.ENTITY_PROPERTY) {
            List<Long> propertyIDs = queryResult.getIDs(resultType);
            return new EntityPropertyListResultTable(propertyIDs, language, em, queryResult, columnFilter);
        }
        if (resultType == MtbQueryType.DOCUMENT) {
            // Document results are keyed by source id, each with that source's document ids.
            Map<String, List<String>> documentIDs = queryResult.getDocumentIDs();
            if (filterOnModel != null) {
                documentIDs = filterOnModelDocs(documentIDs, filterOnModel);
            }
            return new DocumentSourceListResultTable(documentIDs, documentSources, documentBean, queryResult, em,
                    language, columnFilter);
        }
        throw new RuntimeException("No QueryResultTable implemented for " + resultType);
    }

    /**
     * Collects the symbol ids of the model's vertices into a set and keeps the matching input ids
     * in their original order, duplicates included: [5,3,5] with model symbols {5} gives [5,5].
     */
    private List<Long> filterOnModelSymbols(List<Long> list, ChartModelEntity model) {
        Set<Long> usedSymbolIDs = model
                .getVertexEntities()
                .stream()
                .map(VertexEntity::getSymbolID)
                .collect(Collectors.toSet());
        return list.stream()
                .filter(usedSymbolIDs::contains)
                .toList();
    }

    /**
     * Allowed documents are the model's own external links plus the links of every symbol placed
     * in it, grouped by source id. Only existing ids that are also allowed survive, and sources
     * left empty are dropped: {s1:[a,b], s2:[c]} with allowed {s1:[b]} gives {s1:[b]}.
     */
    private Map<String, List<String>> filterOnModelDocs(Map<String, List<String>> existingDocs,
            ChartModelEntity model) {
        Stream<ExternalDocLinkEntity> allowedDocs = Stream.concat(
                model.getExternalDocLinks().stream(),
                model.getVertexEntities()
                        .stream()
                        .map(VertexEntity::getSymbolEntity)
                        .flatMap(s -> s.getExternalDocLinks().stream()));
        Map<String, List<String>> allowedDocIDs = allowedDocs
                .collect(
                        Collectors.groupingBy(ExternalDocLinkEntity::getSourceId,
                                Collectors.mapping(ExternalDocLinkEntity::getDocId, Collectors.toList())));
        Map<String, List<String>> filteredDocIDs = new HashMap<>();
        existingDocs.forEach((sourceId, docIds) -> {
            if (allowedDocIDs.containsKey(sourceId)) {
                List<String> allowedDocIdsForSource = allowedDocIDs.get(sourceId);
                List<String> filteredDocIds = docIds
                        .stream()
                        .filter(allowedDocIdsForSource::contains)
                        .collect(Collectors.toList());
                if (!filteredDocIds.isEmpty()) {
                    filteredDocIDs.put(sourceId, filteredDocIds);
                }
            }
        });
        return filteredDocIDs;
    }

    /**
     * Every value goes through String.valueOf, so a null element becomes "null" while a null list
     * gives an empty cell. Documents are set only when non-null.
     */
    private MtbListResultColumnDto createCellFromValues(List<Object> values, List<MtbDocumentIdDto> documents) {
        Stream<Object> stream = values != null ? values.stream() : Stream.empty();
        MtbListResultColumnDto dto = new MtbListResultColumnDto(stream
                .map(String::valueOf)
                .toList());
        if (documents != null) {
            dto.setDocuments(documents);
        }
        return dto;
    }

    /**
     * The zone is dropped: the instant is shifted to the JVM's default zone and formatted as a
     * local date-time, so the text depends on the server's zone setting.
     */
    private static String dateToIsoString(Instant date) {
        LocalDateTime localDateTime = date.atZone(ZoneId.systemDefault()).toLocalDateTime();
        return localDateTime.format(DateTimeFormatter.ISO_DATE_TIME);
    }

    /**
     * Columns are split on ':', the same separator used when columns are overridden. An empty
     * filter gives one empty-string column, because "".split(":") returns [""]. Titles are copied
     * per language key.
     */
    private MtbListDto createListDto(StoredQuery list) {
        MtbListDto dto = new MtbListDto();
        dto.setUuid(list.getUUID());
        dto.setQueryXml(list.getQueryXML());
        dto.setColumns(Arrays.asList(list.getColumnIdFilter().split(":")));
        Map<String, MtbTitleDto> titles = new HashMap<>();
        list.getTitles().forEach((lang, title) -> titles.put(lang, new MtbTitleDto(title)));
        dto.setTitles(titles);
        dto.setResultType(list.getResultType());
        return dto;
    }

    /**
     * Loads and sorts every saved list, then pages in memory. endIndex is computed in long so
     * startAt plus a large maxResults cannot overflow. With total 25, startAt 20 and maxResults
     * 10, items 20 to 24 are returned. With startAt 30, the page is empty but total is still 25.
     */
    private PageDto<MtbListDto> findPaginatedLists(RepositoryEntity repo, int startAt, int maxResults) {
        List<PluginDataEntity> pluginDataEntities = em.createNamedQuery(
                "PluginDataService.listEntitiesByRepositoryAndKey", PluginDataEntity.class)
                .setParameter("pluginUUID", QUERY_DATA_PROVIDER_PLUGIN_ID)
                .setParameter("key", QUERY_DATA_PROVIDER_KEY)
                .setParameter("repositoryID", repo.getId())
                .getResultList();

        // Same ordering as findLists: by title in the repository's default language.
        List<StoredQuery> storedQueries = pluginDataEntities.stream()
                .map(data -> StoredQuery.loadFromPluginData(data, repo.getDefaultLanguage()))
                .sorted(Comparator.comparing(list -> list.getTitle(repo.getDefaultLanguage().getUuid())))
                .toList();

        List<MtbListDto> result = storedQueries.stream().map(this::createListDto).toList();
        int total = result.size();

        int endIndex = (int) Math.min(startAt + (long) maxResults, total);
        // subList returns a view of the sorted DTO list, not a copy.
        List<MtbListDto> paginatedData = startAt >= total ? List.of() : result.subList(startAt, endIndex);

        PageDto<MtbListDto> listPageDto = new PageDto<>();
        listPageDto.setData(paginatedData);
        listPageDto.setTotal(total);
        listPageDto.setMaxResults(maxResults);
        listPageDto.setStartAt(startAt);

        return listPageDto;
    }

}
