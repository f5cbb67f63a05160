/*
 * Single-choice, required metadata naming the permission group a document belongs to, with values
 * carried as group UUIDs. init rebuilds the group list with the default group first and the
 * repository's groups after it. That list feeds the input options, the default value and store's
 * lookup.
 */
package se.pelrabex.mt.documents.metadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.mt.documents.MTDocumentSource;

public class GroupType extends AbstractMetaDataType<MetaData.OptionsValue>
    implements MetaDataType.OptionsMetaDataType {

  private static final ResourceBundle langBundle = ResourceBundle.getBundle("/DocumentStrings");

  private final List<MTPermissionGroup> groups = new ArrayList<>();

  public GroupType(MTDocumentSource documentSource) {
    super(documentSource, MetaData.OptionsValue.class, langBundle.getString("Group.title"));
  }

  @Override
  public Optional<InputDescriptor.OptionsDescriptor> getInputDescriptor() {
    InputDescriptor.OptionsInputBuilder builder = InputDescriptor.options(this).selectionRequired().singleSelection();
    groups().forEach(group -> builder.option(group.getUUID(), group.getTitle(), null));
    return Optional.of(builder.build());
  }

  /**
   * Returns the shared list itself, so callers see whatever a later init puts into it.
   */
  public synchronized List<MTPermissionGroup> groups() {
    return groups;
  }

  @Override
  public synchronized void init() {
    groups.clear();
    // The default group goes in first because getDefaultValue takes the entry at index 0.
    groups.add(MTPermissionGroup.getDefault());
    groups.addAll(getStore().getCurrentRepository().findPermissionGroups());
  }

  @Override
  public MetaData.OptionsValue getDefaultValue(Document doc) {
    return new MetaData.OptionsValue(this, Arrays.asList(groups.get(0).getUUID()));
  }

  @Override
  public MetaData.OptionsValue extract(MTDocument source) {
    return new MetaData.OptionsValue(this, Arrays.asList(source.getGroup().getUUID()));
  }

  @Override
  public void store(MTDocument source, MetaData.OptionsValue data) {
    // Only one UUID is taken from the value. An empty selection throws NoSuchElementException from
    // get, and a UUID that is not in the list leaves the document's group unchanged.
    String groupUUID = data.getData().stream().findAny().get();
    groups().stream()
        .filter(group -> group.getUUID().equals(groupUUID))
        .findAny()
        .ifPresent(group -> source.setGroup(group));
  }

  @Override
  public String getID() {
    return "mt.group";
  }

  @Override
  public boolean isListColumn() {
    return false;
  }
}
