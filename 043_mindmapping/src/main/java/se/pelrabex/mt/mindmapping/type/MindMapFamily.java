/*
 * Groups the mind-map types under the ID "MIND_MAPPING" and records the extension that defined the
 * family. Symbol and edge types are kept in lists that reject null and duplicates. Model types sit
 * in a separate list with no such checks. Identity is the ID alone: equals accepts any ModelFamily
 * that reports this ID, and hashCode is a constant to match.
 */
package se.pelrabex.mt.mindmapping.type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

public class MindMapFamily implements ModelFamily {

  public static final String ID = "MIND_MAPPING";
  
  /**
   * Plain ArrayLists that keep the order of addition; membership checks use each type's equals.
   */
  private final List<SymbolType> symbolTypes = new ArrayList<>();
  private final List<EdgeType>   edgeTypes   = new ArrayList<>();
  private final List<ModelType>  modelTypes  = new ArrayList<>();
  
  private final ModelExtension definer;
  
  public MindMapFamily(ModelExtension definer) {
    this.definer = definer;
  }
  
  @Override
  public String getID() {
    return ID;
  }

  @Override
  public String getName() {
    return getName(Locale.getDefault());
  }

  @Override
  public String getName(Locale locale) {
    return "Mind-mapping";
  }

  @Override
  public boolean addEdgeType(EdgeType edgeType) {
    // Rejects null and anything already present, returning false in both cases.
    if (!edgeTypes.contains(edgeType) && edgeType != null) {
      edgeTypes.add(edgeType);
      return true;
    }
    return false;
  }

  @Override
  public boolean addSymbolType(SymbolType symbolType) {
    // Same rule as addEdgeType: null or a duplicate returns false.
    if (!symbolTypes.contains(symbolType) && symbolType != null) {
      symbolTypes.add(symbolType);
      return true;
    }
    return false;
  }

  @Override
  public List<EdgeType> getEdgeTypes() {
    // A read-only view backed by the live list, so later adds and removes show through it.
    return Collections.unmodifiableList(edgeTypes);
  }

  @Override
  public List<SymbolType> getSymbolTypes() {
    return Collections.unmodifiableList(symbolTypes);
  }

  @Override
  public boolean removeEdgeType(EdgeType edgeType) {
    // True only if the type was present and has been removed.
    return edgeTypes.remove(edgeType);
  }

  @Override
  public boolean removeSymbolType(SymbolType symbolType) {
    return symbolTypes.remove(symbolType);
  }

  @Override
  public ModelExtension definedBy() {
    return definer;
  }

  /**
   * Appends without a null or duplicate check and returns true every time, so the same type added
   * twice is stored twice.
   */
  public boolean addModelType(ModelType modelType) {
    modelTypes.add(modelType);
    return true;
  }
  
  public boolean removeModelType(ModelType modelType) {
    // remove drops only the first matching entry.
    return modelTypes.remove(modelType);
  }
  
  /**
   * Returns a copy, unlike the symbol and edge getters, so changes to it do not reach the family.
   */
  public List<ModelType> getModelTypes() {
    return new ArrayList<>(modelTypes);
  }

  @Override
  public int hashCode() {
    // A constant hash stays consistent with equals, which compares only the ID.
    return 7;
  }

  @Override
  public boolean equals(Object obj) {
    // Any ModelFamily whose getID equals "MIND_MAPPING" counts as equal, whatever its class.
    return obj instanceof ModelFamily && 
           ((ModelFamily) obj).getID().equals(ID);
  }
}
