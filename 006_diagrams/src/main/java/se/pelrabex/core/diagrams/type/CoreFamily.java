/*
 * Holds the symbol, edge and model types of the core family for the extension that created it.
 * Symbol and edge adds refuse null and duplicates, judged by equals, while model adds accept
 * anything. Symbol and edge getters return unmodifiable live views, whereas model types are
 * returned as a copy.
 */
package se.pelrabex.core.diagrams.type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import se.pelrabex.core.diagrams.Babel;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

public class CoreFamily implements ModelFamily {

    /**
     * equals compares only this ID, so any ModelFamily that reports CORE counts as equal to this
     * one.
     */
    public static final String ID = "CORE";
    private final List<SymbolType> symbolTypes = new ArrayList<>();
    private final List<EdgeType> edgeTypes = new ArrayList<>();
    private final List<ModelType> modelTypes = new ArrayList<>();

    private final ModelExtension definer;

    public CoreFamily(ModelExtension definer) {
        this.definer = definer;
    }

    @Override
    public String getID() {
        return ID;
    }

    public String getName() {
        return Babel.getInstance().getString("CoreModels.name");
    }

    public String getName(Locale locale) {
        return Babel.getInstance().getString("CoreModels.name", locale);

    }

    @Override
    public boolean addEdgeType(EdgeType edgeType) {
        // Returns false when the type is null or an equal one is already held, and true after
        // appending it.
        if (edgeTypes.contains(edgeType) || edgeType == null) {
            return false;
        } else {
            edgeTypes.add(edgeType);
            return true;
        }
    }

    @Override
    public boolean addSymbolType(SymbolType symbolType) {
        // Same duplicate and null rule as addEdgeType, applied to symbol types.
        if (symbolTypes.contains(symbolType) || symbolType == null) {
            return false;
        } else {
            symbolTypes.add(symbolType);
            return true;
        }
    }

    public List<EdgeType> getEdgeTypes() {
        // The view reflects later adds and removes but rejects changes made through it.
        return Collections.unmodifiableList(edgeTypes);
    }

    public List<SymbolType> getSymbolTypes() {
        return Collections.unmodifiableList(symbolTypes);
    }

    public boolean removeEdgeType(EdgeType edgeType) {
        // Returns true only if an equal element was present and the first such element was
        // removed.
        return edgeTypes.remove(edgeType);
    }

    public boolean removeSymbolType(SymbolType symbolType) {
        return symbolTypes.remove(symbolType);
    }

    public ModelExtension definedBy() {
        return definer;
    }

    @Override
    public boolean addModelType(ModelType modelType) {
        // Appends without a duplicate or null check and reports true every time.
        modelTypes.add(modelType);
        return true;
    }

    public boolean removeModelType(ModelType modelType) {
        return modelTypes.remove(modelType);
    }

    public List<ModelType> getModelTypes() {
        // Returns a copy, unlike the unmodifiable views the symbol and edge getters return.
        return new ArrayList<>(modelTypes);
    }

    @Override
    public int hashCode() {
        // A constant hash matches equals, which depends only on the family ID.
        return 7;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ModelFamily && ((ModelFamily) obj).getID().equals(ID);
    }
}
