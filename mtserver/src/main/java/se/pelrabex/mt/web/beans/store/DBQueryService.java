/*
 * Answers the client's query steps from the database through the inherited entity manager. Select
 * methods turn a workspace or repository id into entity ids. Filter methods load the entities for
 * a given id list and narrow it with chained in-memory predicates. Sort methods order the ids with
 * a locale collator in sortIDs. The select methods for models and symbols, and every context map,
 * pass through readableModels or readableSymbols, which hand the ids to filterReadable for the
 * snapshot's repository. Locked-revision variants swap each model or symbol for the first row of a
 * locked-revision query, and model and symbol filters end in attributeFilter, which tries a BooM
 * expression before the per-kind matchers.
 */
package se.pelrabex.mt.web.beans.store;

import jakarta.ejb.SessionContext;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import se.pelrabex.mt.boom.BooM;
import se.pelrabex.mt.boom.ParseResult;
import se.pelrabex.mt.boom.context.Context;
import se.pelrabex.mt.server.QueryService;
import se.pelrabex.mt.web.beans.entities.ChartModelEntity;
import se.pelrabex.mt.web.beans.entities.DescriptionTypeEntity;
import se.pelrabex.mt.web.beans.entities.DescriptionTypeLanguageEntity;
import se.pelrabex.mt.web.beans.entities.DocumentTypeEntity;
import se.pelrabex.mt.web.beans.entities.DocumentTypeLanguageEntity;
import se.pelrabex.mt.web.beans.entities.EmailSubscriberEntity;
import se.pelrabex.mt.web.beans.entities.ExternalDocEntity;
import se.pelrabex.mt.web.beans.entities.ExternalDocLanguageEntity;
import se.pelrabex.mt.web.beans.entities.GroupSubscriberEntity;
import se.pelrabex.mt.web.beans.entities.LanguageEntity;
import se.pelrabex.mt.web.beans.entities.LanguageLayerEntity;
import se.pelrabex.mt.web.beans.entities.LayerTypeEntity;
import se.pelrabex.mt.web.beans.entities.ListEntity;
import se.pelrabex.mt.web.beans.entities.ListLanguageEntity;
import se.pelrabex.mt.web.beans.entities.ModelLanguageEntity;
import se.pelrabex.mt.web.beans.entities.PluginDataEntity;
import se.pelrabex.mt.web.beans.entities.SnapshotEntity;
import se.pelrabex.mt.web.beans.entities.SubscriberEntity;
import se.pelrabex.mt.web.beans.entities.SymbolEntity;
import se.pelrabex.mt.web.beans.entities.SymbolLanguageEntity;
import se.pelrabex.mt.web.beans.entities.TimestampEntity;
import se.pelrabex.mt.web.beans.entities.UserEntity;
import se.pelrabex.mt.web.beans.entities.UserImageEntity;
import se.pelrabex.mt.web.beans.entities.UserSubscriberEntity;
import se.pelrabex.mt.web.beans.entities.VariableEntity;
import se.pelrabex.mt.web.beans.entities.VertexEntity;

/**
 * Database implementation of the query service: the selection, filter and sort steps of the
 * client's queries. A selection gives ids (of a workspace for models and symbols, of a repository
 * for the rest); filters keep the ids that match; sorts order ids ascending.
 *
 * Title patterns match as "contains"; a suffix "/i" ignores case, "/=" demands the whole title
 * and "/=i" both. Attribute filters are "filter:attributeTypeID:languageID:data", where the data
 * is a BooM expression or the data of an option, checklist, text, number or symbol filter.
 */
public class DBQueryService extends AbstractDBService implements QueryService {

    /**
     * Splits text-filter data into four pipe-separated fields: match type, match-case flag,
     * whole-words flag and search text. The last group takes the rest, so the search text may
     * itself contain pipes. For example "CONTAINS|false|true|red car" gives CONTAINS, false, true
     * and "red car".
     */
    private static final Pattern TEXT_FILTER_PATTERN = Pattern.compile("([^\\|]*)\\|([^\\|]*)\\|([^\\|]*)\\|(.*)");
    /**
     * Splits number-filter data into five pipe-separated fields: first comparison, first value, a
     * flag that joins the two tests with AND (false gives OR), second comparison and second value.
     * For example "GREATER|10|true|LESS|20" keeps numbers strictly between 10 and 20.
     */
    private static final Pattern NUMBER_FILTER_PATTERN =
            Pattern.compile("([^\\|]*)\\|([^\\|]*)\\|([^\\|]*)\\|([^\\|]*)\\|([^\\|]*)");

    /**
     * The session context goes to AbstractDBService, from which this class inherits em and
     * createService.
     */
    public DBQueryService(SessionContext ctx) {
        super(ctx);
    }

    /*
     *   M O D E L S
     */

    /**
     * All models of a workspace, or the given models with everything that breaks them down.
     *
     * @param reportID The workspace
     * @param loadLockedModels Whether all models are selected
     * @param loadRemovedModels Whether the subset of the given models is selected
     * @param onlyOwnedObjects Whether only breakdowns through owning links count
     * @param modelTypeIDs The given models
     */
    @Override
    public List<Long> selectModels(long reportID, boolean loadLockedModels, boolean loadRemovedModels,
            boolean onlyOwnedObjects, List<Long> modelTypeIDs) {
        // Loading every model of the workspace wins over the other flags, and modelTypeIDs is
        // ignored in this branch.
        if (loadLockedModels) {
            return readableModels(reportID, modelService().getSnapshotModelIDs(reportID));
        }
        // The given ids become the roots of subset. The LinkedHashSet drops repeated ids and keeps
        // their first order. onlyOwnedObjects chooses between the owning-link walk in subset and
        // the model service's own subset.
        if (loadRemovedModels && modelTypeIDs != null) {
            return readableModels(reportID, new ArrayList<>(subset(reportID, new LinkedHashSet<>(modelTypeIDs), onlyOwnedObjects)));
        }
        // With no flag set, the given ids are only checked for readability. A null list yields an
        // empty result without touching the database.
        return modelTypeIDs == null ? new ArrayList<>() : readableModels(reportID, new ArrayList<>(modelTypeIDs));
    }

    /**
     * The models of a workspace with the given UUIDs, in their order; with loadLockedModels the
     * subset they span instead.
     *
     * @param loadLockedModels Whether the subset is selected
     * @param loadRemovedModels Whether only owning breakdowns count for the subset
     */
    @Override
    public List<Long> selectModelsByUUID(long reportID, boolean loadLockedModels, boolean loadRemovedModels,
            List<String> modelUUIDs) {
        // The model service resolves the UUIDs to model ids of this workspace before either branch
        // runs.
        List<Long> ids = modelService().getModelsFromSnapshot(reportID, modelUUIDs);
        // The resolved ids become the roots of subset, and loadRemovedModels is passed on as its
        // owningOnly flag, so that flag picks the owning-link walk.
        if (loadLockedModels) {
            return readableModels(reportID, new ArrayList<>(subset(reportID, new LinkedHashSet<>(ids), loadRemovedModels)));
        }
        return readableModels(reportID, ids);
    }

    /**
     * Keeps the models that pass every filter that is set (a null filter is not applied).
     *
     * @param parentDirs The models
     * @param modelTypeIDs Model types
     * @param loadLockedModels Whether only locked revisions count: each model is replaced by the
     *            latest locked revision of it
     * @param loadRemovedModels Whether a model without a locked revision keeps its open one
     * @param ownerID The language of the title pattern
     * @param ownerIDs Approvers; locked: include models without approvers
     * @param groupIDs Reviewers; template: include models without reviewers
     * @param lastModifiedByIDs Maintainers; draft: include models without maintainers
     * @param revNumbers Subscribers; active: include models without subscribers
     * @param types Creators
     * @param workflowStateIDs Owners
     * @param directoryIDs Permission groups
     * @param descriptionTypeIDs Last modifiers
     * @param userIDs Workflow states
     * @param published Whether only models with a missing translation are kept
     * @param userGuids Attribute filters
     * @param properties Documents, as document source and document id
     */
    @Override
    public List<Long> filterModels(long reportID, List<Long> parentDirs, List<String> modelTypeIDs,
            boolean loadLockedModels, boolean loadRemovedModels, String title, Long ownerID, Date lastModified,
            List<String> ownerIDs, Boolean locked, List<String> groupIDs, Boolean template,
            List<String> lastModifiedByIDs, Boolean draft, List<Long> revNumbers, Boolean active, List<String> types,
            List<String> workflowStateIDs, List<Long> directoryIDs, List<String> descriptionTypeIDs,
            List<String> userIDs, Boolean published, Collection<String> userGuids,
            Collection<Map.Entry<String, String>> properties) {
        // find keeps the order of parentDirs and drops ids that have no entity, so a stale id
        // disappears from the result without error.
        List<ChartModelEntity> models = models(parentDirs);
        // Each model is swapped for a locked revision before any filter runs. From then on every
        // test, and every id returned, refers to the revision rather than the model that was
        // passed in. A model that is already locked stands for itself.
        if (loadLockedModels) {
            List<ChartModelEntity> lockedRevisions = new ArrayList<>();
            for (ChartModelEntity model : models) {
                ChartModelEntity revision = model.isRevisionLocked() ? model : latestLockedRevision(model);
                if (revision != null) {
                    lockedRevisions.add(revision);
                } else if (loadRemovedModels) {
                    lockedRevisions.add(model);
                }
            }
            models = lockedRevisions;
        }
        // The language is looked up only for a non-null id, because the entity manager rejects a
        // null primary key. An unknown id gives null, which turns off the title and translation
        // filters below.
        LanguageEntity language = ownerID == null ? null : em.find(LanguageEntity.class, ownerID);
        // Workflow roles of all candidate models are read in one query up front, so the three role
        // filters below only do map lookups.
        Map<Long, Map<String, Set<String>>> roles = workflowRoles(models);
        // The filters are chained on a lazy stream and run together, one model at a time, when the
        // ids are collected at the end.
        Stream<ChartModelEntity> stream = models.stream();
        if (modelTypeIDs != null) {
            stream = stream.filter(m -> modelTypeIDs.contains(m.getModelType()));
        }
        // A title pattern without a language, or with an unknown one, is ignored instead of
        // rejecting every model.
        if (title != null && language != null) {
            Predicate<String> pattern = titlePattern(title);
            stream = stream.filter(m -> pattern.test(m.getTitle(language)));
        }
        if (lastModified != null) {
            // Keeps models modified at or after the date, since before() is false for an equal
            // time. A model with no modification date is dropped.
            stream = stream.filter(m -> m.getLastModified() != null && !m.getLastModified().before(lastModified));
        }
        // Each role filter takes a user list and an include-none flag. For example, ownerIDs
        // ["u1"] with locked true keeps models whose approvers include u1, and also models with no
        // approver at all.
        stream = roleFilter(stream, roles, "APPROVER", ownerIDs, locked);
        stream = roleFilter(stream, roles, "REVIEWER", groupIDs, template);
        stream = roleFilter(stream, roles, "MAINTAINER", lastModifiedByIDs, draft);
        // The subscriber test runs when a list is given or active is true; active false or null
        // adds nothing. A model passes when active is true and it has no subscriber, or when any
        // listed id is among its subscriber ids.
        if (revNumbers != null || Boolean.TRUE.equals(active)) {
            stream = stream.filter(m -> {
                Set<Long> subscribers = m.getSubscribers().stream().map(SubscriberEntity::getId).collect(Collectors.toSet());
                return (Boolean.TRUE.equals(active) && subscribers.isEmpty())
                        || (revNumbers != null && revNumbers.stream().anyMatch(subscribers::contains));
            });
        }
        // The creator, owner and last-modifier tests each drop models where that user is missing,
        // and only then compare user ids.
        if (types != null) {
            stream = stream.filter(m -> m.getCreatedBy() != null && types.contains(m.getCreatedBy().getUserId()));
        }
        if (workflowStateIDs != null) {
            stream = stream.filter(m -> m.getOwner() != null && workflowStateIDs.contains(m.getOwner().getUserId()));
        }
        if (directoryIDs != null) {
            // Permission groups are compared by numeric id here, while filterSymbols compares
            // groups by UUID.
            stream = stream.filter(m -> m.getGroup() != null && directoryIDs.contains(m.getGroup().getId()));
        }
        if (descriptionTypeIDs != null) {
            stream = stream.filter(m -> m.getLastModifiedBy() != null
                    && descriptionTypeIDs.contains(m.getLastModifiedBy().getUserId()));
        }
        if (userIDs != null) {
            stream = stream.filter(m -> userIDs.contains(m.getWorkflowState()));
        }
        // A model counts as missing a translation only if it has an entry for this language that
        // is marked untranslated. A model with no entry for the language at all is dropped.
        if (Boolean.TRUE.equals(published) && language != null) {
            stream = stream.filter(m -> m.getLanguages().stream()
                    .anyMatch(l -> l.getLanguageEntity().equals(language) && !l.isTranslated()));
        }
        // The linked model ids are gathered once for all documents. Each model is then kept if any
        // of the documents links to it.
        if (properties != null) {
            Set<Long> linked = linkedObjects(properties, true);
            stream = stream.filter(m -> linked.contains(m.getId()));
        }
        // Attribute filters run last and read attribute texts only for the ids still left after
        // the other filters.
        List<Long> ids = stream.map(ChartModelEntity::getId).collect(Collectors.toList());
        return attributeFilter(ids, userGuids, false);
    }

    /**
     * @param userID The language of the titles
     */
    @Override
    public List<Long> sortModels(long reportID, List<Long> modelIDs, SortColumn sortColumn, long userID, Locale locale) {
        // An unknown language id gives a null entity, and the title keys then fall back to each
        // model's default title.
        LanguageEntity language = em.find(LanguageEntity.class, userID);
        // The last function supplies the revision number for the REVISION column. A null sort
        // column, or one that sortIDs does not list, sorts by title.
        return sortIDs(models(modelIDs), ChartModelEntity::getId, sortColumn, locale,
                m -> language == null ? m.getDefaultTitle() : m.getTitle(language),
                m -> name(m.getOwner()), m -> m.getGroup() == null ? null : m.getGroup().getName(),
                ChartModelEntity::getLastModified, m -> name(m.getLastModifiedBy()), m -> m.getRevision());
    }

    /*
     *   S Y M B O L S
     */

    /**
     * The symbols shown in the locked revisions of the models of a workspace.
     *
     * @param loadRemovedModels Whether a model without a locked revision counts with its open one
     */
    @Override
    public List<Long> selectSymbolsInLockedModels(long reportID, boolean loadRemovedModels) {
        // The LinkedHashSet drops symbols shown in several models, or several times in one model,
        // and keeps the order in which they are first met.
        Set<Long> result = new LinkedHashSet<>();
        for (ChartModelEntity model : lockedModels(reportID, loadRemovedModels)) {
            for (VertexEntity vertex : model.getVertexEntities()) {
                result.add(vertex.getSymbolEntity().getId());
            }
        }
        return readableSymbols(reportID, new ArrayList<>(result));
    }

    /**
     * All symbols of a workspace, or those that no model of the workspace shows.
     *
     * @param repositoryID The workspace
     * @param loadLockedSymbols Whether all symbols are selected
     * @param loadRemovedSymbols Whether the unused symbols are selected
     */
    @Override
    public List<Long> selectSymbols(long repositoryID, boolean loadLockedSymbols, boolean loadRemovedSymbols) {
        // With loadLockedSymbols the symbol service gives every symbol of the workspace. Otherwise
        // the named query for symbols unused in the snapshot supplies the ids.
        List<Long> ids = loadLockedSymbols ? symbolService().getSnapshotSymbolIDs(repositoryID)
                : em.createNamedQuery("SymbolService.unusedSymbolsInSnapshot", SymbolEntity.class)
                        .setParameter("snapshotID", repositoryID)
                        .getResultList().stream().map(SymbolEntity::getId).collect(Collectors.toList());
        return readableSymbols(repositoryID, ids);
    }

    /**
     * @param repositoryID The workspace
     */
    @Override
    public List<Long> selectSymbolsByUUID(long repositoryID, List<String> symbolIDs) {
        // One query loads every symbol of the workspace into a UUID-to-id map. UUIDs that are not
        // found are skipped, the result follows the order of symbolIDs, and a repeated UUID
        // repeats its id.
        Map<String, Long> byUuid = new HashMap<>();
        for (SymbolEntity symbol : em.createNamedQuery("SymbolService.symbolsInSnapshot", SymbolEntity.class)
                .setParameter("snapshotID", repositoryID)
                .getResultList()) {
            byUuid.put(symbol.getUuid(), symbol.getId());
        }
        List<Long> ids = symbolIDs.stream().filter(byUuid::containsKey).map(byUuid::get).collect(Collectors.toList());
        return readableSymbols(repositoryID, ids);
    }

    /**
     * The symbols shown in the given models, or in the locked revisions of them.
     *
     * @param modelID The workspace
     * @param symbolTypeIDs The models
     * @param loadRemovedSymbols Whether the locked revisions of the models are searched
     * @param loadLockedSymbols Whether a model without a locked revision counts with its open one
     */
    @Override
    public List<Long> selectSymbolsByModelIDs(long modelID, List<Long> symbolTypeIDs, boolean loadRemovedSymbols,
            boolean loadLockedSymbols) {
        // The set gathers symbol ids across all models without duplicates, in first-seen order.
        Set<Long> result = new LinkedHashSet<>();
        for (ChartModelEntity model : models(symbolTypeIDs)) {
            ChartModelEntity revision = model;
            // Only open models are swapped for their locked revision; a locked model is searched
            // itself. Trace: with loadRemovedSymbols true, an open model with no locked revision
            // and loadLockedSymbols false gives null, so that model adds no symbols.
            if (loadRemovedSymbols && !model.isRevisionLocked()) {
                revision = latestLockedRevision(model);
                if (revision == null && loadLockedSymbols) {
                    revision = model;
                }
            }
            if (revision != null) {
                for (VertexEntity vertex : revision.getVertexEntities()) {
                    result.add(vertex.getSymbolEntity().getId());
                }
            }
        }
        return readableSymbols(modelID, new ArrayList<>(result));
    }

    /**
     * The symbols shown in the models of a workspace with the given UUIDs.
     *
     * @param repositoryID The workspace
     */
    @Override
    public List<Long> selectSymbolsByModels(long repositoryID, List<String> after) {
        // Passing false, false makes selectSymbolsByModelIDs search the resolved models
        // themselves, never a locked revision of them.
        return selectSymbolsByModelIDs(repositoryID, modelService().getModelsFromSnapshot(repositoryID, after), false, false);
    }

    /**
     * Keeps the symbols that pass every filter that is set.
     *
     * @param parentIDs The symbols
     * @param symbolTypeIDs Object types
     * @param loadLockedModels Whether only locked revisions count
     * @param loadRemovedSymbols Whether a symbol without a locked revision keeps its open one
     * @param ownerID The language of the title pattern
     * @param descriptionTypeIDs Users who last modified the symbols
     * @param userGuids Attribute filters
     * @param userIDs Data types of attributes the symbols must have
     * @param types UUIDs of attribute types the symbols must have
     * @param properties Documents, as document source and document id
     */
    @Override
    public List<Long> filterSymbols(long reportID, List<Long> parentIDs, List<String> symbolTypeIDs,
            boolean loadLockedModels, boolean loadRemovedSymbols, String title, Long ownerID, Date modifiedDate,
            Boolean locked, Boolean loadDrafts, List<String> ownerIDs, List<String> groupIDs, List<Long> revNumbers,
            List<String> descriptionTypeIDs, Collection<String> userGuids, List<String> userIDs, List<String> types,
            Collection<Map.Entry<String, String>> properties) {
        // Ids without a symbol entity are dropped here, and the order of parentIDs is kept.
        List<SymbolEntity> symbols = symbols(parentIDs);
        // As in filterModels, each open symbol is swapped for its latest locked revision, and the
        // ids returned are those of the revisions. A symbol without a locked revision stays only
        // when loadRemovedSymbols is set.
        if (loadLockedModels) {
            List<SymbolEntity> lockedSymbols = new ArrayList<>();
            for (SymbolEntity symbol : symbols) {
                SymbolEntity revision = symbol.isRevisionLocked() ? symbol : latestLockedRevision(symbol);
                if (revision != null) {
                    lockedSymbols.add(revision);
                } else if (loadRemovedSymbols) {
                    lockedSymbols.add(symbol);
                }
            }
            symbols = lockedSymbols;
        }
        // This uses the same null guard as filterModels: a missing or unknown language id turns
        // off the title filter.
        LanguageEntity language = ownerID == null ? null : em.find(LanguageEntity.class, ownerID);
        Stream<SymbolEntity> stream = symbols.stream();
        if (symbolTypeIDs != null) {
            stream = stream.filter(s -> symbolTypeIDs.contains(s.getObjectType()));
        }
        if (title != null && language != null) {
            Predicate<String> pattern = titlePattern(title);
            stream = stream.filter(s -> pattern.test(s.getTitle(language)));
        }
        if (modifiedDate != null) {
            stream = stream.filter(s -> s.getLastModified() != null && !s.getLastModified().before(modifiedDate));
        }
        // When locked is set, it keeps only locked symbols (true) or only open ones (false).
        if (locked != null) {
            stream = stream.filter(s -> s.isRevisionLocked() == locked);
        }
        if (ownerIDs != null) {
            stream = stream.filter(s -> s.getOwner() != null && ownerIDs.contains(s.getOwner().getUserId()));
        }
        if (groupIDs != null) {
            // Groups are compared by UUID here, unlike the numeric group ids used in filterModels
            // and filterDocuments.
            stream = stream.filter(s -> s.getGroup() != null && groupIDs.contains(s.getGroup().getUuid()));
        }
        if (revNumbers != null) {
            // The revision is cast to long because revNumbers holds Long values, and a boxed
            // Integer never equals a Long in contains. So revision 3 matches only when 3L is
            // listed.
            stream = stream.filter(s -> revNumbers.contains((long) s.getRevision()));
        }
        if (descriptionTypeIDs != null) {
            stream = stream.filter(s -> s.getLastModifiedBy() != null && descriptionTypeIDs.contains(s.getLastModifiedBy().getUserId()));
        }
        if (properties != null) {
            Set<Long> linked = linkedObjects(properties, false);
            stream = stream.filter(s -> linked.contains(s.getId()));
        }
        List<Long> ids = stream.map(SymbolEntity::getId).collect(Collectors.toList());
        // The attribute-type test runs only when the data-type list or the type-UUID list is
        // non-empty. An empty list counts as no filter.
        if ((userIDs != null && !userIDs.isEmpty()) || (types != null && !types.isEmpty())) {
            Set<Long> withAttributes = new HashSet<>();
            // One native query returns a row for each attribute of the remaining symbols: symbol
            // id, the type's data-type text and the type UUID.
            JPQLResultSet rs = new NativeQuery.Longs(em,
                    "SELECT d.fk_symbol, t.data_type_descr_xml, t.uuid FROM description d JOIN description_type t ON t.id = d.fk_type "
                    + "WHERE d.fk_symbol IN ?")
                    .setListParam(1, ids).getResultSet();
            while (rs.nextRow()) {
                long symbolID = rs.nextLong();
                String dataType = rs.nextString();
                String uuid = rs.nextString();
                // Both tests must hold on the same attribute row. With userIDs [D] and types [U],
                // a symbol whose type-U attribute has a data type other than D, and whose
                // data-type-D attribute has another type UUID, is not kept.
                if ((userIDs == null || userIDs.isEmpty() || userIDs.contains(dataType))
                        && (types == null || types.isEmpty() || types.contains(uuid))) {
                    withAttributes.add(symbolID);
                }
            }
            // ids is narrowed in place, so a symbol with no attribute row at all is dropped as
            // well.
            ids.removeIf(id -> !withAttributes.contains(id));
        }
        // The true flag makes attributeValues read symbol attributes instead of model attributes.
        return attributeFilter(ids, userGuids, true);
    }

    /**
     * @param userID The language of the titles
     */
    @Override
    public List<Long> sortSymbols(long reportID, List<Long> symbolIDs, SortColumn sortColumn, long userID, Locale locale) {
        // Without a language entity every title key is null. A title sort then leaves the symbols
        // in input order, because nullsLast treats two nulls as equal and the sort is stable.
        LanguageEntity language = em.find(LanguageEntity.class, userID);
        return sortIDs(symbols(symbolIDs), SymbolEntity::getId, sortColumn, locale,
                s -> language == null ? null : s.getTitle(language),
                s -> name(s.getOwner()), s -> s.getGroup() == null ? null : s.getGroup().getName(),
                SymbolEntity::getLastModified, s -> name(s.getLastModifiedBy()), s -> s.getRevision());
    }

    /**
     * For the "MODEL" context: the models of a workspace that show the symbols, each with the
     * symbols it shows.
     *
     * @param lockID The context
     */
    @Override
    public Map<Long, Set<Long>> loadSymbolContext(long reportID, List<Long> symbolIDs, String lockID) {
        // The map is filled only for the "MODEL" context. Any other context value, or an empty
        // symbol list, returns it empty.
        Map<Long, Set<Long>> result = new HashMap<>();
        if (!"MODEL".equals(lockID) || symbolIDs.isEmpty()) {
            return result;
        }
        Set<Long> wanted = new HashSet<>(symbolIDs);
        // Every model of the workspace is scanned. Only models that show at least one wanted
        // symbol get an entry, created on the first hit.
        for (ChartModelEntity model : em.createNamedQuery("ModelService.modelsInSnapshot", ChartModelEntity.class)
                .setParameter("snapshotID", reportID)
                .getResultList()) {
            for (VertexEntity vertex : model.getVertexEntities()) {
                if (wanted.contains(vertex.getSymbolEntity().getId())) {
                    result.computeIfAbsent(model.getId(), id -> new HashSet<>()).add(vertex.getSymbolEntity().getId());
                }
            }
        }
        // Entries for models the caller may not read are then removed from the map.
        return readableContext(reportID, result);
    }

    /**
     * Like loadSymbolContext, for the locked revisions of the models; symbols match by UUID.
     *
     * @param workspaceGuid The context
     * @param includeRemoved Whether a model without a locked revision counts with its open one
     */
    @Override
    public Map<Long, Set<Long>> loadSymbolContextLockedModels(long reportID, List<Long> symbolIDs, String workspaceGuid,
            boolean includeRemoved) {
        Map<Long, Set<Long>> result = new HashMap<>();
        if (!"MODEL".equals(workspaceGuid) || symbolIDs.isEmpty()) {
            return result;
        }
        // Vertices of the locked revisions are matched by symbol UUID, and each hit is reported
        // under the caller's id. If two given ids share a UUID, the later one wins.
        Map<String, Long> byUuid = new HashMap<>();
        for (SymbolEntity symbol : symbols(symbolIDs)) {
            byUuid.put(symbol.getUuid(), symbol.getId());
        }
        // includeRemoved lets a model with no locked revision take part with its open revision.
        for (ChartModelEntity model : lockedModels(reportID, includeRemoved)) {
            for (VertexEntity vertex : model.getVertexEntities()) {
                Long symbolID = byUuid.get(vertex.getSymbolEntity().getUuid());
                if (symbolID != null) {
                    result.computeIfAbsent(model.getId(), id -> new HashSet<>()).add(symbolID);
                }
            }
        }
        return readableContext(reportID, result);
    }

    /*
     *   D O C U M E N T S
     */

    /**
     * All documents of a repository, or those that no model or symbol refers to.
     *
     * @param loadDocumentsFromLockedModels Whether all documents are selected
     * @param onlyOwnedObjects Whether the unused documents are selected
     */
    @Override
    public List<Long> selectDocuments(long reportID, boolean loadDocumentsFromLockedModels, boolean onlyOwnedObjects) {
        // Starts from the ids the document service lists for the repository.
        List<Long> ids = documentService().getDocumentIDs(reportID, null);
        // Unused documents are those whose UUID appears in no link to the MT_DOCUMENTS source.
        // This applies only when loadDocumentsFromLockedModels is false, and ids without an entity
        // also drop out in documents().
        if (!loadDocumentsFromLockedModels && onlyOwnedObjects) {
            Set<String> used = new HashSet<>(em.createNamedQuery("QueryService.linkedDocumentIds", String.class)
                    .setParameter("sourceID", DBSymbolService.MT_DOCUMENTS)
                    .getResultList());
            ids = documents(ids).stream().filter(d -> !used.contains(d.getUuid())).map(ExternalDocEntity::getId)
                    .collect(Collectors.toList());
        }
        return ids;
    }

    @Override
    public List<Long> selectDocumentsByUUID(long reportID, List<String> documentIDs) {
        // Each row from the document service carries its id under the key "id".
        List<Long> result = new ArrayList<>();
        for (var vm : documentService().getDocumentsByUUID(reportID, documentIDs)) {
            result.add(vm.getLong("id"));
        }
        return result;
    }

    /**
     * Keeps the documents that pass every filter that is set.
     *
     * @param docDirs The documents
     * @param docTypeIDs Document types
     * @param loadLockedModels Whether documents without a type are kept too
     * @param ownerID The language of the title pattern
     * @param draft Whether only documents with a missing translation are kept
     * @param ownerIDs Creators
     * @param groupIDs Owners
     * @param revNumbers Permission groups
     * @param documentTypeIDs Last modifiers
     * @param lastModifiedByIDs Document root keys
     * @param active Whether documents without a root are kept too
     */
    @Override
    public List<Long> filterDocuments(long reportID, List<Long> docDirs, List<Long> docTypeIDs, Boolean loadLockedModels,
            String title, Long ownerID, Date lastModified, Boolean draft, List<String> ownerIDs, List<String> groupIDs,
            List<Long> revNumbers, List<String> documentTypeIDs, List<String> lastModifiedByIDs, Boolean active) {
        // A missing or unknown language id gives null, which turns off the title and translation
        // filters.
        LanguageEntity language = ownerID == null ? null : em.find(LanguageEntity.class, ownerID);
        Stream<ExternalDocEntity> stream = documents(docDirs).stream();
        if (docTypeIDs != null) {
            // A document passes the type test if any of its types is listed. With loadLockedModels
            // true, an untyped document passes as well. Example: with docTypeIDs [7], a document
            // typed 7 and 9 is kept, and an untyped one is kept only with the flag.
            stream = stream.filter(d -> d.getDocumentTypeEntities().stream().anyMatch(t -> docTypeIDs.contains(t.getId()))
                    || (Boolean.TRUE.equals(loadLockedModels) && d.getDocumentTypeEntities().isEmpty()));
        }
        if (title != null && language != null) {
            Predicate<String> pattern = titlePattern(title);
            stream = stream.filter(d -> pattern.test(d.getTitle(language)));
        }
        if (lastModified != null) {
            stream = stream.filter(d -> d.getLastModified() != null && !d.getLastModified().before(lastModified));
        }
        // A document counts as missing a translation only if it has an entry for this language
        // marked untranslated. A document with no entry for the language is dropped.
        if (Boolean.TRUE.equals(draft) && language != null) {
            stream = stream.filter(d -> d.getLanguages().stream()
                    .anyMatch(l -> l.getLanguageEntity().equals(language) && !l.isTranslated()));
        }
        if (ownerIDs != null) {
            stream = stream.filter(d -> d.getCreatedBy() != null && ownerIDs.contains(d.getCreatedBy().getUserId()));
        }
        if (groupIDs != null) {
            stream = stream.filter(d -> d.getOwner() != null && groupIDs.contains(d.getOwner().getUserId()));
        }
        // Permission groups are matched by their numeric id.
        if (revNumbers != null) {
            stream = stream.filter(d -> d.getGroup() != null && revNumbers.contains(d.getGroup().getId()));
        }
        if (documentTypeIDs != null) {
            stream = stream.filter(d -> d.getLastModifiedBy() != null && documentTypeIDs.contains(d.getLastModifiedBy().getUserId()));
        }
        if (lastModifiedByIDs != null) {
            // Root keys are read only when this filter is used, in one query over docDirs. A
            // document with no root data maps to an empty set, which passes only when active is
            // true.
            Map<Long, Set<String>> roots = documentRoots(docDirs);
            stream = stream.filter(d -> {
                Set<String> keys = roots.getOrDefault(d.getId(), Set.of());
                return keys.stream().anyMatch(lastModifiedByIDs::contains) || (Boolean.TRUE.equals(active) && keys.isEmpty());
            });
        }
        // Documents get no attribute filter, so the surviving ids are returned directly.
        return stream.map(ExternalDocEntity::getId).collect(Collectors.toList());
    }

    /**
     * @param userID The language of the titles
     */
    @Override
    public List<Long> sortDocuments(long reportID, List<Long> documentIDs, SortColumn sortColumn, long userID, Locale locale) {
        // REVISION sorts have no effect for documents: every document gives 0, so the stable sort
        // keeps input order.
        LanguageEntity language = em.find(LanguageEntity.class, userID);
        return sortIDs(documents(documentIDs), ExternalDocEntity::getId, sortColumn, locale,
                d -> language == null ? null : d.getTitle(language),
                d -> name(d.getOwner()), d -> d.getGroup() == null ? null : d.getGroup().getName(),
                ExternalDocEntity::getLastModified, d -> name(d.getLastModifiedBy()), d -> 0);
    }

    /**
     * For the "MODEL" context: the models of a workspace that refer to the documents, or whose
     * symbols do, each with those documents.
     */
    @Override
    public Map<Long, Set<Long>> loadDocumentContext(long reportID, List<Long> documentIDs, String lockID) {
        // Only the "MODEL" context is answered; any other value returns the empty map.
        Map<Long, Set<Long>> result = new HashMap<>();
        if (!"MODEL".equals(lockID)) {
            return result;
        }
        // Each document counts twice over: through models that use it directly, and through every
        // model of the workspace that shows a symbol using it, with one query per such symbol. A
        // model reached both ways holds the document once, because the value is a set.
        for (ExternalDocEntity doc : documents(documentIDs)) {
            for (Long model : documentService().getModelsUsingDocument(reportID, doc.getId())) {
                result.computeIfAbsent(model, id -> new HashSet<>()).add(doc.getId());
            }
            for (Long symbol : documentService().getSymbolsUsingDocument(reportID, doc.getId())) {
                for (Long model : em.createNamedQuery("ModelService.modelIdsShowingSymbolInSnapshot", Long.class)
                        .setParameter("snapshotID", reportID)
                        .setParameter("symbolID", symbol)
                        .getResultList()) {
                    result.computeIfAbsent(model, id -> new HashSet<>()).add(doc.getId());
                }
            }
        }
        return readableContext(reportID, result);
    }

    /**
     * Like loadDocumentContext, for the locked revisions of the models of a workspace.
     */
    @Override
    public Map<Long, Set<Long>> loadDocumentContextLockedModels(long reportID, List<Long> documentIDs,
            String workspaceGuid, boolean includeRemoved) {
        Map<Long, Set<Long>> result = new HashMap<>();
        if (!"MODEL".equals(workspaceGuid)) {
            return result;
        }
        // The given documents are indexed by UUID and matched against the document ids that the
        // locked models refer to in the MT_DOCUMENTS source. Hits are reported under the caller's
        // ids.
        Map<String, Long> byUuid = new HashMap<>();
        for (ExternalDocEntity doc : documents(documentIDs)) {
            byUuid.put(doc.getUuid(), doc.getId());
        }
        for (Map.Entry<Long, Set<String>> entry : lockedModelDocuments(reportID, DBSymbolService.MT_DOCUMENTS,
                includeRemoved).entrySet()) {
            for (String uuid : entry.getValue()) {
                Long id = byUuid.get(uuid);
                if (id != null) {
                    result.computeIfAbsent(entry.getKey(), key -> new HashSet<>()).add(id);
                }
            }
        }
        return readableContext(reportID, result);
    }

    @Override
    public List<String> findDocumentUUIDs(long reportID, List<Long> documentIDs) {
        // The order follows documentIDs. Ids without an entity are left out, so the result can be
        // shorter than the input.
        return documents(documentIDs).stream().map(ExternalDocEntity::getUuid).collect(Collectors.toList());
    }

    /**
     * For the "MODEL" context: the models of a workspace that refer to documents of a document
     * source (directly or through their symbols), each with those document ids.
     *
     * @param workspaceGuid The document source
     * @param query The context
     */
    @Override
    public Map<Long, Set<String>> loadDocumentSourceContext(long reportID, String workspaceGuid, List<String> documentIDs,
            String query) {
        Map<Long, Set<String>> result = new HashMap<>();
        if (!"MODEL".equals(query)) {
            return result;
        }
        // Rows for document ids outside this set are skipped.
        Set<String> wanted = new HashSet<>(documentIDs);
        // Each row holds a model id, a symbol id and a document id. Each id is handled on its own
        // when it is non-null, so one row can add to both a direct model and the models showing a
        // symbol.
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("QueryService.documentLinksInSnapshot")
                .setParameter("snapshotID", reportID)
                .setParameter("sourceID", workspaceGuid)
                .getResultList());
        while (rs.nextRow()) {
            Long modelID = rs.nextLong();
            Long symbolID = rs.nextLong();
            String docID = rs.nextString();
            if (!wanted.contains(docID)) {
                continue;
            }
            if (modelID != null) {
                result.computeIfAbsent(modelID, id -> new HashSet<>()).add(docID);
            }
            if (symbolID != null) {
                // A symbol reference is credited to every model of the workspace that shows the
                // symbol, with one query per row.
                for (Long model : em.createNamedQuery("ModelService.modelIdsShowingSymbolInSnapshot", Long.class)
                        .setParameter("snapshotID", reportID)
                        .setParameter("symbolID", symbolID)
                        .getResultList()) {
                    result.computeIfAbsent(model, id -> new HashSet<>()).add(docID);
                }
            }
        }
        return readableStringContext(reportID, result);
    }

    /**
     * Like loadDocumentSourceContext, for the locked revisions of the models of a workspace.
     */
    @Override
    public Map<Long, Set<String>> loadDocumentSourceContextLockedModels(long reportID, String workspaceGuid,
            List<String> documentIDs, String query, boolean includeRemoved) {
        Map<Long, Set<String>> result = new HashMap<>();
        if (!"MODEL".equals(query)) {
            return result;
        }
        Set<String> wanted = new HashSet<>(documentIDs);
        // Each locked model's documents are narrowed to the wanted ids, and a model left with none
        // gets no entry.
        for (Map.Entry<Long, Set<String>> entry : lockedModelDocuments(reportID, workspaceGuid, includeRemoved).entrySet()) {
            Set<String> docs = entry.getValue().stream().filter(wanted::contains).collect(Collectors.toSet());
            if (!docs.isEmpty()) {
                result.put(entry.getKey(), docs);
            }
        }
        return readableStringContext(reportID, result);
    }

    /**
     * The ids of the documents of a document source that a model or symbol of a repository
     * refers to.
     *
     * @param workspaceGuid The document source
     */
    @Override
    public Set<String> findUsedDocuments(long reportID, String workspaceGuid) {
        // Repeated document ids from the query collapse into a single set element.
        return new HashSet<>(em.createNamedQuery("QueryService.usedDocumentIdsInRepository", String.class)
                .setParameter("repositoryID", reportID)
                .setParameter("sourceID", workspaceGuid)
                .getResultList());
    }

    /**
     * The documents of a source that the given models, or the symbols they show, refer to.
     */
    @Override
    public Set<String> findDocumentsByModelsAndSymbols(String workspaceGuid, Collection<Long> modelSymbolIDs) {
        // findDocumentsByModels builds a new HashSet, so adding the symbol documents to it changes
        // nothing shared.
        Set<String> result = findDocumentsByModels(workspaceGuid, modelSymbolIDs);
        Set<Long> symbols = new HashSet<>();
        // Symbols are gathered from the given models themselves, not from locked revisions. An
        // empty collection leads to no query in either helper.
        for (ChartModelEntity model : models(new ArrayList<>(modelSymbolIDs))) {
            for (VertexEntity vertex : model.getVertexEntities()) {
                symbols.add(vertex.getSymbolEntity().getId());
            }
        }
        result.addAll(findDocumentsBySymbols(workspaceGuid, symbols));
        return result;
    }

    @Override
    public Set<String> findDocumentsByModels(String workspaceGuid, Collection<Long> modelIDs) {
        // Empty input returns an empty set without running a query; findDocumentsBySymbols behaves
        // the same way.
        if (modelIDs.isEmpty()) {
            return new HashSet<>();
        }
        return new HashSet<>(em.createNamedQuery("QueryService.documentIdsOfModels", String.class)
                .setParameter("sourceID", workspaceGuid)
                .setParameter("idList", modelIDs)
                .getResultList());
    }

    @Override
    public Set<String> findDocumentsBySymbols(String workspaceGuid, Collection<Long> symbolIDs) {
        if (symbolIDs.isEmpty()) {
            return new HashSet<>();
        }
        return new HashSet<>(em.createNamedQuery("QueryService.documentIdsOfSymbols", String.class)
                .setParameter("sourceID", workspaceGuid)
                .setParameter("idList", symbolIDs)
                .getResultList());
    }

    /*
     *   C O L O R   S C H E M E S   A N D   P U B L I S H   P R O F I L E S
     */

    @Override
    public List<Long> selectColorSchemes() {
        // Native queries may return ids as any Number subtype, so longs converts each one to a
        // long.
        return longs(em.createNativeQuery("SELECT id FROM color_scheme ORDER BY scheme_name").getResultList());
    }

    @Override
    public List<Long> selectColorSchemesByTitles(List<String> titles) {
        // Runs one query per title and appends the results in the order of titles. A name used by
        // several schemes adds all their ids, and a repeated title adds them again.
        List<Long> result = new ArrayList<>();
        for (String title : titles) {
            result.addAll(longs(em.createNativeQuery("SELECT id FROM color_scheme WHERE scheme_name = ?1")
                    .setParameter(1, title)
                    .getResultList()));
        }
        return result;
    }

    @Override
    public List<Long> filterColorSchemes(long reportID, List<Long> parentIDs, String title, Long ownerID) {
        // With no pattern, or nothing to filter, the same input list object is returned.
        if (title == null || parentIDs.isEmpty()) {
            return parentIDs;
        }
        Predicate<String> pattern = titlePattern(title);
        // Names are read in one query, and the order of parentIDs is kept. An id with no row gets
        // a null name, which the pattern rejects.
        Map<Long, String> names = idTexts(new NativeQuery.Longs(em, "SELECT id, scheme_name FROM color_scheme WHERE id IN ?")
                .setListParam(1, parentIDs).getResultSet());
        return parentIDs.stream().filter(id -> pattern.test(names.get(id))).collect(Collectors.toList());
    }

    @Override
    public List<Long> selectPublishProfiles(long repositoryID) {
        // Only profiles of this repository are listed, ordered by title.
        return longs(em.createNativeQuery("SELECT id FROM publish_profile WHERE fk_repository = ?1 ORDER BY title")
                .setParameter(1, repositoryID)
                .getResultList());
    }

    @Override
    public List<Long> selectPublishProfilesByTitles(long repositoryID, List<String> titles) {
        // As with color schemes, each title costs one query, and the result follows the order of
        // titles.
        List<Long> result = new ArrayList<>();
        for (String title : titles) {
            result.addAll(longs(em.createNativeQuery("SELECT id FROM publish_profile WHERE fk_repository = ?1 AND title = ?2")
                    .setParameter(1, repositoryID)
                    .setParameter(2, title)
                    .getResultList()));
        }
        return result;
    }

    @Override
    public List<Long> filterPublishProfiles(long reportID, List<Long> parentIDs, String title, Long ownerID) {
        // Same approach as filterColorSchemes, over publish profile titles.
        if (title == null || parentIDs.isEmpty()) {
            return parentIDs;
        }
        Predicate<String> pattern = titlePattern(title);
        Map<Long, String> names = idTexts(new NativeQuery.Longs(em, "SELECT id, title FROM publish_profile WHERE id IN ?")
                .setListParam(1, parentIDs).getResultSet());
        return parentIDs.stream().filter(id -> pattern.test(names.get(id))).collect(Collectors.toList());
    }

    /*
     *   D E S C R I P T I O N   T Y P E S
     */

    /**
     * All attribute types of a repository, or those that no model or symbol has.
     *
     * @param loadLockedEntries Whether all are selected
     * @param loadRemovedEntries Whether the unused ones are selected
     */
    @Override
    public List<Long> selectDescriptionTypes(long reportID, boolean loadLockedEntries, boolean loadRemovedEntries) {
        // Types are loaded as entities. The unused choice then removes in place every type whose
        // id is in the used set.
        List<DescriptionTypeEntity> types = em.createNamedQuery("QueryService.descriptionTypesInRepository", DescriptionTypeEntity.class)
                .setParameter("repositoryID", reportID)
                .getResultList();
        if (!loadLockedEntries && loadRemovedEntries) {
            Set<Long> used = new HashSet<>(em.createNamedQuery("QueryService.usedDescriptionTypeIds", Long.class)
                    .setParameter("repositoryID", reportID)
                    .getResultList());
            types.removeIf(t -> used.contains(t.getId()));
        }
        return types.stream().map(DescriptionTypeEntity::getId).collect(Collectors.toList());
    }

    @Override
    public List<Long> selectDescriptionTypesByUUID(long reportID, List<String> descriptionUUIDs) {
        Map<String, Long> byUuid = new HashMap<>();
        for (DescriptionTypeEntity type : em.createNamedQuery("QueryService.descriptionTypesInRepository", DescriptionTypeEntity.class)
                .setParameter("repositoryID", reportID)
                .getResultList()) {
            byUuid.put(type.getUuid(), type.getId());
        }
        return descriptionUUIDs.stream().filter(byUuid::containsKey).map(byUuid::get).collect(Collectors.toList());
    }

    /**
     * @param ownerID The language of the title pattern
     * @param loadLockedEntries Whether only types with a missing translation are kept
     */
    @Override
    public List<Long> filterDescriptionTypes(long reportID, List<Long> parentIDs, String title, Long ownerID,
            Date lastModified, Boolean loadLockedEntries) {
        LanguageEntity language = ownerID == null ? null : em.find(LanguageEntity.class, ownerID);
        // The pattern is built only when a title is given. Each filter below is skipped when its
        // inputs are missing, so a title without a language passes every type.
        Predicate<String> pattern = title == null ? null : titlePattern(title);
        return find(DescriptionTypeEntity.class, parentIDs).stream()
                .filter(t -> pattern == null || language == null || pattern.test(t.getTitle(language)))
                .filter(t -> lastModified == null || (t.getLastModified() != null && !t.getLastModified().before(lastModified)))
                .filter(t -> !Boolean.TRUE.equals(loadLockedEntries) || language == null || t.getLanguages().stream()
                        .anyMatch(l -> l.getLanguageEntity().equals(language) && !l.isTranslated()))
                .map(DescriptionTypeEntity::getId).collect(Collectors.toList());
    }

    @Override
    public List<Long> sortDescriptionTypes(long reportID, List<Long> descriptionIDs, SortColumn sortColumn, long userID,
            Locale locale) {
        // Only title and last-modified carry real values. The owner, group and modifier columns
        // give null for every type and revision gives 0, so those sorts keep input order.
        LanguageEntity language = em.find(LanguageEntity.class, userID);
        return sortIDs(find(DescriptionTypeEntity.class, descriptionIDs), DescriptionTypeEntity::getId, sortColumn, locale,
                t -> language == null ? null : t.getTitle(language), t -> null, t -> null,
                DescriptionTypeEntity::getLastModified, t -> null, t -> 0);
    }

    /*
     *   D O C U M E N T   T Y P E S
     */

    /**
     * @param loadLockedEntries Whether all are selected
     * @param loadRemovedEntries Whether the unused ones are selected
     */
    @Override
    public List<Long> selectDocumentTypes(long reportID, boolean loadLockedEntries, boolean loadRemovedEntries) {
        List<DocumentTypeEntity> types = em.createNamedQuery("DocumentService.documentTypesInRepository", DocumentTypeEntity.class)
                .setParameter("repositoryID", reportID)
                .getResultList();
        if (!loadLockedEntries && loadRemovedEntries) {
            // For the unused choice, each type costs one query capped at one row, which only
            // checks whether any document of that type exists.
            types.removeIf(t -> !em.createNamedQuery("DocumentService.documentsOfType", ExternalDocEntity.class)
                    .setParameter("typeID", t.getId()).setMaxResults(1).getResultList().isEmpty());
        }
        return types.stream().map(DocumentTypeEntity::getId).collect(Collectors.toList());
    }

    @Override
    public List<Long> selectDocumentTypesByUUID(long reportID, List<String> documentUUIDs) {
        Map<String, Long> byUuid = new HashMap<>();
        for (DocumentTypeEntity type : em.createNamedQuery("DocumentService.documentTypesInRepository", DocumentTypeEntity.class)
                .setParameter("repositoryID", reportID)
                .getResultList()) {
            byUuid.put(type.getUuid(), type.getId());
        }
        return documentUUIDs.stream().filter(byUuid::containsKey).map(byUuid::get).collect(Collectors.toList());
    }

    /**
     * @param ownerID The language of the title pattern
     * @param loadLockedModels Whether only types without a title in the language are kept
     */
    @Override
    public List<Long> filterDocumentTypes(long reportID, List<Long> parentIDs, String title, Long ownerID,
            Date lastModified, Boolean loadLockedModels) {
        // The last filter keeps types whose title in the language is null or empty. This is not
        // the untranslated-flag test used for description and layer types.
        LanguageEntity language = ownerID == null ? null : em.find(LanguageEntity.class, ownerID);
        Predicate<String> pattern = title == null ? null : titlePattern(title);
        return find(DocumentTypeEntity.class, parentIDs).stream()
                .filter(t -> pattern == null || language == null || pattern.test(t.getTitle(language)))
                .filter(t -> lastModified == null || (t.getLastModified() != null && !t.getLastModified().before(lastModified)))
                .filter(t -> !Boolean.TRUE.equals(loadLockedModels) || language == null
                        || t.getTitle(language) == null || t.getTitle(language).isEmpty())
                .map(DocumentTypeEntity::getId).collect(Collectors.toList());
    }

    @Override
    public List<Long> sortDocumentTypes(long reportID, List<Long> documentIDs, SortColumn sortColumn, long userID, Locale locale) {
        LanguageEntity language = em.find(LanguageEntity.class, userID);
        return sortIDs(find(DocumentTypeEntity.class, documentIDs), DocumentTypeEntity::getId, sortColumn, locale,
                t -> language == null ? null : t.getTitle(language), t -> null, t -> null,
                DocumentTypeEntity::getLastModified, t -> null, t -> 0);
    }

    /*
     *   L A Y E R   T Y P E S
     */

    /**
     * @param loadLockedEntries Whether all are selected
     * @param loadRemovedEntries Whether the unused ones (without layers) are selected
     */
    @Override
    public List<Long> selectLayerTypes(long reportID, boolean loadLockedEntries, boolean loadRemovedEntries) {
        List<LayerTypeEntity> types = em.createNamedQuery("LayerService.layerTypesInRepository", LayerTypeEntity.class)
                .setParameter("repositoryID", reportID)
                .getResultList();
        if (!loadLockedEntries && loadRemovedEntries) {
            // A type is removed as soon as its capped query finds a single layer, so only types
            // without layers stay.
            types.removeIf(t -> !em.createNamedQuery("LayerService.layersOfType")
                    .setParameter("layerTypeID", t.getId()).setMaxResults(1).getResultList().isEmpty());
        }
        return types.stream().map(LayerTypeEntity::getId).collect(Collectors.toList());
    }

    @Override
    public List<Long> selectLayerTypesByUUID(long reportID, List<String> layerUUIDs) {
        Map<String, Long> byUuid = new HashMap<>();
        for (LayerTypeEntity type : em.createNamedQuery("LayerService.layerTypesInRepository", LayerTypeEntity.class)
                .setParameter("repositoryID", reportID)
                .getResultList()) {
            byUuid.put(type.getUuid(), type.getId());
        }
        return layerUUIDs.stream().filter(byUuid::containsKey).map(byUuid::get).collect(Collectors.toList());
    }

    /**
     * @param ownerID The language of the title pattern
     * @param loadLockedEntries Whether only types with a missing translation are kept
     */
    @Override
    public List<Long> filterLayerTypes(long reportID, List<Long> parentIDs, String title, Long ownerID, Boolean loadLockedEntries) {
        LanguageEntity language = ownerID == null ? null : em.find(LanguageEntity.class, ownerID);
        Predicate<String> pattern = title == null ? null : titlePattern(title);
        return find(LayerTypeEntity.class, parentIDs).stream()
                .filter(t -> pattern == null || language == null || pattern.test(t.getTitle(language)))
                .filter(t -> !Boolean.TRUE.equals(loadLockedEntries) || language == null || t.getLanguages().stream()
                        .anyMatch(l -> l.getLanguage().equals(language) && !l.isTranslated()))
                .map(LayerTypeEntity::getId).collect(Collectors.toList());
    }

    @Override
    public List<Long> sortLayerTypes(long reportID, List<Long> documentIDs, SortColumn sortColumn, long userID, Locale locale) {
        // The REVISION column sorts layer types by z-order. Last-modified is null for every type,
        // so that sort keeps input order.
        LanguageEntity language = em.find(LanguageEntity.class, userID);
        return sortIDs(find(LayerTypeEntity.class, documentIDs), LayerTypeEntity::getId, sortColumn, locale,
                t -> language == null ? null : t.getTitle(language), t -> null, t -> null, t -> null, t -> null,
                LayerTypeEntity::getzOrder);
    }

    /*
     *   L I S T S
     */

    @Override
    public List<Long> selectLists(long reportID) {
        return em.createNamedQuery("ListService.listAll", ListEntity.class)
                .setParameter("repositoryID", reportID)
                .getResultList().stream().map(ListEntity::getId).collect(Collectors.toList());
    }

    @Override
    public List<Long> selectListsByUUID(long reportID, List<String> listUUIDs) {
        Map<String, Long> byUuid = new HashMap<>();
        // The UUID map covers all lists of the repository; unknown UUIDs are skipped and the order
        // of listUUIDs is kept.
        for (ListEntity list : em.createNamedQuery("ListService.listAll", ListEntity.class)
                .setParameter("repositoryID", reportID)
                .getResultList()) {
            byUuid.put(list.getUuid(), list.getId());
        }
        return listUUIDs.stream().filter(byUuid::containsKey).map(byUuid::get).collect(Collectors.toList());
    }

    /**
     * @param ownerID The language of the title pattern
     */
    @Override
    public List<Long> filterLists(long reportID, List<Long> parentIDs, String title, Long ownerID, Date lastModified) {
        // Lists are matched by comparing the language id directly in listTitle, with no
        // LanguageEntity lookup. An unknown id yields a null title, which the pattern rejects.
        Predicate<String> pattern = title == null ? null : titlePattern(title);
        return find(ListEntity.class, parentIDs).stream()
                .filter(l -> pattern == null || ownerID == null || pattern.test(listTitle(l, ownerID)))
                .filter(l -> lastModified == null || (l.getLastModified() != null && !l.getLastModified().before(lastModified)))
                .map(ListEntity::getId).collect(Collectors.toList());
    }

    @Override
    public List<Long> sortLists(long reportID, List<Long> listIDs, SortColumn sortColumn, long userID, Locale locale) {
        // userID serves as the language id of the list titles.
        return sortIDs(find(ListEntity.class, listIDs), ListEntity::getId, sortColumn, locale,
                l -> listTitle(l, userID), l -> null, l -> null, ListEntity::getLastModified, l -> null, l -> 0);
    }

    /*
     *   V A R I A B L E S ,   I M A G E S ,   T I M E S T A M P S
     */

    /**
     * @param removedEntries Whether only variables that no document refers to are selected
     */
    @Override
    public List<Long> selectVariables(long reportID, boolean removedEntries) {
        // Variables are loaded once. With removedEntries, every document text of the repository is
        // loaded as well.
        List<VariableEntity> variables = em.createNamedQuery("QueryService.variablesInRepository", VariableEntity.class)
                .setParameter("repositoryID", reportID)
                .getResultList();
        if (removedEntries) {
            List<String> texts = em.createNamedQuery("QueryService.documentTextsInRepository", String.class)
                    .setParameter("repositoryID", reportID)
                    .getResultList();
            // A variable counts as used when any text contains its placeholder; for example, key
            // price matches "${price}". Null texts are skipped, and each variable scans every
            // text.
            variables.removeIf(v -> texts.stream().anyMatch(t -> t != null && t.contains("${" + v.getKey() + "}")));
        }
        return variables.stream().map(VariableEntity::getId).collect(Collectors.toList());
    }

    @Override
    public List<Long> selectVariablesByKeys(long reportID, List<String> variableKeys) {
        // Filters in memory over all variables of the repository. The result follows the query's
        // order, not the order of variableKeys.
        return em.createNamedQuery("QueryService.variablesInRepository", VariableEntity.class)
                .setParameter("repositoryID", reportID)
                .getResultList().stream().filter(v -> variableKeys.contains(v.getKey()))
                .map(VariableEntity::getId).collect(Collectors.toList());
    }

    @Override
    public List<Long> selectVariablesByTypes(long reportID, List<String> types) {
        // Works like selectVariablesByKeys, comparing each variable's type with the given types.
        return em.createNamedQuery("QueryService.variablesInRepository", VariableEntity.class)
                .setParameter("repositoryID", reportID)
                .getResultList().stream().filter(v -> types.contains(v.getType()))
                .map(VariableEntity::getId).collect(Collectors.toList());
    }

    /**
     * @param ownerID The language of the title pattern
     */
    @Override
    public List<Long> filterVariables(long reportID, List<Long> parentIDs, String title, Long ownerID, Date lastModified) {
        // v.getTitle takes the language id itself, so the title filter applies only when both a
        // title and a language id are present.
        Predicate<String> pattern = title == null ? null : titlePattern(title);
        return find(VariableEntity.class, parentIDs).stream()
                .filter(v -> pattern == null || ownerID == null || pattern.test(v.getTitle(ownerID)))
                .filter(v -> lastModified == null || (v.getLastModified() != null && !v.getLastModified().before(lastModified)))
                .map(VariableEntity::getId).collect(Collectors.toList());
    }

    @Override
    public List<Long> sortVariables(long reportID, List<Long> variableIDs, SortColumn sortColumn, long userID, Locale locale) {
        // userID is passed straight to getTitle as the language of each variable's title.
        return sortIDs(find(VariableEntity.class, variableIDs), VariableEntity::getId, sortColumn, locale,
                v -> v.getTitle(userID), v -> null, v -> null, VariableEntity::getLastModified, v -> null, v -> 0);
    }

    @Override
    public List<Long> selectImages(long reportID) {
        return em.createNamedQuery("QueryService.imagesInRepository", UserImageEntity.class)
                .setParameter("repositoryID", reportID)
                .getResultList().stream().map(UserImageEntity::getId).collect(Collectors.toList());
    }

    @Override
    public List<Long> selectImagesByUUID(long reportID, List<String> imageUUIDs) {
        Map<String, Long> byUuid = new HashMap<>();
        for (UserImageEntity image : em.createNamedQuery("QueryService.imagesInRepository", UserImageEntity.class)
                .setParameter("repositoryID", reportID)
                .getResultList()) {
            byUuid.put(image.getUuid(), image.getId());
        }
        return imageUUIDs.stream().filter(byUuid::containsKey).map(byUuid::get).collect(Collectors.toList());
    }

    @Override
    public List<Long> filterImages(long reportID, List<Long> parentIDs, String title, Long ownerID) {
        // Images match on their name, with no language, so ownerID plays no part.
        Predicate<String> pattern = title == null ? null : titlePattern(title);
        return find(UserImageEntity.class, parentIDs).stream()
                .filter(i -> pattern == null || pattern.test(i.getImageName()))
                .map(UserImageEntity::getId).collect(Collectors.toList());
    }

    @Override
    public List<Long> selectTimestamps(long reportID) {
        return em.createNamedQuery("TimestampService.listAll", TimestampEntity.class)
                .setParameter("repositoryID", reportID)
                .getResultList().stream().map(TimestampEntity::getId).collect(Collectors.toList());
    }

    @Override
    public List<Long> selectTimestampsByUUID(long reportID, List<String> timestampUUIDs) {
        // UUIDs are resolved among the repository's timestamps; unknown ones are skipped and the
        // order of timestampUUIDs is kept.
        Map<String, Long> byUuid = new HashMap<>();
        for (TimestampEntity timestamp : em.createNamedQuery("TimestampService.listAll", TimestampEntity.class)
                .setParameter("repositoryID", reportID)
                .getResultList()) {
            byUuid.put(timestamp.getUuid(), timestamp.getId());
        }
        return timestampUUIDs.stream().filter(byUuid::containsKey).map(byUuid::get).collect(Collectors.toList());
    }

    @Override
    public List<Long> selectTimestampsByType(long reportID, String type) {
        return em.createNamedQuery("TimestampService.listByType", TimestampEntity.class)
                .setParameter("repositoryID", reportID)
                .setParameter("type", type)
                .getResultList().stream().map(TimestampEntity::getId).collect(Collectors.toList());
    }

    @Override
    public List<Long> filterTimestamps(long reportID, List<Long> parentIDs, String title, Long ownerID) {
        // Timestamps have a single title, so ownerID plays no part.
        Predicate<String> pattern = title == null ? null : titlePattern(title);
        return find(TimestampEntity.class, parentIDs).stream()
                .filter(t -> pattern == null || pattern.test(t.getTitle()))
                .map(TimestampEntity::getId).collect(Collectors.toList());
    }

    /*
     *   P L U G - I N   D A T A
     */

    @Override
    public List<Long> selectRepositoryPluginData(long reportID) {
        // The named query returns ids directly, so no entities are loaded here.
        return em.createNamedQuery("QueryService.repositoryPluginData", Long.class)
                .setParameter("repositoryID", reportID)
                .getResultList();
    }

    @Override
    public List<Long> selectRepositoryPluginDataByUUID(long reportID, List<String> pluginDataUUIDs) {
        // UUIDs are resolved only among the repository's plug-in data ids, so a UUID belonging to
        // other data is dropped. The order follows pluginDataUUIDs.
        return byUuids(selectRepositoryPluginData(reportID), pluginDataUUIDs);
    }

    /**
     * @param pluginName The plug-in
     * @param key The data key
     */
    @Override
    public List<Long> filterRepositoryPluginData(long reportID, List<Long> parentIDs, String pluginName, String key) {
        // pluginName is compared with the data's plug-in UUID and key with its key. A null
        // argument turns its test off.
        return find(PluginDataEntity.class, parentIDs).stream()
                .filter(d -> pluginName == null || pluginName.equals(d.getPluginUUID()))
                .filter(d -> key == null || key.equals(d.getKey()))
                .map(PluginDataEntity::getId).collect(Collectors.toList());
    }

    @Override
    public List<Long> selectWorkspacePluginData(long reportID) {
        return em.createNamedQuery("QueryService.workspacePluginData", Long.class)
                .setParameter("snapshotID", reportID)
                .getResultList();
    }

    @Override
    public List<Long> selectWorkspacePluginDataByUUID(long reportID, List<String> pluginDataUUIDs) {
        return byUuids(selectWorkspacePluginData(reportID), pluginDataUUIDs);
    }

    @Override
    public List<Long> filterWorkspacePluginData(long reportID, List<Long> parentIDs, String pluginName, String key) {
        // Workspace and repository plug-in data are filtered in the same way.
        return filterRepositoryPluginData(reportID, parentIDs, pluginName, key);
    }

    /*
     *   U S E R S   A N D   S U B S C R I B E R S
     */

    /**
     * The users with access to a repository.
     */
    @Override
    public List<String> selectUsers(long reportID) {
        // Only the keys of the access map are used, so the order follows that map.
        return new ArrayList<>(createService(DBUserService.class).loadUserAccess(reportID).keySet());
    }

    /**
     * The users whose name or e-mail contains the query, ignoring case.
     */
    @Override
    public List<String> filterUsers(List<String> users, String query) {
        // The query is lower-cased once, and contains lower-cases each candidate, which makes the
        // match ignore case. First and last name are joined with a space, so "ann l" matches a
        // user named Ann Lee.
        String text = query.toLowerCase();
        List<String> result = new ArrayList<>();
        for (String id : users) {
            // Ids without a user entity are dropped.
            UserEntity user = em.find(UserEntity.class, id);
            if (user != null && (contains(user.getFirstName() + " " + user.getLastName(), text)
                    || contains(user.getGlobalID(), text))) {
                result.add(id);
            }
        }
        return result;
    }

    @Override
    public List<String> sortUsers(List<String> users, SortColumn sortBy) {
        // No locale is given, so the root-locale collator is used.
        Collator collator = collator(null);
        Map<String, String> keys = new HashMap<>();
        for (String id : users) {
            UserEntity user = em.find(UserEntity.class, id);
            // Keys are computed once per user before sorting, and a missing user gets a null key
            // that sorts last. EMAIL sorts by global id, and every other column sorts by full
            // name.
            String key = user == null ? null : sortBy == SortColumn.EMAIL ? user.getGlobalID()
                    : user.getFirstName() + " " + user.getLastName();
            keys.put(id, key);
        }
        List<String> result = new ArrayList<>(users);
        // The copy is sorted, so the caller's list keeps its order.
        result.sort(Comparator.comparing(keys::get, Comparator.nullsLast(collator::compare)));
        return result;
    }

    @Override
    public List<Long> selectSubscribers() {
        return createService(DBNotificationService.class).getSubscriberIds();
    }

    /**
     * @param title Text the name or e-mail contains, ignoring case
     * @param selectedUsers Kinds kept: "USER", "EMAIL" or "GROUP"
     * @param selectedGroups Groups of subscribers whose members are kept
     */
    @Override
    public List<Long> filterSubscribers(List<Long> subscribers, String title, Collection<String> selectedUsers,
            Collection<Long> selectedGroups) {
        // A null or blank title turns the text test off.
        String text = title == null || title.isBlank() ? null : title.toLowerCase();
        List<Long> result = new ArrayList<>();
        for (Long id : subscribers) {
            SubscriberEntity subscriber = findSubscriber(id);
            if (subscriber == null) {
                continue;
            }
            // A subscriber passes the text test when its first name, e-mail or last name contains
            // the text. lastName gives null for group subscribers.
            if (text != null && !contains(subscriber.getFirstName(), text) && !contains(subscriber.getEmail(), text)
                    && !contains(lastName(subscriber), text)) {
                continue;
            }
            // An empty or null kind collection keeps every kind.
            if (selectedUsers != null && !selectedUsers.isEmpty() && !selectedUsers.contains(kind(subscriber))) {
                continue;
            }
            // The subscriber must belong to at least one selected group. Members are loaded again
            // for each subscriber and group.
            if (selectedGroups != null && !selectedGroups.isEmpty() && selectedGroups.stream()
                    .noneMatch(groupID -> groupMembers(groupID).contains(id))) {
                continue;
            }
            result.add(id);
        }
        return result;
    }

    @Override
    public List<Long> sortSubscribers(List<Long> subscribers, SortColumn sortBy) {
        Collator collator = collator(null);
        Map<Long, String> keys = new HashMap<>();
        for (Long id : subscribers) {
            SubscriberEntity subscriber = findSubscriber(id);
            // The name joins first and last name, skipping either part when it is null. A
            // subscriber with neither gets an empty name.
            String name = subscriber == null ? null
                    : (subscriber.getFirstName() == null ? "" : subscriber.getFirstName())
                    + (lastName(subscriber) == null ? "" : " " + lastName(subscriber));
            // TITLE_OR_EMAIL falls back to the e-mail when the name is blank. A missing subscriber
            // gets a null key and sorts last.
            String key = subscriber == null ? null : switch (sortBy) {
                case EMAIL -> subscriber.getEmail();
                case TITLE_OR_EMAIL -> name == null || name.isBlank() ? subscriber.getEmail() : name;
                default -> name;
            };
            keys.put(id, key);
        }
        List<Long> result = new ArrayList<>(subscribers);
        result.sort(Comparator.comparing(keys::get, Comparator.nullsLast(collator::compare)));
        return result;
    }

    /*
     *   E N T I T Y   P R O P E R T I E S
     */

    /**
     * The entity properties, child plug-in data, on the readable symbols of a workspace.
     *
     * @param repositoryID The workspace
     */
    @Override
    public List<Long> selectEntityProperties(long repositoryID) {
        List<Long> result = new ArrayList<>();
        // Each row pairs a property id with the id of its symbol. The LinkedHashMap keeps the row
        // order, and a repeated property id keeps the last symbol read.
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery("QueryService.entityPropertiesInSnapshot")
                .setParameter("snapshotID", repositoryID)
                .getResultList());
        Map<Long, Long> toSymbol = new LinkedHashMap<>();
        while (rs.nextRow()) {
            toSymbol.put(rs.nextLong(), rs.nextLong());
        }
        // Readability is checked once on the distinct symbol ids, not once per property.
        List<Long> symbols = readableSymbols(repositoryID, new ArrayList<>(new HashSet<>(toSymbol.values())));
        for (Map.Entry<Long, Long> entry : toSymbol.entrySet()) {
            // symbols is a list, so each contains check scans the readable symbols.
            if (symbols.contains(entry.getValue())) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    @Override
    public List<Long> selectEntityPropertiesByUUID(long repositoryID, List<String> entityUUIDs) {
        // The UUIDs are resolved only among the properties that selectEntityProperties returns.
        return byUuids(selectEntityProperties(repositoryID), entityUUIDs);
    }

    /**
     * Keeps the properties whose title in the language matches, that lie on the given symbols,
     * and whose symbols are shown in the given models.
     *
     * @param ownerID The language of the title pattern
     */
    @Override
    public List<Long> filterEntityProperties(long repositoryID, List<Long> parentIDs, String title, Long ownerID,
            List<Long> modelIDs, List<Long> symbolIDs) {
        LanguageEntity language = ownerID == null ? null : em.find(LanguageEntity.class, ownerID);
        Predicate<String> pattern = title == null ? null : titlePattern(title);
        Set<Long> inModels = null;
        // symbolIDs is loaded as model ids here, and inModels gathers every symbol those models
        // show. inModels stays null when no list is given, which turns that filter off.
        if (symbolIDs != null) {
            inModels = new HashSet<>();
            for (ChartModelEntity model : models(symbolIDs)) {
                for (VertexEntity vertex : model.getVertexEntities()) {
                    inModels.add(vertex.getSymbolEntity().getId());
                }
            }
        }
        // A lambda can capture only effectively final locals, hence this copy.
        Set<Long> finalInModels = inModels;
        // modelIDs is compared with each property's symbol id. Each list filter is off when its
        // list is null.
        return find(PluginDataEntity.class, parentIDs).stream()
                .filter(d -> pattern == null || language == null || pattern.test(propertyTitle(d, language)))
                .filter(d -> modelIDs == null || modelIDs.contains(d.getSymbolID()))
                .filter(d -> finalInModels == null || finalInModels.contains(d.getSymbolID()))
                .map(PluginDataEntity::getId).collect(Collectors.toList());
    }

    /**
     * @param userID The language of the titles
     */
    @Override
    public List<Long> sortEntityProperties(long repositoryID, List<Long> entityIDs, SortColumn sortBy, long userID,
            Locale locale) {
        // An unknown language id makes every title key null, so a title sort keeps input order.
        LanguageEntity language = em.find(LanguageEntity.class, userID);
        return sortIDs(find(PluginDataEntity.class, entityIDs), PluginDataEntity::getId, sortBy, locale,
                d -> language == null ? null : propertyTitle(d, language), d -> null, d -> null, d -> null, d -> null,
                d -> 0);
    }

    /*
     *   H E L P E R S
     */

    private DBModelService modelService() {
        // Each of these helpers asks createService for the service on every call.
        return createService(DBModelService.class);
    }

    private DBSymbolService symbolService() {
        return createService(DBSymbolService.class);
    }

    private DBDocumentService documentService() {
        return createService(DBDocumentService.class);
    }

    /**
     * The title of an entity property, read from its content in the language.
     */
    private static String propertyTitle(PluginDataEntity data, LanguageEntity language) {
        // The title is cut out of the text content by plain string search. The marker must appear
        // exactly, with lang before value and one space between them. For content <title lang="X"
        // value="Cost"/> and a language whose UUID is X, the result is Cost; a missing marker or
        // closing quote gives null.
        String content = data.getTextContent();
        if (content == null) {
            return null;
        }
        String marker = "<title lang=\"" + language.getUuid() + "\" value=\"";
        int start = content.indexOf(marker);
        if (start < 0) {
            return null;
        }
        start += marker.length();
        int end = content.indexOf("\"", start);
        return end < 0 ? null : content.substring(start, end);
    }

    private String listTitle(ListEntity list, long languageID) {
        // Returns the title of the first entry whose language id equals languageID, or null.
        // languageID is a primitive, so == compares values.
        for (ListLanguageEntity lang : list.getLangs()) {
            if (lang.getLanguageEntity().getId() == languageID) {
                return lang.getTitle();
            }
        }
        return null;
    }

    /**
     * A predicate for a title pattern: contains, or the whole title with the suffix "/=", ignoring
     * case with the suffix "/i" (both with "/=i" or "/i="). A doubled slash keeps the suffix as
     * text. An empty pattern or title never matches.
     */
    static Predicate<String> titlePattern(String pattern) {
        boolean exact = false;
        boolean ignoreCase = false;
        String text;
        // Trace: "Road/=i" gives text "Road", exact and ignoring case, so "ROAD" matches but
        // "Roads" does not. "Road//i" takes none of the branches and is searched for as the
        // literal text "Road//i".
        if ((pattern.endsWith("/=i") && !pattern.endsWith("//=i")) || (pattern.endsWith("/i=") && !pattern.endsWith("//i="))) {
            text = pattern.substring(0, pattern.length() - 3);
            exact = true;
            ignoreCase = true;
        } else if (pattern.endsWith("/=") && !pattern.endsWith("//=")) {
            text = pattern.substring(0, pattern.length() - 2);
            exact = true;
        } else if (pattern.endsWith("/i") && !pattern.endsWith("//i")) {
            text = pattern.substring(0, pattern.length() - 2);
            ignoreCase = true;
        } else {
            text = pattern;
        }
        // The pattern is lower-cased once here, and the title on every test.
        String wanted = ignoreCase ? text.toLowerCase() : text;
        boolean finalExact = exact;
        boolean finalIgnoreCase = ignoreCase;
        // toLowerCase() without an argument uses the default locale of the JVM for both sides.
        return title -> {
            if (title == null || title.isEmpty() || wanted.isEmpty()) {
                return false;
            }
            String value = finalIgnoreCase ? title.toLowerCase() : title;
            return finalExact ? value.equals(wanted) : value.contains(wanted);
        };
    }

    /**
     * Keeps the ids whose attributes pass every attribute filter.
     */
    private List<Long> attributeFilter(List<Long> ids, Collection<String> filters, boolean symbols) {
        // A null collection applies no attribute filter. Filters apply one after another, each
        // narrowing ids for the next.
        if (filters == null) {
            return ids;
        }
        for (String filter : filters) {
            // Example: "mt-number-filter:12:3:GREATER|10|true|LESS|20" gives the kind, type id 12,
            // language id 3 and the data. The data is joined again with colons, so colons inside
            // it survive the split.
            String[] parts = filter.split(":");
            // Filters with fewer than four parts are skipped. Once no id is left, every remaining
            // filter is skipped too, along with its query.
            if (ids.isEmpty() || parts.length < 4) {
                continue;
            }
            // A non-numeric type or language part makes parseLong throw NumberFormatException out
            // of the filter call.
            long typeID = Long.parseLong(parts[1]);
            long languageID = Long.parseLong(parts[2]);
            String data = String.join(":", java.util.Arrays.copyOfRange(parts, 3, parts.length));
            // The data is first tried as a BooM expression. Only when it does not parse is it read
            // as kind-specific data.
            ParseResult parse = BooM.parse(data);
            if (parse.isParseOK()) {
                // On the BooM path, texts of all attribute types are read, keyed by type UUID,
                // because the expression may refer to any of them. typeID is not used on this
                // path.
                Map<Long, Map<String, String>> values = attributeValues(ids, languageID, null, symbols);
                List<Long> kept = new ArrayList<>();
                for (Long id : ids) {
                    Map<String, String> byType = values.getOrDefault(id, Map.of());
                    // The context resolves a type UUID to its text, or to that text parsed as a
                    // double for numeric use. Attributes the object lacks give empty Optionals.
                    Context context = Context.createContext(uuid -> Optional.ofNullable(byType.get(uuid)),
                            uuid -> Optional.ofNullable(byType.get(uuid)).map(Double::valueOf));
                    if (BooM.matcher(parse).match(context)) {
                        kept.add(id);
                    }
                }
                ids = kept;
                continue;
            }
            // The first part selects the matcher. An unknown kind gives null and leaves ids
            // unchanged.
            Predicate<String> matcher = switch (parts[0]) {
                case "mt-option-filter" -> optionMatcher(data);
                case "mt-checklist-filter" -> checklistMatcher(data);
                case "mt-text-filter" -> textMatcher(data);
                case "mt-number-filter" -> numberMatcher(data);
                // A symbol filter needs the whole text to equal the data, ignoring case, and
                // rejects null or empty text.
                case "mt-symbol-filter" -> text -> text != null && !text.isEmpty() && text.equalsIgnoreCase(data);
                default -> null;
            };
            if (matcher != null) {
                // Only the filtered type is read, keyed by its id as text, which is the key looked
                // up next. An object without that attribute is tested with null.
                Map<Long, Map<String, String>> values = attributeValues(ids, languageID, typeID, symbols);
                ids = ids.stream().filter(id -> matcher.test(values.getOrDefault(id, Map.of()).get(String.valueOf(typeID))))
                        .collect(Collectors.toList());
            }
        }
        return ids;
    }

    /**
     * Attribute texts in a language, by object id and then by attribute type UUID (or by type id
     * when a single type is asked for).
     */
    private Map<Long, Map<String, String>> attributeValues(List<Long> ids, long languageID, Long typeID, boolean symbols) {
        // The named query depends on whether symbols or models are read. Each row is object id,
        // type id, type UUID and text.
        Map<Long, Map<String, String>> result = new HashMap<>();
        JPQLResultSet rs = new JPQLResultSet(em.createNamedQuery(symbols
                ? "QueryService.symbolAttributeTexts" : "QueryService.modelAttributeTexts")
                .setParameter("idList", ids)
                .setParameter("languageID", languageID)
                .getResultList());
        while (rs.nextRow()) {
            long id = rs.nextLong();
            long type = rs.nextLong();
            String uuid = rs.nextString();
            String text = rs.nextString();
            // When several rows share an object and a key, the last row read wins.
            if (typeID == null) {
                result.computeIfAbsent(id, key -> new HashMap<>()).put(uuid, text);
            } else if (type == typeID) {
                result.computeIfAbsent(id, key -> new HashMap<>()).put(String.valueOf(type), text);
            }
        }
        return result;
    }

    private static Predicate<String> optionMatcher(String data) {
        // The data is the option list joined by pipes. The marker [no-option] is taken out and
        // becomes a flag that lets objects without a value pass. For example "A|[no-option]" keeps
        // text A and a null text, but not B.
        Set<String> values = new HashSet<>(List.of(data.split("\\|")));
        boolean empty = values.remove("[no-option]");
        return text -> values.contains(text) || (text == null && empty);
    }

    private static Predicate<String> checklistMatcher(String data) {
        // A checklist value is itself joined by pipes, so text "B|C" passes if B or C is selected.
        // A null or blank value passes only when [no-option] was given.
        Set<String> values = new HashSet<>(List.of(data.split("\\|")));
        boolean empty = values.remove("[no-option]");
        return text -> text != null && !text.trim().isEmpty()
                ? Stream.of(text.split("\\|")).anyMatch(values::contains) : empty;
    }

    private static Predicate<String> textMatcher(String data) {
        // Data that does not fit the four-field form gives a predicate that rejects everything.
        Matcher matcher = TEXT_FILTER_PATTERN.matcher(data);
        if (!matcher.find()) {
            return text -> false;
        }
        String type = matcher.group(1);
        // Flags are parsed with Boolean.parseBoolean, so anything other than "true", ignoring
        // case, counts as false.
        boolean matchCase = Boolean.parseBoolean(matcher.group(2));
        boolean wholeWords = Boolean.parseBoolean(matcher.group(3));
        // The search text and each value are both trimmed, and both are lower-cased unless
        // matchCase is set.
        String search = matchCase ? matcher.group(4).trim() : matcher.group(4).trim().toLowerCase();
        return text -> {
            if (text == null || text.trim().isEmpty()) {
                return false;
            }
            String value = matchCase ? text.trim() : text.trim().toLowerCase();
            // Any type other than EXACT_MATCH or CONTAINS rejects every value.
            if ("EXACT_MATCH".equals(type)) {
                return value.equals(search);
            }
            if ("CONTAINS".equals(type)) {
                if (!wholeWords) {
                    return value.contains(search);
                }
                // With wholeWords, each whitespace-separated search word must occur between word
                // boundaries: "red car" matches "the red car" but not "redcar" or "red cars".
                // Pattern.quote keeps regex characters in a word literal, and (?s) lets .* span
                // line breaks.
                for (String word : search.split("\\s+")) {
                    if (!value.matches("(?s).*\\b" + Pattern.quote(word) + "\\b.*")) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        };
    }

    private static Predicate<String> numberMatcher(String data) {
        Matcher matcher = NUMBER_FILTER_PATTERN.matcher(data);
        if (!matcher.find()) {
            return text -> false;
        }
        String compare1 = matcher.group(1);
        // An empty or non-numeric first value makes every text fail. An empty second value lets
        // the first comparison decide alone.
        Double value1 = number(matcher.group(2));
        boolean and = Boolean.parseBoolean(matcher.group(3));
        String compare2 = matcher.group(4);
        Double value2 = number(matcher.group(5));
        return text -> {
            // A value that is empty or not a number never matches.
            Double value = number(text);
            if (value == null || value1 == null) {
                return false;
            }
            boolean match = compare(value, value1, compare1);
            if (value2 != null) {
                boolean match2 = compare(value, value2, compare2);
                // Trace of "GREATER|10|false|LESS|5": text 3 gives false OR true, so it passes,
                // while text 7 fails both tests.
                return and ? match && match2 : match || match2;
            }
            return match;
        };
    }

    private static Double number(String text) {
        // Returns null instead of throwing for null, empty or unparsable text, so callers treat
        // all three as no number.
        try {
            return text == null || text.isEmpty() ? null : Double.valueOf(text);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static boolean compare(double value, double to, String comparison) {
        // An unknown comparison name never matches.
        return switch (comparison) {
            case "EQUALS" -> value == to;
            case "LESS" -> value < to;
            case "LESS_OR_EQUAL" -> value <= to;
            case "GREATER" -> value > to;
            case "GREATER_OR_EQUAL" -> value >= to;
            default -> false;
        };
    }

    private Stream<ChartModelEntity> roleFilter(Stream<ChartModelEntity> stream, Map<Long, Map<String, Set<String>>> roles,
            String role, List<String> userIDs, Boolean includeNone) {
        // The stream is left as it is when there is neither a user list nor an includeNone of
        // true.
        if (userIDs == null && !Boolean.TRUE.equals(includeNone)) {
            return stream;
        }
        return stream.filter(m -> {
            // A model with no maintainer row, or none in this role, has an empty holder set.
            Set<String> holders = roles.getOrDefault(m.getId(), Map.of()).getOrDefault(role, Set.of());
            return (Boolean.TRUE.equals(includeNone) && holders.isEmpty())
                    || (userIDs != null && userIDs.stream().anyMatch(holders::contains));
        });
    }

    private Map<Long, Map<String, Set<String>>> workflowRoles(List<ChartModelEntity> models) {
        Map<Long, Map<String, Set<String>>> result = new HashMap<>();
        List<Long> ids = models.stream().map(ChartModelEntity::getId).collect(Collectors.toList());
        // Empty input skips the query and yields an empty map, so every role lookup finds no
        // holders.
        if (ids.isEmpty()) {
            return result;
        }
        // Rows are model id, user id and role name, and the users are grouped by model and then by
        // role.
        JPQLResultSet rs = new NativeQuery.Longs(em, "SELECT fk_model, fk_user, workflow_role FROM maintainers WHERE fk_model IN ?")
                .setListParam(1, ids).getResultSet();
        while (rs.nextRow()) {
            long model = rs.nextLong();
            String user = rs.nextString();
            String role = rs.nextString();
            result.computeIfAbsent(model, key -> new HashMap<>()).computeIfAbsent(role, key -> new HashSet<>()).add(user);
        }
        return result;
    }

    /**
     * The ids of models (or symbols) that refer to any of the documents.
     */
    private Set<Long> linkedObjects(Collection<Map.Entry<String, String>> documents, boolean models) {
        Set<Long> result = new HashSet<>();
        // Runs one query per (source, document id) pair. The union holds every model or symbol
        // linked to any of the documents.
        for (Map.Entry<String, String> document : documents) {
            result.addAll(em.createNamedQuery(models ? "QueryService.modelsLinkedToDocument" : "QueryService.symbolsLinkedToDocument",
                    Long.class)
                    .setParameter("sourceID", document.getKey())
                    .setParameter("docID", document.getValue())
                    .getResultList());
        }
        return result;
    }

    /**
     * The document root keys of documents: the keys of the root plug-in data on them.
     */
    private Map<Long, Set<String>> documentRoots(List<Long> documentIDs) {
        Map<Long, Set<String>> result = new HashMap<>();
        if (documentIDs.isEmpty()) {
            return result;
        }
        // Only plug-in data flagged as root counts, and a document may have several root keys.
        JPQLResultSet rs = new NativeQuery.Longs(em,
                "SELECT fk_document, data_key FROM plugin_data WHERE is_root = 1 AND fk_document IN ?")
                .setListParam(1, documentIDs).getResultSet();
        while (rs.nextRow()) {
            long document = rs.nextLong();
            result.computeIfAbsent(document, key -> new HashSet<>()).add(rs.nextString());
        }
        return result;
    }

    /**
     * The models of a workspace as their latest locked revisions (or their open revisions when
     * none is locked and the open ones count).
     */
    private List<ChartModelEntity> lockedModels(long snapshotID, boolean includeOpen) {
        List<ChartModelEntity> result = new ArrayList<>();
        for (ChartModelEntity model : em.createNamedQuery("ModelService.modelsInSnapshot", ChartModelEntity.class)
                .setParameter("snapshotID", snapshotID)
                .getResultList()) {
            // A locked model stands for itself. An open one is looked up by repository and UUID,
            // and is kept itself only with includeOpen.
            ChartModelEntity revision = model.isRevisionLocked() ? model : latestLockedRevision(model);
            if (revision != null) {
                result.add(revision);
            } else if (includeOpen) {
                result.add(model);
            }
        }
        return result;
    }

    /**
     * Maps each model from lockedModels to the document ids of the source that it or its shown
     * symbols refer to. Models with no such ids are left out, and each model costs up to two
     * queries.
     */
    private Map<Long, Set<String>> lockedModelDocuments(long snapshotID, String sourceID, boolean includeOpen) {
        Map<Long, Set<String>> result = new HashMap<>();
        for (ChartModelEntity model : lockedModels(snapshotID, includeOpen)) {
            Set<String> docs = new HashSet<>(findDocumentsByModels(sourceID, List.of(model.getId())));
            Set<Long> symbols = new HashSet<>();
            for (VertexEntity vertex : model.getVertexEntities()) {
                symbols.add(vertex.getSymbolEntity().getId());
            }
            docs.addAll(findDocumentsBySymbols(sourceID, symbols));
            if (!docs.isEmpty()) {
                result.put(model.getId(), docs);
            }
        }
        return result;
    }

    /**
     * Fetches at most one row of the locked-revision query for the model's repository and UUID, or
     * null when there is none. Which revision comes first is decided by that named query.
     */
    private ChartModelEntity latestLockedRevision(ChartModelEntity model) {
        List<ChartModelEntity> revisions = em.createNamedQuery("QueryService.lockedModelRevisions", ChartModelEntity.class)
                .setParameter("repositoryID", model.getRepositoryEntity().getId())
                .setParameter("uuid", model.getUuid())
                .setMaxResults(1)
                .getResultList();
        return revisions.isEmpty() ? null : revisions.get(0);
    }

    /**
     * The same lookup as for models, using the symbol locked-revision query.
     */
    private SymbolEntity latestLockedRevision(SymbolEntity symbol) {
        List<SymbolEntity> revisions = em.createNamedQuery("QueryService.lockedSymbolRevisions", SymbolEntity.class)
                .setParameter("repositoryID", symbol.getRepositoryEntity().getId())
                .setParameter("uuid", symbol.getUuid())
                .setMaxResults(1)
                .getResultList();
        return revisions.isEmpty() ? null : revisions.get(0);
    }

    /**
     * Expands the roots to the models they break down into within the snapshot.
     */
    private Set<Long> subset(long snapshotID, Set<Long> roots, boolean owningOnly) {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
        // An unknown snapshot passes repository id 0 on to the model service.
        long repositoryID = snapshot == null ? 0L : snapshot.getRepositoryID();
        if (!owningOnly) {
            return modelService().getSubset(repositoryID, snapshotID, roots, true);
        }
        // Breadth-first walk over owning breakdowns: the frontier holds the ids found in the last
        // round, and only ids new to result enter the next round, so cycles end. Example: roots
        // {1}, where 1 owns 2 and 3 and 2 owns 1. Round one adds 2 and 3, round two finds 1
        // already present, and the walk stops with {1, 2, 3}.
        Set<Long> result = new LinkedHashSet<>(roots);
        List<Long> frontier = new ArrayList<>(roots);
        while (!frontier.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (Long id : em.createNamedQuery("QueryService.owningBreakdownsInSnapshot", Long.class)
                    .setParameter("snapshotID", snapshotID)
                    .setParameter("idList", frontier)
                    .getResultList()) {
                if (result.add(id)) {
                    next.add(id);
                }
            }
            frontier = next;
        }
        return result;
    }

    /**
     * Returns the same list object it was given, after filterReadable has run on it for the
     * snapshot's repository. For an unknown snapshot the ids come back untouched.
     */
    private List<Long> readableModels(long snapshotID, List<Long> ids) {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
        if (snapshot != null) {
            filterReadable(ChartModelEntity.class, snapshot.getRepositoryID(), ids);
        }
        return ids;
    }

    /**
     * The same as readableModels, using the symbol entity class.
     */
    private List<Long> readableSymbols(long snapshotID, List<Long> ids) {
        SnapshotEntity snapshot = em.find(SnapshotEntity.class, snapshotID);
        if (snapshot != null) {
            filterReadable(SymbolEntity.class, snapshot.getRepositoryID(), ids);
        }
        return ids;
    }

    /**
     * Removing from keySet removes the matching entries from the map itself, so unreadable models
     * vanish from the returned context.
     */
    private Map<Long, Set<Long>> readableContext(long snapshotID, Map<Long, Set<Long>> context) {
        List<Long> models = readableModels(snapshotID, new ArrayList<>(context.keySet()));
        context.keySet().retainAll(models);
        return context;
    }

    /**
     * The same as readableContext, for maps holding document id strings.
     */
    private Map<Long, Set<String>> readableStringContext(long snapshotID, Map<Long, Set<String>> context) {
        List<Long> models = readableModels(snapshotID, new ArrayList<>(context.keySet()));
        context.keySet().retainAll(models);
        return context;
    }

    /**
     * Maps each existing plug-in data id in ids to its UUID, then resolves uuids in their own
     * order, dropping any that are not found.
     */
    private List<Long> byUuids(List<Long> ids, List<String> uuids) {
        Map<String, Long> byUuid = new HashMap<>();
        for (PluginDataEntity data : find(PluginDataEntity.class, ids)) {
            byUuid.put(data.getUuid(), data.getId());
        }
        return uuids.stream().filter(byUuid::containsKey).map(byUuid::get).collect(Collectors.toList());
    }

    private List<ChartModelEntity> models(List<Long> ids) {
        return find(ChartModelEntity.class, ids);
    }

    private List<SymbolEntity> symbols(List<Long> ids) {
        return find(SymbolEntity.class, ids);
    }

    private List<ExternalDocEntity> documents(List<Long> ids) {
        return find(ExternalDocEntity.class, ids);
    }

    /**
     * The entities with the given ids, in their order; unknown ids are left out.
     */
    private <T> List<T> find(Class<T> type, List<Long> ids) {
        // The order follows ids, an id listed twice appears twice, and a null list gives an empty
        // result. Each id costs one entity-manager lookup.
        List<T> result = new ArrayList<>();
        if (ids == null) {
            return result;
        }
        for (Long id : ids) {
            T entity = em.find(type, id);
            if (entity != null) {
                result.add(entity);
            }
        }
        return result;
    }

    private SubscriberEntity findSubscriber(Long id) {
        // Tries the three subscriber kinds in turn and returns the first entity found, or null.
        SubscriberEntity subscriber = em.find(EmailSubscriberEntity.class, id);
        if (subscriber == null) {
            subscriber = em.find(UserSubscriberEntity.class, id);
        }
        if (subscriber == null) {
            subscriber = em.find(GroupSubscriberEntity.class, id);
        }
        return subscriber;
    }

    /**
     * An unknown group gives an empty set, so no subscriber passes through that group.
     */
    private Set<Long> groupMembers(long groupID) {
        GroupSubscriberEntity group = em.find(GroupSubscriberEntity.class, groupID);
        return group == null ? Set.of()
                : group.getMembers().stream().map(SubscriberEntity::getId).collect(Collectors.toSet());
    }

    private static String kind(SubscriberEntity subscriber) {
        // Anything that is neither a group subscriber nor a user subscriber is reported as EMAIL.
        return subscriber instanceof GroupSubscriberEntity ? "GROUP"
                : subscriber instanceof UserSubscriberEntity ? "USER" : "EMAIL";
    }

    private static String lastName(SubscriberEntity subscriber) {
        // Only e-mail and user subscribers have a last name; every other kind gets null.
        if (subscriber instanceof EmailSubscriberEntity email) {
            return email.getLastName();
        }
        if (subscriber instanceof UserSubscriberEntity user) {
            return user.getLastName();
        }
        return null;
    }

    /**
     * Expects the query to be lower-cased already. A null text never contains it.
     */
    private static boolean contains(String text, String lowerCaseQuery) {
        return text != null && text.toLowerCase().contains(lowerCaseQuery);
    }

    private static String name(UserEntity user) {
        // Builds the owner and modifier sort keys; no user gives null, which sorts last.
        return user == null ? null : user.getFirstName() + " " + user.getLastName();
    }

    private static List<Long> longs(List<?> rows) {
        List<Long> result = new ArrayList<>();
        for (Object row : rows) {
            result.add(((Number) row).longValue());
        }
        return result;
    }

    /**
     * Reads (id, text) rows into a map, and a repeated id keeps its last text.
     */
    private static Map<Long, String> idTexts(JPQLResultSet rs) {
        Map<Long, String> result = new HashMap<>();
        while (rs.nextRow()) {
            long id = rs.nextLong();
            result.put(id, rs.nextString());
        }
        return result;
    }

    private static Collator collator(Locale locale) {
        // SECONDARY strength makes comparisons ignore case but not accents, so "apple" and "Apple"
        // tie while "resume" and "résumé" differ. A null locale uses the root locale.
        Collator collator = Collator.getInstance(locale == null ? Locale.ROOT : locale);
        collator.setStrength(Collator.SECONDARY);
        return collator;
    }

    /**
     * Sorts entities ascending by the column and returns their ids; text columns use the
     * collation of the locale, and missing values come last.
     */
    private <T> List<Long> sortIDs(List<T> entities, Function<T, Long> id, SortColumn column, Locale locale,
            Function<T, String> title, Function<T, String> owner, Function<T, String> group,
            Function<T, Date> lastModified, Function<T, String> lastModifiedBy, Function<T, Integer> revision) {
        Collator collator = collator(locale);
        Comparator<String> texts = Comparator.nullsLast(collator::compare);
        // A null column sorts by title, and so does any column not listed here, such as EMAIL.
        Comparator<T> order = switch (column == null ? SortColumn.TITLE : column) {
            case OWNER -> Comparator.comparing(owner, texts);
            case GROUP -> Comparator.comparing(group, texts);
            // Dates and revisions compare in natural order. Nulls go last, and two nulls count as
            // equal.
            case LAST_MODIFIED -> Comparator.comparing(lastModified, Comparator.nullsLast(Comparator.naturalOrder()));
            case LAST_MODIFIED_BY -> Comparator.comparing(lastModifiedBy, texts);
            case REVISION -> Comparator.comparing(revision, Comparator.nullsLast(Comparator.naturalOrder()));
            default -> Comparator.comparing(title, texts);
        };
        List<T> sorted = new ArrayList<>(entities);
        // List.sort is stable, so entities with equal keys keep their input order.
        sorted.sort(order);
        return sorted.stream().map(id).collect(Collectors.toList());
    }
}
