/*
 * Holds the plugin settings stored with a concept model: two display flags saved as XML elements.
 * The constructor records the model, then loads the saved data. Each setter reports its change
 * through updateEdited before assigning the field. The entity factory is created on first request
 * and reused after that.
 */
package se.pelrabex.mt.infomodeling.storage;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.pluginutils.AbstractEntity;
import se.pelrabex.mt.pluginutils.EntityFactory;
import se.pelrabex.mt.pluginutils.EntityRoot;
import se.pelrabex.mt.pluginutils.XmlElement;

public class ConceptModel extends AbstractEntity implements EntityRoot
{

  public static final String ENTITY_KEY = "conceptModel";

  private MTCompleteModel model;
  private EntityFactory entityCache;

  /**
   * Both flags are true from the field initializers before load(data) runs in the constructor.
   */
  @XmlElement
  private boolean showObjectType = true;
  @XmlElement
  private boolean showDefinition = true;

  public ConceptModel(MTStore store, MTCompleteModel model, MTPluginData data)
  {
    // Top-level entity: it has no parent and is stored under ENTITY_KEY.
    super(store, null, ENTITY_KEY);
    this.model = model;
    // Runs last, after the field initializers and the model assignment.
    load(data);
  }

  public MTCompleteModel getModel()
  {
    return model;
  }

  public EntityFactory entityFactory()
  {
    // Created once per instance and returned again on later calls.
    if (entityCache == null) {
      entityCache = new EntityFactory(this);
    }
    return entityCache;
  }

  public boolean isShowDefinition()
  {
    return showDefinition;
  }

  public void setShowDefinition(boolean showDefinition)
  {
    // The old value is passed before assignment so that updateEdited receives both the previous
    // and the new value.
    updateEdited(this.showDefinition, showDefinition);
    this.showDefinition = showDefinition;
  }

  public boolean isShowObjectType()
  {
    return showObjectType;
  }

  public void setShowObjectType(boolean showObjectType)
  {
    // Same order as setShowDefinition: report the change first, then assign.
    updateEdited(this.showObjectType, showObjectType);
    this.showObjectType = showObjectType;
  }

}
