package se.pelrabex.extensions.store;

import java.util.HashMap;
import java.util.Map;

import se.pelrabex.extensions.type.SymbolType;

/**
 * A model with swimlanes, holding which relation is created when a symbol is dropped in a swimlane.
 */
public interface MTSwimlaneModel extends MTCompleteModel {

    /**
     * Sets the relation created when a symbol of the added type is dropped in a
     * swimlane of the given type.
     */
    default void addSetting(SymbolType swimlane, SymbolType addedType, EdgeTypeWithDirection createdRelation) {
        Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> settings = new HashMap<>();
        getSwimlaneSettings().forEach((type, relations) -> settings.put(type, new HashMap<>(relations)));
        settings.computeIfAbsent(swimlane, type -> new HashMap<>()).put(addedType, createdRelation);
        setSwimlaneSettings(settings);
    }

    Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> getSwimlaneSettings();

    boolean isSwimlaneVertex(MTCompleteVertex vertex);

    void setSwimlaneSettings(Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> map);
}
