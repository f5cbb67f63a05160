/*
 * Keeps, for a complete model, swimlane settings that map a lane symbol type to rules giving, for
 * each contained symbol type, an edge type and a direction. A new model takes its defaults from
 * the repository configuration, while a loaded model reads them from the stored value map.
 * toValueMap writes them back in a string-keyed form, so readSettings and createSettingsMap must
 * agree on that shape. A vertex counts as a swimlane when its symbol type is a lane key.
 */
package se.pelrabex.mt.store;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import se.pelrabex.extensions.repoconfig.RepositoryConfiguration;
import se.pelrabex.extensions.store.EdgeTypeWithDirection;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCompleteSwimlaneModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.SwimlaneRelationDirection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.server.CompleteModelResult;
import se.pelrabex.mt.server.ValueMap;

public class MTCompleteSwimlaneModelImpl extends MTCompleteModelImpl implements MTCompleteSwimlaneModel {
    /**
     * Not final: the setter replaces the whole map.
     */
    private Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> settings;

    MTCompleteSwimlaneModelImpl(MTStoreImpl store, String modelType, String uuid) {
        super(store, modelType, uuid);
        // A new model starts from the configured defaults, not from stored data.
        settings = readConfigSettings();
    }

    public MTCompleteSwimlaneModelImpl(MTStoreImpl store, CompleteModelResult data) throws MTAccessException {
        super(store, data);
        // A loaded model reads its own stored settings instead of the configuration.
        settings = readSettings(data.getModel());
    }

    @Override
    ValueMap toValueMap() {
        ValueMap vm = super.toValueMap();
        vm.putMap("swimlaneSettings", createSettingsMap());
        return vm;
    }

    public Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> getSwimlaneSettings() {
        // Only the outer map is read-only; the inner rule maps can still be changed through it.
        return Collections.unmodifiableMap(settings);
    }

    public void setSwimlaneSettings(Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> settings) {
        // Copies only the outer map, so the inner rule maps stay shared with the caller; a null
        // argument throws NullPointerException.
        this.settings = new HashMap<>(settings);
    }

    public boolean isSwimlaneVertex(MTCompleteVertex vertex) {
        // A lane key with an empty rule map still makes its vertices swimlane vertices.
        return getSwimlaneSettings().keySet().contains(vertex.getSymbol().getType());
    }

    /**
     * Unknown lane types drop the whole entry, and a rule is dropped when its symbol or edge type
     * is unknown; an unknown direction name makes valueOf throw IllegalArgumentException before
     * those checks run.
     */
    private Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> readConfigSettings() {
        Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> result = new HashMap<>();
        RepositoryConfiguration config = getStore().getConfiguration();
        // Without a configuration the settings start empty.
        if (config != null) {
            config.getDefaultSwimlaneSettings().entrySet().forEach((entry) -> {
                SymbolType keyType = getStore().getSymbolType(entry.getKey());
                if (keyType != null) {
                    Map<SymbolType, EdgeTypeWithDirection> rules = new HashMap<>();

                    entry.getValue().entrySet().forEach((ruleEntry) -> {
                        SymbolType symbol = getStore().getSymbolType(ruleEntry.getKey());
                        EdgeType edge = getStore().getEdgeType(ruleEntry.getValue().getEdgeType());
                        SwimlaneRelationDirection direction = SwimlaneRelationDirection.
                                valueOf(ruleEntry.getValue().getDirection());
                        if (symbol != null && edge != null) {
                            rules.put(symbol, new EdgeTypeWithDirection(edge, direction));
                        }
                    });
                    result.put(keyType, rules);
                }
            });
        }
        return result;
    }

    private Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> readSettings(ValueMap vm) {
        Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> results = new HashMap<>();
        // Stored shape: lane type ID to a map from symbol type ID to a pair of edge type ID and
        // direction name.
        Map<String, Map<String, Map.Entry<String, String>>> map = vm.getMap("swimlaneSettings");
        if (map != null) {
            for (Map.Entry<String, Map<String, Map.Entry<String, String>>> e1 : map.entrySet()) {
                SymbolType symbolType = getStore().getSymbolType(e1.getKey());
                if (symbolType != null) {
                    Map<SymbolType, EdgeTypeWithDirection> innerMap = new HashMap<>();
                    for (Map.Entry<String, Map.Entry<String, String>> e2 : e1.getValue().entrySet()) {
                        SymbolType innerSymbolType = getStore().getSymbolType(e2.getKey());
                        EdgeType edgeType = getStore().getEdgeType(e2.getValue().getKey());
                        // A missing direction defaults to FORWARD here, whereas the configuration
                        // path passes it straight to valueOf.
                        SwimlaneRelationDirection direction = e2.getValue().getValue() != null
                                ? SwimlaneRelationDirection.valueOf(e2.getValue().getValue())
                                : SwimlaneRelationDirection.FORWARD;
                        if (innerSymbolType != null && edgeType != null) {
                            innerMap.put(innerSymbolType, new EdgeTypeWithDirection(edgeType,
                                    direction));
                        }
                    }
                    // A lane whose rules were all dropped is still kept, with an empty map.
                    results.put(symbolType, innerMap);
                }
            }
        }
        return results;
    }

    /**
     * Reverses readSettings: a lane type with a rule for a symbol type using an edge type in
     * direction FORWARD becomes lane ID mapped to symbol ID mapped to the pair (edge type ID,
     * "FORWARD").
     */
    private Map<String, Map<String, Map.Entry<String, String>>> createSettingsMap() {
        Map<String, Map<String, Map.Entry<String, String>>> map = new HashMap<>();
        for (Map.Entry<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> entry : settings.entrySet()) {
            Map<String, Map.Entry<String, String>> inner = new HashMap<>();
            map.put(entry.getKey().getID(), inner);
            for (Map.Entry<SymbolType, EdgeTypeWithDirection> innerEntry : entry.getValue().entrySet()) {
                inner.put(innerEntry.getKey().getID(),
                        new AbstractMap.SimpleEntry<>(innerEntry.getValue().getEdgeType().getID(),
                                innerEntry.getValue().getDirection().name()));
            }
        }
        return map;
    }
}
