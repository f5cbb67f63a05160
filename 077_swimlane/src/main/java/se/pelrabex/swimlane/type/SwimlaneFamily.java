/*
 * Holds the swimlane model family: its fixed ID, a localized name and the lists of symbol, edge
 * and model types that the defining extension registers. Identity rests only on the ID, so any
 * ModelFamily that reports the same ID counts as equal and hashes alike. Edge and symbol types are
 * kept free of nulls and duplicates and are handed out as read-only views. Model types are stored
 * without those checks and are returned as a copy.
 */
package se.pelrabex.swimlane.type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

public class SwimlaneFamily implements ModelFamily {

    private final String id = "swimlane.family.id";
    private final List<SymbolType> symbolTypes = new ArrayList<>();
    private final List<EdgeType> edgeTypes = new ArrayList<>();
    private final List<ModelType> modelTypes = new ArrayList<>();
    private final ModelExtension definer;

    public SwimlaneFamily(ModelExtension definer) {
        this.definer = definer;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getName() {
        return getName(Locale.getDefault());
    }

    @Override
    public String getName(Locale locale) {
       // Looks up "family.name" in the "i18n" bundle for the given locale; a missing bundle or key
       // throws MissingResourceException.
       return ResourceBundle.getBundle("i18n", locale).getString("family.name");
    }

    @Override
    public ModelExtension definedBy() {
        return definer;
    }

    @Override
    public boolean addEdgeType(EdgeType edgeType) {
        // Duplicates are found with equals, so an equal but distinct instance is refused and false
        // tells the caller nothing was added.
        if (!edgeTypes.contains(edgeType) && edgeType != null) {
            edgeTypes.add(edgeType);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean addSymbolType(SymbolType symbolType) {
        if (!symbolTypes.contains(symbolType) && symbolType != null) {
            symbolTypes.add(symbolType);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<EdgeType> getEdgeTypes() {
        return Collections.unmodifiableList(edgeTypes);
    }

    @Override
    public List<SymbolType> getSymbolTypes() {
        return Collections.unmodifiableList(symbolTypes);
    }

    @Override
    public boolean removeEdgeType(EdgeType edgeType) {
        return edgeTypes.remove(edgeType);
    }

    @Override
    public boolean removeSymbolType(SymbolType symbolType) {
        return symbolTypes.remove(symbolType);
    }

    @Override
    public boolean addModelType(ModelType modelType) {
        // Unlike the edge and symbol adds, this one takes null and duplicates and returns true
        // every time.
        modelTypes.add(modelType);
        return true;
    }

    @Override
    public boolean removeModelType(ModelType modelType) {
        return modelTypes.remove(modelType);
    }

    @Override
    public List<ModelType> getModelTypes() {
        // Returns a copy, so changes made by the caller do not reach the family's own list.
        return new ArrayList<>(modelTypes);
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only IDs, matching hashCode, so the family can serve as a key in hash-based
        // collections.
        return obj instanceof ModelFamily && ((ModelFamily) obj).getID().equals(id);
    }
}
