/*
 * Adds swimlane settings to a WrappedModel. The constructor converts JSON into a map from swimlane
 * symbol type to related symbol type to edge type with direction, resolving names through the REST
 * bridge. An unmodifiable live view exposes the map, setSwimlaneSettings replaces it in place, and
 * its outer keys decide which vertices are swimlanes.
 */
package se.pelrabex.mt.content.wrap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import se.pelrabex.extensions.store.EdgeTypeWithDirection;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTSwimlaneModel;
import se.pelrabex.extensions.store.SwimlaneRelationDirection;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.content.RestModelImpl;
import se.pelrabex.mt.rest.JsonData;

public class WrappedSwimlaneModel extends WrappedModel implements MTSwimlaneModel {
    private final Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> settings = new HashMap<>();
    private final WrapServices services;

    public WrappedSwimlaneModel(WrapServices services, RestModelImpl model, JsonData swimlaneSettings) {
        super(services, model);
        this.services = services;
        // This must follow the services assignment, because loadSettings reads this.services
        // during construction.
        settings.putAll(loadSettings(swimlaneSettings));
    }

    @Override
    public Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> getSwimlaneSettings() {
        return Collections.unmodifiableMap(settings);
    }

    @Override
    public void setSwimlaneSettings(Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> settings) {
        // Replaces contents in place rather than swapping the reference, so views already handed
        // out see the new settings. The copy is shallow: inner maps stay shared with the caller's
        // map. The map returned by getSwimlaneSettings wraps this same map, so the incoming
        // entries are copied out before clear runs.
        Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> incoming = new HashMap<>(settings);
        this.settings.clear();
        this.settings.putAll(incoming);
    }

    @Override
    public boolean isSwimlaneVertex(MTCompleteVertex vertex) {
        // A vertex is a swimlane when its symbol's type is an outer key, even if that key's inner
        // map is empty.
        return getSwimlaneSettings().containsKey(vertex.getSymbol().getType());
    }

    private Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> loadSettings(JsonData swimlaneSettings) {
        Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> settings = new HashMap<>();
        swimlaneSettings.forEach((objectType, relations) -> {
            // computeIfAbsent merges relations when two JSON type strings resolve to the same
            // SymbolType, and a later relation for the same related type overwrites an earlier
            // one.
            Map<SymbolType, EdgeTypeWithDirection> convertedRelations = settings.computeIfAbsent(
                    services.getRestBridge().getSymbolType((String) objectType), key -> new HashMap<>());
            ((Map<String, Map<String, String>>) relations).forEach((relationObject, relation) -> {
                // Reads relationType and direction; the direction must exactly match a
                // SwimlaneRelationDirection constant name, or valueOf throws.
                convertedRelations.put(services.getRestBridge().getSymbolType(relationObject), new EdgeTypeWithDirection(
                        services.getRestBridge().getEdgeType(relation.get("relationType")),
                        SwimlaneRelationDirection.valueOf(relation.get("direction"))
                ));
            });
        });
        return settings;
    }
}
