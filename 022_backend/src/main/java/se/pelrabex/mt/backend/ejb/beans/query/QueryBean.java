/*
 * Answers select, filter and sort requests for models, symbols, documents and the repository's
 * other object kinds, mostly as lists of database IDs. Select methods build a starting list from
 * named JPQL queries, native SQL or QuerySupportBean. Filter methods copy that list, cut it into
 * batches with SqlUtils.removeFirstNElements and pass each batch through a chain of per-criterion
 * queries, where each step sees only the survivors of the step before. Sort methods either
 * intersect the input with a list the database has already ordered, or fetch sort keys and order
 * them in Java. Context methods map symbols or documents to the models that use them and then drop
 * models AccessBean reports as unreadable. Attribute filters are parsed here into predicates or
 * BooM expressions, and title patterns use a small suffix syntax read by parsePattern.
 */
package se.pelrabex.mt.backend.ejb.beans.query;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.text.Collator;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.mt.backend.ejb.WorkflowRole;
import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.JpaBean;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.SortColumn;
import se.pelrabex.mt.backend.ejb.beans.SqlUtils;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity;
import se.pelrabex.mt.backend.web.db.entities.LanguageEntity;
import se.pelrabex.mt.backend.web.db.entities.SnapshotEntity;
import se.pelrabex.mt.backend.web.db.entities.SubscriberEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;
import se.pelrabex.mt.backend.web.utils.AlphaNumComparator;
import se.pelrabex.mt.backend.web.utils.JPQLResultSet;
import se.pelrabex.mt.backend.web.utils.NativeQuery;
import se.pelrabex.mt.backend.web.utils.boom.BooM;
import se.pelrabex.mt.backend.web.utils.boom.Context;
import se.pelrabex.mt.backend.web.utils.boom.ParseResult;

@Stateless
public class QueryBean
{
    /**
     * Persistence context for the mt-backend unit. It runs most of the named JPQL queries and all
     * the native SQL built in this class.
     */
    @PersistenceContext(unitName = "mt-backend")
    private EntityManager em;
    /**
     * Supplies the "select all" ID lists and the subset expansion for models and symbols, plus the
     * full document ID list.
     */
    @Inject
    private QuerySupportBean querySupport;
    /**
     * Removes IDs the caller may not read. Selection methods use it, and so does each
     * model-context lookup through filterReadableModelContext.
     */
    @Inject
    private AccessBean accessBean;
    /**
     * Runs named queries from a parameter map. JPQL queries take named keys and native queries
     * take positional integer keys. It is used wherever the search space may be either a model
     * context or a workspace.
     */
    @Inject
    private JpaBean jpaBean;

    /**
     * Splits text-filter data into four fields: match type, match-case flag, whole-words flag and
     * search text. The last group takes the rest of the string, so the search text may itself
     * contain '|'. For example, "CONTAINS|false|true|red car|x" gives CONTAINS, false, true and
     * "red car|x".
     */
    private static final Pattern TEXT_FILTER_PATTERN = Pattern.compile("([^\\|]*)\\|([^\\|]*)\\|([^\\|]*)\\|(.*)");
    /**
     * Splits number-filter data into five '|'-separated fields: first comparison, first value, AND
     * flag, second comparison and second value. For example, "GREATER|10|true|LESS|20" accepts
     * values strictly between 10 and 20.
     */
    private static final Pattern NUMBER_FILTER_PATTERN = Pattern.compile("([^\\|]*)\\|([^\\|]*)\\|([^\\|]*)\\|([^\\|]*)\\|([^\\|]*)");
    /**
     * Native SQL that pairs each listed symbol UUID with the models whose vertices use a symbol
     * row of that UUID. Candidate models come from snapshot_model for the snapshot and are either
     * revision-locked, or are the revision whose rev equals rev_from of an unlocked model above
     * revision 0 with the same UUID and repository. The placeholders are filled by position: the
     * UUID list, then the snapshot ID once for each UNION branch.
     */
    private final static String SQL_SYMBOL_CONTEXT_LOCKED_REVISIONS = "SELECT      DISTINCT s.uuid, v.fk_model\n" +
            "            FROM        symbol s, vertex v\n" +
            "            WHERE       v.fk_symbol = s.id AND s.uuid IN ? AND v.fk_model IN\n" +
            "            (   select distinct m.model_id from snapshot_model sm\n" +
            "                inner join model m on m.model_id = sm.fk_model\n" +
            "                where m.rev_locked = 1 and\n" +
            "                sm.fk_snapshot = ?\n" +
            "                union\n" +
            "                select distinct m2.model_id from snapshot_model sm\n" +
            "                inner join model m1 on m1.model_id = sm.fk_model\n" +
            "                inner join model m2 on m1.rev_from = m2.rev and " +
            "m1.uuid = m2.uuid and m1.fk_repository = m2.fk_repository\n" +
            "                where m1.rev > 0 and\n" +
            "                m1.rev_locked <> 1 and\n" +
            "                sm.fk_snapshot = ?)";

    /**
     * Same as the query above, except that the first UNION branch also admits models at revision 0
     * whether or not they are locked. Callers pick it when initial revisions should count.
     */
    private final static String SQL_SYMBOL_CONTEXT_LOCKED_AND_INITIAL_REVISIONS = "SELECT      DISTINCT s.uuid, v.fk_model\n" +
            "            FROM        symbol s, vertex v\n" +
            "            WHERE       v.fk_symbol = s.id AND s.uuid IN ? AND v.fk_model IN\n" +
            "            (   select distinct m.model_id from snapshot_model sm\n" +
            "                inner join model m on m.model_id = sm.fk_model\n" +
            "                where (m.rev_locked = 1 or m.rev = 0) and\n" +
            "                sm.fk_snapshot = ?\n" +
            "                union\n" +
            "                select distinct m2.model_id from snapshot_model sm\n" +
            "                inner join model m1 on m1.model_id = sm.fk_model\n" +
            "                inner join model m2 on m1.rev_from = m2.rev and " +
            "m1.uuid = m2.uuid and m1.fk_repository = m2.fk_repository\n" +
            "                where m1.rev > 0 and\n" +
            "                m1.rev_locked <> 1 and\n" +
            "                sm.fk_snapshot = ?)";

    /**
     * Reaches documents through symbols: an object_link on a symbol counts for every candidate
     * model whose vertices use that symbol. The candidate model set is the same as in the symbol
     * queries above. The placeholders are filled by position: link source, document ID list,
     * snapshot ID, snapshot ID.
     */
    private final static String SQL_DOCUMENT_CONTEXT_LOCKED_REVISIONS_1 = "SELECT      DISTINCT l.doc_id, v.fk_model\n" +
            "            FROM        object_link l, symbol s, vertex v\n" +
            "            WHERE       v.fk_symbol = s.id AND l.fk_symbol = s.id AND l.source_id = '?' AND l.doc_id" +
            " IN ? AND v.fk_model IN\n" +
            "            (   select distinct m.model_id from snapshot_model sm\n" +
            "                inner join model m on m.model_id = sm.fk_model\n" +
            "                where m.rev_locked = 1 and\n" +
            "                sm.fk_snapshot = ?\n" +
            "                union\n" +
            "                select distinct m2.model_id from snapshot_model sm\n" +
            "                inner join model m1 on m1.model_id = sm.fk_model\n" +
            "                inner join model m2 on m1.rev_from = m2.rev and " +
            "m1.uuid = m2.uuid and m1.fk_repository = m2.fk_repository\n" +
            "                where m1.rev > 0 and\n" +
            "                m1.rev_locked <> 1 and\n" +
            "                sm.fk_snapshot = ?)";

    /**
     * Symbol-route document query whose first model branch also accepts models at revision 0. The
     * parameter positions are the same as in the _1 query above.
     */
    private final static String SQL_DOCUMENT_CONTEXT_LOCKED_AND_INITIAL_REVISIONS_1 = "SELECT      DISTINCT l" +
            ".doc_id, v.fk_model\n" +
            "            FROM        object_link l, symbol s, vertex v\n" +
            "            WHERE       v.fk_symbol = s.id AND l.fk_symbol = s.id AND l.source_id = '?' AND l.doc_id IN" +
            " ? " +
            "AND v.fk_model IN\n" +
            "            (   select distinct m.model_id from snapshot_model sm\n" +
            "                inner join model m on m.model_id = sm.fk_model\n" +
            "                where (m.rev_locked = 1 or m.rev = 0) and\n" +
            "                sm.fk_snapshot = ?\n" +
            "                union\n" +
            "                select distinct m2.model_id from snapshot_model sm\n" +
            "                inner join model m1 on m1.model_id = sm.fk_model\n" +
            "                inner join model m2 on m1.rev_from = m2.rev and " +
            "m1.uuid = m2.uuid and m1.fk_repository = m2.fk_repository\n" +
            "                where m1.rev > 0 and\n" +
            "                m1.rev_locked <> 1 and\n" +
            "                sm.fk_snapshot = ?)";

    /**
     * Direct route: documents linked to a model itself through object_link.fk_model, limited to
     * the same candidate models. Callers run it after the _1 query and merge both results, so
     * links on models and links on their symbols are both found.
     */
    private final static String SQL_DOCUMENT_CONTEXT_LOCKED_REVISIONS_2 = "SELECT      DISTINCT l.doc_id, l.fk_model\n" +
            "            FROM        object_link l\n" +
            "            WHERE       l.source_id = '?' AND l.doc_id IN ? AND l.fk_model IN\n" +
            "            (   select distinct m.model_id from snapshot_model sm\n" +
            "                inner join model m on m.model_id = sm.fk_model\n" +
            "                where m.rev_locked = 1 and\n" +
            "                sm.fk_snapshot = ?\n" +
            "                union\n" +
            "                select distinct m2.model_id from snapshot_model sm\n" +
            "                inner join model m1 on m1.model_id = sm.fk_model\n" +
            "                inner join model m2 on m1.rev_from = m2.rev and " +
            "m1.uuid = m2.uuid and m1.fk_repository = m2.fk_repository\n" +
            "                where m1.rev > 0 and\n" +
            "                m1.rev_locked <> 1 and\n" +
            "                sm.fk_snapshot = ?)";

    /**
     * Direct-route variant that also accepts revision-0 models in its first branch. The parameter
     * positions are the same as in the other document queries.
     */
    private final static String SQL_DOCUMENT_CONTEXT_LOCKED_AND_INITIAL_REVISIONS_2 = "SELECT      DISTINCT l" +
            ".doc_id, l.fk_model\n" +
            "            FROM        object_link l\n" +
            "            WHERE       l.source_id = '?' AND l.doc_id IN ? AND l.fk_model IN\n" +
            "            (   select distinct m.model_id from snapshot_model sm\n" +
            "                inner join model m on m.model_id = sm.fk_model\n" +
            "                where (m.rev_locked = 1 or m.rev = 0) and\n" +
            "                sm.fk_snapshot = ?\n" +
            "                union\n" +
            "                select distinct m2.model_id from snapshot_model sm\n" +
            "                inner join model m1 on m1.model_id = sm.fk_model\n" +
            "                inner join model m2 on m1.rev_from = m2.rev and " +
            "m1.uuid = m2.uuid and m1.fk_repository = m2.fk_repository\n" +
            "                where m1.rev > 0 and\n" +
            "                m1.rev_locked <> 1 and\n" +
            "                sm.fk_snapshot = ?)";

    /**
     * Document IDs of one link source that are linked either directly to a listed model or to a
     * symbol drawn in one of those models. The model list and the source are each bound twice,
     * once per UNION branch.
     */
    private final static String SQL_DOCUMENTS_IN_MODELS_AND_SYMBOLS = "SELECT ol.doc_id " +
    "FROM object_link ol " +
    "WHERE ol.fk_model IN ? AND ol.source_id = '?' " +
    "UNION " +
    "SELECT ol.doc_id " +
    "FROM object_link ol, vertex v " +
    "WHERE ol.fk_symbol = v.fk_symbol AND v.fk_model IN ? AND ol.source_id = '?'";

    /**
     * Document IDs of one source linked straight to the listed models. Symbol links are not
     * followed here.
     */
    private final static String SQL_DOCUMENTS_IN_MODELS = "SELECT ol.doc_id " +
    "FROM object_link ol " +
    "WHERE ol.fk_model IN ? AND ol.source_id = '?' ";

    /**
     * Document IDs of one source linked to the listed symbols.
     */
    private final static String SQL_DOCUMENTS_IN_SYMBOLS = "SELECT ol.doc_id " +
    "FROM object_link ol " +
    "WHERE ol.fk_symbol IN ? AND ol.source_id = '?' ";

    /**
     * Document IDs of one source linked to any model or any symbol of the repository. Repository
     * and source are each bound twice, once per UNION branch.
     */
    private final static String SQL_USED_DOCUMENTS = "SELECT ol.doc_id " +
    "FROM object_link ol, model m " +
    "WHERE m.fk_repository = ? AND ol.source_id = '?' AND m.model_id = ol.fk_model " +
    "UNION " +
    "SELECT ol.doc_id " +
    "FROM symbol s, object_link ol " +
    "WHERE s.fk_repository = ? AND ol.source_id = '?' AND s.id = ol.fk_symbol";

    /**
     * Loads group entities by UUID in a single query. UUIDs with no matching group are absent from
     * the result, and the result order is the database's, not the input's.
     */
    public List<GroupEntity> findGroups(final List<String> uuids)
    {
        return em.createQuery("select g from GroupEntity g where g.uuid in :uuids", GroupEntity.class)
                .setParameter("uuids", uuids)
                .getResultList();
    }

    /**
     * Resolves model UUIDs to entities within the search space. A model context is queried by its
     * context ID, anything else by its workspace snapshot. UUIDs not found there yield no entity.
     */
    public List<ChartModelEntity> findModels(final SearchSpace searchSpace,
                                             final Collection<String> uuids)
    {
        // The model-context check decides which named query and which parameter key apply. The two
        // queries take different scopes, so the parameter maps differ.
        if (searchSpace.isModelContext())
        {
            return jpaBean.list("QuerySupport.modelsInContext",
                    ChartModelEntity.class,
                    Map.of("modelContextId", searchSpace.getModelContextId(), "uuids", uuids));

        }
        return jpaBean.list("QuerySupport.modelsInWorkspace",
                ChartModelEntity.class,
                Map.of("workspace", searchSpace.getWorkspace(), "uuids", uuids));
    }

    /**
     * Loads subscriber entities for the given IDs. The untyped query result is returned as the
     * list.
     */
    public List<SubscriberEntity> findSubscribers(final Collection<Long> ids)
    {
        return em.createQuery("select s from SubscriberEntity s where s.id in :ids")
                .setParameter("ids", ids)
                .getResultList();
    }

    /**
     * Applies each given model criterion and returns the model IDs that pass all of them. Null or
     * empty criteria are skipped inside filterModelsImpl. Results are appended batch by batch, so
     * the output can be ordered differently from the input.
     */
    public List<Long> filterModels(List<Long> models,
                                   final List<String> modelTypes,
                                   final boolean onlyLockedRevisions,
                                   final boolean includeInitialRevisions,
                                   final String titlePattern,
                                   final Long titleLanguageID,
                                   final Instant withChangesSince,
                                   final List<String> approvers,
                                   final Boolean includeNoApprovers,
                                   final List<String> reviewers,
                                   final Boolean includeNoReviewers,
                                   final List<String> maintainers,
                                   final Boolean includeNoMaintainers,
                                   final List<Long> subscribers,
                                   final Boolean includeNoSubscribers,
                                   final List<String> creators,
                                   final List<String> owners,
                                   final List<Long> groups,
                                   final List<String> lastModifiedBy,
                                   final List<String> workflowStates,
                                   final Boolean withMissingTranslations,
                                   final Collection<String> attributeFilters,
                                   final Collection<Map.Entry<String, String>> documents)
    {
        // A copy is needed because the batching helper removes elements from the list it receives;
        // this keeps the caller's list intact.
        models = new ArrayList<>(models);
        List<Long> result = new ArrayList<>();
        List<Long> idSubset;
        // Each pass takes the next bounded batch from the copy, which keeps the IN lists of every
        // query small. The loop stops when the helper hands back an empty batch, so an empty input
        // runs no query at all.
        while (!(idSubset = SqlUtils.removeFirstNElements(models)).isEmpty())
        {
            // Batches are filtered independently. This holds because every criterion in
            // filterModelsImpl looks at one model at a time and never at the whole set.
            result.addAll(filterModelsImpl(idSubset, modelTypes, onlyLockedRevisions, includeInitialRevisions,
                    titlePattern, titleLanguageID, withChangesSince, approvers, includeNoApprovers, reviewers,
                    includeNoReviewers, maintainers, includeNoMaintainers, subscribers, includeNoSubscribers, creators,
                    owners, groups, lastModifiedBy, workflowStates, withMissingTranslations, attributeFilters,
                    documents));
        }
        return result;
    }

    /**
     * Builds the starting model list. selectAll wins and ignores roots. Otherwise selectSubset
     * expands the roots through querySupport.getSubset, passing owningSubset along. With neither
     * flag the roots themselves are returned. If roots is null and selectAll is false, the result
     * is empty.
     */
    public List<Long> selectModels(final SearchSpace searchSpace,
                                   final boolean selectAll,
                                   final boolean selectSubset,
                                   final boolean owningSubset,
                                   final List<Long> roots,
                                   final Collection<String> types)
    {
        List<Long> result = new ArrayList<>();
        // The types filter only applies to the selectAll branch; the other branches ignore it.
        if (selectAll)
        {
            result = querySupport.getModelIds(searchSpace, types);
        }
        else if (selectSubset && roots != null)
        {
            // getSubset takes a set, so duplicate roots collapse before expansion.
            Set<Long> rootSet = new HashSet<>(roots);
            result.addAll(querySupport.getSubset(searchSpace, rootSet, owningSubset));
        }
        else if (roots != null)
        {
            // The caller's own list object is returned, not a copy, so later changes to either
            // list show in both.
            result = roots;
        }
        return result;
    }

    /**
     * Maps UUIDs to model IDs in the search space. It keeps the input order and drops unknown
     * UUIDs without error. With selectSubset, the mapped IDs become the roots for
     * querySupport.getSubset.
     */
    public List<Long> selectModelsByUUID(final SearchSpace searchSpace,
                                         final boolean selectSubset,
                                         final boolean owningSubset,
                                         final List<String> uuids)
    {
        Map<String, Long> allModels = new HashMap<>();

        JPQLResultSet rs;
        // A model context is read by JPQL with a named parameter. A workspace is read by a native
        // query whose only positional parameter is the workspace snapshot ID. Both return rows of
        // (model id, uuid).
        if (searchSpace.isModelContext())
        {
            rs = jpaBean.resultSet("QueryService.contextModelUUIDs",
                    Map.of("modelContextId", searchSpace.getModelContextId()));
        }
        else
        {
            rs = jpaBean.nativeResultSet("QueryService.snapshotModelUUIDs",
                    Map.of(1, searchSpace.getWorkspaceId()));
        }

        while (rs.nextRow())
        {
            long modelId = rs.nextLong();
            String uuid = rs.nextString();
            // If two rows carry the same UUID, the later row's model ID replaces the earlier one.
            allModels.put(uuid, modelId);
        }

        // Input order and duplicates are kept. For example, ["b","a","b"] with both known gives
        // three IDs in that order.
        List<Long> result = uuids.stream()
                .filter(allModels::containsKey)
                .map(allModels::get)
                .collect(Collectors.toList());

        // Expansion replaces the mapped list with getSubset's output, so the UUID order is not
        // kept in this branch.
        if (selectSubset)
        {
            Set<Long> rootSet = new HashSet<>(result);
            result.clear();
            result.addAll(querySupport.getSubset(searchSpace, rootSet, owningSubset));
        }
        return result;
    }

    /**
     * Reorders models by one column. LAST_MODIFIED and REVISION take a repository-wide list that
     * the database has already ordered and intersect it with the input. GROUP, LAST_MODIFIED_BY,
     * OWNER and TITLE fetch (id, key) rows and sort the keys with AlphaNumComparator. Any other
     * column returns the input unchanged.
     */
    public List<Long> sortModels(final SearchSpace searchSpace,
                                 List<Long> models,
                                 final SortColumn column,
                                 final long sortLanguage,
                                 final Locale sortLocale)
    {
        // Both ordered-list branches keep the database order, so no comparator runs in Java for
        // them.
        if (column == SortColumn.LAST_MODIFIED)
        {
            List<Long> all = em.createNamedQuery("QueryService.sortModelsLastModified")
                    .setParameter("repositoryID", searchSpace.getRepositoryId())
                    .getResultList();
            // retainAll keeps the query's order and drops IDs that are not in the input. Input IDs
            // that the query does not return are also missing from the result.
            all.retainAll(models);
            models = all;
        }
        else if (column == SortColumn.REVISION)
        {
            List<Long> all = em.createNamedQuery("QueryService.sortModelsRevision")
                    .setParameter("repositoryID", searchSpace.getRepositoryId())
                    .getResultList();
            all.retainAll(models);
            models = all;
        }
        else
        {
            // Holds one (model id, sort key) entry for each query row whose ID is in the input.
            List<Map.Entry<Long, String>> entries = new ArrayList<>();
            // Each named query returns rows of (model id, key) for the whole repository. Only the
            // TITLE query also takes the sort language.
            JPQLResultSet rs = switch (column)
            {
                case GROUP ->
                        new JPQLResultSet(em.createNamedQuery("QueryService.sortModelsGroup")
                                .setParameter("repositoryID", searchSpace.getRepositoryId())
                                .getResultList());
                case LAST_MODIFIED_BY ->
                        new JPQLResultSet(em.createNamedQuery("QueryService.sortModelsLastModifiedBy")
                                .setParameter("repositoryID", searchSpace.getRepositoryId())
                                .getResultList());
                case OWNER ->
                        new JPQLResultSet(em.createNamedQuery("QueryService.sortModelsOwner")
                                .setParameter("repositoryID", searchSpace.getRepositoryId())
                                .getResultList());
                case TITLE ->
                        new JPQLResultSet(em.createNamedQuery("QueryService.sortModelsTitle")
                                .setParameter("repositoryID", searchSpace.getRepositoryId())
                                .setParameter("languageID", sortLanguage)
                                .getResultList());
                // Columns not listed here leave rs null, so the models come back in input order.
                default -> null;
            };
            // Models with no row in the key query drop out of the result. With several rows, a
            // model appears once per row.
            if (rs != null)
            {
                while (rs.nextRow())
                {
                    long id = rs.nextLong();
                    String value = rs.nextStringNotNull();
                    // Rows for models outside the input are skipped. The contains check is a
                    // linear scan of the input for each row.
                    if (models.contains(id))
                    {
                        entries.add(new AbstractMap.SimpleEntry<>(id, value));
                    }
                }
                AlphaNumComparator comp = new AlphaNumComparator();
                // AlphaNumComparator orders the keys. Collections.sort is stable, so entries with
                // equal keys keep the order of the query rows.
                Collections.sort(entries, (o1, o2) -> comp.compare(o1.getValue(), o2.getValue()));
                // A new list replaces the parameter, so the caller's list is never changed by this
                // branch.
                models = new ArrayList<>();
                for (Map.Entry<Long, String> entry : entries)
                {
                    models.add(entry.getKey());
                }
            }
        }
        return models;
    }

    /**
     * Symbol version of filterModels. It copies the input, batches it and runs each batch through
     * filterSymbolsImpl. The search space is passed along because some criteria are scoped by
     * workspace or repository.
     */
    public List<Long> filterSymbols(final SearchSpace searchSpace,
                                    List<Long> symbols,
                                    final List<String> symbolTypes,
                                    final boolean onlyLockedRevisions,
                                    final boolean includeInitialRevisions,
                                    final String titlePattern,
                                    final Long titleLanguageID,
                                    final Instant withChangesSince,
                                    final Boolean withMissingTranslations,
                                    final Boolean withoutHomeModels,
                                    final List<String> creators,
                                    final List<String> owners,
                                    final List<Long> groups,
                                    final List<String> lastModifiedBy,
                                    final Collection<String> attributeFilters,
                                    final List<String> withAttributeDataTypes,
                                    final List<String> withAttributeTypeUUIDs,
                                    final Collection<Map.Entry<String, String>> documents)
    {
        // A private copy for the batching helper to drain.
        symbols = new ArrayList<>(symbols);
        List<Long> result = new ArrayList<>();
        List<Long> idSubset;
        // The loop ends on the first empty batch. Results are appended batch by batch in the order
        // the implementation returns them.
        while (!(idSubset = SqlUtils.removeFirstNElements(symbols)).isEmpty())
        {
            result.addAll(filterSymbolsImpl(searchSpace, idSubset, symbolTypes, onlyLockedRevisions,
                    includeInitialRevisions, titlePattern, titleLanguageID, withChangesSince, withMissingTranslations,
                    withoutHomeModels, creators, owners, groups, lastModifiedBy, attributeFilters,
                    withAttributeDataTypes, withAttributeTypeUUIDs, documents));
        }
        return result;
    }

    /**
     * Returns one symbol ID per symbol UUID: the row with the highest revision among the symbols
     * the named query finds for the workspace's locked revisions, and for initial revisions when
     * they are asked for.
     */
    public List<Long> selectSymbolsInLockedModels(final long workspaceId,
                                                  final boolean includeInitialRevisions)
    {
        // The flag picks between the locked-only query and the locked-or-initial query. Both take
        // the workspace ID in two positional slots.
        String queryName = includeInitialRevisions ? "QueryService.symbolsInLockedOrInitialRevisions" :
                "QueryService.symbolsInLockedRevisions";
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery(queryName)
                .setParameter(1, workspaceId)
                .setParameter(2, workspaceId)
                .getResultList());

        Map<String, Long> selectedIds = new HashMap<>();
        Map<String, Integer> selectedRevisions = new HashMap<>();
        List<Long> result = new ArrayList<>();

        // Rows are (id, uuid, revision). For each UUID, the two maps remember the currently chosen
        // row.
        while (rs.nextRow())
        {
            long id = rs.nextLong();
            String uuid = rs.nextString();
            int revision = rs.nextInteger();
            // selectedId is null the first time a UUID is seen.
            Long selectedId = selectedIds.get(uuid);
            // Keep only the highest revision per UUID.
            if (selectedId == null || revision > selectedRevisions.get(uuid))
            {
                // selectedId is a Long, so this calls remove(Object) and not remove by index. On
                // the first sighting it removes nothing. Example: rows (7,u,1) then (9,u,3) leave
                // [9]. A later row (8,u,2) is ignored because 2 is not above 3.
                result.remove(selectedId);
                // The winning ID is appended, so the output order follows the moment each UUID's
                // final winner was read.
                result.add(id);
                selectedIds.put(uuid, id);
                selectedRevisions.put(uuid, revision);
            }
        }
        return result;
    }

    /**
     * Builds the starting symbol list, either all symbols (of the given types) or the unused ones,
     * and then cuts it to the symbols the caller may read. With neither flag, the list stays
     * empty.
     */
    public List<Long> selectSymbols(final SearchSpace searchSpace,
                                    final boolean selectAll,
                                    final boolean selectUnused,
                                    final Collection<String> types)
    {
        // The access filter below works in place on this list, because its return value is not
        // used. Whatever list querySupport returns therefore has to be mutable.
        List<Long> result = new ArrayList<>();
        if (selectAll)
        {
            // selectAll takes precedence over selectUnused.
            result = querySupport.getSymbolIds(searchSpace, types);
        }
        else if (selectUnused)
        {
            result = querySupport.getUnusedSortedSymbolIDs(searchSpace);
        }
        // Keep only readable symbols
        accessBean.filterReadableSymbols(searchSpace.getRepositoryId(), result);
        return result;
    }

    /**
     * UUID-to-ID lookup for symbols in the search space, like selectModelsByUUID but without
     * subset expansion. Unknown UUIDs drop out and input order is kept. No read-access filter is
     * applied here.
     */
    public List<Long> selectSymbolsByUUID(final SearchSpace searchSpace, final List<String> uuids)
    {
        Map<String, Long> allSymbols = new HashMap<>();

        JPQLResultSet rs;
        // Model contexts use JPQL with a named parameter; workspaces use a native query with the
        // snapshot ID at position 1.
        if (searchSpace.isModelContext())
        {
            rs = jpaBean.resultSet("QueryService.contextSymbolUUIDs",
                    Map.of("modelContextId", searchSpace.getModelContextId()));
        }
        else
        {
            rs = jpaBean.nativeResultSet("QueryService.snapshotSymbolUUIDs",
                    Map.of(1, searchSpace.getWorkspaceId()));
        }

        while (rs.nextRow())
        {
            long symbolId = rs.nextLong();
            String uuid = rs.nextString();
            // A UUID that appears in two rows keeps the later symbol ID.
            allSymbols.put(uuid, symbolId);
        }
        return uuids.stream()
                .filter(allSymbols::containsKey)
                .map(allSymbols::get)
                .collect(Collectors.toList());
    }

    /**
     * Collects the IDs of symbols used in the given models. For approved-version search spaces,
     * the model IDs are first replaced by their locked revisions, and by initial ones too if the
     * space includes them.
     */
    public List<Long> selectSymbolsByModelIDs(final SearchSpace searchSpace, List<Long> modelIDs)
    {
        List<Long> result = new ArrayList<>();
        if (searchSpace.isApprovedVersions())
        {
            // The replacement is a fresh list, so the loop below drains it. Without this step, the
            // batches are taken from the caller's own modelIDs list.
            modelIDs = filterAndReplaceOpenModelRevisions(modelIDs, searchSpace.isIncludeInitialVersions());
        }
        List<Long> idSubset;
        // Each batch runs one query, and its results are appended. A symbol used by models in two
        // batches can therefore appear once per batch.
        while ((idSubset = SqlUtils.removeFirstNElements(modelIDs)).size() > 0)
        {
            result.addAll(em.createNamedQuery("QueryService.symbolIdsByModelIDs")
                    .setParameter("modelIDs", idSubset)
                    .getResultList());
        }
        return result;
    }

    /**
     * Symbol IDs for models given by UUID in one workspace. A HashSet removes duplicates across
     * batches, so the output order is not defined. Batches are taken straight from the caller's
     * models list.
     */
    public List<Long> selectSymbolsByModels(final long workspaceID, final List<String> models)
    {
        Set<Long> result = new HashSet<>();
        List<String> idSubset;
        while ((idSubset = SqlUtils.removeFirstNElements(models)).size() > 0)
        {
            result.addAll(em.createNamedQuery("QueryService.symbolsByModels")
                    .setParameter("workspaceID", workspaceID)
                    .setParameter("uuidList", idSubset)
                    .getResultList());
        }
        return new ArrayList<>(result);
    }

    /**
     * Reorders symbols. LAST_MODIFIED and REVISION intersect a repository-wide ordered list with
     * the input. The other keyed columns keep the row order their named query returns and only
     * filter it, with no comparator in Java. Any other column returns the input unchanged.
     */
    public List<Long> sortSymbols(final SearchSpace searchSpace,
                                  List<Long> symbols,
                                  final SortColumn column,
                                  final long sortLanguage,
                                  final Locale sortLocale)
    {
        if (column == SortColumn.LAST_MODIFIED)
        {
            List<Long> all = em.createNamedQuery("QueryService.sortSymbolsLastModified")
                    .setParameter("repositoryID", searchSpace.getRepositoryId())
                    .getResultList();
            // Keeps the database order and drops input IDs that the query does not return.
            all.retainAll(symbols);
            symbols = all;
        }
        else if (column == SortColumn.REVISION)
        {
            List<Long> all = em.createNamedQuery("QueryService.sortSymbolsRevision")
                    .setParameter("repositoryID", searchSpace.getRepositoryId())
                    .getResultList();
            all.retainAll(symbols);
            symbols = all;
        }
        else
        {
            // The key queries are the symbol versions of the model sort queries. Here only the
            // first column, the ID, is read.
            JPQLResultSet rs = switch (column)
            {
                case GROUP ->
                        new JPQLResultSet(em.createNamedQuery("QueryService.sortSymbolsGroup")
                                .setParameter("repositoryID", searchSpace.getRepositoryId())
                                .getResultList());
                case LAST_MODIFIED_BY ->
                        new JPQLResultSet(em.createNamedQuery("QueryService.sortSymbolsLastModifiedBy")
                                .setParameter("repositoryID", searchSpace.getRepositoryId())
                                .getResultList());
                case OWNER ->
                        new JPQLResultSet(em.createNamedQuery("QueryService.sortSymbolsOwner")
                                .setParameter("repositoryID", searchSpace.getRepositoryId())
                                .getResultList());
                case TITLE ->
                        new JPQLResultSet(em.createNamedQuery("QueryService.sortSymbolsTitle")
                                .setParameter("repositoryID", searchSpace.getRepositoryId())
                                .setParameter("languageID", sortLanguage)
                                .getResultList());
                // Other columns leave rs null, so the symbols keep their input order.
                default -> null;
            };
            if (rs != null)
            {
                List<Long> result = new ArrayList<>();
                // A set turns each membership check into a hash lookup, so the cost does not grow
                // with the input size. An ID is added once for every row that carries it.
                Set<Long> includedSymbols = new HashSet<>(symbols);
                while (rs.nextRow())
                {
                    long id = rs.nextLong();
                    if (includedSymbols.contains(id))
                    {
                        result.add(id);
                    }
                }
                symbols = result;
            }
        }
        return symbols;
    }

    /**
     * Maps each model ID to the set of given symbols it uses, and then keeps only readable models.
     * Only the "MODEL" context fills the map; any other value gives an empty result after the read
     * filter. Approved-version search spaces go to the locked-revision variant.
     */
    public Map<Long, Set<Long>> loadSymbolContext(final SearchSpace searchSpace,
                                                  final List<Long> symbols,
                                                  final String context)
    {
        Map<Long, Set<Long>> result = new HashMap<>();
        // An empty input returns a new, empty map without running any query.
        if (symbols.isEmpty())
        {
            return result;
        }

        if (searchSpace.isApprovedVersions())
        {
            // Approved versions need to match symbols by UUID against locked model revisions,
            // which the ID-based queries below cannot do.
            return loadSymbolContextLockedModels(searchSpace, symbols, context, searchSpace.isIncludeInitialVersions());
        }

        if ("MODEL".equals(context))
        {
            JPQLResultSet rs;
            // A model context reads (symbol id, model id) pairs by JPQL; a workspace reads them
            // natively with the snapshot ID at position 1. Both cover the whole space, and the
            // input symbols are filtered in Java.
            if (searchSpace.isModelContext())
            {
                rs = jpaBean.resultSet("QueryService.symbolsToModelsInContext",
                        Map.of("modelContextId", searchSpace.getModelContextId()));

            }
            else
            {
                rs = jpaBean.nativeResultSet("QueryService.symbolsToModelsInWorkspace",
                        Map.of(1, searchSpace.getWorkspaceId()));
            }
            while (rs.nextRow())
            {
                long symbolID = rs.nextLong();
                long modelID = rs.nextLong();
                // Rows for symbols not in the input are skipped. The check is a linear scan of the
                // input list.
                if (symbols.contains(symbolID))
                {
                    // Groups by model. Rows (s1,m1), (s2,m1), (s1,m2) give {m1:[s1,s2], m2:[s1]}.
                    result.computeIfAbsent(modelID, id -> new HashSet<>())
                            .add(symbolID);
                }
            }
        }
        // Models the caller cannot read are removed together with their symbol sets.
        return filterReadableModelContext(searchSpace.getRepositoryId(), result);
    }

    /**
     * Locked-revision variant. Symbol IDs become UUIDs, the UUIDs are matched to vertices of
     * locked or source model revisions by native SQL, and each hit is mapped back to the caller's
     * symbol ID. Because the match is by UUID, any symbol row with the same UUID in those models
     * counts for the given ID.
     */
    private Map<Long, Set<Long>> loadSymbolContextLockedModels(final SearchSpace searchSpace,
                                                               List<Long> symbols,
                                                               final String context,
                                                               final boolean includeInitialModelRevisions)
    {
        Map<Long, Set<Long>> result = new HashMap<>();

        // A copy, since the batch loop drains it.
        symbols = new ArrayList<>(symbols);

        // Any context other than "MODEL" skips the queries and returns an empty map after the read
        // filter.
        if ("MODEL".equals(context))
        {
            List<Long> idSubset;
            while ((idSubset = SqlUtils.removeFirstNElements(symbols)).size() > 0)
            {
                // Rebuilt for each batch, so the mapping back only accepts this batch's UUIDs.
                Map<String, Long> toResultIDs = new HashMap<>();
                JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("QueryService.symbolUUIDs")
                        .setParameter("ids", idSubset)
                        .getResultList());

                while (rs.nextRow())
                {
                    long symbolID = rs.nextLong();
                    String symbolUUID = rs.nextString();
                    // If two given IDs share a UUID, the later one replaces the earlier, and the
                    // earlier ID never appears in the result.
                    toResultIDs.put(symbolUUID, symbolID);
                }

                // Picks the SQL that also admits revision-0 models when initial revisions are
                // requested.
                String sql = includeInitialModelRevisions ? SQL_SYMBOL_CONTEXT_LOCKED_AND_INITIAL_REVISIONS :
                        SQL_SYMBOL_CONTEXT_LOCKED_REVISIONS;

                // Positions: 1 is the UUID set, and 2 and 3 are the workspace snapshot ID for the
                // two UNION branches.
                rs = new NativeQuery.Strings(em, sql)
                        .setListParam(1, toResultIDs.keySet())
                        .setParam(2, searchSpace.getWorkspaceId())
                        .setParam(3, searchSpace.getWorkspaceId())
                        .getResultSet();
                while (rs.nextRow())
                {
                    // The first column is the symbol UUID, which is mapped back to the caller's
                    // ID.
                    Long symbolID = toResultIDs.get(rs.nextString());
                    long modelID = rs.nextLong();
                    // A UUID that does not belong to this batch maps to null and is skipped.
                    if (symbolID != null)
                    {
                        result.computeIfAbsent(modelID, id -> new HashSet<>())
                                .add(symbolID);
                    }
                }
            }
        }
        return filterReadableModelContext(searchSpace.getRepositoryId(), result);
    }

    /**
     * Batched document filter. It copies the IDs and runs each batch through filterDocumentsImpl,
     * appending results batch by batch.
     */
    public List<Long> filterDocuments(final long repositoryID,
                                      final List<Long> documents,
                                      final List<Long> documentTypes,
                                      final Boolean includeNoDocumentTypes,
                                      final String titlePattern,
                                      final Long titleLanguageID,
                                      final Instant withChangesSince,
                                      final Boolean withMissingTranslations,
                                      final List<String> creators,
                                      final List<String> owners,
                                      final List<Long> groups,
                                      final List<String> lastModifiedBy,
                                      final List<String> rootKeys,
                                      final Boolean includeNoRoots)
    {
        List<Long> documents2 = new ArrayList<>(documents);
        List<Long> result = new ArrayList<>();
        List<Long> idSubset;
        // The loop stops on the first empty batch, so an empty input runs no query.
        while ((idSubset = SqlUtils.removeFirstNElements(documents2)).size() > 0)
        {
            result.addAll(filterDocumentsImpl(idSubset, documentTypes, includeNoDocumentTypes,
                    titlePattern, titleLanguageID, withChangesSince, withMissingTranslations,
                    creators, owners, groups, lastModifiedBy, rootKeys, includeNoRoots));
        }
        return result;
    }

    /**
     * selectAll returns every document ID from querySupport, with a null second argument.
     * selectUnused runs the unused-documents query and drops unreadable documents. With neither
     * flag, the result is an empty list.
     */
    public List<Long> selectDocuments(final long repositoryID,
                                      final boolean selectAll,
                                      final boolean selectUnused)
    {
        if (selectAll)
        {
            return querySupport.getDocumentIDs(repositoryID, null);
        }
        if (selectUnused)
        {
            List<Long> result = em.createNamedQuery("QueryService.unusedDocuments")
                    .setParameter("repositoryID", repositoryID)
                    .getResultList();
            // Filters result in place. The query's list is returned after this step.
            accessBean.filterReadable(ExternalDocEntity.class, repositoryID, result);
            return result;
        }
        return new ArrayList<>();
    }

    /**
     * Maps document UUIDs to IDs in batches and then removes unreadable documents. The output
     * order follows each batch's query result, not the input.
     */
    public List<Long> selectDocumentsByUUID(final long repositoryID,
                                            final List<String> uuids)
    {
        List<Long> result = new ArrayList<>();
        List<String> uuids2 = new ArrayList<>(uuids);
        List<String> idSubset;
        while ((idSubset = SqlUtils.removeFirstNElements(uuids2)).size() > 0)
        {
            result.addAll(em.createNamedQuery("QueryService.documentsByUuid")
                    .setParameter("repositoryID", repositoryID)
                    .setParameter("uuidList", idSubset)
                    .getResultList());
        }
        // Read filtering happens once, after all batches, on the combined list.
        accessBean.filterReadable(ExternalDocEntity.class, repositoryID, result);
        return result;
    }

    /**
     * Reorders documents, resolving the repository from the snapshot first. LAST_MODIFIED
     * intersects an ordered repository-wide list. GROUP, LAST_MODIFIED_BY and OWNER sort fetched
     * keys with AlphaNumComparator. TITLE keeps its query's row order. Other columns leave the
     * input as it is.
     */
    public List<Long> sortDocuments(final long snapshotID,
                                    List<Long> documents,
                                    final SortColumn sortColumn,
                                    final long sortLanguage,
                                    final Locale sortLocale)
    {
        // EntityManager.find returns null for an unknown snapshot ID, and the next line then
        // throws NullPointerException.
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
        long repositoryID = snapshot.getRepository().getId();
        if (sortColumn == SortColumn.LAST_MODIFIED)
        {
            List<Long> all = em.createNamedQuery("QueryService.sortDocumentsLastModified")
                    .setParameter("repositoryID", repositoryID)
                    .getResultList();
            // Keeps the database order and drops documents the query does not return.
            all.retainAll(documents);
            documents = all;
        }
        else
        {
            List<Map.Entry<Long, String>> entries = new ArrayList<>();
            JPQLResultSet rs = switch (sortColumn)
            {
                case GROUP -> new JPQLResultSet(em.createNamedQuery("QueryService.sortDocumentsGroup")
                        .setParameter("repositoryID", repositoryID)
                        .getResultList());
                case LAST_MODIFIED_BY ->
                        new JPQLResultSet(em.createNamedQuery("QueryService.sortDocumentsLastModifiedBy")
                                .setParameter("repositoryID", repositoryID)
                                .getResultList());
                case OWNER -> new JPQLResultSet(em.createNamedQuery("QueryService.sortDocumentsOwner")
                        .setParameter("repositoryID", repositoryID)
                        .getResultList());
                case TITLE -> new JPQLResultSet(em.createNamedQuery("QueryService.sortDocumentsTitle")
                        .setParameter("repositoryID", repositoryID)
                        .setParameter("languageID", sortLanguage)
                        .getResultList());
                default -> null;
            };
            // Documents without a row in the key query are left out of the result.
            if (rs != null)
            {
                while (rs.nextRow())
                {
                    long id = rs.nextLong();
                    String value = rs.nextStringNotNull();
                    if (documents.contains(id))
                    {
                        entries.add(new AbstractMap.SimpleEntry<>(id, value));
                    }
                }
                // TITLE rows are taken in the order the query returns them, without the
                // comparator. The other key columns are sorted here.
                if (!sortColumn.equals(SortColumn.TITLE))
                {
                    AlphaNumComparator comp = new AlphaNumComparator();
                    Collections.sort(entries, (o1, o2) -> comp.compare(o1.getValue(), o2.getValue()));
                }
                // A new list replaces the parameter, so the caller's list is not changed.
                documents = new ArrayList<>();
                for (Map.Entry<Long, String> entry : entries)
                {
                    documents.add(entry.getKey());
                }
            }
        }
        return documents;
    }

    /**
     * Maps model IDs to the given document IDs linked to them in the workspace, and then drops
     * unreadable models. Each batch runs two named queries, and their rows are merged into one
     * map. Only the "MODEL" context fills the map.
     */
    public Map<Long, Set<Long>> loadDocumentContext(final long workspaceID,
                                                    final List<Long> documents,
                                                    final String context)
    {
        Map<Long, Set<Long>> result = new HashMap<>();
        // An empty input returns a new empty map before the workspace is even loaded.
        if (documents.isEmpty())
        {
            return result;
        }

        // The workspace is needed only at the end, to find the repository for the read filter. An
        // unknown ID yields null and fails there.
        SnapshotEntity workspace = em.find(SnapshotEntity.class, workspaceID);

        if ("MODEL".equals(context))
        {
            List<Long> documents2 = new ArrayList<>(documents);
            List<Long> idSubset;
            while ((idSubset = SqlUtils.removeFirstNElements(documents2)).size() > 0)
            {
                // These queries compare against string document IDs, so the batch is converted
                // first. For example, 42 becomes "42".
                List<String> docIds = idSubset.stream()
                        .map(id -> Long.toString(id))
                        .collect(Collectors.toList());

                JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("QueryService.documentsModelContext1")
                        .setParameter("workspaceID", workspaceID)
                        .setParameter("documents", docIds)
                        .getResultList());

                while (rs.nextRow())
                {
                    // The doc ID comes back as a string and is parsed to a long. A non-numeric
                    // value throws NumberFormatException.
                    long documentID = Long.parseLong(rs.nextString());
                    long modelID = rs.nextLong();
                    result.computeIfAbsent(modelID, id -> new HashSet<>())
                            .add(documentID);
                }
                // The second query covers another link route. Because the sets are merged with
                // computeIfAbsent, a document found by both queries is stored once per model.
                rs = new JPQLResultSet(em.createNamedQuery("QueryService.documentsModelContext2")
                        .setParameter("workspaceID", workspaceID)
                        .setParameter("documents", docIds)
                        .getResultList());

                while (rs.nextRow())
                {
                    long documentID = Long.parseLong(rs.nextString());
                    long modelID = rs.nextLong();
                    result.computeIfAbsent(modelID, id -> new HashSet<>())
                            .add(documentID);
                }
            }
        }
        return filterReadableModelContext(workspace.getRepository().getId(), result);
    }

    /**
     * Locked-revision version of loadDocumentContext. Document IDs are mapped to UUIDs, both link
     * routes are run natively with the source fixed to "mt.documents", and the hits are mapped
     * back to IDs before the read filter.
     */
    public Map<Long, Set<Long>> loadDocumentContextLockedModels(final long workspaceID,
                                                                List<Long> documents,
                                                                final String context,
                                                                final boolean includeInitialModelRevisions)
    {
        Map<Long, Set<Long>> result = new HashMap<>();
        if (documents.isEmpty())
        {
            return result;
        }

        SnapshotEntity workspace = em.find(SnapshotEntity.class, workspaceID);
        // A private copy for the batch loop to drain.
        documents = new ArrayList<>(documents);
        if ("MODEL".equals(context))
        {
            List<Long> idSubset;
            while ((idSubset = SqlUtils.removeFirstNElements(documents)).size() > 0)
            {
                // Rebuilt for each batch, so only this batch's UUIDs are accepted when mapping
                // back.
                Map<String, Long> uuidToId = new HashMap<>();
                JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("QueryService.documentUUIDsByIds")
                        .setParameter("ids", idSubset)
                        .getResultList());

                while (rs.nextRow())
                {
                    long documentId = rs.nextLong();
                    String documentUUID = rs.nextString();
                    uuidToId.put(documentUUID, documentId);
                }

                // Symbol-route SQL, with or without revision-0 models.
                String sql = includeInitialModelRevisions ? SQL_DOCUMENT_CONTEXT_LOCKED_AND_INITIAL_REVISIONS_1 :
                        SQL_DOCUMENT_CONTEXT_LOCKED_REVISIONS_1;

                // Positions: 1 is the source "mt.documents", 2 is the document UUIDs, and 3 and 4
                // are the workspace ID. A row matches when its doc_id equals one of these UUIDs.
                rs = new NativeQuery.Strings(em, sql)
                        .setParam(1, "mt.documents")
                        .setListParam(2, uuidToId.keySet())
                        .setParam(3, workspaceID)
                        .setParam(4, workspaceID)
                        .getResultSet();
                while (rs.nextRow())
                {
                    // The first column is the linked doc_id. A value not in this batch maps to
                    // null and is skipped below.
                    Long documentId = uuidToId.get(rs.nextString());
                    long modelID = rs.nextLong();
                    if (documentId != null)
                    {
                        result.computeIfAbsent(modelID, id -> new HashSet<>())
                                .add(documentId);
                    }
                }

                // Direct-route SQL with the same parameters. Its hits are merged into the same
                // map, so duplicate model and document pairs collapse.
                sql = includeInitialModelRevisions ? SQL_DOCUMENT_CONTEXT_LOCKED_AND_INITIAL_REVISIONS_2 :
                        SQL_DOCUMENT_CONTEXT_LOCKED_REVISIONS_2;

                rs = new NativeQuery.Strings(em, sql)
                        .setParam(1, "mt.documents")
                        .setListParam(2, uuidToId.keySet())
                        .setParam(3, workspaceID)
                        .setParam(4, workspaceID)
                        .getResultSet();
                while (rs.nextRow())
                {
                    Long documentId = uuidToId.get(rs.nextString());
                    long modelID = rs.nextLong();
                    if (documentId != null)
                    {
                        result.computeIfAbsent(modelID, id -> new HashSet<>())
                                .add(documentId);
                    }
                }
            }
        }
        return filterReadableModelContext(workspace.getRepository().getId(), result);
    }


    /**
     * For one external link source, maps model IDs (context "MODEL") or symbol IDs (context
     * "SYMBOL") to the given document ID strings that are linked to them. The map keys are then
     * checked as readable models of the workspace's repository. Any other context gives an empty
     * map.
     */
    public Map<Long, Set<String>> loadDocumentSourceContext(final long workspaceID,
                                                            final String sourceId,
                                                            final List<String> documentIds,
                                                            final String context)
    {
        Map<Long, Set<String>> result = new HashMap<>();
        // There is no early return on an empty documentIds list. The queries still run, and the
        // contains check then rejects every row.
        SnapshotEntity workspace = em.find(SnapshotEntity.class, workspaceID);
        if ("MODEL".equals(context))
        {
            // The two model-context queries return (doc id, model id) rows for the whole workspace
            // and source. Filtering to the requested IDs happens in Java.
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("QueryService.documentSourceModelContext1")
                    .setParameter("source", sourceId)
                    .setParameter("workspaceID", workspaceID)
                    .getResultList());
            while (rs.nextRow())
            {
                String documentID = rs.nextString();
                long modelID = rs.nextLong();
                // A linear membership check on the requested string IDs. Rows for other documents
                // are skipped.
                if (documentIds.contains(documentID))
                {
                    result.computeIfAbsent(modelID, id -> new HashSet<>())
                            .add(documentID);
                }
            }
            rs = new JPQLResultSet(em.createNamedQuery("QueryService.documentSourceModelContext2")
                    .setParameter("source", sourceId)
                    .setParameter("workspaceID", workspaceID)
                    .getResultList());
            while (rs.nextRow())
            {
                String documentID = rs.nextString();
                long modelID = rs.nextLong();
                if (documentIds.contains(documentID))
                {
                    result.computeIfAbsent(modelID, id -> new HashSet<>())
                            .add(documentID);
                }
            }
        }
        else if ("SYMBOL".equals(context))
        {
            // Symbol context: the rows are (doc id, symbol id), grouped by symbol.
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("QueryService.documentSourceSymbolContext")
                    .setParameter("source", sourceId)
                    .setParameter("workspaceID", workspaceID)
                    .getResultList());
            while (rs.nextRow())
            {
                String documentID = rs.nextString();
                long symbolID = rs.nextLong();
                if (documentIds.contains(documentID))
                {
                    result.computeIfAbsent(symbolID, id -> new HashSet<>())
                            .add(documentID);
                }
            }
        }
        return filterReadableModelContext2(workspace.getRepository().getId(), result);
    }

    /**
     * Locked-revision lookup for the document IDs of an external source. These IDs are compared to
     * object_link.doc_id directly in SQL, so no UUID mapping step is needed, unlike in
     * loadDocumentContextLockedModels.
     */
    public Map<Long, Set<String>> loadDocumentSourceContextLockedModels(final long workspaceID,
                                                                        final String sourceId,
                                                                        List<String> documentIds,
                                                                        final String context,
                                                                        final boolean includeInitialModelRevisions)
    {
        Map<Long, Set<String>> result = new HashMap<>();
        // An empty input returns a new empty map without loading the workspace.
        if (documentIds.isEmpty())
        {
            return result;
        }

        SnapshotEntity workspace = em.find(SnapshotEntity.class, workspaceID);
        // A copy, because the batch loop drains it.
        documentIds = new ArrayList<>(documentIds);
        if ("MODEL".equals(context))
        {
            List<String> idSubset;
            while ((idSubset = SqlUtils.removeFirstNElements(documentIds)).size() > 0)
            {
                String sql = includeInitialModelRevisions ? SQL_DOCUMENT_CONTEXT_LOCKED_AND_INITIAL_REVISIONS_1 :
                        SQL_DOCUMENT_CONTEXT_LOCKED_REVISIONS_1;

                // Positions: 1 is sourceId, 2 is this batch of document ID strings, and 3 and 4
                // are the workspace ID for the two UNION branches.
                JPQLResultSet rs = new NativeQuery.Strings(em, sql)
                        .setParam(1, sourceId)
                        .setListParam(2, idSubset)
                        .setParam(3, workspaceID)
                        .setParam(4, workspaceID)
                        .getResultSet();
                while (rs.nextRow())
                {
                    String documentId = rs.nextString();
                    long modelID = rs.nextLong();
                    // Rows with a null doc_id are skipped.
                    if (documentId != null)
                    {
                        result.computeIfAbsent(modelID, id -> new HashSet<>())
                                .add(documentId);
                    }
                }

                // Direct-route SQL with the same parameters. Its rows merge into the same sets.
                sql = includeInitialModelRevisions ? SQL_DOCUMENT_CONTEXT_LOCKED_AND_INITIAL_REVISIONS_2 :
                        SQL_DOCUMENT_CONTEXT_LOCKED_REVISIONS_2;

                rs = new NativeQuery.Strings(em, sql)
                        .setParam(1, sourceId)
                        .setListParam(2, idSubset)
                        .setParam(3, workspaceID)
                        .setParam(4, workspaceID)
                        .getResultSet();
                while (rs.nextRow())
                {
                    String documentId = rs.nextString();
                    long modelID = rs.nextLong();
                    if (documentId != null)
                    {
                        result.computeIfAbsent(modelID, id -> new HashSet<>())
                                .add(documentId);
                    }
                }


            }

        }
        return filterReadableModelContext2(workspace.getRepository().getId(), result);

    }

    /**
     * Returns, as a set, every document ID of a link source that is linked to any model or symbol
     * of the repository.
     */
    public Set<String> findUsedDocuments(long repositoryID, String sourceId)
    {
        // Parameters by position: repository, source, repository, source, matching the two UNION
        // branches.
        JPQLResultSet rs = new NativeQuery.Longs(em, SQL_USED_DOCUMENTS)
                .setParam(1, repositoryID)
                .setParam(2, sourceId)
                .setParam(3, repositoryID)
                .setParam(4, sourceId)
                .getResultSet();
        Set<String> documentIds = new HashSet<>();
        while (rs.nextRow())
        {
            documentIds.add(rs.nextString());
        }
        return documentIds;
    }

    /**
     * Document IDs of a source linked to the given models, or to symbols drawn in those models.
     * The set removes documents reached by both routes.
     */
    public Set<String> findDocumentsByModelsAndSymbols(String sourceId, Collection<Long> models)
    {
        // The model list and the source are each bound twice, for the two UNION branches.
        JPQLResultSet rs = new NativeQuery.Longs(em, SQL_DOCUMENTS_IN_MODELS_AND_SYMBOLS)
                .setListParam(1, models)
                .setParam(2, sourceId)
                .setListParam(3, models)
                .setParam(4, sourceId)
                .getResultSet();
        Set<String> documentIds = new HashSet<>();
        while (rs.nextRow())
        {
            documentIds.add(rs.nextString());
        }
        return documentIds;
    }

    /**
     * Document IDs of a source that are linked directly to the given models. Symbol links are not
     * followed.
     */
    public Set<String> findDocumentsByModels(String sourceId, Collection<Long> models)
    {
        JPQLResultSet rs = new NativeQuery.Longs(em, SQL_DOCUMENTS_IN_MODELS)
                .setListParam(1, models)
                .setParam(2, sourceId)
                .getResultSet();
        Set<String> documentIds = new HashSet<>();
        while (rs.nextRow())
        {
            documentIds.add(rs.nextString());
        }
        return documentIds;
    }

    /**
     * Maps each given ID to its UUID, in input order, by loading the whole repository's ID-to-UUID
     * table once. IDs not in that table become null entries, so the output has exactly as many
     * elements as the input.
     */
    public List<String> findDocumentUUIDs(long repositoryID, List<Long> ids)
    {
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("QueryService.documentUUIDs")
                .setParameter("repositoryID", repositoryID)
                .getResultList());
        Map<Long, String> map = new HashMap<>();
        while (rs.nextRow())
        {
            map.put(rs.nextLong(), rs.nextString());
        }
        return ids.stream()
                .map(map::get)
                .collect(Collectors.toList());
    }

    /**
     * Returns all color scheme IDs. The query takes no repository parameter.
     */
    public List<Long> selectColorSchemes()
    {
        return em.createNamedQuery("QueryService.colorSchemes")
                .getResultList();
    }

    /**
     * An empty title list returns early instead of binding an empty IN list.
     */
    public List<Long> selectColorSchemesByTitles(final List<String> titles)
    {
        return titles.isEmpty() ?
                new ArrayList<>() :
                em.createNamedQuery("QueryService.colorSchemesByTitle")
                        .setParameter("titles", titles)
                        .getResultList();
    }

    /**
     * Batched title filter for color schemes. The implementation acts only when titlePattern is
     * non-null, and its title queries take no language parameter.
     */
    public List<Long> filterColorSchemes(final long repositoryID,
                                         final List<Long> colorSchemes,
                                         final String titlePattern,
                                         final Long titleLanguageID)
    {
        List<Long> colorSchemes2 = new ArrayList<>(colorSchemes);
        List<Long> result = new ArrayList<>();
        List<Long> idSubset;
        while ((idSubset = SqlUtils.removeFirstNElements(colorSchemes2)).size() > 0)
        {
            result.addAll(filterColorSchemesImpl(idSubset, titlePattern, titleLanguageID));
        }
        return result;
    }

    /**
     * Returns the publish profile IDs of the repository, as the named query orders them.
     */
    public List<Long> selectPublishProfiles(final long repositoryID)
    {
        return em.createNamedQuery("QueryService.publishProfiles")
                .setParameter("repositoryID", repositoryID)
                .getResultList();
    }

    /**
     * Returns early on an empty title list; otherwise it matches the titles within the repository.
     */
    public List<Long> selectPublishProfilesByTitles(final long repositoryID, final List<String> titles)
    {
        return titles.isEmpty() ?
                new ArrayList<>() :
                em.createNamedQuery("QueryService.publishProfilesByTitle")
                        .setParameter("repositoryID", repositoryID)
                        .setParameter("titles", titles)
                        .getResultList();
    }

    /**
     * Batched title filter for publish profiles, built the same way as the color scheme filter.
     */
    public List<Long> filterPublishProfiles(final long repositoryID,
                                            final List<Long> publishProfiles,
                                            final String titlePattern,
                                            final Long titleLanguageID)
    {
        List<Long> publishProfiles2 = new ArrayList<>(publishProfiles);
        List<Long> result = new ArrayList<>();
        List<Long> idSubset;
        while ((idSubset = SqlUtils.removeFirstNElements(publishProfiles2)).size() > 0)
        {
            result.addAll(filterPublishProfilesImpl(idSubset, titlePattern, titleLanguageID));
        }
        return result;
    }

    /**
     * selectAll takes precedence over selectUnused. With neither flag, the result is an empty
     * list.
     */
    public List<Long> selectDescriptionTypes(final long repositoryID,
                                             final boolean selectAll,
                                             final boolean selectUnused
    )
    {
        if (selectAll)
        {
            return em.createNamedQuery("QueryService.descriptionTypesByRepository")
                    .setParameter("repositoryID", repositoryID)
                    .getResultList();
        }
        if (selectUnused)
        {
            return em.createNamedQuery("QueryService.unusedDescriptionTypes")
                    .setParameter("repositoryID", repositoryID)
                    .getResultList();
        }
        return new ArrayList<>();
    }

    /**
     * An empty UUID list returns early; otherwise the lookup runs in one query without batching.
     */
    public List<Long> selectDescriptionTypesByUUID(final long repositoryID, final List<String> uuids)
    {
        return uuids.isEmpty() ?
                new ArrayList<>() :
                em.createNamedQuery("QueryService.descriptionTypesByUuid")
                        .setParameter("repositoryID", repositoryID)
                        .setParameter("uuidList", uuids)
                        .getResultList();
    }

    /**
     * Batched filter for description types by change date, missing translations and title.
     */
    public List<Long> filterDescriptionTypes(final long repositoryID,
                                             final List<Long> descriptionTypes,
                                             final String titlePattern,
                                             final Long titleLanguageID,
                                             final Date withChangesSince,
                                             final Boolean withMissingTranslations)
    {
        List<Long> descriptionTypes2 = new ArrayList<>(descriptionTypes);
        List<Long> result = new ArrayList<>();
        List<Long> idSubset;
        while ((idSubset = SqlUtils.removeFirstNElements(descriptionTypes2)).size() > 0)
        {
            result.addAll(filterDescriptionTypesImpl(idSubset, titlePattern, titleLanguageID, withChangesSince,
                    withMissingTranslations));
        }
        return result;
    }

    /**
     * Only TITLE reorders the list, using AlphaNumComparator on titles in the sort language. Other
     * columns return the input unchanged. When sorting by title, description types with no title
     * row are dropped.
     */
    public List<Long> sortDescriptionTypes(final long snapshotID,
                                           List<Long> descriptionTypes,
                                           final SortColumn sortColumn,
                                           final long sortLanguage,
                                           final Locale sortLocale)
    {
        // Throws NullPointerException if the snapshot ID is unknown, because find then returns
        // null.
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
        long repositoryID = snapshot.getRepository().getId();
        List<Map.Entry<Long, String>> entries = new ArrayList<>();

        if (sortColumn == SortColumn.TITLE)
        {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("QueryService.sortDescriptionTypesTitle")
                    .setParameter("repositoryID", repositoryID)
                    .setParameter("languageID", sortLanguage)
                    .getResultList());
            while (rs.nextRow())
            {
                long id = rs.nextLong();
                String value = rs.nextStringNotNull();
                // A linear check against the input. Rows for other types are skipped.
                if (descriptionTypes.contains(id))
                {
                    entries.add(new AbstractMap.SimpleEntry<>(id, value));
                }
            }
            AlphaNumComparator comp = new AlphaNumComparator();
            Collections.sort(entries, (o1, o2) -> comp.compare(o1.getValue(), o2.getValue()));
            descriptionTypes = new ArrayList<>();
            for (Map.Entry<Long, String> entry : entries)
            {
                descriptionTypes.add(entry.getKey());
            }
        }
        return descriptionTypes;
    }

    /**
     * selectAll takes precedence over selectUnused, and with neither flag the result is empty.
     */
    public List<Long> selectDocumentTypes(final long repositoryID,
                                          final boolean selectAll,
                                          final boolean selectUnused)
    {
        if (selectAll)
        {
            return em.createNamedQuery("QueryService.documentTypesByRepository")
                    .setParameter("repositoryID", repositoryID)
                    .getResultList();
        }
        if (selectUnused)
        {
            return em.createNamedQuery("QueryService.unusedDocumentTypes")
                    .setParameter("repositoryID", repositoryID)
                    .getResultList();
        }
        return new ArrayList<>();
    }

    /**
     * An empty UUID list returns early; otherwise it is a single lookup without batching.
     */
    public List<Long> selectDocumentTypesByUUID(final long repositoryID, final List<String> uuids)
    {
        return uuids.isEmpty() ?
                new ArrayList<>() :
                em.createNamedQuery("QueryService.documentTypesByUuid")
                        .setParameter("repositoryID", repositoryID)
                        .setParameter("uuidList", uuids)
                        .getResultList();
    }

    /**
     * Batched filter for document types by date, missing translations and title.
     */
    public List<Long> filterDocumentTypes(final long repositoryID,
                                          final List<Long> documentTypes,
                                          final String titlePattern,
                                          final Long titleLanguageID,
                                          final Date withChangesSince,
                                          final Boolean withMissingTranslations)
    {
        List<Long> documentTypes2 = new ArrayList<>(documentTypes);
        List<Long> result = new ArrayList<>();
        List<Long> idSubset;
        while ((idSubset = SqlUtils.removeFirstNElements(documentTypes2)).size() > 0)
        {
            result.addAll(filterDocumentTypesImpl(idSubset, titlePattern, titleLanguageID, withChangesSince,
                    withMissingTranslations));
        }
        return result;
    }

    /**
     * LAST_MODIFIED intersects an ordered repository-wide list, and TITLE sorts titles with
     * AlphaNumComparator. Other columns return the input unchanged.
     */
    public List<Long> sortDocumentTypes(final long snapshotID,
                                        List<Long> documentTypes,
                                        final SortColumn sortColumn,
                                        final long sortLanguage,
                                        final Locale sortLocale)
    {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
        long repositoryID = snapshot.getRepository().getId();
        if (sortColumn == SortColumn.LAST_MODIFIED)
        {
            List<Long> all = em.createNamedQuery("QueryService.sortDocumentTypesLastModified")
                    .setParameter("repositoryID", repositoryID)
                    .getResultList();
            // Keeps the database order and drops IDs that the query does not return.
            all.retainAll(documentTypes);
            documentTypes = all;
        }
        else if (sortColumn == SortColumn.TITLE)
        {
            List<Map.Entry<Long, String>> entries = new ArrayList<>();
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("QueryService.sortDocumentTypesTitle")
                    .setParameter("repositoryID", repositoryID)
                    .setParameter("languageID", sortLanguage)
                    .getResultList());
            while (rs.nextRow())
            {
                long id = rs.nextLong();
                String value = rs.nextStringNotNull();
                if (documentTypes.contains(id))
                {
                    entries.add(new AbstractMap.SimpleEntry<>(id, value));
                }
            }
            AlphaNumComparator comp = new AlphaNumComparator();
            Collections.sort(entries, (o1, o2) -> comp.compare(o1.getValue(), o2.getValue()));
            documentTypes = new ArrayList<>();
            for (Map.Entry<Long, String> entry : entries)
            {
                documentTypes.add(entry.getKey());
            }
        }
        return documentTypes;
    }

    /**
     * selectAll takes precedence over selectUnused, and with neither flag the result is empty.
     */
    public List<Long> selectLayerTypes(final long repositoryID,
                                       final boolean selectAll,
                                       final boolean selectUnused)
    {
        if (selectAll)
        {
            return em.createNamedQuery("QueryService.layerTypesByRepository")
                    .setParameter("repositoryID", repositoryID)
                    .getResultList();
        }
        if (selectUnused)
        {
            return em.createNamedQuery("QueryService.unusedLayerTypes")
                    .setParameter("repositoryID", repositoryID)
                    .getResultList();
        }
        return new ArrayList<>();
    }

    /**
     * An empty UUID list returns early.
     */
    public List<Long> selectLayerTypesByUUID(final long repositoryID, final List<String> uuids)
    {
        return uuids.isEmpty() ?
                new ArrayList<>() :
                em.createNamedQuery("QueryService.layerTypesByUuid")
                        .setParameter("repositoryID", repositoryID)
                        .setParameter("uuidList", uuids)
                        .getResultList();
    }

    /**
     * Batched filter for layer types by missing translations and title. Layer types have no
     * change-date criterion here.
     */
    public List<Long> filterLayerTypes(final long repositoryID,
                                       final List<Long> layerTypes,
                                       final String titlePattern,
                                       final Long titleLanguageID,
                                       final Boolean withMissingTranslations)
    {
        List<Long> layerTypes2 = new ArrayList<>(layerTypes);
        List<Long> result = new ArrayList<>();
        List<Long> idSubset;
        while ((idSubset = SqlUtils.removeFirstNElements(layerTypes2)).size() > 0)
        {
            result.addAll(filterLayerTypesImpl(idSubset, titlePattern, titleLanguageID, withMissingTranslations));
        }
        return result;
    }

    /**
     * Only TITLE reorders the list, by AlphaNumComparator on titles in the sort language. Layer
     * types without a title row are dropped in that case.
     */
    public List<Long> sortLayerTypes(final long snapshotID,
                                     List<Long> layerTypes,
                                     final SortColumn sortColumn,
                                     final long sortLanguage,
                                     final Locale sortLocale)
    {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
        long repositoryID = snapshot.getRepository().getId();
        if (sortColumn == SortColumn.TITLE)
        {
            List<Map.Entry<Long, String>> entries = new ArrayList<>();
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("QueryService.sortLayerTypesTitle")
                    .setParameter("repositoryID", repositoryID)
                    .setParameter("languageID", sortLanguage)
                    .getResultList());
            while (rs.nextRow())
            {
                long id = rs.nextLong();
                String value = rs.nextStringNotNull();
                if (layerTypes.contains(id))
                {
                    entries.add(new AbstractMap.SimpleEntry<>(id, value));
                }
            }
            AlphaNumComparator comp = new AlphaNumComparator();
            Collections.sort(entries, (o1, o2) -> comp.compare(o1.getValue(), o2.getValue()));
            layerTypes = new ArrayList<>();
            for (Map.Entry<Long, String> entry : entries)
            {
                layerTypes.add(entry.getKey());
            }
        }
        return layerTypes;
    }

    /**
     * Returns all list IDs of the repository.
     */
    public List<Long> selectLists(final long repositoryID)
    {
        return em.createNamedQuery("QueryService.listsByRepository")
                .setParameter("repositoryID", repositoryID)
                .getResultList();
    }

    /**
     * An empty UUID list returns early.
     */
    public List<Long> selectListsByUUID(final long repositoryID, final List<String> uuids)
    {
        return uuids.isEmpty() ?
                new ArrayList<>() :
                em.createNamedQuery("QueryService.listsByUuid")
                        .setParameter("repositoryID", repositoryID)
                        .setParameter("uuidList", uuids)
                        .getResultList();
    }

    /**
     * Batched filter for lists by change date and title.
     */
    public List<Long> filterLists(final long repositoryID,
                                  final List<Long> lists,
                                  final String titlePattern,
                                  final Long titleLanguageID,
                                  final Date withChangesSince)
    {
        List<Long> lists2 = new ArrayList<>(lists);
        List<Long> result = new ArrayList<>();
        List<Long> idSubset;
        while ((idSubset = SqlUtils.removeFirstNElements(lists2)).size() > 0)
        {
            result.addAll(filterListsImpl(idSubset, titlePattern, titleLanguageID, withChangesSince));
        }
        return result;
    }

    /**
     * LAST_MODIFIED intersects an ordered repository-wide list, and TITLE sorts fetched titles
     * with AlphaNumComparator. Other columns return the input unchanged.
     */
    public List<Long> sortLists(final long snapshotID,
                                List<Long> lists,
                                final SortColumn sortColumn,
                                final long sortLanguage,
                                final Locale sortLocale)
    {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
        long repositoryID = snapshot.getRepository().getId();
        if (sortColumn == SortColumn.LAST_MODIFIED)
        {
            List<Long> all = em.createNamedQuery("QueryService.sortListsLastModified")
                    .setParameter("repositoryID", repositoryID)
                    .getResultList();
            all.retainAll(lists);
            lists = all;
        }
        else if (sortColumn == SortColumn.TITLE)
        {
            List<Map.Entry<Long, String>> entries = new ArrayList<>();
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("QueryService.sortListsTitle")
                    .setParameter("repositoryID", repositoryID)
                    .setParameter("languageID", sortLanguage)
                    .getResultList());
            while (rs.nextRow())
            {
                long id = rs.nextLong();
                String value = rs.nextStringNotNull();
                if (lists.contains(id))
                {
                    entries.add(new AbstractMap.SimpleEntry<>(id, value));
                }
            }
            AlphaNumComparator comp = new AlphaNumComparator();
            Collections.sort(entries, (o1, o2) -> comp.compare(o1.getValue(), o2.getValue()));
            lists = new ArrayList<>();
            for (Map.Entry<Long, String> entry : entries)
            {
                lists.add(entry.getKey());
            }
        }
        return lists;
    }

    /**
     * Combines the email, user and group subscriber IDs and sorts them in ascending order. An ID
     * returned by more than one query appears more than once.
     */
    public List<Long> selectSubscribers()
    {
        List<Long> result = new ArrayList<>();
        result.addAll(em.createNamedQuery("QueryService.emailSubscribers")
                .getResultList());
        result.addAll(em.createNamedQuery("QueryService.userSubscribers")
                .getResultList());
        result.addAll(em.createNamedQuery("QueryService.groupSubscribers")
                .getResultList());
        // Natural Long order, so for example [12, 3, 7] becomes [3, 7, 12].
        result.sort(Long::compareTo);
        return result;
    }

    /**
     * Batched subscriber filter by type, group membership and name or email pattern.
     */
    public List<Long> filterSubscribers(final List<Long> subscriberIds,
                                        final String pattern,
                                        final Collection<String> types,
                                        final Collection<Long> groups)
    {
        List<Long> subscriberIds2 = new ArrayList<>(subscriberIds);
        List<Long> result = new ArrayList<>();
        List<Long> idSubset;
        while ((idSubset = SqlUtils.removeFirstNElements(subscriberIds2)).size() > 0)
        {
            result.addAll(filterSubscribersImpl(idSubset, pattern, types, groups));
        }
        return result;
    }

    /**
     * TITLE sorts by name, EMAIL by email, and TITLE_OR_EMAIL by name, falling back to email when
     * the name is empty; all use AlphaNumComparator. The result holds only the subscribers that
     * fetchSubscriberEmailAndName finds, so IDs absent from all three lookup queries drop out and
     * duplicates collapse.
     */
    public List<Long> sortSubscribers(final List<Long> subscriberIds, final SortColumn sortColumn)
    {
        if (sortColumn != SortColumn.TITLE && sortColumn != SortColumn.EMAIL
                && sortColumn != SortColumn.TITLE_OR_EMAIL)
        {
            return subscriberIds;
        }
        AlphaNumComparator comp = new AlphaNumComparator();
        Function<Map.Entry<String, String>, String> accessor;
        // The entries are (email, title) pairs, so the key is the email and the value is the
        // display name.
        accessor = e ->
        {
            switch (sortColumn)
            {
                case TITLE -> {
                    return e.getValue();
                }
                case EMAIL -> {
                    return e.getKey();
                }
                // For example, ("a@x", "") sorts by "a@x", while ("b@x", "Bo") sorts by "Bo".
                case TITLE_OR_EMAIL -> {
                    return e.getValue().isEmpty() ? e.getKey() : e.getValue();
                }
                // Never reached because of the guard above. It is kept so that every path through
                // the switch returns a value.
                default -> {
                    return "";
                }
            }
        };
        // The membership test scans subscriberIds for every fetched row.
        return fetchSubscriberEmailAndName(subscriberIds::contains)
                .entrySet()
                .stream()
                .sorted((a, b) -> comp.compare(accessor.apply(a.getValue()), accessor.apply(b.getValue())))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Builds a map from ID to (email, title) over the three subscriber queries, keeping only the
     * IDs that pass the filter. When an ID is returned by several queries, the last one wins:
     * external over user over group.
     */
    private Map<Long, Map.Entry<String, String>> fetchSubscriberEmailAndName(final Predicate<Long> filter)
    {
        Map<Long, Map.Entry<String, String>> map = new HashMap<>();
        BiConsumer<Long, Map.Entry<String, String>> consumer = (id, entry) ->
        {
            if (filter.test(id))
            {
                map.put(id, entry);
            }
        };
        fetchSubscriberEntries(consumer, "QueryService.sortSubscribersGroup");
        fetchSubscriberEntries(consumer, "QueryService.sortSubscribersUser");
        fetchSubscriberEntries(consumer, "QueryService.sortSubscribersExternal");
        return map;
    }

    /**
     * Reads rows of (id, email, title) from a named query that has no parameters, and passes each
     * row to the consumer.
     */
    private void fetchSubscriberEntries(BiConsumer<Long, Map.Entry<String, String>> consumer, String query)
    {
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery(query)
                .getResultList());
        while (rs.nextRow())
        {
            long id = rs.nextLong();
            String email = rs.nextStringNotNull();
            String title = rs.nextStringNotNull();
            consumer.accept(id, new AbstractMap.SimpleEntry<>(email, title));
        }
    }

    /**
     * Returns the user IDs that have access to the repository, taken from the keys of AccessBean's
     * access map. The order follows that map.
     */
    public List<String> selectUsers(final long repositoryID)
    {
        return new ArrayList<>(accessBean.loadUserAccess(repositoryID).keySet());
    }

    /**
     * Copies and batches the user IDs, then filters each batch by a name or email pattern.
     */
    public List<String> filterUsers(List<String> userIds, final String pattern)
    {
        userIds = new ArrayList<>(userIds);
        List<String> result = new ArrayList<>();
        List<String> idSubset;
        while ((idSubset = SqlUtils.removeFirstNElements(userIds)).size() > 0)
        {
            result.addAll(filterUsersImpl(idSubset, pattern));
        }
        return result;
    }

    /**
     * EMAIL sorts by email and TITLE by name, both with AlphaNumComparator. Users not returned by
     * the sortUsers query drop out, and other columns return the input unchanged.
     */
    public List<String> sortUsers(final List<String> userIds, final SortColumn sortColumn)
    {
        if (sortColumn != SortColumn.TITLE && sortColumn != SortColumn.EMAIL)
        {
            return userIds;
        }
        AlphaNumComparator comp = new AlphaNumComparator();
        // Entries are (email, title), so the key is used for EMAIL and the value for everything
        // else.
        Function<Map.Entry<String, String>, String> accessor = p -> sortColumn == SortColumn.EMAIL ? p.getKey() :
                p.getValue();
        return fetchUserEmailAndName(userIds::contains)
                .entrySet()
                .stream()
                .sorted((a, b) -> comp.compare(accessor.apply(a.getValue()), accessor.apply(b.getValue())))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Builds a map from username to (email, title) from one query, keeping only the usernames
     * accepted by the filter.
     */
    private Map<String, Map.Entry<String, String>> fetchUserEmailAndName(final Predicate<String> filter)
    {
        Map<String, Map.Entry<String, String>> map = new HashMap<>();
        BiConsumer<String, Map.Entry<String, String>> consumer = (id, entry) ->
        {
            if (filter.test(id))
            {
                map.put(id, entry);
            }
        };
        fetchUserEntries(consumer, "QueryService.sortUsers");
        return map;
    }

    /**
     * Rows are (username, email, title). Each row is passed to the consumer.
     */
    private void fetchUserEntries(BiConsumer<String, Map.Entry<String, String>> consumer, String query)
    {
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery(query)
                .getResultList());
        while (rs.nextRow())
        {
            String username = rs.nextString();
            String email = rs.nextStringNotNull();
            String title = rs.nextStringNotNull();
            consumer.accept(username, new AbstractMap.SimpleEntry<>(email, title));
        }
    }

    /**
     * The flag swaps the whole selection, returning the unusedDocumentRoots query result instead
     * of all the repository's variables.
     */
    public List<Long> selectVariables(final long repositoryID, final boolean selectUnusedDocumentRoots)
    {
        if (selectUnusedDocumentRoots)
        {
            return em.createNamedQuery("QueryService.unusedDocumentRoots")
                    .setParameter("repositoryID", repositoryID)
                    .getResultList();
        }
        return em.createNamedQuery("QueryService.variablesByRepository")
                .setParameter("repositoryID", repositoryID)
                .getResultList();
    }

    /**
     * An empty key list returns early.
     */
    public List<Long> selectVariablesByKeys(final long repositoryID, final List<String> keys)
    {
        return keys.isEmpty() ?
                new ArrayList<>() :
                em.createNamedQuery("QueryService.variablesByKeys")
                        .setParameter("repositoryID", repositoryID)
                        .setParameter("keys", keys)
                        .getResultList();
    }

    /**
     * An empty type list returns early.
     */
    public List<Long> selectVariablesByTypes(final long repositoryID, final List<String> types)
    {
        return types.isEmpty() ?
                new ArrayList<>() :
                em.createNamedQuery("QueryService.variablesByTypes")
                        .setParameter("repositoryID", repositoryID)
                        .setParameter("types", types)
                        .getResultList();
    }

    /**
     * Batched filter for variables by change date and title.
     */
    public List<Long> filterVariables(final long repositoryID,
                                      final List<Long> variables,
                                      final String titlePattern,
                                      final Long titleLanguageID,
                                      final Date withChangesSince)
    {
        List<Long> variables2 = new ArrayList<>(variables);
        List<Long> result = new ArrayList<>();
        List<Long> idSubset;
        while ((idSubset = SqlUtils.removeFirstNElements(variables2)).size() > 0)
        {
            result.addAll(filterVariablesImpl(idSubset, titlePattern, titleLanguageID, withChangesSince));
        }
        return result;
    }

    /**
     * LAST_MODIFIED intersects an ordered repository-wide list. TITLE sorts fetched titles with a
     * Collator for sortLocale, so the order follows that locale's language rules rather than
     * AlphaNumComparator's number-aware order.
     */
    public List<Long> sortVariables(final long snapshotID,
                                    List<Long> variables,
                                    final SortColumn sortColumn,
                                    final long sortLanguage,
                                    final Locale sortLocale)
    {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
        long repositoryID = snapshot.getRepository().getId();
        if (sortColumn == SortColumn.LAST_MODIFIED)
        {
            List<Long> all = em.createNamedQuery("QueryService.sortVariablesLastModified")
                    .setParameter("repositoryID", repositoryID)
                    .getResultList();
            all.retainAll(variables);
            variables = all;
        }
        else if (sortColumn == SortColumn.TITLE)
        {
            List<Map.Entry<Long, String>> entries = new ArrayList<>();
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("QueryService.sortVariablesTitle")
                    .setParameter("repositoryID", repositoryID)
                    .setParameter("languageID", sortLanguage)
                    .getResultList());
            while (rs.nextRow())
            {
                long id = rs.nextLong();
                String value = rs.nextStringNotNull();
                if (variables.contains(id))
                {
                    entries.add(new AbstractMap.SimpleEntry<>(id, value));
                }
            }
            // This is the only sort in the class that uses sortLocale.
            Collator collator = Collator.getInstance(sortLocale);
            Collections.sort(entries, (o1, o2) -> collator.compare(o1.getValue(), o2.getValue()));
            variables = new ArrayList<>();
            for (Map.Entry<Long, String> entry : entries)
            {
                variables.add(entry.getKey());
            }
        }
        return variables;
    }

    /**
     * Returns all image IDs of the repository.
     */
    public List<Long> selectImages(final long repositoryID)
    {
        return em.createNamedQuery("QueryService.imagesInRepository")
                .setParameter("repositoryID", repositoryID)
                .getResultList();
    }

    /**
     * An empty UUID list returns early.
     */
    public List<Long> selectImagesByUUID(final long repositoryID, final List<String> uuids)
    {
        return uuids.isEmpty() ?
                new ArrayList<>() :
                em.createNamedQuery("QueryService.imagesByUuid")
                        .setParameter("repositoryID", repositoryID)
                        .setParameter("uuidList", uuids)
                        .getResultList();
    }

    /**
     * Batched image filter. It acts only when titlePattern is non-null.
     */
    public List<Long> filterImages(final long repositoryID,
                                   final List<Long> images,
                                   final String titlePattern,
                                   final Long titleLanguageID)
    {
        List<Long> images2 = new ArrayList<>(images);
        List<Long> result = new ArrayList<>();
        List<Long> idSubset;
        while ((idSubset = SqlUtils.removeFirstNElements(images2)).size() > 0)
        {
            result.addAll(filterImagesImpl(idSubset, titlePattern, titleLanguageID));
        }
        return result;
    }

    /**
     * Returns all timestamp IDs of the repository.
     */
    public List<Long> selectTimestamps(final long repositoryID)
    {
        return em.createNamedQuery("QueryService.timestampsByRepository")
                .setParameter("repositoryID", repositoryID)
                .getResultList();
    }

    /**
     * Returns the repository's timestamp IDs of one type. There is no early return, so a null type
     * is passed on to the query as is.
     */
    public List<Long> selectTimestampsByType(final long repositoryID, final String type)
    {
        return em.createNamedQuery("QueryService.timestampsByType")
                .setParameter("repositoryID", repositoryID)
                .setParameter("type", type)
                .getResultList();
    }

    /**
     * An empty UUID list returns early.
     */
    public List<Long> selectTimestampsByUUID(final long repositoryID, final List<String> uuids)
    {
        return uuids.isEmpty() ?
                new ArrayList<>() :
                em.createNamedQuery("QueryService.timestampsByUuid")
                        .setParameter("repositoryID", repositoryID)
                        .setParameter("uuidList", uuids)
                        .getResultList();
    }

    /**
     * Batched timestamp filter. It acts only when titlePattern is non-null.
     */
    public List<Long> filterTimestamps(final long repositoryID,
                                       final List<Long> timestamps,
                                       final String titlePattern,
                                       final Long titleLanguageID)
    {
        List<Long> timestamps2 = new ArrayList<>(timestamps);
        List<Long> result = new ArrayList<>();
        List<Long> idSubset;
        while ((idSubset = SqlUtils.removeFirstNElements(timestamps2)).size() > 0)
        {
            result.addAll(filterTimestampsImpl(idSubset, titlePattern, titleLanguageID));
        }
        return result;
    }

    /**
     * Returns all plugin data IDs stored for the repository.
     */
    public List<Long> selectRepositoryPluginData(final long repositoryID)
    {
        return em.createNamedQuery("QueryService.repoPluginData")
                .setParameter("repositoryID", repositoryID)
                .getResultList();
    }

    /**
     * Batches are taken straight from the caller's uuids list, not from a copy as in most other
     * batched methods here.
     */
    public List<Long> selectRepositoryPluginDataByUUID(final long repositoryID, final List<String> uuids)
    {
        List<Long> result = new ArrayList<>();
        List<String> idSubset;
        while ((idSubset = SqlUtils.removeFirstNElements(uuids)).size() > 0)
        {
            result.addAll(em.createNamedQuery("QueryService.repoPluginDataByUUID")
                    .setParameter("repositoryID", repositoryID)
                    .setParameter("uuidList", idSubset)
                    .getResultList());
        }
        return result;
    }

    /**
     * Batched plugin data filter by provider UUID and data key.
     */
    public List<Long> filterRepositoryPluginData(final long repositoryID,
                                                 final List<Long> pluginDataIDs,
                                                 final String providerUUID,
                                                 final String dataKey)
    {
        // Copy given list of IDs
        List<Long> selected = new ArrayList<>(pluginDataIDs);
        // Results are appended batch by batch.
        List<Long> result = new ArrayList<>();
        List<Long> idSubset;
        while ((idSubset = SqlUtils.removeFirstNElements(selected)).size() > 0)
        {
            result.addAll(filterPluginDataImpl(idSubset, providerUUID, dataKey));
        }
        return result;
    }

    /**
     * Returns all plugin data IDs stored for the workspace.
     */
    public List<Long> selectWorkspacePluginData(final long workspaceID)
    {
        return em.createNamedQuery("QueryService.workspacePluginData")
                .setParameter("workspaceID", workspaceID)
                .getResultList();
    }

    /**
     * Batches are taken straight from the caller's uuids list.
     */
    public List<Long> selectWorkspacePluginDataByUUID(final long workspaceID, final List<String> uuids)
    {
        List<Long> result = new ArrayList<>();
        List<String> idSubset;
        while ((idSubset = SqlUtils.removeFirstNElements(uuids)).size() > 0)
        {
            result.addAll(em.createNamedQuery("QueryService.workspacePluginDataByUUID")
                    .setParameter("workspaceID", workspaceID)
                    .setParameter("uuidList", idSubset)
                    .getResultList());
        }
        return result;
    }

    /**
     * Uses the same implementation and the same named queries as the repository plugin data
     * filter, and batches in the same way.
     */
    public List<Long> filterWorkspacePluginData(final long workspaceID,
                                                final List<Long> pluginDataIDs,
                                                final String providerUUID,
                                                final String dataKey)
    {
        List<Long> selected = new ArrayList<>(pluginDataIDs);
        List<Long> result = new ArrayList<>();
        List<Long> idSubset;
        while ((idSubset = SqlUtils.removeFirstNElements(selected)).size() > 0)
        {
            result.addAll(filterPluginDataImpl(idSubset, providerUUID, dataKey));
        }
        return result;
    }

    /**
     * Lists the entity properties in the search space and keeps those whose owning symbol is
     * readable. The rows are (property id, symbol id), and readability is checked once per
     * distinct symbol rather than once per property.
     */
    public List<Long> selectEntityProperties(final SearchSpace searchSpace)
    {
        JPQLResultSet rs;
        // A model context is read by JPQL with a named parameter; a workspace natively with the
        // snapshot ID at position 1.
        if (searchSpace.isModelContext())
        {
            rs = jpaBean.resultSet("QueryService.entityPropertiesInContext",
                    Map.of("modelContextId", searchSpace.getModelContextId()));

        }
        else
        {
            rs = jpaBean.nativeResultSet("QueryService.entityPropertiesInWorkspace",
                    Map.of(1, searchSpace.getWorkspaceId()));
        }

        List<Long> propertyIds = new ArrayList<>();
        Map<Long, Long> toSymbol = new HashMap<>();
        while (rs.nextRow())
        {
            long propertyId = rs.nextLong();
            long symbolId = rs.nextLong();
            propertyIds.add(propertyId);
            toSymbol.put(propertyId, symbolId);
        }
        // A HashSet yields the distinct symbols, and AccessBean then filters that list in place.
        List<Long> symbolIds = new ArrayList<>(new HashSet<>(toSymbol.values()));
        accessBean.filterReadable(SymbolEntity.class, searchSpace.getRepositoryId(), symbolIds);
        // Properties whose symbol was removed drop out. The contains check scans symbolIds for
        // each property.
        propertyIds = propertyIds.stream()
                .filter(id -> symbolIds.contains(toSymbol.get(id)))
                .collect(Collectors.toList());

        return propertyIds;
    }

    /**
     * Maps property UUIDs in the workspace to IDs and checks read access row by row, making one
     * isReadable call per row. Batches are taken straight from the caller's uuids list.
     */
    public List<Long> selectEntityPropertiesByUUID(final SearchSpace searchSpace, final List<String> uuids)
    {
        List<Long> result = new ArrayList<>();
        List<String> idSubset;
        while ((idSubset = SqlUtils.removeFirstNElements(uuids)).size() > 0)
        {
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("QueryService.entityPropertiesByUuid")
                    .setParameter("workspaceID", searchSpace.getWorkspaceId())
                    .setParameter("uuidList", idSubset)
                    .getResultList());
            while (rs.nextRow())
            {
                long propertyId = rs.nextLong();
                long symbolId = rs.nextLong();
                // The access check is made on the owning symbol, not on the property itself.
                if (accessBean.isReadable(SymbolEntity.class, searchSpace.getRepositoryId(), symbolId))
                {
                    result.add(propertyId);
                }
            }
        }
        return result;
    }

    /**
     * Applies up to three filters in this order: title or definition text, owning symbols, and
     * containing models. The text filter needs both a pattern and a language, and an unknown
     * language ID returns an empty list. The final copy hands the caller a new list.
     */
    public List<Long> filterEntityProperties(List<Long> properties,
                                             String titlePattern,
                                             Long titleLanguageID,
                                             List<Long> onSymbols,
                                             List<Long> inModels)
    {
        if (!properties.isEmpty() && titlePattern != null && titleLanguageID != null)
        {
            LanguageEntity lang = em.find(LanguageEntity.class, titleLanguageID);
            if (lang == null)
            {
                // An unknown language ID empties the result, rather than skipping the text filter.
                return new ArrayList<>();
            }
            SimplePattern simplePattern = parsePattern(titlePattern);

            Map<Long, String> content = new HashMap<>();
            // Titles sit inside the property's content string, so they are extracted in Java
            // instead of being matched in SQL.
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("QueryService.entityPropertyContent")
                    .setParameter("idList", properties));
            while (rs.nextRow())
            {
                content.put(rs.nextLong(), rs.nextString());
            }
            properties = properties.stream()
                    .filter(p ->
                    {
                        Map.Entry<String, String> text = parseTitleAndDefinition(content.get(p), lang);
                        // A property matches if the pattern hits its title or its definition in
                        // that language. For example, "pump/i" matches a definition containing
                        // "Pump".
                        return simplePattern.match(text.getKey()) || simplePattern.match(text.getValue());
                    })
                    .collect(Collectors.toList());
        }
        if (!properties.isEmpty() && onSymbols != null && !onSymbols.isEmpty())
        {
            List<Long> matches = em.createNamedQuery("QueryService.filterEntityPropertiesSymbols")
                    .setParameter("idList", onSymbols)
                    .getResultList();
            // If the text filter did not run, properties is still the caller's list, so retainAll
            // changes it in place.
            properties.retainAll(matches);
        }
        if (!properties.isEmpty() && inModels != null && !inModels.isEmpty())
        {
            // Keeps the properties found by the query for the given models. The match is not
            // scoped to the symbols of the step before.
            List<Long> matches = em.createNamedQuery("QueryService.filterEntityPropertiesModels")
                    .setParameter("idList", inModels)
                    .getResultList();
            properties.retainAll(matches);
        }
        return new ArrayList<>(properties);
    }

    /**
     * Sorts by title in the sort language, ignoring case. sortColumn and sortLocale do not change
     * the order. An unknown language leaves the input order as it is.
     */
    public List<Long> sortEntityProperties(List<Long> properties,
                                           SortColumn sortColumn,
                                           long sortLanguage,
                                           Locale sortLocale)
    {
        // A copy, so sorting never reorders the caller's list.
        properties = new ArrayList<>(properties);
        LanguageEntity lang = em.find(LanguageEntity.class, sortLanguage);
        if (lang != null)
        {
            Map<Long, String> titles = new HashMap<>();
            List<Long> listCopy = new ArrayList<>(properties);
            List<Long> subset;
            // Content is loaded in batches, and only the title part is kept for each property.
            while ((subset = SqlUtils.removeFirstNElements(listCopy)).size() > 0)
            {
                JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("QueryService.entityPropertyContent")
                        .setParameter("idList", subset));
                while (rs.nextRow())
                {
                    titles.put(rs.nextLong(), parseTitleAndDefinition(rs.nextString(), lang).getKey());
                }
            }
            // Every property must have a content row. A missing title gives null, and this
            // comparator then throws NullPointerException.
            properties.sort((a, b) -> titles.get(a).compareToIgnoreCase(titles.get(b)));
        }

        return properties;
    }

    /**
     * Extracts the title and the definition for one language with plain string searches on markup
     * of the form <title lang="UUID" value="...">. A value ends at the first "> after it, entities
     * are not decoded, and a missing element gives an empty string. For example, a content of
     * <title lang="L" value="Pump"> gives the title "Pump" for the language with UUID L.
     */
    private Map.Entry<String, String> parseTitleAndDefinition(String content, LanguageEntity lang)
    {
        String title = "";
        String definition = "";

        String pattern = "<title lang=\"" + lang.getUuid() + "\" value=\"";
        int start = content.indexOf(pattern);
        if (start >= 0)
        {
            // Moves past the prefix, so start points at the first character of the value.
            start += pattern.length();
            // The search begins at the value, so an earlier "> in the content is ignored.
            int end = content.indexOf("\">", start);
            if (end >= 0)
            {
                title = content.substring(start, end);
            }
        }

        // The definition uses the same lookup, starting again from the beginning of the content.
        pattern = "<definition lang=\"" + lang.getUuid() + "\" value=\"";
        start = content.indexOf(pattern);
        if (start >= 0)
        {
            start += pattern.length();
            int end = content.indexOf("\">", start);
            if (end >= 0)
            {
                definition = content.substring(start, end);
            }
        }

        return new AbstractMap.SimpleEntry<>(title, definition);
    }

    /**
     * Drops every entry whose key is not a readable model in the repository. The result is a new
     * map built by Collectors.toMap.
     */
    private Map<Long, Set<Long>> filterReadableModelContext(long repoId, Map<Long, Set<Long>> result)
    {
        List<Long> modelIds = new ArrayList<>(result.keySet());
        // Filters the key list in place; membership in it then decides which entries survive.
        accessBean.filterReadable(ChartModelEntity.class, repoId, modelIds);
        return result.entrySet().stream()
                .filter(e -> modelIds.contains(e.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Same read filter as above, for maps whose values are string ID sets.
     */
    private Map<Long, Set<String>> filterReadableModelContext2(long repoId, Map<Long, Set<String>> result)
    {
        List<Long> modelIds = new ArrayList<>(result.keySet());
        accessBean.filterReadable(ChartModelEntity.class, repoId, modelIds);
        return result.entrySet().stream()
                .filter(e -> modelIds.contains(e.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Narrows one batch of model IDs through each active criterion in a fixed order. Each step
     * replaces models with its own output, so later steps see only the survivors, and every step
     * is skipped once the list is empty. Most steps are SQL; the workflow-role, subscriber,
     * document and attribute steps combine rows in Java.
     */
    private List<Long> filterModelsImpl(List<Long> models,
                                        List<String> modelTypes,
                                        boolean onlyLockedRevisions,
                                        boolean includeInitialRevisions,
                                        String titlePattern,
                                        Long titleLanguageID,
                                        Instant withChangesSince,
                                        List<String> approvers,
                                        Boolean includeNoApprovers,
                                        List<String> reviewers,
                                        Boolean includeNoReviewers,
                                        List<String> maintainers,
                                        Boolean includeNoMaintainers,
                                        List<Long> subscribers,
                                        Boolean includeNoSubscribers,
                                        List<String> creators,
                                        List<String> owners,
                                        List<Long> groups,
                                        List<String> lastModifiedBy,
                                        List<String> workflowStates,
                                        Boolean withMissingTranslations,
                                        Collection<String> attributeFilters,
                                        Collection<Map.Entry<String, String>> documents
    )
    {
        // Change-date filter. From here on, the order is whatever each query returns.
        if (!models.isEmpty() && withChangesSince != null)
        {
            models = em.createNamedQuery("QueryService.filterModelsDate")
                    .setParameter("withChangesSince", withChangesSince)
                    .setParameter("idList", models)
                    .getResultList();
        }
        if (!models.isEmpty() && Boolean.TRUE.equals(withMissingTranslations))
        {
            models = em.createNamedQuery("QueryService.filterModelsMissingTranslations")
                    .setParameter("idList", models)
                    .getResultList();
            // Duplicates in the missing-translations result are removed through a HashSet, which
            // also loses the order.
            models = new ArrayList<>(new HashSet<>(models));
        }

        if (!models.isEmpty() && onlyLockedRevisions)
        {
            // Open revisions are replaced before the type and title checks, so those checks run on
            // the replacement IDs.
            models = filterAndReplaceOpenModelRevisions(models, includeInitialRevisions);
        }
        if (!models.isEmpty() && modelTypes != null && !modelTypes.isEmpty())
        {
            models = em.createNamedQuery("QueryService.filterModelsType")
                    .setParameter("modelTypes", modelTypes)
                    .setParameter("idList", models)
                    .getResultList();
        }
        // A pattern without a language is ignored, and so is a language without a pattern.
        if (!models.isEmpty() && titlePattern != null && titleLanguageID != null)
        {
            SimplePattern simplePattern = parsePattern(titlePattern);

            jakarta.persistence.Query query;
            String pattern;
            // Four named queries cover exact or substring matching, each with or without case. The
            // case-insensitive queries get a lower-cased pattern. For example, "Pump/i" uses
            // filterModelsTitle with "%pump%", while "Pump/=" uses filterModelsTitleExactCS with
            // "Pump".
            if (simplePattern.ignoreCase && simplePattern.exact)
            {
                query = em.createNamedQuery("QueryService.filterModelsTitleExact");
                pattern = simplePattern.pattern.toLowerCase();
            }
            else if (simplePattern.ignoreCase)
            {
                query = em.createNamedQuery("QueryService.filterModelsTitle");
                pattern = simplePattern.pattern.toLowerCase();
            }
            else if (simplePattern.exact)
            {
                query = em.createNamedQuery("QueryService.filterModelsTitleExactCS");
                pattern = simplePattern.pattern;
            }
            else
            {
                query = em.createNamedQuery("QueryService.filterModelsTitleCS");
                pattern = simplePattern.pattern;
            }
            if (!simplePattern.exact)
            {
                // Substring matching is done with LIKE wildcards, so a % or _ typed by the user
                // also acts as a wildcard.
                pattern = "%" + pattern + "%";
            }
            models = query.setParameter("languageID", titleLanguageID)
                    .setParameter("pattern", pattern)
                    .setParameter("idList", models)
                    .getResultList();
        }
        // Each role filter runs only when both the user list and the include-none flag are given.
        // An empty user list with includeNo=true keeps only the models that have no holder of that
        // role.
        if (!models.isEmpty() && maintainers != null && includeNoMaintainers != null)
        {
            // The result set is copied into a list because the steps that follow bind it as an IN
            // list.
            models = new ArrayList<>(filterModelsOnWorkflowRoles(models,
                    WorkflowRole.MAINTAINER, maintainers, includeNoMaintainers));
        }
        if (!models.isEmpty() && approvers != null && includeNoApprovers != null)
        {
            models = new ArrayList<>(filterModelsOnWorkflowRoles(models,
                    WorkflowRole.APPROVER, approvers, includeNoApprovers));
        }
        if (!models.isEmpty() && reviewers != null && includeNoReviewers != null)
        {
            models = new ArrayList<>(filterModelsOnWorkflowRoles(models,
                    WorkflowRole.REVIEWER, reviewers, includeNoReviewers));
        }
        // The subscriber filter follows the same pattern as the role filters, keyed on subscriber
        // IDs.
        if (!models.isEmpty() && subscribers != null && includeNoSubscribers != null)
        {
            models = new ArrayList<>(filterModelsOnSubscribers(models, subscribers, includeNoSubscribers));
        }
        // Creators, owners, groups, last modifiers and workflow states each narrow the list by one
        // SQL IN query, and each is skipped when null or empty.
        if (!models.isEmpty() && creators != null && !creators.isEmpty())
        {
            models = em.createNamedQuery("QueryService.filterModelsCreators")
                    .setParameter("creators", creators)
                    .setParameter("idList", models)
                    .getResultList();
        }
        if (!models.isEmpty() && owners != null && !owners.isEmpty())
        {
            models = em.createNamedQuery("QueryService.filterModelsOwners")
                    .setParameter("owners", owners)
                    .setParameter("idList", models)
                    .getResultList();
        }
        if (!models.isEmpty() && groups != null && !groups.isEmpty())
        {
            models = em.createNamedQuery("QueryService.filterModelsGroups")
                    .setParameter("groups", groups)
                    .setParameter("idList", models)
                    .getResultList();
        }
        if (!models.isEmpty() && lastModifiedBy != null && !lastModifiedBy.isEmpty())
        {
            models = em.createNamedQuery("QueryService.filterModelsLastModifiedBy")
                    .setParameter("modifiers", lastModifiedBy)
                    .setParameter("idList", models)
                    .getResultList();
        }
        if (!models.isEmpty() && workflowStates != null && !workflowStates.isEmpty())
        {
            models = em.createNamedQuery("QueryService.filterModelsWorkflowStates")
                    .setParameter("states", workflowStates)
                    .setParameter("idList", models)
                    .getResultList();
        }
        if (!models.isEmpty() && documents != null && !documents.isEmpty())
        {
            Map<Long, Set<Map.Entry<String, String>>> connectedDocuments = new HashMap<>();
            // Loads every (model, key, value) document link for the batch, grouped by model.
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("QueryService.filterModelsDocuments")
                    .setParameter("idList", models)
                    .getResultList());
            while (rs.nextRow())
            {
                long modelID = rs.nextLong();
                connectedDocuments.computeIfAbsent(modelID, id -> new HashSet<>())
                        .add(new AbstractMap.SimpleEntry<>(rs.nextString(), rs.nextString()));
            }
            // A model stays if any requested (key, value) pair is linked to it. Pairs are compared
            // by Map.Entry equality, so both strings must match exactly.
            models = models.stream()
                    .filter(model -> documents.stream()
                            .anyMatch(docEntry -> connectedDocuments.containsKey(model) &&
                                    connectedDocuments.get(model).contains(docEntry)))
                    .collect(Collectors.toList());
        }
        // Attribute filters run last. A null filter collection returns the list unchanged.
        models = filterAttributeTypeValues(models, attributeFilters, "QueryService.filterModelsAttributes");
        return models;
    }

    /**
     * Returns the union of three queries on the same ID list: the locked revisions kept, the
     * replacements for open revisions and, optionally, unlocked initial revisions. The set removes
     * duplicates, so the order is not kept.
     */
    private List<Long> filterAndReplaceOpenModelRevisions(List<Long> models, boolean includeInitialRevisions)
    {
        Set<Long> filtered = new HashSet<>();
        filtered.addAll(em.createNamedQuery("QueryService.filterModelsKeepLockedRevisions")
                .setParameter("idList", models)
                .getResultList());
        filtered.addAll(em.createNamedQuery("QueryService.filterModelsReplaceOpenRevisions")
                .setParameter("idList", models)
                .getResultList());
        if (includeInitialRevisions)
        {
            filtered.addAll(em.createNamedQuery("QueryService.filterModelsUnlockedInitialRevisions")
                    .setParameter("idList", models)
                    .getResultList());
        }
        return new ArrayList<>(filtered);
    }

    /**
     * Keeps the models where some holder of the role is in users. With includeNoRole, it also
     * keeps models that have no holder of that role. Every returned row removes its model from
     * models, so what is left in models at the end is the role-less ones. Example: models [1,2,3],
     * rows (1,u1) and (2,u2), users [u2], includeNoRole true gives {2,3}.
     */
    private Set<Long> filterModelsOnWorkflowRoles(Collection<Long> models,
                                                  WorkflowRole role, Collection<String> users,
                                                  Boolean includeNoRole)
    {
        Set<Long> result = new HashSet<>();
        // The role name and the model list are filled in by position, in that order.
        String sql = "SELECT DISTINCT fk_model, fk_user " +
                "FROM maintainers " +
                "WHERE workflow_role = '?' " +
                "AND fk_model IN ?";

        JPQLResultSet rs = new NativeQuery.Longs(em, sql)
                .setParam(1, role.name())
                .setListParam(2, models)
                .getResultSet();
        while (rs.nextRow())
        {
            long modelID = rs.nextLong();
            String userId = rs.nextString();
            // models is typed as a Collection, so this is remove(Object) with the boxed ID, never
            // a removal by index. It changes the list the caller passed in.
            models.remove(modelID);
            if (users.contains(userId))
            {
                result.add(modelID);
            }
        }
        // The caller checks that this Boolean is non-null before calling. A null would throw
        // during unboxing.
        if (includeNoRole)
        {
            result.addAll(models);
        }
        return result;
    }

    /**
     * Keeps the models with a listed subscriber, plus the models without any subscriber when
     * includeNoSubscribers is true. Matched rows remove their model from models, in the same way
     * as in filterModelsOnWorkflowRoles.
     */
    private Set<Long> filterModelsOnSubscribers(Collection<Long> models, Collection<Long> subscribers,
                                                Boolean includeNoSubscribers)
    {
        Set<Long> result = new HashSet<>();
        String sql = "SELECT fk_model, fk_email_subscriber, fk_user_subscriber, fk_group_subscriber FROM " +
                "model_subscriber WHERE fk_model IN ?";

        JPQLResultSet rs = new NativeQuery.Longs(em, sql)
                .setListParam(1, models)
                .getResultSet();
        while (rs.nextRow())
        {
            long modelID = rs.nextLong();
            Long emailSubscriberId = rs.nextLong();
            Long userSubscriberId = rs.nextLong();
            Long groupSubscriberId = rs.nextLong();
            // Takes the first non-null of the email, user and group subscriber IDs, and -1 when
            // all three are null. For example, the columns (null, 44, null) give 44.
            long subscriberId = emailSubscriberId != null ? emailSubscriberId :
                    (userSubscriberId != null ? userSubscriberId :
                            groupSubscriberId != null ? groupSubscriberId : -1);
            // Each row removes its model before the subscriber check, so models that have
            // subscribers never come back through includeNoSubscribers.
            models.remove(modelID);
            if (subscribers.contains(subscriberId))
            {
                result.add(modelID);
            }
        }
        if (includeNoSubscribers)
        {
            result.addAll(models);
        }
        return result;
    }

    /**
     * Symbol version of filterModelsImpl. It adds steps for attribute data types, attribute types
     * and missing home models, and does the locked-revision replacement inline. The order of the
     * steps decides which list each later query sees.
     */
    private List<Long> filterSymbolsImpl(final SearchSpace searchSpace,
                                         List<Long> symbols,
                                         final List<String> symbolTypes,
                                         final boolean onlyLockedRevisions,
                                         final boolean includeInitialRevisions,
                                         final String titlePattern,
                                         final Long titleLanguageID,
                                         final Instant withChangesSince,
                                         final Boolean withMissingTranslations,
                                         final Boolean withoutHomeModels,
                                         final List<String> creators,
                                         final List<String> owners,
                                         final List<Long> groups,
                                         final List<String> lastModifiedBy,
                                         final Collection<String> attributeFilters,
                                         final List<String> withAttributeDataTypeIDs,
                                         final List<String> withAttributeTypeUUIDs,
                                         final Collection<Map.Entry<String, String>> documents)
    {
        // The workspace is used only for the home-model check; the repository ID scopes the two
        // attribute-type queries.
        SnapshotEntity workspace = searchSpace.getWorkspace();
        long repositoryID = searchSpace.getRepositoryId();
        if (!symbols.isEmpty() && withAttributeDataTypeIDs != null && !withAttributeDataTypeIDs.isEmpty())
        {
            symbols = em.createNamedQuery("QueryService.filterSymbolsAttributeDataType")
                    .setParameter("dataTypes", withAttributeDataTypeIDs)
                    .setParameter("idList", symbols)
                    .setParameter("repositoryID", repositoryID)
                    .getResultList();
        }
        if (!symbols.isEmpty() && withAttributeTypeUUIDs != null && !withAttributeTypeUUIDs.isEmpty())
        {
            symbols = em.createNamedQuery("QueryService.filterSymbolsAttributeType")
                    .setParameter("typeUuids", withAttributeTypeUUIDs)
                    .setParameter("idList", symbols)
                    .setParameter("repositoryID", repositoryID)
                    .getResultList();
        }
        if (!symbols.isEmpty() && withChangesSince != null)
        {
            symbols = em.createNamedQuery("QueryService.filterSymbolsDate")
                    .setParameter("withChangesSince", withChangesSince)
                    .setParameter("idList", symbols)
                    .getResultList();
        }
        if (!symbols.isEmpty() && Boolean.TRUE.equals(withMissingTranslations))
        {
            symbols = em.createNamedQuery("QueryService.filterSymbolsMissingTranslations")
                    .setParameter("idList", symbols)
                    .getResultList();
            // Duplicates are removed through a HashSet, which loses the order.
            symbols = new ArrayList<>(new HashSet<>(symbols));
        }
        if (!symbols.isEmpty() && Boolean.TRUE.equals(withoutHomeModels))
        {
            // The home-model check is scoped to the workspace snapshot, so the same symbol can
            // pass in one workspace and fail in another.
            symbols = em.createNamedQuery("QueryService.filterSymbolsMissingHomeModel")
                    .setParameter("idList", symbols)
                    .setParameter("snapshotID", workspace.getId())
                    .getResultList();
            symbols = new ArrayList<>(new HashSet<>(symbols));
        }

        // The same three-query union as filterAndReplaceOpenModelRevisions, using the symbol
        // queries.
        if (!symbols.isEmpty() && onlyLockedRevisions)
        {
            Set<Long> filtered = new HashSet<>();
            filtered.addAll(em.createNamedQuery("QueryService.filterSymbolsKeepLockedRevisions")
                    .setParameter("idList", symbols)
                    .getResultList());
            filtered.addAll(em.createNamedQuery("QueryService.filterSymbolsReplaceOpenRevisions")
                    .setParameter("idList", symbols)
                    .getResultList());
            if (includeInitialRevisions)
            {
                filtered.addAll(em.createNamedQuery("QueryService.filterSymbolsUnlockedInitialRevisions")
                        .setParameter("idList", symbols)
                        .getResultList());
            }
            symbols = new ArrayList<>(filtered);
        }
        if (!symbols.isEmpty() && symbolTypes != null && !symbolTypes.isEmpty())
        {
            symbols = em.createNamedQuery("QueryService.filterSymbolsType")
                    .setParameter("symbolTypes", symbolTypes)
                    .setParameter("idList", symbols)
                    .getResultList();
        }
        // Title matching uses the same four-way query choice and pattern rules as for models.
        if (!symbols.isEmpty() && titlePattern != null && titleLanguageID != null)
        {
            SimplePattern simplePattern = parsePattern(titlePattern);
            jakarta.persistence.Query query;
            String pattern;
            if (simplePattern.ignoreCase && simplePattern.exact)
            {
                query = em.createNamedQuery("QueryService.filterSymbolsTitleExact");
                pattern = simplePattern.pattern.toLowerCase();
            }
            else if (simplePattern.ignoreCase)
            {
                query = em.createNamedQuery("QueryService.filterSymbolsTitle");
                pattern = simplePattern.pattern.toLowerCase();
            }
            else if (simplePattern.exact)
            {
                query = em.createNamedQuery("QueryService.filterSymbolsTitleExactCS");
                pattern = simplePattern.pattern;
            }
            else
            {
                query = em.createNamedQuery("QueryService.filterSymbolsTitleCS");
                pattern = simplePattern.pattern;
            }
            if (!simplePattern.exact)
            {
                pattern = "%" + pattern + "%";
            }
            symbols = query.setParameter("languageID", titleLanguageID)
                    .setParameter("pattern", pattern)
                    .setParameter("idList", symbols)
                    .getResultList();
        }
        if (!symbols.isEmpty() && creators != null && !creators.isEmpty())
        {
            symbols = em.createNamedQuery("QueryService.filterSymbolsCreators")
                    .setParameter("creators", creators)
                    .setParameter("idList", symbols)
                    .getResultList();
        }
        if (!symbols.isEmpty() && owners != null && !owners.isEmpty())
        {
            symbols = em.createNamedQuery("QueryService.filterSymbolsOwners")
                    .setParameter("owners", owners)
                    .setParameter("idList", symbols)
                    .getResultList();
        }
        if (!symbols.isEmpty() && groups != null && !groups.isEmpty())
        {
            symbols = em.createNamedQuery("QueryService.filterSymbolsGroups")
                    .setParameter("groups", groups)
                    .setParameter("idList", symbols)
                    .getResultList();
        }
        if (!symbols.isEmpty() && lastModifiedBy != null && !lastModifiedBy.isEmpty())
        {
            symbols = em.createNamedQuery("QueryService.filterSymbolsLastModifiedBy")
                    .setParameter("modifiers", lastModifiedBy)
                    .setParameter("idList", symbols)
                    .getResultList();
        }
        if (!symbols.isEmpty() && documents != null && !documents.isEmpty())
        {
            Map<Long, Set<Map.Entry<String, String>>> connectedDocuments = new HashMap<>();
            // Loads the (key, value) document pairs linked to each symbol in the batch.
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("QueryService.filterSymbolsDocuments")
                    .setParameter("idList", symbols)
                    .getResultList());
            while (rs.nextRow())
            {
                // The first column is the ID of the symbol that the link belongs to.
                long modelID = rs.nextLong();
                connectedDocuments.computeIfAbsent(modelID, id -> new HashSet<>())
                        .add(new AbstractMap.SimpleEntry<>(rs.nextString(), rs.nextString()));
            }
            // A symbol stays if any requested document pair is linked to it.
            symbols = symbols.stream()
                    .filter(symbol -> documents.stream()
                            .anyMatch(docEntry -> connectedDocuments.containsKey(symbol) &&
                                    connectedDocuments.get(symbol).contains(docEntry)))
                    .collect(Collectors.toList());
        }
        symbols = filterAttributeTypeValues(symbols, attributeFilters, "QueryService.filterSymbolsAttributes");
        return symbols;
    }

    /**
     * Batch document filter. The type and root steps follow the same leftover pattern as the
     * workflow-role filter: matched rows are removed from documents, so what remains lacks a type
     * or a root and can be added back through the includeNo flags.
     */
    private List<Long> filterDocumentsImpl(List<Long> documents,
                                           List<Long> documentTypes,
                                           Boolean includeNoDocumentTypes,
                                           String titlePattern,
                                           Long titleLanguageID,
                                           Instant withChangesSince,
                                           Boolean withMissingTranslations,
                                           List<String> creators,
                                           List<String> owners,
                                           List<Long> groups,
                                           List<String> lastModifiedBy,
                                           List<String> rootKeys,
                                           Boolean includeNoRoots)
    {
        if (!documents.isEmpty() && documentTypes != null && includeNoDocumentTypes != null)
        {
            Set<Long> result = new HashSet<>();
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("QueryService.filterDocumentsTypes")
                    .setParameter("idList", documents)
                    .getResultList());
            while (rs.nextRow())
            {
                long docID = rs.nextLong();
                long typeID = rs.nextLong();
                // With a long argument, List.remove(int) cannot apply, so the ID is boxed and
                // removed by value. This changes the batch list in place.
                documents.remove(docID);
                if (documentTypes.contains(typeID))
                {
                    result.add(docID);
                }
            }
            if (includeNoDocumentTypes)
            {
                result.addAll(documents);
            }
            // A set union, so the order is not kept.
            documents = new ArrayList<>(result);
        }
        if (!documents.isEmpty() && withChangesSince != null)
        {
            documents = em.createNamedQuery("QueryService.filterDocumentsDate")
                    .setParameter("withChangesSince", withChangesSince)
                    .setParameter("idList", documents)
                    .getResultList();
        }
        if (!documents.isEmpty() && Boolean.TRUE.equals(withMissingTranslations))
        {
            documents = em.createNamedQuery("QueryService.filterDocumentsMissingTranslations")
                    .setParameter("idList", documents)
                    .getResultList();
            documents = new ArrayList<>(new HashSet<>(documents));
        }
        if (!documents.isEmpty() && titlePattern != null && titleLanguageID != null)
        {
            SimplePattern simplePattern = parsePattern(titlePattern);
            jakarta.persistence.Query query;
            String pattern;
            // The same four-way choice as for models, written as two nested choices.
            if (simplePattern.ignoreCase)
            {
                query = em.createNamedQuery(simplePattern.exact ?
                        "QueryService.filterDocumentsTitleExact" : "QueryService.filterDocumentsTitle");
                pattern = simplePattern.pattern.toLowerCase();
            }
            else
            {
                query = em.createNamedQuery(simplePattern.exact ?
                        "QueryService.filterDocumentsTitleExactCS" : "QueryService.filterDocumentsTitleCS");
                pattern = simplePattern.pattern;
            }
            if (!simplePattern.exact)
            {
                pattern = "%" + pattern + "%";
            }
            documents = query.setParameter("languageID", titleLanguageID)
                    .setParameter("pattern", pattern)
                    .setParameter("idList", documents)
                    .getResultList();
        }
        if (!documents.isEmpty() && creators != null && !creators.isEmpty())
        {
            documents = em.createNamedQuery("QueryService.filterDocumentsCreators")
                    .setParameter("creators", creators)
                    .setParameter("idList", documents)
                    .getResultList();
        }
        if (!documents.isEmpty() && owners != null && !owners.isEmpty())
        {
            documents = em.createNamedQuery("QueryService.filterDocumentsOwners")
                    .setParameter("owners", owners)
                    .setParameter("idList", documents)
                    .getResultList();
        }
        if (!documents.isEmpty() && groups != null && !groups.isEmpty())
        {
            documents = em.createNamedQuery("QueryService.filterDocumentsGroups")
                    .setParameter("groups", groups)
                    .setParameter("idList", documents)
                    .getResultList();
        }
        if (!documents.isEmpty() && lastModifiedBy != null && !lastModifiedBy.isEmpty())
        {
            documents = em.createNamedQuery("QueryService.filterDocumentsLastModifiedBy")
                    .setParameter("modifiers", lastModifiedBy)
                    .setParameter("idList", documents)
                    .getResultList();
        }
        // Content that starts with "${" counts as rooted. It matches when it starts with "${key}"
        // for one of the given keys. For example, "${LIB}/a.pdf" with the keys [LIB] matches,
        // while "${LIBX}/a" does not match LIB because the closing brace is required.
        if (!documents.isEmpty() && rootKeys != null && includeNoRoots != null)
        {
            Set<Long> result = new HashSet<>();
            JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("QueryService.filterDocumentsRoot")
                    .setParameter("idList", documents)
                    .getResultList());
            while (rs.nextRow())
            {
                long docID = rs.nextLong();
                String content = rs.nextString().trim();
                if (content.startsWith("${"))
                {
                    // Rooted documents leave the leftover list whether or not a key matches. Only
                    // unrooted documents can come back through includeNoRoots.
                    documents.remove(docID);
                    for (String rootKey : rootKeys)
                    {
                        if (content.startsWith("${" + rootKey + "}"))
                        {
                            result.add(docID);
                        }
                    }
                }
            }
            if (includeNoRoots)
            {
                result.addAll(documents);
            }
            documents = new ArrayList<>(result);
        }
        return documents;
    }

    /**
     * Description types have only two title queries. The exact flag only decides whether %
     * wildcards are added, so an exact pattern goes to the same query without them.
     */
    private List<Long> filterDescriptionTypesImpl(List<Long> descriptionTypes,
                                                  final String titlePattern,
                                                  final Long titleLanguageID,
                                                  Date withChangesSince,
                                                  Boolean withMissingTranslations)
    {
        if (!descriptionTypes.isEmpty() && withChangesSince != null)
        {
            descriptionTypes = em.createNamedQuery("QueryService.filterDescriptionTypesDate")
                    .setParameter("withChangesSince", withChangesSince)
                    .setParameter("idList", descriptionTypes)
                    .getResultList();
        }
        if (!descriptionTypes.isEmpty() && Boolean.TRUE.equals(withMissingTranslations))
        {
            descriptionTypes = em.createNamedQuery("QueryService.filterDescriptionTypesMissingTranslations")
                    .setParameter("idList", descriptionTypes)
                    .getResultList();
            descriptionTypes = new ArrayList<>(new HashSet<>(descriptionTypes));
        }
        if (!descriptionTypes.isEmpty() && titlePattern != null && titleLanguageID != null)
        {
            SimplePattern simplePattern = parsePattern(titlePattern);
            jakarta.persistence.Query query;
            String pattern;
            if (simplePattern.ignoreCase)
            {
                query = em.createNamedQuery("QueryService.filterDescriptionTypesTitle");
                pattern = simplePattern.pattern.toLowerCase();
            }
            else
            {
                query = em.createNamedQuery("QueryService.filterDescriptionTypesTitleCS");
                pattern = simplePattern.pattern;
            }
            if (!simplePattern.exact)
            {
                pattern = "%" + pattern + "%";
            }
            descriptionTypes = query.setParameter("languageID", titleLanguageID)
                    .setParameter("pattern", pattern)
                    .setParameter("idList", descriptionTypes)
                    .getResultList();
        }
        return descriptionTypes;
    }

    /**
     * Same structure as the description type filter, using the document type queries.
     */
    private List<Long> filterDocumentTypesImpl(List<Long> documentTypes,
                                               final String titlePattern,
                                               final Long titleLanguageID,
                                               Date withChangesSince,
                                               Boolean withMissingTranslations)
    {
        if (!documentTypes.isEmpty() && withChangesSince != null)
        {
            documentTypes = em.createNamedQuery("QueryService.filterDocumentTypesDate")
                    .setParameter("withChangesSince", withChangesSince)
                    .setParameter("idList", documentTypes)
                    .getResultList();
        }
        if (!documentTypes.isEmpty() && Boolean.TRUE.equals(withMissingTranslations))
        {
            documentTypes = em.createNamedQuery("QueryService.filterDocumentTypesMissingTranslations")
                    .setParameter("idList", documentTypes)
                    .getResultList();
            documentTypes = new ArrayList<>(new HashSet<>(documentTypes));
        }
        if (!documentTypes.isEmpty() && titlePattern != null && titleLanguageID != null)
        {
            SimplePattern simplePattern = parsePattern(titlePattern);
            jakarta.persistence.Query query;
            String pattern;
            if (simplePattern.ignoreCase)
            {
                query = em.createNamedQuery("QueryService.filterDocumentTypesTitle");
                pattern = simplePattern.pattern.toLowerCase();
            }
            else
            {
                query = em.createNamedQuery("QueryService.filterDocumentTypesTitleCS");
                pattern = simplePattern.pattern;
            }
            if (!simplePattern.exact)
            {
                pattern = "%" + pattern + "%";
            }
            documentTypes = query.setParameter("languageID", titleLanguageID)
                    .setParameter("pattern", pattern)
                    .setParameter("idList", documentTypes)
                    .getResultList();
        }
        return documentTypes;
    }

    /**
     * Filters lists by change date, then by title with the two-query pattern rule.
     */
    private List<Long> filterListsImpl(List<Long> lists,
                                       final String titlePattern,
                                       final Long titleLanguageID,
                                       Date withChangesSince)
    {
        if (!lists.isEmpty() && withChangesSince != null)
        {
            lists = em.createNamedQuery("QueryService.filterListsDate")
                    .setParameter("withChangesSince", withChangesSince)
                    .setParameter("idList", lists)
                    .getResultList();
        }
        if (!lists.isEmpty() && titlePattern != null && titleLanguageID != null)
        {
            SimplePattern simplePattern = parsePattern(titlePattern);
            jakarta.persistence.Query query;
            String pattern;
            if (simplePattern.ignoreCase)
            {
                query = em.createNamedQuery("QueryService.filterListsTitle");
                pattern = simplePattern.pattern.toLowerCase();
            }
            else
            {
                query = em.createNamedQuery("QueryService.filterListsTitleCS");
                pattern = simplePattern.pattern;
            }
            if (!simplePattern.exact)
            {
                pattern = "%" + pattern + "%";
            }
            lists = query.setParameter("languageID", titleLanguageID)
                    .setParameter("pattern", pattern)
                    .setParameter("idList", lists)
                    .getResultList();
        }
        return lists;
    }

    /**
     * Filters layer types by missing translations, then by title.
     */
    private List<Long> filterLayerTypesImpl(List<Long> layerTypes,
                                            final String titlePattern,
                                            final Long titleLanguageID,
                                            Boolean withMissingTranslations)
    {
        if (!layerTypes.isEmpty() && Boolean.TRUE.equals(withMissingTranslations))
        {
            layerTypes = em.createNamedQuery("QueryService.filterLayerTypesMissingTranslations")
                    .setParameter("idList", layerTypes)
                    .getResultList();
            layerTypes = new ArrayList<>(new HashSet<>(layerTypes));
        }
        if (!layerTypes.isEmpty() && titlePattern != null && titleLanguageID != null)
        {
            SimplePattern simplePattern = parsePattern(titlePattern);
            jakarta.persistence.Query query;
            String pattern;
            if (simplePattern.ignoreCase)
            {
                query = em.createNamedQuery("QueryService.filterLayerTypesTitle");
                pattern = simplePattern.pattern.toLowerCase();
            }
            else
            {
                query = em.createNamedQuery("QueryService.filterLayerTypesTitleCS");
                pattern = simplePattern.pattern;
            }
            if (!simplePattern.exact)
            {
                pattern = "%" + pattern + "%";
            }
            layerTypes = query.setParameter("languageID", titleLanguageID)
                    .setParameter("pattern", pattern)
                    .setParameter("idList", layerTypes)
                    .getResultList();
        }
        return layerTypes;
    }

    /**
     * Filters variables by change date, then by title.
     */
    private List<Long> filterVariablesImpl(List<Long> variables,
                                           final String titlePattern,
                                           final Long titleLanguageID,
                                           Date withChangesSince)
    {
        if (!variables.isEmpty() && withChangesSince != null)
        {
            variables = em.createNamedQuery("QueryService.filterVariablesDate")
                    .setParameter("withChangesSince", withChangesSince)
                    .setParameter("idList", variables)
                    .getResultList();
        }
        if (!variables.isEmpty() && titlePattern != null && titleLanguageID != null)
        {
            SimplePattern simplePattern = parsePattern(titlePattern);
            jakarta.persistence.Query query;
            String pattern;
            if (simplePattern.ignoreCase)
            {
                query = em.createNamedQuery("QueryService.filterVariablesTitle");
                pattern = simplePattern.pattern.toLowerCase();
            }
            else
            {
                query = em.createNamedQuery("QueryService.filterVariablesTitleCS");
                pattern = simplePattern.pattern;
            }
            if (!simplePattern.exact)
            {
                pattern = "%" + pattern + "%";
            }
            variables = query.setParameter("languageID", titleLanguageID)
                    .setParameter("pattern", pattern)
                    .setParameter("idList", variables)
                    .getResultList();
        }
        return variables;
    }

    /**
     * The provider and data key filters are independent, and each is skipped when null. Both the
     * repository and the workspace callers use these repository plugin data queries.
     */
    private List<Long> filterPluginDataImpl(List<Long> pluginDataIDs,
                                            final String providerUUID,
                                            final String dataKey)
    {
        if (!pluginDataIDs.isEmpty() && providerUUID != null)
        {
            pluginDataIDs = em.createNamedQuery("QueryService.filterRepoPluginData_provider")
                    .setParameter("providerUUID", providerUUID)
                    .setParameter("idList", pluginDataIDs)
                    .getResultList();
        }
        if (!pluginDataIDs.isEmpty() && dataKey != null)
        {
            pluginDataIDs = em.createNamedQuery("QueryService.filterRepoPluginData_dataKey")
                    .setParameter("dataKey", dataKey)
                    .setParameter("idList", pluginDataIDs)
                    .getResultList();
        }
        return pluginDataIDs;
    }

    /**
     * Runs whenever titlePattern is non-null. The title queries take no language parameter, so
     * titleLanguageID does not affect the match.
     */
    private Collection<? extends Long> filterColorSchemesImpl(List<Long> colorSchemes,
                                                              final String titlePattern,
                                                              final Long titleLanguageID)
    {
        if (!colorSchemes.isEmpty() && titlePattern != null)
        {
            SimplePattern simplePattern = parsePattern(titlePattern);
            jakarta.persistence.Query query;
            String pattern;
            if (simplePattern.ignoreCase)
            {
                query = em.createNamedQuery("QueryService.filterColorSchemesTitle");
                pattern = simplePattern.pattern.toLowerCase();
            }
            else
            {
                query = em.createNamedQuery("QueryService.filterColorSchemesTitleCS");
                pattern = simplePattern.pattern;
            }
            if (!simplePattern.exact)
            {
                pattern = "%" + pattern + "%";
            }
            colorSchemes = query.setParameter("pattern", pattern)
                    .setParameter("idList", colorSchemes)
                    .getResultList();
        }
        return colorSchemes;
    }

    /**
     * Same pattern handling as the color scheme filter, using the publish profile queries.
     */
    private Collection<? extends Long> filterPublishProfilesImpl(List<Long> publishProfiles,
                                                                 final String titlePattern,
                                                                 final Long titleLanguageID)
    {
        if (!publishProfiles.isEmpty() && titlePattern != null)
        {
            SimplePattern simplePattern = parsePattern(titlePattern);
            jakarta.persistence.Query query;
            String pattern;
            if (simplePattern.ignoreCase)
            {
                query = em.createNamedQuery("QueryService.filterPublishProfilesTitle");
                pattern = simplePattern.pattern.toLowerCase();
            }
            else
            {
                query = em.createNamedQuery("QueryService.filterPublishProfilesTitleCS");
                pattern = simplePattern.pattern;
            }
            if (!simplePattern.exact)
            {
                pattern = "%" + pattern + "%";
            }
            publishProfiles = query.setParameter("pattern", pattern)
                    .setParameter("idList", publishProfiles)
                    .getResultList();
        }
        return publishProfiles;
    }

    /**
     * Same pattern handling as the color scheme filter, using the image queries.
     */
    private Collection<? extends Long> filterImagesImpl(List<Long> images,
                                                        final String titlePattern,
                                                        final Long titleLanguageID)
    {
        if (!images.isEmpty() && titlePattern != null)
        {
            SimplePattern simplePattern = parsePattern(titlePattern);
            jakarta.persistence.Query query;
            String pattern;
            if (simplePattern.ignoreCase)
            {
                query = em.createNamedQuery("QueryService.filterImagesTitle");
                pattern = simplePattern.pattern.toLowerCase();
            }
            else
            {
                query = em.createNamedQuery("QueryService.filterImagesTitleCS");
                pattern = simplePattern.pattern;
            }
            if (!simplePattern.exact)
            {
                pattern = "%" + pattern + "%";
            }
            images = query.setParameter("pattern", pattern)
                    .setParameter("idList", images)
                    .getResultList();
        }
        return images;
    }

    /**
     * Same pattern handling as the color scheme filter, using the timestamp queries.
     */
    private Collection<? extends Long> filterTimestampsImpl(List<Long> timestamps,
                                                            final String titlePattern,
                                                            final Long titleLanguageID)
    {
        if (!timestamps.isEmpty() && titlePattern != null)
        {
            SimplePattern simplePattern = parsePattern(titlePattern);
            jakarta.persistence.Query query;
            String pattern;
            if (simplePattern.ignoreCase)
            {
                query = em.createNamedQuery("QueryService.filterTimestampsTitle");
                pattern = simplePattern.pattern.toLowerCase();
            }
            else
            {
                query = em.createNamedQuery("QueryService.filterTimestampsTitleCS");
                pattern = simplePattern.pattern;
            }
            if (!simplePattern.exact)
            {
                pattern = "%" + pattern + "%";
            }
            timestamps = query.setParameter("pattern", pattern)
                    .setParameter("idList", timestamps)
                    .getResultList();
        }
        return timestamps;
    }

    /**
     * The type step joins the user, external and group subsets, so a type list without USER,
     * EXTERNAL or GROUP, such as [OTHER], empties the list. The group step keeps members of any
     * listed group, running one query per group. The pattern step matches the email or the name
     * through SimplePattern.
     */
    private Collection<? extends Long> filterSubscribersImpl(List<Long> subscribers,
                                                             final String pattern,
                                                             final Collection<String> types,
                                                             final Collection<Long> groups)
    {
        if (!subscribers.isEmpty() && types != null && !types.isEmpty())
        {
            Set<Long> result = new HashSet<>();
            if (types.contains("USER"))
            {
                result.addAll(em.createNamedQuery("QueryService.filterSubscribersUsers")
                        .setParameter("idList", subscribers)
                        .getResultList());
            }
            if (types.contains("EXTERNAL"))
            {
                result.addAll(em.createNamedQuery("QueryService.filterSubscribersExternal")
                        .setParameter("idList", subscribers)
                        .getResultList());
            }
            if (types.contains("GROUP"))
            {
                result.addAll(em.createNamedQuery("QueryService.filterSubscribersGroups")
                        .setParameter("idList", subscribers)
                        .getResultList());
            }
            subscribers = new ArrayList<>(result);
        }
        if (!subscribers.isEmpty() && groups != null && !groups.isEmpty())
        {
            Set<Long> result = new HashSet<>();
            for (long groupId : groups)
            {
                // A named query bound by position, with the group ID at position 1.
                JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("QueryService.filterSubscribersGroupMembers")
                        .setParameter(1, groupId)
                        .getResultList());
                while (rs.nextRow())
                {
                    result.add(rs.nextLong());
                }
            }
            // retainAll keeps the batch order and drops the IDs that are in none of the groups.
            subscribers.retainAll(result);
        }
        if (!subscribers.isEmpty() && pattern != null)
        {
            SimplePattern simplePattern = parsePattern(pattern);
            // IDs missing from all three subscriber lookup queries drop out here, even if they
            // passed the earlier steps.
            subscribers = fetchSubscriberEmailAndName(subscribers::contains)
                    .entrySet()
                    .stream()
                    .filter(entry -> simplePattern.match(entry.getValue().getKey()) ||
                            simplePattern.match(entry.getValue().getValue()))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
        }
        return subscribers;
    }

    /**
     * Without a pattern the batch is returned as is. With a pattern, users missing from the
     * sortUsers query drop out.
     */
    private Collection<? extends String> filterUsersImpl(List<String> users,
                                                         final String pattern)
    {
        if (!users.isEmpty() && pattern != null)
        {
            SimplePattern simplePattern = parsePattern(pattern);
            users = fetchUserEmailAndName(users::contains)
                    .entrySet()
                    .stream()
                    .filter(entry -> simplePattern.match(entry.getValue().getKey()) ||
                            simplePattern.match(entry.getValue().getValue()))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
        }
        return users;
    }

    /**
     * Each filter string has the form name:attributeTypeId:languageId:data, and the data may
     * itself contain colons. Data that parses as a BooM expression is evaluated with BooM;
     * otherwise the attribute values are loaded and tested with the matcher chosen by name. The
     * filters combine with AND, each narrowing ids in turn, and strings with fewer than four parts
     * are ignored.
     */
    private List<Long> filterAttributeTypeValues(List<Long> ids,
                                                 Collection<String> attributeFilters,
                                                 String valuesQuery)
    {
        if (attributeFilters != null)
        {
            for (String filterString : attributeFilters)
            {
                // For example, "mt-text-filter:12:3:CONTAINS|false|false|a:b" splits into five
                // parts, and the data is rejoined as "CONTAINS|false|false|a:b". String.split
                // drops trailing empty strings, so a trailing colon in the data is lost.
                String[] filterParts = filterString.split(":");
                if (!ids.isEmpty() && filterParts.length >= 4)
                {
                    String filterName = filterParts[0];
                    String attributeTypeIDString = filterParts[1];
                    String languageIDString = filterParts[2];
                    String filterData = "";
                    for (int i = 3; i < filterParts.length; i++)
                    {
                        filterData += filterParts[i];
                        if (i < filterParts.length - 1)
                        {
                            filterData += ":";
                        }
                    }
                    // Non-numeric IDs throw NumberFormatException and stop the whole filter call.
                    long attributeTypeId = Long.parseLong(attributeTypeIDString);
                    long languageId = Long.parseLong(languageIDString);
                    ParseResult parseResult = BooM.parse(filterData);
                    if (parseResult.isParseOK())
                    {
                        // The symbol tables are chosen when the values query name contains
                        // "Symbol"; otherwise the model tables are used. continue moves straight
                        // on to the next filter string.
                        ids = filterBooM(parseResult, ids, languageId, valuesQuery.contains("Symbol"));
                        continue;
                    }
                    Map<Long, String> values = new HashMap<>();
                    // Loads, for each object in ids, the value of one attribute type in one
                    // language as raw text.
                    JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery(valuesQuery)
                            .setParameter("typeID", attributeTypeId)
                            .setParameter("langID", languageId)
                            .setParameter("idList", ids)
                            .getResultList());
                    while (rs.nextRow())
                    {
                        values.put(rs.nextLong(), rs.nextString());
                    }

                    // Filter names not listed here leave ids unchanged.
                    Predicate<String> matcher = switch (filterName)
                    {
                        case "mt-option-filter" -> createOptionFilterMatcher(filterData);
                        case "mt-checklist-filter" -> createChecklistFilterMatcher(filterData);
                        case "mt-text-filter" -> createTextFilterMatcher(filterData);
                        case "mt-number-filter" -> createNumberFilterMatcher(filterData);
                        case "mt-symbol-filter" -> createSymbolFilterMatcher(filterData);
                        default -> null;
                    };
                    if (matcher != null)
                    {
                        Set<Long> matching = new HashSet<>();
                        for (long id : ids)
                        {
                            // Objects without a value row are tested with null. The option and
                            // checklist matchers can accept null when [no-option] is given.
                            String attributeText = values.get(id);
                            if (matcher.test(attributeText))
                            {
                                matching.add(id);
                            }
                        }
                        // The result is built from a set, so the order is lost after each
                        // value-based attribute filter.
                        ids = new ArrayList<>(matching);
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Compares against one or two bounds. An empty or non-numeric first bound makes the filter
     * fail, an empty or invalid second bound is ignored, and two bounds combine with AND or OR.
     * For example, with GREATER 10 and LESS 20, the value 15 passes, 25 fails under AND and passes
     * under OR.
     */
    private boolean matchNumber(double value, String comp1, String compareValue1, boolean and, String comp2,
                                String compareValue2)
    {
        Double val1 = parseValue(compareValue1);
        Double val2 = parseValue(compareValue2);
        if (val1 == null)
        {
            return false;

        }
        boolean match = matchNumber(value, val1, comp1);
        if (val2 != null)
        {
            boolean match2 = matchNumber(value, val2, comp2);
            return and ? match && match2 : match || match2;
        }
        return match;
    }

    /**
     * Unknown comparison names never match. EQUALS compares the doubles with ==.
     */
    private boolean matchNumber(double value, double compareTo, String comp)
    {
        boolean matched = switch (comp)
        {
            case "EQUALS" -> value == compareTo;
            case "LESS" -> value < compareTo;
            case "LESS_OR_EQUAL" -> value <= compareTo;
            case "GREATER" -> value > compareTo;
            case "GREATER_OR_EQUAL" -> value >= compareTo;
            default -> false;
        };
        return matched;
    }

    /**
     * Returns null for null, empty or non-numeric text instead of throwing.
     */
    private Double parseValue(String value)
    {
        try
        {
            return value != null && !value.isEmpty() ? Double.parseDouble(value) : null;
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
    }

    /**
     * The filter data holds '|'-separated option values, and the token [no-option] also accepts
     * objects without a value. The whole attribute text must equal an option, case-sensitively.
     * For example, "red|[no-option]" accepts "red" and null but rejects "Red".
     */
    private Predicate<String> createOptionFilterMatcher(String filterString)
    {
        boolean matchEmpty = false;
        Set<String> filterValues = new HashSet<>();
        for (String value : filterString.split("\\|"))
        {
            if ("[no-option]".equals(value))
            {
                matchEmpty = true;
            }
            else
            {
                filterValues.add(value);
            }
        }
        boolean finalMatchEmpty = matchEmpty;

        return attributeText -> filterValues.contains(attributeText) ||
                attributeText == null && finalMatchEmpty;
    }

    /**
     * The attribute text is a '|'-separated list of checked items, and it matches if any item is a
     * filter value. Blank or null text matches only when [no-option] is present. For example, the
     * filter "a|b" against "c|b" gives true.
     */
    private Predicate<String> createChecklistFilterMatcher(String filterString)
    {
        boolean matchEmpty = false;
        Set<String> filterValues = new HashSet<>();
        for (String value : filterString.split("\\|"))
        {
            if ("[no-option]".equals(value))
            {
                matchEmpty = true;
            }
            else
            {
                filterValues.add(value);
            }
        }
        boolean finalMatchEmpty = matchEmpty;

        return checklistExpression ->
        {
            if (checklistExpression != null && !checklistExpression.trim().isEmpty())
            {
                return Stream.of(checklistExpression.split("\\|"))
                        .anyMatch(checklistAtom -> filterValues.contains(checklistAtom));
            }
            else
            {
                return finalMatchEmpty;
            }
        };
    }

    /**
     * find() must succeed, otherwise group() throws IllegalStateException. The data therefore
     * needs at least three '|' characters. Both texts are trimmed, and lower-cased unless match
     * case is on.
     */
    private Predicate<String> createTextFilterMatcher(String filterString)
    {
        Matcher textMatcher = TEXT_FILTER_PATTERN.matcher(filterString);
        textMatcher.find();
        String matchType = textMatcher.group(1);
        // Boolean.valueOf treats anything other than "true", in any case, as false.
        boolean matchCase = Boolean.valueOf(textMatcher.group(2));
        boolean matchWholeWords = Boolean.valueOf(textMatcher.group(3));
        String searchString = textMatcher.group(4).trim();
        if (!matchCase)
        {
            searchString = searchString.toLowerCase();
        }
        String lambdaSearchString = searchString;

        return attributeText ->
        {
            // Null or blank attribute text never matches a text filter.
            if (attributeText != null && !attributeText.trim().isEmpty())
            {
                attributeText = attributeText.trim();
                if (!matchCase)
                {
                    attributeText = attributeText.toLowerCase();
                }
                boolean match = false;
                // EXACT_MATCH compares the normalized texts for equality. Match types other than
                // EXACT_MATCH and CONTAINS never match.
                if ("EXACT_MATCH".equals(matchType))
                {
                    match = attributeText.equals(lambdaSearchString);
                }
                else if ("CONTAINS".equals(matchType))
                {
                    if (matchWholeWords)
                    {
                        match = true;
                        // Whole-word mode needs every search word to appear as a \b-bounded word,
                        // in any order. For example, the search "big red" matches "red and big"
                        // but not "bigger red".
                        for (String word : lambdaSearchString.split("\\s+"))
                        {
                            if (!attributeText.matches(".*\\b" + Pattern.quote(word) + "\\b.*"))
                            {
                                match = false;
                                break;
                            }
                        }
                    }
                    else
                    {
                        // A plain substring test on the normalized texts.
                        match = attributeText.contains(lambdaSearchString);
                    }
                }
                return match;
            }
            else
            {
                return false;
            }
        };
    }

    /**
     * Follows the same contract as the text filter: find() must succeed, which needs four '|'
     * characters. The attribute text must parse as a double, or the object does not match.
     */
    private Predicate<String> createNumberFilterMatcher(String filterString)
    {
        Matcher numberMatcher = NUMBER_FILTER_PATTERN.matcher(filterString);
        numberMatcher.find();
        String compare1 = numberMatcher.group(1);
        String value1 = numberMatcher.group(2);
        boolean combineAnd = Boolean.valueOf(numberMatcher.group(3));
        String compare2 = numberMatcher.group(4);
        String value2 = numberMatcher.group(5);

        return attributeText ->
        {
            if (attributeText == null || attributeText.isEmpty()) return false;

            try
            {
                double value = Double.parseDouble(attributeText);

                if (!matchNumber(value, compare1, value1, combineAnd, compare2, value2)) return false;

                return true;
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        };
    }

    /**
     * Matches when the attribute text equals the filter data, ignoring case. Null or empty text
     * never matches.
     */
    private Predicate<String> createSymbolFilterMatcher(String filterString)
    {
        return attributeText ->
        {
            if (attributeText == null || attributeText.isEmpty()) return false;

            try
            {
                if (!attributeText.equalsIgnoreCase(filterString)) return false;

                return true;
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        };
    }

    /**
     * Evaluates the expression in pages of 500 IDs so that each generated IN list stays bounded.
     * The result keeps the input order. For example, 1200 IDs run the pages [0,500), [500,1000)
     * and [1000,1200), and an empty list runs none.
     */
    private List<Long> filterBooM(ParseResult parseResult,
                                  List<Long> ids,
                                  Long languageID,
                                  boolean isSymbol)
    {
        final int pageSize = 500;
        int end = pageSize > ids.size() ? ids.size() : pageSize;
        int start = 0;
        List<Long> result = new ArrayList<>();
        while (end <= ids.size() && start < ids.size())
        {
            final List<Long> page = ids.subList(start, end);
            result.addAll(filterBooMPaginated(parseResult, page, languageID, isSymbol));
            start = end;
            // The last page is clamped to ids.size(). Once start reaches the size, the loop ends.
            end = end + pageSize > ids.size() ? ids.size() : end + pageSize;
        }
        return result;
    }

    /**
     * Loads, in one native query, the description texts in the given language for every attribute
     * type the expression references, for this page of symbols or models. It caches them per
     * object and then evaluates the expression for each ID. IDs without any rows are still
     * evaluated, with lookups that come back empty.
     */
    private List<Long> filterBooMPaginated(ParseResult parseResult,
                                           List<Long> page,
                                           Long languageID,
                                           boolean isSymbol)
    {
        // Identifiers used as numbers and as strings are merged into one set of description type
        // UUIDs.
        Collection<String> typeIds = Stream.concat(BooM.numberIdentifiers(parseResult)
                        .stream(),
                BooM.stringIdentifiers(parseResult)
                        .stream())
                .collect(Collectors.toSet());
        // Values are written into the SQL text rather than bound. The language ID is a number, the
        // type UUIDs are quoted with doubled single quotes by stringSqlInList, and the IDs are
        // formatted longs.
        StringBuilder base = new StringBuilder("SELECT\n")
                .append(isSymbol ? "  s.id,\n" : "  m.model_id,\n")
                .append("  descType.uuid,\n")
                .append("  langDesc.description_text\n")
                .append("FROM\n")
                .append(isSymbol ? "  symbol s,\n" : "  model m,\n")
                .append("  language_description langDesc,\n")
                .append("  description_type descType,\n")
                .append("  description descr\n")
                .append("WHERE\n")
                .append("  langDesc.fk_language = ")
                .append(languageID)
                .append(" AND \n")
                .append("  langDesc.fk_description = descr.id AND\n")
                .append("  descr.fk_type = descType.id AND\n")
                .append(isSymbol ? "descr.fk_symbol = s.id AND\n" : "descr.fk_model = m.model_id AND\n")
                .append("  descType.uuid IN ")
                .append(stringSqlInList(typeIds))
                .append(" AND\n")
                .append(isSymbol ? "  s.id IN " : "  m.model_id IN")
                .append(longSqlInList(page));
        List<Object[]> rows = em.createNativeQuery(base.toString())
                .getResultList();
        CachedContext context = new CachedContext();
        // The columns are object ID, description type UUID and description text. The cast requires
        // the ID column to come back as a Long.
        rows.forEach(row -> context.add((Long) row[0], (String) row[1], (String) row[2]));
        List<Long> result = new ArrayList<>();
        // Iterating over the page, not over the rows, keeps the input order and includes the IDs
        // that have no values.
        for (Long id : page)
        {
            if (BooM.matcher(parseResult)
                    .match(context.createContext(id)))
            {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Formats the IDs as a parenthesized comma list. A HashSet removes duplicates, so the order is
     * not fixed: [3,1,3] can give "(1,3)" or "(3,1)".
     */
    private String longSqlInList(Collection<Long> idList)
    {
        // An empty IN list is invalid SQL, so use a value that matches nothing.
        if (idList.isEmpty())
        {
            return "(-9223372036854775808)";
        }
        idList = new HashSet<>(idList);
        StringBuilder sb = new StringBuilder();
        Iterator<Long> it = idList.iterator();
        sb.append("(")
                .append(Long.toString(it.next()));
        while (it.hasNext())
        {
            sb.append(",")
                    .append(Long.toString(it.next()));
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Quotes each string and doubles any single quote inside it, so it's becomes 'it''s'.
     * Duplicates are removed through a HashSet, and the order is not fixed.
     */
    private String stringSqlInList(Collection<String> idList)
    {
        // An empty IN list is invalid SQL, so use a random value that matches nothing.
        if (idList.isEmpty())
        {
            return "('" + UUID.randomUUID()
                    .toString() + "')";
        }
        idList = new HashSet<>(idList);
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = idList.iterator();
        sb.append("('")
                .append(it.next().replace("'", "''"))
                .append("'");
        while (it.hasNext())
        {
            sb.append(",'")
                    .append(it.next().replace("'", "''"))
                    .append("'");
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * A per-page store mapping object ID to a map of attribute type UUID to raw text, exposed to
     * BooM as lookups for one object. A later add for the same object and type replaces the
     * earlier value.
     */
    private static class CachedContext
    {
        private final Map<Long, Map<String, String>> cache = new HashMap<>();
        private static final Pattern UUID = Pattern.compile(
                "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$", Pattern.CASE_INSENSITIVE);

        public CachedContext()
        {
        }

        /**
         * Creates the object's inner map on its first value.
         */
        public void add(final Long dataObjectID, final String attributeTypeUUID, final String attributeValue)
        {
            Map<String, String> values = cache.computeIfAbsent(dataObjectID, id -> new HashMap<>());
            values.put(attributeTypeUUID, attributeValue);
        }

        /**
         * Returns an empty Optional for unknown objects, unknown types and null values alike.
         */
        private Optional<String> get(final Long dataOjbectID, final String attributeTypeUUID)
        {
            Map<String, String> values = cache.get(dataOjbectID);
            if (values == null)
            {
                return Optional.empty();
            }
            return Optional.ofNullable(values.get(attributeTypeUUID));
        }

        /**
         * String lookups return the raw text. Number lookups parse it with Double.valueOf, which
         * throws NumberFormatException on non-numeric text.
         */
        public Context createContext(final Long id)
        {
            return Context.createContext(uuid -> get(id, uuid), uuid -> get(id, uuid)
                    .map(doubleVal -> Double.valueOf(doubleVal)));
        }
    }

    /**
     * A parsed title pattern: the text plus the exact and ignore-case flags. Its fields choose the
     * named SQL queries, and match() applies the same rules in Java.
     */
    private static class SimplePattern
    {
        public final String pattern;
        public final boolean exact;
        public final boolean ignoreCase;

        public SimplePattern(final String pattern, final boolean exact, final boolean ignoreCase)
        {
            this.pattern = pattern;
            this.exact = exact;
            this.ignoreCase = ignoreCase;
        }

        public boolean match(String content)
        {
            // An empty pattern never matches in Java, whereas in SQL a substring pattern becomes
            // "%%" and matches every non-null title.
            if (content == null || content.isEmpty() || pattern.isEmpty())
            {
                return false;
            }
            // toLowerCase uses the default locale on both sides, so the two compare in the same
            // way.
            String s1 = ignoreCase ? content.toLowerCase() : content;
            String s2 = ignoreCase ? pattern.toLowerCase() : pattern;
            // Exact mode compares for equality; otherwise it is a substring test.
            return exact ? s1.equals(s2) : s1.contains(s2);
        }
    }

    /**
     * Reads an optional suffix: "/=i" or "/i=" means exact and ignoring case, "/=" exact, "/i"
     * ignoring case, and no suffix gives a case-sensitive substring. A doubled slash before a
     * suffix keeps the whole text, slashes included. For example, "Pump/i" gives "Pump" ignoring
     * case, while "a//i" stays "a//i" as a case-sensitive substring.
     */
    private static SimplePattern parsePattern(String pattern)
    {
        boolean exactMatch = false;
        boolean ignoreCase = false;
        String patternString;
        // The three-character suffixes are checked first, so "x/=i" is not mistaken for the "/i"
        // case.
        if ((pattern.endsWith("/=i") && !pattern.endsWith("//=i")) ||
                (pattern.endsWith("/i=") && !pattern.endsWith("//i=")))
        {
            patternString = pattern.substring(0, pattern.length() - 3);
            exactMatch = true;
            ignoreCase = true;
        }
        else if (pattern.endsWith("/=") && !pattern.endsWith("//="))
        {
            patternString = pattern.substring(0, pattern.length() - 2);
            exactMatch = true;
        }
        else if (pattern.endsWith("/i") && !pattern.endsWith("//i"))
        {
            patternString = pattern.substring(0, pattern.length() - 2);
            ignoreCase = true;
        }
        else
        {
            patternString = pattern;
        }
        return new SimplePattern(patternString, exactMatch, ignoreCase);
    }
}
