/*
 * Settings entity that keeps a list of shared file copies as strong relations under one relation
 * name, with its state loaded from plugin data. createSharedFileCopy builds a copy bound to this
 * entity's store and to this entity, but it does not attach it; addSharedFileCopy and
 * removeSharedFileCopy attach and detach copies under the same relation name that
 * getSharedFileCopies reads.
 */
package se.pelrabex.mt.upload.filecopy.shared.storage;

import java.util.List;

import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.pluginutils.AbstractEntity;
import se.pelrabex.mt.pluginutils.StrongRelation;

public class SharedFileCopySettings extends AbstractEntity {

  private static final String RELATION_NAME = "shared-path";

  public static final String ENTITY_NAME = "shared-file-copy-settings";

  public SharedFileCopySettings(MTStore store, MTPluginData data) {
    // The entity's own state comes from data through load, not from these constructor arguments.
    super(store, null, "");
    load(data);
  }

  @StrongRelation(type = SharedFileCopy.class)
  public List<SharedFileCopy> getSharedFileCopies() {
    return findStrongRelations(RELATION_NAME, SharedFileCopy.class);
  }

  public SharedFileCopy createSharedFileCopy() {
    return new SharedFileCopy(getStore(), this);
  }

  public void addSharedFileCopy(SharedFileCopy property) {
    addStrongRelation(RELATION_NAME, property);
  }

  public void removeSharedFileCopy(SharedFileCopy property) {
    removeStrongRelation(RELATION_NAME, property);
  }

}
