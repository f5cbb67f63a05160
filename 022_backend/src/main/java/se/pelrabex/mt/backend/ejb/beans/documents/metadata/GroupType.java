/*
 * Represents the permission group a document belongs to as a required single-choice option. init
 * puts the repository's default group first, followed by the source's permission groups. The
 * default value and extract both use that first entry. init must therefore run before them, or
 * getFirst throws NoSuchElementException on the empty list.
 */
package se.pelrabex.mt.backend.ejb.beans.documents.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.documents.InputDescriptor;
import se.pelrabex.extensions.documents.MetaData;
import se.pelrabex.extensions.documents.MetaDataType;
import se.pelrabex.mt.backend.ejb.beans.documents.MTDocumentSource;
import se.pelrabex.mt.backend.web.db.entities.ExternalDocEntity;
import se.pelrabex.mt.backend.web.db.entities.GroupEntity;
import se.pelrabex.mt.backend.web.db.entities.PermissionGroupEntity;

public class GroupType extends AbstractMetaDataType<MetaData.OptionsValue> implements MetaDataType.OptionsMetaDataType {

    private static final ResourceBundle langBundle = ResourceBundle.getBundle("DocumentStrings");

    private final List<PermissionGroupEntity> groups = new ArrayList<>();

    public GroupType(MTDocumentSource documentSource) {
        super(documentSource, MetaData.OptionsValue.class, langBundle.getString("Group.title"));
    }

    public Optional<InputDescriptor.OptionsDescriptor> getInputDescriptor() {
        InputDescriptor.OptionsInputBuilder builder = InputDescriptor.options(this).selectionRequired().singleSelection();
        // Each option uses the underlying group entity's UUID as its key and that entity's name as
        // its label.
        groups().forEach(group -> builder.option(group.getGroupEntity().getUuid(), group.getGroupEntity().getName(), null));
        return Optional.of(builder.build());
    }

    /**
     * Returns the live internal list, not a copy, so callers see the changes made by later init
     * calls.
     */
    public synchronized List<PermissionGroupEntity> groups() {
        return groups;
    }

    @Override
    public synchronized void init() {
        groups.clear();
        // add Default group
        groups.add(PermissionGroupEntity.getDefault(getDocumentSource().getRepositoryId()));
        // These are added after the default group so that index 0 stays the default.
        groups.addAll(getDocumentSource().getPermissionGroups());
    }

    @Override
    public MetaData.OptionsValue getDefaultValue(Document doc) {
        return new MetaData.OptionsValue(this, List.of(groups.getFirst().getUuid()));
    }

    @Override
    public MetaData.OptionsValue extract(ExternalDocEntity source) {
        // A document in the global default group is reported as the repository's default group
        // taken from the list. Any other document is reported under its own group's UUID.
        return new MetaData.OptionsValue(this,
                source.getGroup().getId().equals(GroupEntity.getDefault().getId()) ? List.of(groups.getFirst().getUuid()) : List.of(source.getGroup().getUuid()));
    }

    @Override
    public void store(ExternalDocEntity source, MetaData.OptionsValue data) {
        throw new RuntimeException("Not yet implemented");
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
