/*
 * Bundles the loaded parts of one symbol: the symbol itself, its documents, descriptions,
 * extension documents and plugin data per provider. References are stored as given and returned by
 * the getters without copying.
 */
package se.pelrabex.mt.server;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Contains an accumulated result of all items included in a symbol
 * repository object.
 */
public class CompleteSymbolResult implements Serializable {
    
    private ValueMap symbol;
    private List<ValueMap> documents;
    private List<ValueMap> descriptions;
    private List<ValueMap> extensionDocuments;
    private Map<String, List<ValueMap>> pluginData;
    
    /**
     * Extension documents come before descriptions here, unlike the field order; both are
     * List<ValueMap>, so swapping the two arguments would still compile and mix the lists.
     */
    public CompleteSymbolResult(ValueMap symbol, List<ValueMap> documents, List<ValueMap> extensionDocuments,
            List<ValueMap> descriptions, Map<String, List<ValueMap>> pluginData) {
        this.symbol = symbol;
        this.documents = documents;
        this.extensionDocuments = extensionDocuments;
        this.descriptions = descriptions;
        this.pluginData = pluginData;
    }
    
    public List<ValueMap> getDescriptions() {
        return descriptions;
    }
    
    public List<ValueMap> getDocuments() {
        return documents;
    }
    
    public List<ValueMap> getExtensionDocuments() {
        return extensionDocuments;
    }
    
    public ValueMap getSymbol() {
        return symbol;
    }
    
    public List<ValueMap> getPluginData(String provider) {
        return pluginData.get(provider);
    }
}
