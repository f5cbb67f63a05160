/*
 * Sets up the mind-mapping model extension: one radial map model type, one topic symbol type and
 * one connection edge type, grouped under a single MindMapFamily. The family exists from
 * construction, but the types are created only in activate, which the OSGi component runtime
 * calls. Until then every type getter returns an empty list. The getters return copies of the
 * internal maps' values.
 */
package se.pelrabex.mt.mindmapping.type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.osgi.service.component.ComponentContext;

import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelFamily;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

public class MindMapExtension implements ModelExtension {

  /**
   * A fixed UUID, so the extension keeps the same identity across runs.
   */
  private final UUID               EXT_ID = UUID.fromString("cfc41cce-9aa1-463d-a891-c8aa1b56f721");
  private final MindMapFamily        family;
  /**
   * LinkedHashMaps keyed by each type's ID, so the returned lists keep definition order.
   */
  private Map<String, ModelType>   modelTypes    = new LinkedHashMap<>();
  private Map<String, SymbolType>  symbolTypes   = new LinkedHashMap<>();
  private Map<String, EdgeType>    relationTypes = new LinkedHashMap<>();
  
  public MindMapExtension() {
    // The family gets a back-reference to this extension as its definer.
    this.family = new MindMapFamily(this);
  }

  /**
   * Creates the types and registers the model types with the family.
   * @param context the OSGi component context
   */
  protected void activate(ComponentContext context) {
    
    // Define all types
    createTypes();
    
    // Only model types are added to the family here; the topic and connection types stay in this
    // extension's own maps.
    for (ModelType type : modelTypes.values()) {
      family.addModelType(type);
    }
  }


  protected void deactivate(ComponentContext context) {
  }

  @Override
  public UUID getUUID() {
    return EXT_ID;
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
  public Collection<? extends ModelFamily> getFamilies() {
    return Arrays.asList(family);
  }

  @Override
  public Collection<? extends ModelType> getModelTypes() {
    // Returns a copy, so callers cannot change the registered types.
    return new ArrayList<>(modelTypes.values());
  }

  @Override
  public Collection<? extends SymbolType> getSymbolTypes() {
    return  new ArrayList<>(symbolTypes.values());
  }

  @Override
  public Collection<? extends EdgeType> getEdgeTypes() {
    return  new ArrayList<>(relationTypes.values());
  }

  @Override
  public List<? extends EdgeType> getEdgeRecommendations(SymbolType from, SymbolType to) {
    // Offers every edge type for any pair of symbols; from and to are ignored.
    return new ArrayList<>(getEdgeTypes());
  }

  @Override
  public boolean isEdgeRecommendationsForced(SymbolType from, SymbolType to) {
    // Reports the recommendations as forced for every symbol pair.
    return true;
  }
  
  /**
   * Defines all object types
   */
  private void createTypes() {
    // Model types
    modelTypes.put(RadialMapType.ID, new RadialMapType(this, family));
    
    // Symbol types
    symbolTypes.put(TopicType.ID, new TopicType(this));
    
    // Edge types
    relationTypes.put(ConnectionType.ID, new ConnectionType(this));

  }
}
