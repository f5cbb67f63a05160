package se.pelrabex.extensions.store;

import java.util.Map;
import se.pelrabex.extensions.type.SymbolType;

public interface MTSwimlaneModel extends MTCompleteModel {
    void addSetting(SymbolType swimlane, SymbolType addedType, EdgeTypeWithDirection createdRelation);

    Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> getSwimlaneSettings();

    boolean isSwimlaneVertex(MTCompleteVertex vertex);

    void setSwimlaneSettings(Map<SymbolType, Map<SymbolType, EdgeTypeWithDirection>> map);
}
