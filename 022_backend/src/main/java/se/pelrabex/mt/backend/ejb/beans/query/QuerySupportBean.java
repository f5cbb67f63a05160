package se.pelrabex.mt.backend.ejb.beans.query;

import jakarta.ejb.Stateless;
import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import se.pelrabex.mt.backend.ejb.beans.AccessBean;
import se.pelrabex.mt.backend.ejb.beans.JpaBean;
import se.pelrabex.mt.backend.ejb.beans.SearchSpace;
import se.pelrabex.mt.backend.ejb.beans.SqlUtils;
import se.pelrabex.mt.backend.web.db.entities.ChartModelEntity;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;
import se.pelrabex.mt.backend.web.db.entities.SymbolEntity;

@Stateless
public class QuerySupportBean {
    @PersistenceContext(unitName="mt-backend")
    private EntityManager em;
    
    @Inject
    private JpaBean jpaBean;
    @Inject
    private AccessBean accessBean;

    /**
     * A null or empty types collection means no type filter. The search space decides whether
     * model context or workspace IDs are returned.
     */
    @SuppressWarnings("unchecked")
    public List<Long> getModelIds(SearchSpace searchSpace,
            Collection<String> types) {

        if (searchSpace.isModelContext()) {
            if (types != null && !types.isEmpty()) {
                return jpaBean.list("QuerySupport.modelIdsInContextByType",
                        Long.class, Map.of(
                                "modelContextId",searchSpace.getModelContextId(),
                                "types",types));
            }
            return jpaBean.list("QuerySupport.modelIdsInContext",
                    Long.class, Map.of(
                            "modelContextId",searchSpace.getModelContextId()));
        }
        else {
            if (types != null && !types.isEmpty()) {
                return jpaBean.list("QuerySupport.modelIdsInWorkspaceByType",
                        Long.class, Map.of(
                        "snapshotID", searchSpace.getWorkspaceId(),
                        "types", types));
            }
            return jpaBean.list("QuerySupport.modelIdsInWorkspace",
                    Long.class, Map.of("snapshotID", searchSpace.getWorkspaceId()));
        }
    }

    /**
     * Given a set of root models, returns the subset including
     * all of their breakdown models, recursively.
     *
     * @param searchSpace the search space
     * @param rootModels The chart model IDs that make up the root set.
     * @param owningSubset Whether to compute this subset as that of owning models,
     *                     rather than referenced ones.
     * @return A set of the root models and all of their breakdown models.
     */
    public Set<Long> getSubset(SearchSpace searchSpace,
            Set<Long> rootModels,
            boolean owningSubset) {
        // Roots end up in the subset without any access check. Only the breakdown models found
        // below them are filtered for readability.
        Set<Long> subset = new HashSet<>();

        // Breakdown lookups run on context IDs, so the workspace IDs given as roots are translated
        // first. Roots without a counterpart in the context drop out, possibly leaving an empty
        // subset.
        if (searchSpace.isModelContext()) {
            rootModels = replaceWithIdsFromModelContext(rootModels,
                    searchSpace.getModelContextId());
        }

        getSubsetImpl(searchSpace, rootModels, subset, owningSubset);

        return subset;
    }

    private void getSubsetImpl(SearchSpace searchSpace,
            Set<Long> newModels,
            Set<Long> subset,
            boolean owningSubset) {

        // Walks one breakdown level per call. Removing models already in the subset stops cycles.
        // Example: A -> B -> A gives {A}, then {B}, then {A} minus the subset, which is empty, so
        // the walk ends. Unreadable models are never added, so their own breakdowns are not
        // explored.
        if (!newModels.isEmpty()) {
            subset.addAll(newModels);

            newModels = new HashSet<>(
                    getBreakdownModelIDs(searchSpace,
                            new ArrayList<>(newModels),
                            owningSubset));

            newModels.removeAll(subset);
            getSubsetImpl(searchSpace, newModels, subset, owningSubset);
        }
    }

    /**
     * Given a set of IDs of chart models, gets any breakdown models of these models.
     *
     * <p>
     * Note: This method guarantees that the returned result does
     * not contain the given input model IDs.
     * </p>
     *
     * @param searchSpace the search space
     * @param rootModels The set of model IDs.
     * @param owningSubset If <code>true</code>, only owning models are considered.
     *                     Otherwise, both owning and referenced models are considered.
     * @return The readable breakdown model IDs. This list does not contain the
     *         specified model IDs.
     */
    public List<Long> getBreakdownModelIDs(SearchSpace searchSpace,
            List<Long> rootModels,
            boolean owningSubset) {
        // The loop ends only once removeFirstNElements returns an empty batch, so it must take
        // elements out of the list it is given. Working on a copy keeps rootModels intact for the
        // removeAll below.
        List<Long> startIDs = new ArrayList<>(rootModels);
        List<Long> idSubset = null;
        // A set, because the symbol query and the edge query can return the same UUID.
        Set<String> uuidList = new HashSet<>();

        while ((idSubset = SqlUtils.removeFirstNElements(startIDs)).size() > 0) {
            uuidList.addAll(em.createNamedQuery(
                    owningSubset ?
                            "QuerySupport.owningBreakdownModelUuidsFromSymbols" :
                            "QuerySupport.breakdownModelUuidsFromSymbols")
                .setParameter("idList", idSubset)
                .getResultList()
            );

            // Edge-based breakdowns are collected whether or not owningSubset is set. owningSubset
            // only changes the symbol query.
            uuidList.addAll(em.createNamedQuery(
                    "QuerySupport.breakdownModelUuidsFromEdges")
                .setParameter("idList", idSubset)
                .getResultList()
            );
        }

        Set<Long> idSet = new HashSet<>();
        List<String> uuidSubset = null;
        while ((uuidSubset = SqlUtils.removeFirstNElements(uuidList)).size() > 0) {
            // UUIDs are resolved to IDs within the current context or workspace. UUIDs with no
            // model there are dropped.
            if (searchSpace.isModelContext()) {
                idSet.addAll(jpaBean.list(
                        "QuerySupport.uuidToIdInContext",
                        Long.class, Map.of("uuidList",uuidSubset,
                                "modelContextId", searchSpace.getModelContextId()))
                );
            }
            else {
                idSet.addAll(jpaBean.list(
                        "QuerySupport.uuidToIdInWorkspace",
                        Long.class, Map.of("uuidList",uuidSubset,
                                "snapshotID",searchSpace.getWorkspaceId()))
                );
            }
        }
    
        // The root model IDs should not be in the result.
        idSet.removeAll(rootModels);
        
        List<Long> result = new ArrayList<>(idSet);
        //Filter the list according to access rights.
        accessBean.filterReadable(ChartModelEntity.class, searchSpace.getRepositoryId(), result);
        
        return result;
    }

    /**
     * Find symbols matching certain criteria.
     *
     * @param searchSpace the search space
     * @param types If not <code>null</code> or empty, limits the search to symbols
     *              of the given symbol types.
     * @return A list of matching symbol IDs.
     */
    public List<Long> getSymbolIds(SearchSpace searchSpace,
            Collection<String> types) {

        if (searchSpace.isModelContext()) {
            if (types != null && !types.isEmpty()) {
                return jpaBean.list("QuerySupport.symbolIdsInContextByType",
                        Long.class, Map.of(
                                "modelContextId", searchSpace.getModelContextId(),
                                "types", types));
            }
            return jpaBean.list("QuerySupport.symbolIdsInContext",
                    Long.class, Map.of(
                            "modelContextId", searchSpace.getModelContextId()));
        }
        else {
            if (types != null && !types.isEmpty()) {
                return jpaBean.list("QuerySupport.symbolIdsInWorkspaceByType",
                        Long.class, Map.of(
                        "snapshotID", searchSpace.getWorkspaceId(),
                        "types", types));
            }
            return jpaBean.list("QuerySupport.symbolIdsInWorkspace",
                    Long.class, Map.of(
                            "snapshotID", searchSpace.getWorkspaceId()));
        }
    }
    
    public List<Long> getUnusedSortedSymbolIDs(SearchSpace searchSpace) {
        // This query has no model context variant, so a model context search space always yields
        // an empty list.
        if (searchSpace.isModelContext()) {
            return new ArrayList<>();
        }

        List<Long> result = em.createNamedQuery("QuerySupport.listUnusedSymbolIds")
                .setParameter("snapshotID", searchSpace.getWorkspaceId()).getResultList();
        accessBean.filterReadable(SymbolEntity.class, searchSpace.getRepositoryId(), result);

        return result;
    }

    public List<Long> getDocumentIDs(long repositoryID, Long languageID) {
        
        List<Long> result = null;
        // Without a language, the unsorted query is used. With a language, the sorted query uses
        // it for ordering.
        if (languageID == null) {
            result = em.createNamedQuery("QuerySupport.listDocumentIds")
                .setParameter("repoID", repositoryID)
                .getResultList();
        }
        else {
            result = em.createNamedQuery("QuerySupport.listSortedDocumentIds")
                .setParameter("repoID", repositoryID)
                .setParameter("langID", languageID)
                .getResultList();
        }
        accessBean.filterReadable(ExternalDocEntity.class, repositoryID, result);
        return result;
    }
    
    /**
     * Replaces workspace IDs with context IDs.
     *
     * <p>
     * This method is used to adjust input parameters
     * when the current snapshot is a
     * model context.
     * <p>
     * 
     * @param ids The input workspace IDs.
     * @param modelContextId The current model context ID.
     * @return A set of new context IDs.
     */
    public Set<Long> replaceWithIdsFromModelContext(
            Set<Long> ids, 
            long modelContextId) {
        // Workspace and context models are matched through their UUIDs. The result can be smaller
        // than the input when some models are absent from the context.
        List<String> uuids = jpaBean.list("QuerySupport.modelUUIDs",
                String.class, Map.of("idList", ids));
        // With no UUIDs there is nothing to match, so the context query is skipped.
        if (uuids.isEmpty()) {
            return new HashSet<>();
        }
        return jpaBean.list("QuerySupport.modelsInContext",
                ChartModelEntity.class,
                Map.of("modelContextId", modelContextId, "uuids", uuids)).stream()
                    .map(ChartModelEntity::getId)
                    .collect(Collectors.toSet());
    }
}
