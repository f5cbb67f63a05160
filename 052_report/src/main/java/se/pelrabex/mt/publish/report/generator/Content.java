/*
 * Decides which models, symbols and documents a report covers, and hands them to the report
 * generator in the order they should be written. The constructor fixes the model ID set and the
 * start model once, from one of three sources: preview mode, a "content" override in the
 * properties, or the filter's saved query. From that set it derives the symbol IDs with a batched
 * SQL query. getModels then walks the same set in one of several orders. Documents and custom list
 * results are cached on this instance, so preloadDocuments must run before getDocuments returns
 * anything.
 */
package se.pelrabex.mt.publish.report.generator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.store.MTCachedList;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRevisionInfo;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.mt.graph.ModelOrderGenerator;
import se.pelrabex.mt.publish.report.PreOrderModelIterator;
import se.pelrabex.mt.publish.report.settings.SettingsInfoPart;
import se.pelrabex.mt.publish.report.settings.filter.FilterPart;

public class Content {

    private static final Logger LOG = Logger.getLogger(Content.class.getName());

    private final MTStore store;
    private final ModelOrderGenerator modelOrderGenerator;
    private final FilterPart filterPart;
    private final MTLanguage language;
    /**
     * Cached list results keyed by list UUID, used for symbol lookups; kept apart from the model
     * cache so one list UUID can be cached in each without clashing.
     */
    private final Map<String, MTCachedList> symbolCustomRelations = new HashMap<>();
    private final Map<String, MTCachedList> modelCustomRelations = new HashMap<>();
    /**
     * Filled only by preloadDocuments; stays empty until it is called.
     */
    private final Map<Document.DocumentID, Document> documents = new HashMap<>();
    private final SettingsInfoPart infoPart;
    private final Set<Long> includedModels;
    /**
     * Null when the symbol query failed, which isIncludedSymbol reads as "every symbol is
     * included".
     */
    private Set<Long> includedSymbols;
    private final Collection<ModelExtension> exts;
    /**
     * Set only when the "content" property supplied the model IDs; getModels then selects exactly
     * those IDs and ignores sorting and traversal.
     */
    private boolean isContentOverridden = false;
    /**
     * Stays -1 in override mode and in preview without a start model.
     */
    private final long actualStartModelID;
    private final boolean listOnlyContent;
    private final boolean lockedRevisions;
    private final boolean initialRevisions;

    public Content(MTStore store, Map<String, Object> props, FilterPart filterPart, SettingsInfoPart infoPart,
                   Collection<ModelExtension> exts, ModelOrderGenerator modelOrderGenerator, boolean listOnlyContent) {
        this.exts = exts;
        this.store = store;
        this.modelOrderGenerator = modelOrderGenerator;
        this.filterPart = filterPart;
        this.infoPart = infoPart;
        this.listOnlyContent = listOnlyContent;
        
        MTLanguage l = filterPart.getLanguage();
        // A "language" property overrides the filter's language.
        if (props != null && props.containsKey("language")) {
            l = (MTLanguage)props.get("language");
        }
        this.language = l;
        
        // Preview takes precedence over a "content" property: only the start model is included,
        // and the revision flags stay false.
        if (infoPart.isPreview()) {
            MTModelHeader startModel = infoPart.getStartModel();
            if (startModel != null) {
                this.includedModels = Set.of(startModel.getID());
                this.actualStartModelID = infoPart.getStartModel().getID();
            } else {
                this.includedModels = Collections.unmodifiableSet(new HashSet<Long>());
                this.actualStartModelID = -1L;
            }
            this.lockedRevisions = false;
            this.initialRevisions = false;
        } else if (props != null && props.containsKey("content")) { 
            this.includedModels = new HashSet<>((Collection<Long>)props.get("content"));
            this.isContentOverridden = true;
            this.actualStartModelID = -1L;
            this.lockedRevisions = false;
            this.initialRevisions = false;
            
        } else {
            // The revision flags come from the query state and are read before the query runs,
            // because they also pick the start revision below and shape every cached list built
            // later.
            MTQuery query = filterPart.getSelectedContent();
            this.lockedRevisions = query.getState().isWithLockedRevisions();
            this.initialRevisions = query.getState().isIncludeInitialRevisions();
            MTQueryResult content = query.execute();
            this.actualStartModelID = findActualStartModelID(infoPart.getStartModel(), lockedRevisions, initialRevisions);
            // A LinkedHashSet keeps the query's order, and the start model ID goes at the end
            // unless the query already returned it.
            Set<Long> ids = new LinkedHashSet<>(content.getIDs(MTCompleteModel.class));
            ids.add(actualStartModelID);
            this.includedModels = Collections.unmodifiableSet(ids);
        }
        // Runs after every branch, so in preview without a start model it runs on an empty set and
        // yields an empty symbol set.
        includedSymbols = findIncludedSymbols(includedModels);
    }
    
    /**
     * Without locked revisions this returns the start model's own ID. With them, it looks for a
     * locked revision and falls back to the start model's ID when no locked revision exists or it
     * cannot be found.
     */
    private long findActualStartModelID(MTModelHeader startModel, boolean withLockedRevisions, boolean includeInitialRevisions) {
        if (withLockedRevisions) {
            List<MTRevisionInfo> revisions = startModel.findRevisions();
            long latestLockedRevision = -1;
            // Scans from the end of the revision list, so the last locked entry wins; for example,
            // with lock states [true, false, true, false] it takes index 2.
            for (int i = revisions.size() - 1; i >= 0; i--) {
                if (revisions.get(i).isLocked()) {
                    latestLockedRevision = revisions.get(i).getID();
                    break;
                }
            }
            if (latestLockedRevision != -1L) {
                // We have found the correct revision of the model
                if (store.getModelStore().findModel(latestLockedRevision) == null) {
                    LOG.warning("User does not have read permissions for locked revision of model. Will return latest revision.");
                    return startModel.getID();
                }
                return latestLockedRevision;
            }
            // Having no locked revision is expected when initial revisions are included, so that
            // case returns without the warning logged below.
            if (includeInitialRevisions) {
                return startModel.getID();
            }
            Logger.getLogger(Content.class.getName()).log(Level.WARNING, "Start model has no locked revision");
            return startModel.getID();
        } else {
            return startModel.getID();
        }
    }

    public MTLanguage getLanguage() {
        return language;
    }
    
    /**
     * Each ModelContent shares this instance's included model set and language, and gets this
     * instance back for symbol and document checks.
     */
    public ModelContent createModelContent(MTCompleteModel model) {
        return new ModelContent(model, includedModels, exts, modelOrderGenerator, store, language, this);
    }
    
    public boolean isLockedRevisions() {
		return lockedRevisions;
	}

	public boolean isInitialRevisions() {
		return initialRevisions;
	}

	/**
	 * The branch order decides the iteration: an override selects the given IDs, preview selects
	 * only the start model, manual sorting puts the user's order first, listOnlyContent yields the
	 * start model alone, and otherwise a pre-order walk starts from the start model.
	 */
	public MTIterator<MTCompleteModel> getModels() {
        // A copy is needed because the manual-sort branch removes IDs from it.
        Set<Long> allSelectedModelIDs = new LinkedHashSet<>(includedModels);

        if (isContentOverridden) {
            return store.getCurrentWorkspace().createQuery().models()
                    .select(new ArrayList<>(allSelectedModelIDs)).execute().getCompleteIterator(MTCompleteModel.class);
        } else if (infoPart.isPreview()) {
            return store.getCurrentWorkspace().createQuery().models().select(Arrays.asList(actualStartModelID)).execute().getCompleteIterator(MTCompleteModel.class);
        } else if (filterPart.isManuallySorted()) {
            List<Long> sortedModelIDs = new ArrayList<>();

            // IDs are moved in the manual order and the remaining included IDs follow. For
            // example, included {5, 7, 9} with a manual order [9, 3, 5] gives [9, 5, 7]; 3 is
            // dropped because it is not included.
            List<Long> manuallySortedModelIDs = store.getCurrentWorkspace().createQuery().models().selectByUUID(filterPart.getManuallySortedModelUUIDs()).execute().getIDs(MTCompleteModel.class);
            for (long modelID : manuallySortedModelIDs) {
                if (allSelectedModelIDs.contains(modelID)) {
                    allSelectedModelIDs.remove(modelID);
                    sortedModelIDs.add(modelID);
                }
            }
            sortedModelIDs.addAll(allSelectedModelIDs);

            return store.getCurrentWorkspace().createQuery().models().select(sortedModelIDs).execute().getCompleteIterator(MTCompleteModel.class);
        } else if (listOnlyContent) {
            // Both remaining branches need the start model to be readable and throw when the
            // lookup returns null.
            MTModel startModel = store.getModelStore().findModel(actualStartModelID);
            if (startModel != null) {
                return new SingleModelIterator(startModel.load());
            } else {
                throw new RuntimeException("Could not load start model with id=" + actualStartModelID + ". Either it does not exist or user does not have permissions to see it.");
            }
        } else {
            MTModel startModel = store.getModelStore().findModel(actualStartModelID);
            if (startModel != null) {
                // The pre-order walk is limited to the selected model IDs and the included layers.
                return new PreOrderModelIterator(
                        startModel.load(),
                        allSelectedModelIDs,
                        getIncludedLayers(),
                        modelOrderGenerator,
                        store.getCurrentWorkspace());
            } else {
                throw new RuntimeException("Could not load start model with id=" + actualStartModelID + ". Either it does not exist or user does not have permissions to see it.");
            }
        }
    }
    
    /**
     * Loads every document for the included models, or only for the start model in preview, into
     * the map keyed by global ID. Documents with the same global ID overwrite one another.
     */
    public void preloadDocuments() {
        List<Long> modelIds = infoPart.isPreview() ? 
                Arrays.asList(actualStartModelID) : new ArrayList<>(includedModels);
        List<MTModelHeader> models = (List) store.getCurrentWorkspace().createQuery().models()
                .select(new ArrayList<>(modelIds)).execute().getHeaderIterator(MTModelHeader.class)
                .stream().collect(Collectors.toList());
        store.getCurrentWorkspace().createQuery().documentSources()
                .selectByModelsAndSymbols(models)
                .execute().getIterator(Document.class).forEach(doc 
                        -> documents.put(doc.getGlobalID(), doc));
    }
    
    public List<Document> getDocuments(List<Document.DocumentID> ids) {
        // IDs that were not preloaded are dropped, so the result can be shorter than the input.
        return ids.stream().map(documents::get).filter(doc -> doc != null).collect(Collectors.toList());
    }
    
    public boolean isIncludedLayer(MTLayerTypeHeader layerType) {
        // Background layer types are always included, whatever the filter says.
        return layerType.isBackgroundLayerType() || filterPart.isIncludedLayer(layerType);
    }
    
    public boolean isIncludedSymbol(long id) {
        // listOnlyContent and a failed symbol query both make every symbol count as included.
        return listOnlyContent || (includedSymbols == null || includedSymbols.contains(id));
    }
    
    public boolean isIncludedModel(long id) {
        return includedModels == null || includedModels.contains(id);
    }

    /**
     * Collects the filter's layers of every type that pass its include test; background layers are
     * not forced in here, unlike in isIncludedLayer.
     */
    public Set<MTLayerTypeHeader> getIncludedLayers() {
        Set<MTLayerTypeHeader> result = new HashSet<>();
        for (List<MTLayerTypeHeader> layersPerType : filterPart.getLayers().values()) {
            for (MTLayerTypeHeader layer : layersPerType) {
                if (filterPart.isIncludedLayer(layer)) {
                    result.add(layer);
                }
            }
        }
        return result;
    }
    
    /**
     * Removes, in place, every header whose ID is not in the included model set; the list must
     * support removal through its iterator.
     */
    public void filterModels(List<? extends MTModelHeader> list) {
        ListIterator<? extends MTModelHeader> it = list.listIterator();
        while (it.hasNext()) {
            if (!includedModels.contains(it.next().getID())) {
                it.remove();
            }
        }
    }
    
    /**
     * Same in-place removal as filterModels, but it goes through isIncludedSymbol, so nothing is
     * removed when that check admits every symbol.
     */
    public void filterSymbols(List<? extends MTSymbolHeader> list) {
        ListIterator<? extends MTSymbolHeader> it = list.listIterator();
        while (it.hasNext()) {
            if (!isIncludedSymbol(it.next().getID())) {
                it.remove();
            }
        }
    }
    
    /**
     * The first call for a list UUID builds and stores the cached list with the constructor's
     * revision flags; later calls reuse it and only look up the results for the given symbol ID.
     */
    public List<MTSymbolHeader> getListContent(MTList list, MTSymbolHeader symbol) throws Exception {
        MTCachedList cachedList = symbolCustomRelations.get(list.getUUID());
        if (cachedList == null) { //Populate cache if neccesary
            cachedList = store.getCurrentRepository().createCachedList(list, lockedRevisions, initialRevisions);
            cachedList.buildResults();
            symbolCustomRelations.put(list.getUUID(), cachedList);
        }
      
        MTIterator<MTSymbolHeader> symbols = cachedList.getResults(MTSymbolHeader.class, symbol.getID());
        return (List) symbols.stream().collect(Collectors.toList());
    }
    
    /**
     * Uses the model cache but follows the same build-once pattern as the symbol version,
     * returning the documents related to the model ID.
     */
    public List<Document> getListContent(MTList list, MTModelHeader model) throws Exception {
        MTCachedList cachedList = modelCustomRelations.get(list.getUUID());
        if (cachedList == null) { //Populate cache if neccesary
            cachedList = store.getCurrentRepository().createCachedList(list, lockedRevisions, initialRevisions);
            cachedList.buildResults();
            modelCustomRelations.put(list.getUUID(), cachedList);
        }
      
        MTIterator<Document> documents = cachedList.getResults(Document.class, model.getID());
        return (List) documents.stream().collect(Collectors.toList());
    }
    
    private Set<Long> findIncludedSymbols(Set<Long> includedModels) {
        String symbolsSql = "select v.fk_symbol from vertex v where v.fk_model in :models";
        try {
            // The copy is needed because batching removes IDs, and the constructor's set may be
            // unmodifiable.
            includedModels = new HashSet<>(includedModels);
            Set<Long> includedSymbols = new HashSet<>();
            Set<Long> subset;
            // Query in batches of 1000 model ids; the first row of each result is skipped
            while ((subset = removeFirstNElements(includedModels, 1000)).size() > 0) {
                List<List> result = store.runUnsafeSQL(symbolsSql.replace(":models", numberInList(subset)));
                result.subList(1, result.size()).stream().map((row) -> {
                    return (Long) row.get(0);
                }).forEach(includedSymbols::add);
            }
            return includedSymbols;
        } catch (Exception ex) {
            // Any failure is logged and turns into a null result instead of an exception.
            Logger.getLogger(getClass().getName()).log(Level.WARNING, null, ex);
            return null;
        }
    }
    
    /**
     * Builds a parenthesized, comma-separated ID list for an SQL IN clause, removing duplicates
     * through a HashSet, so the order is not kept; for example, [3, 3, 8] gives "(3,8)" or
     * "(8,3)".
     */
    protected String numberInList(Collection<? extends Number> idList) {
        if (idList.isEmpty()) {
            // An empty collection gives a list holding Long.MIN_VALUE instead of "()".
            return "(-9223372036854775808)";
        } else {
            idList = new HashSet<>(idList);
            StringBuilder sb = new StringBuilder();
            Iterator<? extends Number> it = idList.iterator();
            sb.append("(").append(it.next());
            while (it.hasNext()) {
                sb.append(",").append(it.next());
            }
            sb.append(")");
            return sb.toString();
        }
    }
    
    /**
     * Moves up to n elements out of the collection into a new set, taking them in the collection's
     * iteration order; the collection must support Iterator.remove.
     */
    private <T> Set<T> removeFirstNElements(Collection<T> collection, int n) {
        Set<T> result = new HashSet<>();
        int count = 0;
        Iterator<T> it = collection.iterator();
        // count is tested before hasNext, so exactly n elements are taken when enough remain, and
        // all of them when fewer remain.
        while (count++ < n && it.hasNext()) {
            result.add(it.next());
            it.remove();
        }
        return result;
    }
    
    /**
     * An MTIterator over one already-loaded model: hasNext is true until next has been called
     * once, and the size is always 1.
     */
    private static class SingleModelIterator implements MTIterator <MTCompleteModel> {
        private final MTCompleteModel value;
        private int position = 0;
        
        public SingleModelIterator(MTCompleteModel value) {
            this.value = value;
        }

        @Override
        public boolean hasNext() {
            return position == 0;
        }

        @Override
        public MTCompleteModel next() {
            position++;
            return value;
        }

        @Override
        public int getSize() {
            return 1;
        }

        @Override
        public int getPosition() {
            return position;
        }

        /**
         * Holds nothing that needs releasing, so it does nothing.
         */
        public void dispose() {
            
        }
        
        public Iterator<MTCompleteModel> iterator() {
            return this;
        }
    }
}
