package se.pelrabex.mt.exp;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteSymbol;

/**
 * Memory of what has been exported.
 */
public class ExportCache {

    /**
     * One set of exported keys per entity class; sets are created on first lookup.
     */
    private Map<Class, Set<String>> map = new HashMap<>();
    private Map<MTCompleteSymbol, Collection<String>> symbolBreakdowns = new HashMap<>();
    private Map<MTCompleteEdge, Collection<String>> edgeBreakdowns = new HashMap<>();
    private Collection<MTCompleteModel> modelsWithMissingSymbols = new HashSet<>();

    /**
     * Checks whether an entity already has been exported or not.
     * @param type
     * @param key
     * @return
     */
    public boolean isExported(Class type, String key) {
        // Also creates an empty set for an unseen type, as a side effect of getSet.
        return getSet(type).contains(key);
    }

    /**
     * Returns an unmodifiable set of already exported entities.
     *
     * @param type
     * @return
     */
    public Set<String> getExported(Class type) {
        // Read-only but live: keys added later show up in a set returned earlier.
        return Collections.unmodifiableSet(getSet(type));
    }

    /**
     * Adds an entity to the cache.
     *
     * @param type
     * @param key
     */
    public void addExported(Class type, String key) {
        // Adding a key that is already present changes nothing.
        getSet(type).add(key);
    }

    /**
     * Adds the cache info about which breakdowns a symbol needs.
     *
     * @param symbol
     * @param models
     */
    public void addSymbolBreakdowns(MTCompleteSymbol symbol, Collection<String> models) {
        // Replaces any collection stored earlier for the same symbol; the given collection is kept
        // as is.
        this.symbolBreakdowns.put(symbol, models);
    }

    public Set<Map.Entry<MTCompleteSymbol, Collection<String>>> getSymbolBreakdowns() {
        // The map's own entry set, not a read-only view, so callers can remove entries or replace
        // values.
        return this.symbolBreakdowns.entrySet();
    }

    /**
     * Adds the cache info about which breakdowns an edge needs.
     *
     * @param edge
     * @param models
     */
    public void addEdgeBreakdowns(MTCompleteEdge edge, Collection<String> models) {
        this.edgeBreakdowns.put(edge, models);
    }

    public Set<Map.Entry<MTCompleteEdge, Collection<String>>> getEdgeBreakdowns() {
        return this.edgeBreakdowns.entrySet();
    }

    /**
     * Models with missing symbols.
     *
     * @return
     */
    public Collection<MTCompleteModel> getModelsWithMissingSymbols() {
        // Read-only but live view; models are held in a HashSet, so each is listed once.
        return Collections.unmodifiableCollection(this.modelsWithMissingSymbols);
    }

    /**
     * Adds a model with missing symbols to be shown as warnings.
     * @param model
     */
    public void addModelWithMissingSymbol(MTCompleteModel model) {
        this.modelsWithMissingSymbols.add(model);
    }

    /**
     * Lazily adds an empty set, so callers never get null.
     */
    private Set<String> getSet(Class type) {
        Set<String> set = map.get(type);
        if (set == null) {
            set = new HashSet<>();
            map.put(type, set);
        }
        return set;
    }
}
