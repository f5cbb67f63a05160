/*
 * Bundles everything loaded for one model into one serializable object: the model, its edges,
 * vertices and symbols, layers, documents, extension documents and per-provider plugin data. It
 * stores the references handed to the constructor and returns them without copying. Symbol-scoped
 * data is held in maps keyed by symbol ID, while extension documents are listed by ID and resolved
 * through extensionDocumentMap.
 */
package se.pelrabex.mt.server;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Contains an accumulated result of all items included in a model
 * repository object.
 */
public class CompleteModelResult implements Serializable {
    
    private ValueMap model;
    private List<ValueMap> edges;
    private List<ValueMap> vertices;
    private List<ValueMap> symbols;
    private List<ValueMap> layerTypes;
    private List<ValueMap> layers;
    private List<ValueMap> modelDocuments;
    /**
     * Documents of each symbol, keyed by symbol ID.
     */
    private Map<Long, List<ValueMap>> symbolDocuments;
    private List<Long> modelExtensionDocuments;
    /**
     * Extension document IDs per symbol ID; each ID is looked up in extensionDocumentMap for its
     * data.
     */
    private Map<Long, List<Long>> symbolExtensionDocuments;
    private Map<Long, ValueMap> extensionDocumentMap;
    private Map<String, List<ValueMap>> modelPluginData;
    /**
     * Plugin data keyed first by symbol ID, then by provider ID.
     */
    private Map<Long, Map<String, List<ValueMap>>> symbolPluginData;
    
    /**
     * All references are kept as given, so a null or later-mutated collection passes straight
     * through to callers of the getters.
     */
    public CompleteModelResult(ValueMap model, List<ValueMap> edges, List<ValueMap> vertices,
            List<ValueMap> symbols, List<ValueMap> layerTypes, List<ValueMap> layers, List<ValueMap> modelDocuments,
            Map<Long, List<ValueMap>> symbolDocuments, List<Long> modelExtensionDocuments,
            Map<Long, List<Long>> symbolExtensionDocuments, Map<Long, ValueMap> extensionDocumentMap,
            Map<String, List<ValueMap>> modelPluginData, Map<Long, Map<String, List<ValueMap>>> symbolPluginData) {
        
        this.model = model;
        this.edges = edges;
        this.vertices = vertices;
        this.symbols = symbols;
        this.layerTypes = layerTypes;
        this.layers = layers;
        this.modelDocuments = modelDocuments;
        this.symbolDocuments = symbolDocuments;
        this.modelExtensionDocuments = modelExtensionDocuments;
        this.symbolExtensionDocuments = symbolExtensionDocuments;
        this.extensionDocumentMap = extensionDocumentMap;
        this.modelPluginData = modelPluginData;
        this.symbolPluginData = symbolPluginData;
    }
    
    public ValueMap getModel() {
        return model;
    }
    
    public List<ValueMap> getEdges() {
        return edges;
    }
    
    public List<ValueMap> getLayerTypes() {
        return layerTypes;
    }
    
    public List<ValueMap> getLayers() {
        return layers;
    }
    
    public List<ValueMap> getModelDocuments() {
        return modelDocuments;
    }
    
    public Map<Long, List<ValueMap>> getSymbolDocuments() {
        return symbolDocuments;
    }
    
    public List<ValueMap> getSymbols() {
        return symbols;
    }
    
    public List<ValueMap> getVertices() {
        return vertices;
    }
    
    public List<Long> getModelExtensionDocuments() {
        return modelExtensionDocuments;
    }
    
    public Map<Long, List<Long>> getSymbolExtensionDocuments() {
        return symbolExtensionDocuments;
    }
    
    public Map<Long, ValueMap> getExtensionDocumentMap() {
        return extensionDocumentMap;
    }
    
    public List<ValueMap> getModelPluginData(String provider) {
        // Returns null for a provider with no entry.
        return modelPluginData.get(provider);
    }
    
    public List<ValueMap> getSymbolPluginData(long symbolID, String provider) {
        
        // Returns null when there is no map, no entry for the symbol, or no entry for the
        // provider, e.g. symbol 7 without plugin data gives null rather than an empty list.
        if (symbolPluginData != null) {
            Map<String, List<ValueMap>> map = symbolPluginData.get(symbolID);
            
            if (map != null) {
                return map.get(provider);
            }
        }
        
        return null;
    }
}
