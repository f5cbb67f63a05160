/*
 * Resolves relation lists for report fields. Given a list id and a source model or object, it
 * returns the related models or objects. Each list is found in the store's current repository on
 * first use, has its results built once, and is then kept by id for the cache's lifetime. Turning
 * result ids into data needs the REST context held by ReportSettings; until the generator sets it,
 * every lookup returns an empty list.
 */
package se.pelrabex.mt.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import se.pelrabex.extensions.content.RestData;
import se.pelrabex.extensions.content.RestModel;
import se.pelrabex.extensions.content.RestObject;
import se.pelrabex.extensions.store.MTCachedList;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTList;

public class RelationCache {
    
    private final ReportSettings context;
    /**
     * Only lists that were found are stored. An unknown id is looked up in the repository again on
     * every call.
     */
    private Map<String, MTCachedList> relations = new HashMap<>();
    
    public RelationCache(ReportSettings context) {
        this.context = context;
    }
    
    /**
     * Returns an empty string when the list id is not found.
     */
    public String getTitle(String relationId, MTLanguage language) {
        return Optional.ofNullable(getRelation(relationId))
                .map(r -> r.getList().getTitle(language))
                .orElse("");
    }
    
    public List<? extends RestData> getResults(String relationId, RestObject source) {
        return getResults(relationId, source.getId());
    }
    
    public List<? extends RestData> getResults(String relationId, RestModel source) {
        return getResults(relationId, source.getId());
    }
    
    /**
     * The list is raw because it holds objects or models, depending on the list's result type. Ids
     * the context cannot resolve, giving null, are dropped. A result type other than SYMBOL or
     * MODEL yields an empty list.
     */
    private List getResults(String relationId, long sourceId) {
        return context.getRestContext()
            .map(restContext -> {
                MTCachedList relation = getRelation(relationId);
                if (relation != null) {
                    List<Long> ids = relation.getResultIDs(sourceId);
                    switch (relation.getList().getResultType()) {
                        case SYMBOL:
                            return ids.stream()
                                    .map((id) -> restContext.object(id))
                                    .filter((object) -> object != null)
                                    .collect(Collectors.toList());
                        case MODEL:
                            return ids.stream()
                                    .map((id) -> restContext.model(id))
                                    .filter((model) -> model != null)
                                    .collect(Collectors.toList());
                    }
                }
                return new ArrayList();
            })
            .orElse(new ArrayList());
            
    }
    
    /**
     * Synchronized so that concurrent callers build a given list's results once; buildResults runs
     * while the lock is held.
     */
    private synchronized MTCachedList getRelation(String relationId) {
        if (relations.containsKey(relationId)) {
            return relations.get(relationId);
        }
        else {
            MTList list = context.getServices().getStore()
                .getCurrentRepository()
                .findList(relationId);
            if (list != null) {
                MTCachedList cached = context.getServices().getStore()
                    .getCurrentRepository()
                    .createCachedList(list);
                cached.buildResults();
                relations.put(relationId, cached);
                return cached;
            }
            else {
                return null;
            }
        }
    }

}
