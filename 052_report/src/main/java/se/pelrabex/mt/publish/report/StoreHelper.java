/*
 * Loads, once at construction, the store's languages, description types, the layer types of each
 * model type, the static published lists and the custom relations, and keeps them in fields for
 * later lookups. Lists and relations are sorted by title, ignoring case, and relations are split
 * into model and symbol groups by their action object. The symbol, model and edge type lists are
 * rebuilt from the model extensions on each call. Queries, model and symbol lookups and the
 * current language go to the store or its current workspace each time they are asked for.
 */
package se.pelrabex.mt.publish.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import org.w3c.dom.Element;

import se.pelrabex.extensions.publish.PublishListProvider;
import se.pelrabex.extensions.publish.PublishListProvider.PublishedList;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.graph.ModelOrderGenerator;

/**
 * A helper class that encapsulates the store and workspace and provides
 * utility methods used in many places.
 */
public class StoreHelper {

    private final MTStore store;
    private final List<MTLanguage> allLanguages;
    private final List<MTLayerTypeHeader> layerTypes;
    private final List<MTAttributeTypeHeader> mtDescriptionTypes;
    private final List<PublishedList> staticLists;
    private final List<MTList> modelCustomRelations = new ArrayList<>();
    private final List<MTList> symbolCustomRelations = new ArrayList<>();
    private final Collection<ModelExtension> modelExtensions;

    public StoreHelper(MTStore store, Collection<ModelExtension> modelExtensions,
            PublishListProvider listProvider) {

        this.store = store;

        // Must be assigned before the loop below, because getAllModelTypes reads this field and
        // would fail on a null collection.
        this.modelExtensions = modelExtensions;
        allLanguages = store.getCurrentLanguages();
        mtDescriptionTypes = store.getCurrentRepository().findAttributeTypeHeaders();
        layerTypes = new ArrayList<>();
        // Layer headers of each model type are appended in the case-insensitive name order that
        // getAllModelTypes returns, so the layer list is grouped by model type.
        for (ModelType modelType : getAllModelTypes()) {
            layerTypes.addAll(store.getCurrentRepository().findLayerTypeHeaders(modelType));
        }

        // Extract and sort all static lists
        staticLists = listProvider.findLists(false, false);
        // Sorts in place the list object returned by the provider, and that same object is what
        // getStaticLists hands out later.
        Collections.sort(staticLists, new Comparator<PublishedList>() {
            @Override
            public int compare(PublishedList o1, PublishedList o2) {
                // Case-insensitive title order, so "apple" sorts before "Banana" although 'B'
                // precedes 'a' in plain String order.
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        });

        List<MTList> customRelations = store.getCurrentRepository().findRelativeLists();
        // Sorting before the split below keeps the model and symbol relation lists each in title
        // order.
        Collections.sort(customRelations, new Comparator<MTList>() {
            @Override
            public int compare(MTList o1, MTList o2) {
                return o1.getTitle().compareToIgnoreCase(o2.getTitle());
            }
        });
        // Separate by type
        for (MTList relation : customRelations) {
            // The action object is lower-cased first, so "Selection@Model" also counts as a model
            // relation; every other value goes to the symbol list.
            if ("selection@model".equals(relation.getActionObject().toLowerCase())) {
                modelCustomRelations.add(relation);
            } else {
                symbolCustomRelations.add(relation);
            }
        }
    }

    public MTQuery createQuery(Element element) {
        // Looks up the current workspace on every call rather than caching it, so queries follow a
        // workspace change.
        return store.getCurrentWorkspace().createQuery(element);
    }

    public MTQuery createQuery() {
        return store.getCurrentWorkspace().createQuery();
    }

    public MTIterator<MTCompleteModel> createInfixModelIterator(
            MTCompleteModel start, Collection<Long> includedModelIDs,
            Collection<MTLayerTypeHeader> includedLayers,
            ModelOrderGenerator modelOrderGenerator) {
        // Copying the IDs into a LinkedHashSet drops duplicate IDs while keeping the order in
        // which each ID first appeared.
        return new PreOrderModelIterator(start, new LinkedHashSet<>(includedModelIDs), includedLayers,
                modelOrderGenerator, store.getCurrentWorkspace());
    }

    /**
     * Get all defined languages.
     */
    public List<MTLanguage> getLanguages() {
        // Returns the cached list itself, so callers share the list loaded in the constructor.
        return allLanguages;
    }

    /**
     * Returns all defined description types.
     */
    public List<MTAttributeTypeHeader> getDescriptionTypes() {
        return mtDescriptionTypes;
    }

    public List<MTLayerTypeHeader> getLayerTypes() {
        return layerTypes;
    }

    public List<MTList> getModelCustomRelations() {
        return modelCustomRelations;
    }

    public List<MTList> getSymbolCustomRelations() {
        return symbolCustomRelations;
    }

    /**
     * Return the specified custom relation, or null if not found.
     */
    public MTList getCustomRelation(String uuid) {
        // Model relations are searched before symbol relations and the first match wins; null is
        // returned when neither list holds the UUID.
        for (MTList relation : modelCustomRelations) {
            if (relation.getUUID().equals(uuid)) {
                return relation;
            }
        }
        for (MTList relation : symbolCustomRelations) {
            if (relation.getUUID().equals(uuid)) {
                return relation;
            }
        }
        return null;
    }

    /**
     * Return the specified custom relation, or null if not found.
     */
    public MTList getCustomRelation(long id) {
        // Same search order as the UUID overload, matching on the numeric ID instead.
        for (MTList relation : modelCustomRelations) {
            if (relation.getID() == id) {
                return relation;
            }
        }
        for (MTList relation : symbolCustomRelations) {
            if (relation.getID() == id) {
                return relation;
            }
        }
        return null;
    }

    public List<PublishedList> getStaticLists() {
        return staticLists;
    }

    /**
     * Return the specified static list or null.
     *
     * @param uuid the UUID of the static list
     * @return the static list, or null if not found
     */
    public PublishedList getStaticList(String uuid) {
        // Linear scan in title order; the first list with a matching UUID is returned.
        for (PublishedList list : staticLists) {
            if (list.getUUID().equals(uuid)) {
                return list;
            }
        }
        return null;
    }

    public PublishedList getStaticList(long id) {
        // Linear scan in title order; the first list with a matching ID is returned.
        for (PublishedList list : staticLists) {
            if (list.getID() == id) {
                return list;
            }
        }
        return null;
    }

    public List<SymbolType> getAllSymbolTypes() {
        // A new list is built on each call, so the result can be changed by the caller; types
        // listed by more than one extension appear once per extension.
        List<SymbolType> types = new ArrayList<>();
        for (ModelExtension ext : modelExtensions) {
            types.addAll(ext.getSymbolTypes());
        }
        Collections.sort(types, new Comparator<SymbolType>() {
            @Override
            public int compare(SymbolType o1, SymbolType o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        return types;
    }

    /**
     * Final, so the call from the constructor always runs this body and never a subclass override.
     * Builds a new case-insensitive, name-sorted list of the model types of every extension.
     */
    public final List<ModelType> getAllModelTypes() {
        List<ModelType> types = new ArrayList<>();
        for (ModelExtension ext : modelExtensions) {
            types.addAll(ext.getModelTypes());
        }
        Collections.sort(types, new Comparator<ModelType>() {
            @Override
            public int compare(ModelType o1, ModelType o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        return types;
    }

    public List<EdgeType> getAllEdgeTypes() {
        // Built the same way as the symbol types: a new list per call, gathered from every
        // extension and sorted by name ignoring case.
        List<EdgeType> types = new ArrayList<>();
        for (ModelExtension ext : modelExtensions) {
            types.addAll(ext.getEdgeTypes());
        }
        Collections.sort(types, new Comparator<EdgeType>() {
            @Override
            public int compare(EdgeType o1, EdgeType o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        return types;
    }

    public MTModelHeader findModel(String modelUUID) {
        // Resolved against the current workspace at call time.
        return store.getCurrentWorkspace().findModel(modelUUID);
    }

    public MTSymbolHeader findSymbol(String symbolUUID) {
        return store.getCurrentWorkspace().findSymbol(symbolUUID);
    }

    public MTLanguage getCurrentLanguage() {
        // Read from the store at each call, not cached like the language list.
        return store.getCurrentLanguage();
    }
}
