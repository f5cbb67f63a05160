/*
 * Stores, validates and runs custom relations: TPP scripts kept in repository-scoped ListEntity
 * rows, with one ListLanguageEntity title per language. Create, update and delete change the
 * entity graph, write an audit log entry for each row and touch the repository's last-modified
 * time. Before use, each script is normalised by validate and compiled with TppInterpreter. Symbol
 * and model scripts go through SqlGenerator and run against the database through a DatabaseReader,
 * keeping only the highest revision per UUID. Document scripts go through DocumentSourceGenerator
 * and are evaluated against the workspace's document sources. The resulting ids are then expanded
 * into result DTOs with type, identifiers and titles in the requested language.
 */
package se.pelrabex.mt.backend.ejb.beans.relations;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.ejb.EJBException;
import jakarta.ejb.Stateless;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceContext;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.DocumentSource;
import se.pelrabex.mt.backend.dto.MtbTitleDto;
import se.pelrabex.mt.backend.dto.documents.MtbDocumentIdDto;
import se.pelrabex.mt.backend.dto.input.InputField;
import se.pelrabex.mt.backend.dto.relations.MtbCustomRelationDto;
import se.pelrabex.mt.backend.dto.relations.MtbCustomRelationResultDto;
import se.pelrabex.mt.backend.ejb.beans.LanguageBean;
import se.pelrabex.mt.backend.ejb.beans.LastModifiedUpdater;
import se.pelrabex.mt.backend.ejb.beans.LoggingBean;
import se.pelrabex.mt.backend.ejb.beans.ModelLookupBean;
import se.pelrabex.mt.backend.ejb.beans.ObjectLookupBean;
import se.pelrabex.mt.backend.ejb.beans.RepositoryBean;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.SqlBean;
import se.pelrabex.mt.backend.ejb.beans.documents.DocumentBean;
import se.pelrabex.mt.backend.ejb.beans.query.QueryBean;
import se.pelrabex.mt.backend.ejb.beans.relations.tppgenerator.DocumentSourceGenerator;
import se.pelrabex.mt.backend.ejb.beans.relations.tppgenerator.Node;
import se.pelrabex.mt.backend.utils.EjbExceptionUtils;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.ListEntity;
import se.pelrabex.mt.backend.web.db.entities.ListLanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.RepositoryEntity;
import se.pelrabex.mt.backend.web.db.entities.SnapshotEntity;
import se.pelrabex.mt.backend.web.utils.JPQLResultSet;
import se.pelrabex.mt.backend.web.utils.NativeQuery;
import se.pelrabex.mt.tools.text.StringUtil;
import se.pelrabex.tpp2.generators.sql.DatabaseReader;
import se.pelrabex.tpp2.generators.sql.SqlGenerator;
import se.pelrabex.tpp2.generators.sql.SqlScriptResult;
import se.pelrabex.tpp2.generators.sql.SqlScriptResult.PreparedStatementMarkers;
import se.pelrabex.tpp2.generators.sql.SqlScriptResult.ResultType;
import se.pelrabex.tpp2.interpreter.TppInterpreter;

/**
 * Stateless session bean, so it keeps no state between calls beyond its injected collaborators and
 * the container-managed persistence context.
 */
@Stateless
public class RelationBean {

    /**
     * The first three values mirror the generator's ResultType. UNCOMPILABLE is returned by
     * getResultType whenever interpretation yields no result or reports errors.
     */
    public static enum RelationResultType {
        MODEL, SYMBOL, DOCUMENT, UNCOMPILABLE
    };

    /**
     * Persistence context used for entity reads and writes and for the native queries that build
     * result DTOs.
     */
    @PersistenceContext(unitName = "mt-backend")
    private EntityManager em;

    /**
     * Runs the raw SQL for revision de-duplication and is handed to each DatabaseReader that
     * evaluates compiled scripts.
     */
    @Inject
    private SqlBean sqlBean;

    @Inject
    private ObjectLookupBean objectLookup;

    @Inject
    private ModelLookupBean modelLookup;

    @Inject
    private DocumentBean documentBean;

    @Inject
    private RepositoryBean repositoryBean;

    @Inject
    private QueryBean queryBean;

    @Inject
    private LoggingBean logBean;

    @Inject
    private LanguageBean languageBean;

    /**
     * Matches on both repository UUID and relation UUID, compared as strings, so a relation from
     * another repository is not found. Returns null instead of throwing when there is no match.
     */
    public ListEntity findRelation(UUID repoId, UUID relationId) {
        try {
            return em
                    .createQuery("select e from ListEntity e where e.repositoryEntity.uuid = :repoId and e.uuid = :relationId",
                            ListEntity.class)
                    .setParameter("repoId", repoId.toString())
                    .setParameter("relationId", relationId.toString())
                    .getSingleResult();
        } catch (NoResultException ex) {
            return null;
        }
    }

    /**
     * Looks up by relation UUID alone, with no repository scoping. Unlike the overload above, the
     * JPA getSingleResult call throws NoResultException when nothing matches.
     */
    public ListEntity findRelation(UUID relationUUID) {
        return em.createNamedQuery("QueryService.listByUuid", ListEntity.class)
                .setParameter("listUuid", relationUUID.toString())
                .getSingleResult();
    }

    /**
     * Builds the ListEntity from the DTO, hydrates titles through LanguageBean and creates one
     * ListLanguageEntity per language. It persists the parent and then each child, logs every row,
     * touches the repository and returns the DTO read back from the new entity.
     */
    public MtbCustomRelationDto createRelation(UUID repositoryUuid, MtbCustomRelationDto mtbCustomRelationDto) {

        ListEntity relationEntity = new ListEntity();

        // Resolves the repository first, so the relation gets its numeric repository id before
        // anything is persisted.
        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);
        relationEntity.setRepositoryID(repositoryEntity.getId());

        // Only fields the caller actually provided are copied, so absent InputFields leave the
        // entity defaults in place.
        mtbCustomRelationDto.getActionObject().ifProvided(relationEntity::setActionObject);
        mtbCustomRelationDto.getUiGenerated().ifProvided(relationEntity::setUiGenerated);

        List<String> columns = mtbCustomRelationDto.getColumns();
        if (columns != null && !columns.isEmpty()) {
            // Columns are stored as one string, each followed by a colon: ["name","owner"] becomes
            // "name:owner:". convertRelationEntityToDto splits it back and drops the blank pieces.
            String columnStr = String.join(":", columns) + ":";
            relationEntity.setColumns(columnStr);
        }

        // A null or blank script is not stored, so the entity's script stays unset.
        if (mtbCustomRelationDto.getScript() != null && !mtbCustomRelationDto.getScript().isBlank()) {
            relationEntity.setScript(mtbCustomRelationDto.getScript());
        }

        List<ListLanguageEntity> listLanguageEntities = new ArrayList<>();
        Map<UUID, MtbTitleDto> completedTitles = null;
        try {
            // EJBException from the language bean is unwrapped so its known cause reaches the
            // caller instead of the container wrapper.
            completedTitles = languageBean.hydrateTitles(repositoryUuid, mtbCustomRelationDto.getTitles());
        } catch (EJBException e) {
            EjbExceptionUtils.rethrowKnownCause(e);
        }
        
        // Every language key must resolve within this repository; one unknown UUID aborts the
        // whole create with BadRequestException before anything is persisted.
        completedTitles.forEach((langUuid, mtbTitleDto) -> {
            LanguageEntity languageEntity = languageBean.getLanguageByUuid(langUuid, repositoryUuid);
            if (languageEntity == null) {
                throw new BadRequestException("Language not found for UUID : " + langUuid);
            }

            ListLanguageEntity listLanguageEntity = new ListLanguageEntity();
            listLanguageEntity.setLanguageEntity(languageEntity);
            listLanguageEntity.setListEntity(relationEntity);
            
            // A missing title DTO or title field still creates the language row, just without a
            // title.
            if (mtbTitleDto != null && mtbTitleDto.getTitle() != null) {
                mtbTitleDto.getTitle().ifProvided(listLanguageEntity::setTitle);
            }
            listLanguageEntities.add(listLanguageEntity);
        });

        relationEntity.setLangs(listLanguageEntities);

        // The parent is persisted before its language rows, which reference it through
        // setListEntity.
        em.persist(relationEntity);
        listLanguageEntities.forEach(listLanguageEntity -> {
            em.persist(listLanguageEntity);
            logBean.logCreate(ListLanguageEntity.class.getSimpleName(), listLanguageEntity.getUuid());
        });

        logBean.logCreate(ListEntity.class.getSimpleName(), relationEntity.getUuid());

        // Marks the owning repository as changed so clients that watch its timestamp see the new
        // relation.
        LastModifiedUpdater.touchRepository(repositoryEntity, Instant.now());

        return convertRelationEntityToDto(relationEntity);
    }

    /**
     * Partial update: titles are merged per language, and action object, UI flag, columns and
     * script are changed only when supplied. An unknown relation raises IllegalArgumentException
     * here, not NotFoundException as in delete.
     */
    public void updateCustomRelation(UUID repositoryUuid, UUID relationUuid, MtbCustomRelationDto mtbCustomRelationDto) {

        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);

        ListEntity relationEntity = findRelation(repositoryUuid, relationUuid);
        if (relationEntity == null) {
            throw new IllegalArgumentException("Relation not found for UUID: " + relationUuid);
        }

        // Null or empty titles leave every existing language row untouched; languages are never
        // removed here.
        if (mtbCustomRelationDto.getTitles() != null && !mtbCustomRelationDto.getTitles().isEmpty()) {

            Map<UUID, MtbTitleDto> titleDtoMap = mtbCustomRelationDto.getTitles();

            List<ListLanguageEntity> existingLangEntities = relationEntity.getLangs();
            existingLangEntities.forEach(listLangEntity -> {
                UUID langUuid = UUID.fromString(listLangEntity.getLanguageEntity().getUuid());
                // An existing row whose language appears in the request gets the new title, if one
                // was provided, and is merged.
                if (titleDtoMap.containsKey(langUuid)) {
                    MtbTitleDto mtbTitleDto = titleDtoMap.get(langUuid);
                    mtbTitleDto.getTitle().ifProvided(listLangEntity::setTitle);
                    em.merge(listLangEntity);
                    // Removes the handled language from the caller's DTO map, so after this loop
                    // the map holds only languages that have no row yet. The DTO is therefore
                    // modified by this call.
                    titleDtoMap.remove(langUuid);
                }
            });

            // Each remaining language gets a new row, which is persisted and appended to the
            // relation's langs collection so the in-memory graph matches the database.
            titleDtoMap.keySet().forEach(langUuid -> {
                LanguageEntity languageEntity = languageBean.getLanguageByUuid(langUuid, repositoryUuid);
                if (languageEntity == null) {
                    throw new BadRequestException("Language not found for UUID : " + langUuid);
                }
                ListLanguageEntity listLanguageEntity = new ListLanguageEntity();
                listLanguageEntity.setLanguageEntity(languageEntity);
                listLanguageEntity.setListEntity(relationEntity);
                MtbTitleDto mtbTitleDto = titleDtoMap.get(langUuid);
                // A key mapped to a null title DTO is rejected, although the ListLanguageEntity
                // has already been built at this point.
                if (mtbTitleDto == null) {
                    throw new BadRequestException("Title data not found for language UUID : " + langUuid);
                }
                mtbTitleDto.getTitle().ifProvided(listLanguageEntity::setTitle);
                em.persist(listLanguageEntity);
                relationEntity.getLangs().add(listLanguageEntity);
                logBean.logCreate(ListLanguageEntity.class.getSimpleName(), listLanguageEntity.getUuid());
            });
        }

        mtbCustomRelationDto.getActionObject().ifProvided(relationEntity::setActionObject);
        mtbCustomRelationDto.getUiGenerated().ifProvided(relationEntity::setUiGenerated);

        List<String> columns = mtbCustomRelationDto.getColumns();
        // An empty column list leaves the stored columns unchanged; it does not clear them.
        if (columns != null && !columns.isEmpty()) {
            String columnStr = String.join(":", columns) + ":";
            relationEntity.setColumns(columnStr);
        }

        if (mtbCustomRelationDto.getScript() != null && !mtbCustomRelationDto.getScript().isBlank()) {
            relationEntity.setScript(mtbCustomRelationDto.getScript());
        }

        // One Instant is shared so the relation and its repository get identical last-modified
        // values.
        Instant now = Instant.now();
        relationEntity.setLastModified(now);
        LastModifiedUpdater.touchRepository(repositoryEntity, now);

        logBean.logUpdate(ListEntity.class.getSimpleName(), relationEntity.getUuid());
    }

    /**
     * Removes each language row, logging each one, and then the relation itself, and touches the
     * repository. An unknown relation in this repository raises NotFoundException.
     */
    public void deleteCustomRelation(UUID repositoryUuid, UUID relationUuid) {

        RepositoryEntity repositoryEntity = repositoryBean.validateAndGetRepository(repositoryUuid);

        ListEntity relationEntity = findRelation(repositoryUuid, relationUuid);
        if (relationEntity == null) {
            throw new NotFoundException("Relation not found for UUID: " + relationUuid);
        }

        List<ListLanguageEntity> listLanguageEntities = relationEntity.getLangs();
        listLanguageEntities.forEach(listLanguageEntity -> {
            em.remove(listLanguageEntity);
            logBean.logDelete(ListLanguageEntity.class.getSimpleName(), listLanguageEntity.getUuid());
        });

        em.remove(relationEntity);

        LastModifiedUpdater.touchRepository(repositoryEntity, Instant.now());

        logBean.logDelete(ListEntity.class.getSimpleName(), relationEntity.getUuid());
    }

    /**
     * Compiles the normalised script with SqlGenerator without touching the database; true only
     * when a result exists and the interpreter reports no errors.
     */
    public boolean isCompilable(String tpp) {
        tpp = validate(tpp);
        TppInterpreter interpreter = new TppInterpreter(tpp);
        SqlScriptResult result = interpreter.interpret(new SqlGenerator());
        return result != null && !interpreter.hasErrors();
    }

    /**
     * Compiles the script again and maps the generator's result type onto RelationResultType,
     * returning UNCOMPILABLE on any failure. Callers often call this several times per request,
     * and each call reinterprets the script.
     */
    public RelationResultType getResultType(String tpp) {
        tpp = validate(tpp);
        TppInterpreter interpreter = new TppInterpreter(tpp);
        SqlScriptResult result = interpreter.interpret(new SqlGenerator());
        if (result == null || interpreter.hasErrors()) {
            return RelationResultType.UNCOMPILABLE;
        }
        RelationResultType type =
                switch (result.getResultType()) {
                    case DOCUMENT -> RelationResultType.DOCUMENT;
                    case MODEL -> RelationResultType.MODEL;
                    case SYMBOL -> RelationResultType.SYMBOL;
                };
        return type;
    }

    /**
     * Public entry point that returns display DTOs. Document scripts take the source UUID directly
     * and return documents. Symbol and model scripts first translate the source UUID into a
     * database id within the search space.
     */
    public List<MtbCustomRelationResultDto> execute(
            SearchSpace searchSpace,
            String tpp,
            UUID sourceObjectId,
            LanguageEntity language) {

        tpp = validate(tpp);

        // Document scripts are evaluated by the UUID overload of execute, which yields document id
        // strings instead of numeric ids.
        if (getResultType(tpp) == RelationResultType.DOCUMENT) {
            List<String> dbIdResult = execute(searchSpace, tpp, String.class, sourceObjectId);
            return createDocumentResults(searchSpace, dbIdResult, language);
        }
        else {
            Long sourceDbId = objectLookup.uuidToId(searchSpace, sourceObjectId);

            // A source object unknown in this search space yields an empty list instead of an
            // error.
            if (sourceDbId == null) {
                // report no results for now
                return new ArrayList<MtbCustomRelationResultDto>();
            }

            List<Long> dbIdResult = execute(searchSpace, tpp, Long.class, sourceDbId);

            // An UNCOMPILABLE script reaches the inner execute first, which throws with the
            // interpreter's errors, so the final empty-list branch is only for types other than
            // SYMBOL and MODEL.
            if (getResultType(tpp) == RelationResultType.SYMBOL) {
                return createObjectResults(searchSpace, dbIdResult, language);
            }
            else if (getResultType(tpp) == RelationResultType.MODEL) {
                return createModelResults(searchSpace, dbIdResult, language);
            }
            else {
                return new ArrayList<MtbCustomRelationResultDto>();
            }
        }
    }

    /**
     * Execute the query as represented by a TPP script. The searchSpace and tpp arguments must not be null.
     */
    public List<?> executeForIDs(SearchSpace searchSpace, String tpp, UUID sourceId) {
        // A null sourceId is allowed: the null database id is passed on, and the inner execute
        // throws only if the script needs the action-object marker. A non-null UUID that cannot be
        // resolved gives an empty list.
        tpp = validate(tpp);

        if (getResultType(tpp) == RelationResultType.DOCUMENT) {
            return execute(searchSpace, tpp, String.class, sourceId);
        }
        else {
            Long sourceDbId = objectLookup.uuidToId(searchSpace, sourceId);

            if (sourceId != null && sourceDbId == null) {
                // report no results for now
                return new ArrayList<Object>();
            }

            return execute(searchSpace, tpp, Long.class, sourceDbId);
        }
    }

    /**
     * Evaluates a symbol or model script in one batch instead of once per source object. The map
     * keys come from evaluateAsBatch and each value is that key's result ids. Other result types
     * return an immutable empty map.
     */
    public <T> Map<Long, List<T>> executeBatched(SearchSpace searchSpace, String tpp) {

        Map<Long, List<T>> results = new HashMap<Long, List<T>>();

        // The repository is looked up again by UUID, and its default workspace is used, not the
        // search space's own workspace.
        RepositoryEntity repository = findRepository(searchSpace.getRepositoryUUID());
        SnapshotEntity workspace = repository.getDefaultWorkspace();

        tpp = validate(tpp);

        RelationResultType resultType = getResultType(tpp);
        if (resultType != RelationResultType.MODEL && resultType != RelationResultType.SYMBOL) {
            return Map.of();
        }

        TppInterpreter interpreter = new TppInterpreter(tpp);
        SqlScriptResult result = interpreter.interpret(new SqlGenerator());

        // Errors here throw a RuntimeException carrying the interpreter's error text, although
        // getResultType above has already filtered out uncompilable scripts.
        if (interpreter.hasErrors()) {
            String errors = interpreter.getErrorsAsString();
            throw new RuntimeException(errors);
        }

        // Binds repository and workspace ids as string markers for the batch SQL.
        result.prepareForBatch(
                Long.toString(repository.getId()),
                Long.toString(workspace.getId()));

        // Approved-version searches read locked revisions, passing the include-initial-versions
        // flag. Otherwise the optimized reader is used.
        DatabaseReader<Long> dbReader = searchSpace.isApprovedVersions() ?
                new LockedRevisionsDatabaseReader(sqlBean, searchSpace.isIncludeInitialVersions()) :
                new OptimizedDatabaseReader(sqlBean);
        Map<Long, Collection<Long>> evaluation = result.evaluateAsBatch(dbReader);

        evaluation.keySet().stream()
                .forEach(key -> {
                    // The raw HashSet removes duplicate ids but does not keep order. Unlike the
                    // single-source path, no highest-revision filtering happens here.
                    List<T> resultAsList = new ArrayList<>(new HashSet(evaluation.get(key)));
                    results.put(key, resultAsList);
                });

        return results;
    }

    /**
     * Loads the relation for the request DTO, resolves the display language with the repository
     * default as fallback, and fills in title, script, columns, compile status and result type.
     * The script is executed only when it compiles.
     */
    public MtbCustomRelationDto getCustomRelationDto(MtbCustomRelationDto dto, UUID repositoryUuid, UUID relationUuid) {
        ListEntity relation = findRelation(repositoryUuid, relationUuid);

        if (relation == null) {
            throw new NotFoundException(
                    "Relation : %s not found for repository : %s".formatted(relationUuid, repositoryUuid));
        }

        LanguageEntity language = relation.getRepositoryEntity().getLanguageOrDefault(dto.getLanguage());
        MtbCustomRelationDto cr = createRelationDto(relation, language);

        cr.setSourceObject(dto.getSourceObject());
        cr.setApprovedVersions(dto.isApprovedVersions());

        cr.setCompilable(isCompilable(relation.getScript()));
        cr.setResultType(getResultType(relation.getScript()).name());

        if (cr.isCompilable()) {
            // The search space is built from the relation's repository, the request's model
            // context and its approved-versions flag.
            SearchSpace searchSpace = SearchSpace.create(relation.getRepositoryEntity(), dto.getModelContext(), dto.isApprovedVersions(), false);
            cr.setResult(execute(searchSpace, relation.getScript(), dto.getSourceObject(), language));
        }

        return cr;
    }

    /**
     * Describes a relation in the repository's default language, with compile status and result
     * type only; no script execution and no source object.
     */
    public MtbCustomRelationDto createExistingRelationDto(ListEntity relation) {
        MtbCustomRelationDto cr = createRelationDto(relation, relation.getRepositoryEntity().getDefaultLanguage());
        cr.setCompilable(isCompilable(relation.getScript()));
        cr.setResultType(getResultType(relation.getScript()).name());

        return cr;
    }

    /**
     * Normalises rather than rejects: it strips characters that are invalid in XML and rewrites
     * legacy type names, and it always returns a script string.
     */
    private String validate(String tpp) {

        tpp = replaceOldTypeNames(StringUtil.stripInvalidXMLCharacters(tpp));

        return tpp;
    }

    /**
     * Runs a SQL-compiled script for one numeric source id. Marker values come from the source id
     * and the search space. The script is evaluated through the selected reader, and for symbol
     * and model scripts each UUID is reduced to its highest-revision database id.
     */
    @SuppressFBWarnings("SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING")
    private <T> List<T> execute(
            SearchSpace searchSpace,
            String tpp,
            Class<? extends T> expectedIdType,
            Long sourceId) {

        TppInterpreter interpreter = new TppInterpreter(tpp);
        SqlScriptResult result = interpreter.interpret(new SqlGenerator());

        // Here, unlike getResultType, a compile failure is an exception carrying the interpreter's
        // error text.
        if (result == null || interpreter.hasErrors()) {
            String errors = interpreter.getErrorsAsString();
            throw new RuntimeException(errors);
        }

        checkExpectedType(result.getResultType(), expectedIdType);

        Map<PreparedStatementMarkers, String> markerMap = new HashMap<>();

        // A script that refers to the action object cannot run without a source id, so a null id
        // is rejected before any SQL is prepared.
        boolean needsSource = result.getNeededMarkers().contains(PreparedStatementMarkers.ACTION_OBJECT_ID);
        if (needsSource && sourceId == null) {
            throw new IllegalArgumentException("No source id supplied.");
        }

        RepositoryEntity repo = searchSpace.getRepository();
        SnapshotEntity workspace = searchSpace.getWorkspace();

        // Only the three known markers receive values; a marker needed by the script but not
        // handled here stays out of the map.
        for (PreparedStatementMarkers marker : result.getNeededMarkers()) {
            if (marker == PreparedStatementMarkers.ACTION_OBJECT_ID) {
                markerMap.put(marker, Long.toString(sourceId));
            }
            else if (marker == PreparedStatementMarkers.SNAPSHOT_ID) {
                markerMap.put(marker, Long.toString(workspace.getId()));
            }
            else if (marker == PreparedStatementMarkers.REPOSITORY_ID) {
                markerMap.put(marker, Long.toString(repo.getId()));
            }
        }

        result.prepare(markerMap);

        DatabaseReader<Long> dbReader = searchSpace.isApprovedVersions() ?
                new LockedRevisionsDatabaseReader(sqlBean, searchSpace.isIncludeInitialVersions()) :
                new OptimizedDatabaseReader(sqlBean);

        Collection<Long> evaluation = result.evaluate(dbReader);

        List<Long> resultingIds;
        List<Long> allMatching = new ArrayList<>(evaluation);
        int splitStart = 0;
        // Ids are looked up in chunks of at most 1000 to keep each IN list bounded. With 2500 ids
        // the chunks are 0–999, 1000–1999 and 2000–2499. With no ids, batchSize is 0 and the loop
        // does not run.
        int maxBatchSize = 1000;
        int batchSize = Math.min(allMatching.size(), maxBatchSize);

        // Document results keep the evaluation order and duplicates; only symbol and model ids go
        // through revision filtering.
        if (getResultType(tpp) == RelationResultType.DOCUMENT) {
            resultingIds = allMatching;
        }
        else {
            List<Long> noDuplicates = new ArrayList<>();

            // Pairs a database id with its revision number so the newest row per UUID can be
            // chosen.
            class IdAndRevision {
                private final long id;
                private final long rev;

                public IdAndRevision(long id, long rev) {
                    this.id = id;
                    this.rev = rev;
                }
            };

            // keep only the highest revision per uuid
            Map<String, List<IdAndRevision>> revisionsByUuid = new HashMap<>();
            // Symbols are keyed by symbol.id. Any other type reaching this branch uses
            // model.model_id.
            String id = getResultType(tpp) == RelationResultType.SYMBOL ? "id" : "model_id";
            String table = getResultType(tpp) == RelationResultType.SYMBOL ? "symbol" : "model";
            String sqlBase = "SELECT " + id + ", uuid, rev FROM " + table + " WHERE " + id + " in ";

            while (splitStart < allMatching.size()) {
                List<Long> partitioned = allMatching.subList(splitStart, Math.min(splitStart + batchSize, allMatching.size()));
                // The IN list is built from numeric ids only and the query is restricted to this
                // repository, so ids from other repositories do not come back.
                String sql = sqlBase + partitioned.stream().map(aResultId -> Long.toString(aResultId))
                        .collect(Collectors.joining(", ", "(", ")"))
                        + " and fk_repository = " + repo.getId();
                List<List> rows = sqlBean.runSqlWithMultipleColumns(sql);
                for (List row : rows) {
                    // Row layout follows the select: column 0 is the id as Long, column 1 the UUID
                    // string, column 2 the revision as Integer, which widens to long.
                    revisionsByUuid.computeIfAbsent((String) row.get(1), uuid -> new ArrayList<>())
                            .add(new IdAndRevision((Long) row.get(0), (Integer) row.get(2)));
                }

                splitStart += batchSize;
            }

            // For each UUID only the highest revision survives. If UUID X matched id 10 at rev 1
            // and id 14 at rev 3, only 14 is kept. Output order follows HashMap iteration, not
            // evaluation order.
            for (Entry<String, List<IdAndRevision>> uuidRevisions : revisionsByUuid.entrySet()) {
                Optional<IdAndRevision> highest = uuidRevisions.getValue().stream().max(Comparator.comparingLong(revision -> revision.rev));
                highest.ifPresent(revision -> noDuplicates.add(revision.id));
            }

            resultingIds = noDuplicates;
        }

        // Unchecked cast. The public callers pass Long.class here, so the list elements are Long
        // ids.
        return (List<T>) resultingIds;
    }

    /**
     * Runs a document script. It compiles the script into a Node tree, loads the workspace's
     * document sources in the repository default language, and evaluates the tree with the source
     * UUID, the query bean and a callback that maps model UUIDs to database ids.
     */
    private <T> List<T> execute(SearchSpace searchSpace, String tpp, Class<? extends T> expectedIdType, UUID sourceId) {

        TppInterpreter interpreter = new TppInterpreter(tpp);
        Node result = interpreter.interpret(new DocumentSourceGenerator());
        if (result == null || interpreter.hasErrors()) {
            throw new RuntimeException(interpreter.getErrorsAsString());
        }

        RepositoryEntity repository = searchSpace.getRepository();
        SnapshotEntity workspace = searchSpace.getWorkspace();

        Collection<DocumentSource> documentSources = documentBean.getDocumentSources(
                repository.getId(), workspace.getId(), repository.getDefaultLanguage().getId());

        return (List<T>) result.evaluate(documentSources, sourceId, repository.getId(),
                queryBean,
                uuid -> modelLookup.modelUuidToId(searchSpace, UUID.fromString(uuid)));
    }

    /**
     * Accepts only Long as the expected id type. The result type is used only in the exception
     * message.
     */
    private void checkExpectedType(
            ResultType resultType,
            Class expectedType) {

        if (expectedType == Long.class) {
            return;
        }

        throw new IllegalArgumentException("Unexpected result type: " + resultType);
    }

    private String replaceOldTypeNames(String script) {

        // Map legacy type names to current ones and strip a leading s@ prefix.
        String result = script.replace("S@", "s@");
        result = result.replace("procedure", "process").replace("PROCEDURE", "PROCESS");
        result = result.replace("external_system", "s@APPLICATION").replace("EXTERNAL_SYSTEM", "s@APPLICATION");
        result = result.replace("performs", "r@raci_responsible");

        // Replacements run in order, on plain substrings. For example, "S@EXTERNAL_SYSTEM" becomes
        // "s@EXTERNAL_SYSTEM", then "s@s@APPLICATION", and finally loses its first s@ to give
        // "s@APPLICATION". Only one leading prefix is removed.
        return result.startsWith("s@") ? result.substring(2) : result;
    }

    /**
     * Returns null for an unknown repository UUID instead of throwing.
     */
    private RepositoryEntity findRepository(UUID repoId) {
        try {
            return em
                    .createQuery("select e from RepositoryEntity e where e.uuid = :repoId", RepositoryEntity.class)
                    .setParameter("repoId", repoId.toString())
                    .getSingleResult();
        } catch (NoResultException ex) {
            return null;
        }
    }

    /**
     * Turns symbol ids into DTOs. It narrows the ids to the model context when one is set, loads
     * identifiers and type, the owning model within that context, and titles in the given
     * language. Results follow the order of the incoming ids.
     */
    private List<MtbCustomRelationResultDto> createObjectResults(SearchSpace searchSpace, List<Long> ids, LanguageEntity language) {

        if (!ids.isEmpty() && searchSpace.isModelContext()) {
            ids = objectLookup.inModelContext(ids, searchSpace.getModelContextId());
        }

        Map<Long, MtbCustomRelationResultDto> resultMap = new HashMap<Long, MtbCustomRelationResultDto>();

        String sql = "select s.id, s.uuid, s.alt_id, s.discriminator, s.alt_symbol, s.short_id"
                + " from symbol s"
                + " where s.id in ?";
        // The list parameter supplies the values of the IN clause; each row maps to a DTO keyed by
        // symbol id.
        JPQLResultSet rs = new NativeQuery.Longs(em, sql).setListParam(1, ids).getResultSet();
        while (rs.nextRow()) {
            MtbCustomRelationResultDto dto = new MtbCustomRelationResultDto();
            long id = rs.nextLong();
            dto.setUuid(rs.nextString());
            // Column order matters: uuid, alt_id as web id, discriminator as type, alt_symbol as
            // variant and short_id as prefix.
            dto.setWebId(rs.nextString());
            dto.setType(rs.nextString());
            dto.setVariant(rs.nextString());
            dto.setPrefix(rs.nextString());
            resultMap.put(id, dto);
        }

        // The owning model is the one whose vertex marks itself as owner (do_owner = 1) within the
        // current model context.
        if (searchSpace.isModelContext()) {
            sql = "select v.fk_symbol, m.uuid"
                    + " from vertex v, model m, model_context_entry ce"
                    + " where v.fk_model = m.model_id and ce.fk_model = m.model_id"
                    + " and v.do_owner = 1 and ce.fk_context = ? and v.fk_symbol in ?";
            rs = new NativeQuery.Longs(em, sql).setParam(1, searchSpace.getModelContextId()).setListParam(2, ids).getResultSet();
            while (rs.nextRow()) {
                // The symbol id column is read before the lookup, so the cursor stays aligned even
                // when the id has no DTO.
                MtbCustomRelationResultDto dto = resultMap.get(rs.nextLong());
                if (dto != null) {
                    dto.setOwningModelUUID(rs.nextString());
                }
            }
        }

        // Symbols without a title row in this language keep null title and raw title.
        sql = "select ls.fk_symbol, ls.title, ls.raw_title"
                + " from language_symbol ls"
                + " where ls.fk_language = ? and ls.fk_symbol in ?";
        rs = new NativeQuery.Longs(em, sql)
                .setParam(1, language.getId())
                .setListParam(2, ids)
                .getResultSet();
        while (rs.nextRow()) {
            long symbolId = rs.nextLong();
            String title = rs.nextString();
            String rawTitle = rs.nextString();
            MtbCustomRelationResultDto dto = resultMap.get(symbolId);
            if (dto != null) {
                dto.setTitle(title);
                dto.setRawTitle(rawTitle);
            }
        }

        // Returns DTOs in the order of the incoming ids; ids with no symbol row are dropped.
        return ids.stream()
                .map(resultMap::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Same pattern as the symbol case for models: optional model-context narrowing, then
     * identifiers and type, then titles in the language. There is no owning-model or raw-title
     * step.
     */
    private List<MtbCustomRelationResultDto> createModelResults(SearchSpace searchSpace, List<Long> ids, LanguageEntity language) {

        if (!ids.isEmpty() && searchSpace.isModelContext()) {
            ids = modelLookup.inModelContext(ids, searchSpace.getModelContextId());
        }

        Map<Long, MtbCustomRelationResultDto> resultMap = new HashMap<Long, MtbCustomRelationResultDto>();

        String sql = "select m.model_id, m.uuid, m.alt_id, m.model_type, m.short_id"
                + " from model m"
                + " where m.model_id in ?";
        JPQLResultSet rs = new NativeQuery.Longs(em, sql).setListParam(1, ids).getResultSet();
        while (rs.nextRow()) {
            MtbCustomRelationResultDto dto = new MtbCustomRelationResultDto();
            long id = rs.nextLong();
            dto.setUuid(rs.nextString());
            dto.setWebId(rs.nextString());
            dto.setType(rs.nextString());
            // The fifth selected column, short_id, is stored as the prefix.
            dto.setPrefix(rs.nextString());
            resultMap.put(id, dto);
        }

        sql = "select lm.fk_model, lm.title"
                + " from language_model lm where lm.fk_language = ? and lm.fk_model in ?";
        rs = new NativeQuery.Longs(em, sql)
                .setParam(1, language.getId())
                .setListParam(2, ids)
                .getResultSet();
        while (rs.nextRow()) {
            long modelId = rs.nextLong();
            String title = rs.nextString();
            MtbCustomRelationResultDto dto = resultMap.get(modelId);
            if (dto != null) {
                dto.setTitle(title);
            }
        }

        return ids.stream()
                .map(resultMap::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Asks every document source in the workspace for the requested document UUIDs, using each
     * source's own metadata types and the given language. It builds one DTO per document found and
     * returns them in the requested order.
     */
    private List<MtbCustomRelationResultDto> createDocumentResults(
            SearchSpace searchSpace,
            List<String> documentUuids,
            LanguageEntity language) {

        RepositoryEntity repository = searchSpace.getRepository();
        SnapshotEntity workspace = searchSpace.getWorkspace();
        Collection<DocumentSource> documentSources = documentBean.getDocumentSources(
                repository.getId(), workspace.getId(), language.getId());

        Map<String, MtbCustomRelationResultDto> resultMap = new HashMap<String, MtbCustomRelationResultDto>();
        documentSources.stream()
                .flatMap(source -> source.getDocuments(documentUuids, source.getMetaDataTypes()).stream())
                .forEach(document -> {
                    MtbCustomRelationResultDto dto = new MtbCustomRelationResultDto();
                    dto.setDocumentId(new MtbDocumentIdDto(document.getGlobalID().getSource(), document.getGlobalID().getId()));
                    dto.setTitle(document.getTitle());
                    dto.setIcon(document.getIcon().toString());
                    // Keyed by the document's global id. If two sources return the same id, the
                    // later one overwrites the earlier.
                    resultMap.put(document.getGlobalID().getId(), dto);
                });

        // Requested UUIDs that no source returned are silently dropped.
        return documentUuids.stream()
                .map(resultMap::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Maps an entity back to the editing DTO. The column string is split on colons and blank
     * pieces are skipped, so "name:owner:" gives ["name","owner"]. Each language row becomes a
     * provided title, even when that title is null.
     */
    private MtbCustomRelationDto convertRelationEntityToDto(ListEntity relationEntity) {
        MtbCustomRelationDto dto = new MtbCustomRelationDto();
        dto.setUuid(UUID.fromString(relationEntity.getUuid()));
        dto.setScript(relationEntity.getScript());
        dto.setActionObject(InputField.ofNullable(relationEntity.getActionObject()));
        dto.setUiGenerated(InputField.ofNullable(relationEntity.isUiGenerated()));
        if (relationEntity.getColumns() != null && !relationEntity.getColumns().isBlank()) {
            String[] columns = relationEntity.getColumns().split(":");
            List<String> columnList = new ArrayList<>();
            for (String column: columns) {
                if (!column.isBlank()) {
                    columnList.add(column);
                }
            }
            dto.setColumns(columnList);
        }

        Map<UUID,MtbTitleDto> titleDtoMap = new HashMap<>();
        for (ListLanguageEntity listLanguageEntity : relationEntity.getLangs()) {
            UUID langUuid = UUID.fromString(listLanguageEntity.getLanguageEntity().getUuid());

            MtbTitleDto mtbTitleDto = new MtbTitleDto();
            mtbTitleDto.setTitle(InputField.provided(listLanguageEntity.getTitle()));
            titleDtoMap.put(langUuid, mtbTitleDto);
        }
        dto.setTitles(titleDtoMap);
        return dto;
    }

    /**
     * Builds the display DTO. The title is taken from any language row matching the given language
     * that has a non-null title, otherwise "N/A". Columns are split on colons; Java's split drops
     * trailing empty strings, so "a:b:" gives ["a","b"], but inner blanks such as "a::b" stay in
     * the list.
     */
    private MtbCustomRelationDto createRelationDto(ListEntity relation, LanguageEntity language) {
        MtbCustomRelationDto dto = new MtbCustomRelationDto();
        dto.setTitle(relation.getLangs().stream()
                .filter(l -> l.getLanguageEntity().equals(language)).map(ListLanguageEntity::getTitle)
                .filter(Objects::nonNull).findAny().orElse("N/A"));
        dto.setScript(relation.getScript());
        dto.setColumns(
                Optional.ofNullable(relation.getColumns()).map(s -> Arrays.stream(s.split(":")).toList())
                        .orElse(Collections.emptyList()));

        return dto;
    }
}
