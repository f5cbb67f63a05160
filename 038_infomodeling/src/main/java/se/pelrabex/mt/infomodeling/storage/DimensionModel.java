/*
 * Holds the plugin settings stored with a dimension model, which here is just the UUID string of
 * its fact table, saved as an XML element. The constructor records the model and then loads the
 * saved data. The setter reports its change through updateEdited before assigning, and the entity
 * factory is created on first request.
 */
package se.pelrabex.mt.infomodeling.storage;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.pluginutils.AbstractEntity;
import se.pelrabex.mt.pluginutils.EntityFactory;
import se.pelrabex.mt.pluginutils.EntityRoot;
import se.pelrabex.mt.pluginutils.XmlElement;

public class DimensionModel extends AbstractEntity implements EntityRoot
{

  public static final String ENTITY_KEY = "dimensionModel";

  private MTCompleteModel mtModel;
  private EntityFactory entityCache;

  @XmlElement
  private String factTableUUID;

  public DimensionModel(MTStore store, MTCompleteModel mtModel, MTPluginData data)
  {
    // Top-level entity: it has no parent and is stored under ENTITY_KEY.
    super(store, null, ENTITY_KEY);
    this.mtModel = mtModel;
    load(data);
  }

  public EntityFactory entityFactory()
  {
    // Created once per instance and returned again on later calls.
    if (entityCache == null) {
      entityCache = new EntityFactory(this);
    }
    return entityCache;
  }

  public String getFactTableUUID()
  {
    return factTableUUID;
  }

  public void setFactTableUUID(String factTableUUID)
  {
    // Old and new values are reported before assignment; either value may be null.
    updateEdited(this.factTableUUID, factTableUUID);
    this.factTableUUID = factTableUUID;
  }

}
