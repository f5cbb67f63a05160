/*
 * An immutable MetaDataGroup record: the compact constructor copies both lists, and every setter
 * or add method builds a new record from the current fields with one part changed, leaving the
 * receiver as it was. A separator is stored as the number of content types present when
 * addSeparator is called. Equality and hashing compare the icon by its external form.
 */
package se.pelrabex.extensions.documents;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * The MetaDataGroup that MetaDataGroup.createGroup makes.
 */
record SimpleMetaDataGroup(String id, String title, URL icon, List<MetaDataType<?>> contentTypes,
        List<Integer> separatorIndices, boolean defaultGroup) implements MetaDataGroup {

    SimpleMetaDataGroup {
        // List.copyOf makes each stored list unmodifiable and detached from the caller's list; it
        // throws NullPointerException on a null list or a null element, so adding a null type
        // fails here.
        contentTypes = List.copyOf(contentTypes);
        separatorIndices = List.copyOf(separatorIndices);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public URL getIcon() {
        return icon;
    }

    @Override
    public List<MetaDataType<?>> getContentTypes() {
        return contentTypes;
    }

    @Override
    public List<Integer> getSeparatorIndices() {
        return separatorIndices;
    }

    @Override
    public boolean isDefaultGroup() {
        return defaultGroup;
    }

    @Override
    public MetaDataGroup setTitle(String title) {
        return new SimpleMetaDataGroup(id, title, icon, contentTypes, separatorIndices, defaultGroup);
    }

    @Override
    public MetaDataGroup setDefaultGroup(boolean defaultGroup) {
        return new SimpleMetaDataGroup(id, title, icon, contentTypes, separatorIndices, defaultGroup);
    }

    @Override
    public MetaDataGroup addMetaDataType(MetaDataType<?> type) {
        // Copies into a mutable list because the stored list is unmodifiable; the constructor then
        // copies it once more.
        List<MetaDataType<?>> types = new ArrayList<>(contentTypes);
        types.add(type);
        return new SimpleMetaDataGroup(id, title, icon, types, separatorIndices, defaultGroup);
    }

    @Override
    public MetaDataGroup addMetaDataTypes(Collection<? extends MetaDataType<?>> added) {
        List<MetaDataType<?>> types = new ArrayList<>(contentTypes);
        // Appends in the collection's iteration order; an empty collection gives a group equal to
        // this one.
        types.addAll(added);
        return new SimpleMetaDataGroup(id, title, icon, types, separatorIndices, defaultGroup);
    }

    @Override
    public MetaDataGroup addSeparator() {
        List<Integer> separators = new ArrayList<>(separatorIndices);
        // Records the count of types so far: with three types added it stores 3, a separator after
        // the third type, and a second call before any new type stores 3 again.
        separators.add(contentTypes.size());
        return new SimpleMetaDataGroup(id, title, icon, contentTypes, separators, defaultGroup);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SimpleMetaDataGroup)) {
            return false;
        }
        SimpleMetaDataGroup other = (SimpleMetaDataGroup) obj;
        // URL.equals resolves host names; the external forms are compared instead
        return id.equals(other.id) && Objects.equals(title, other.title)
                && Objects.equals(icon == null ? null : icon.toExternalForm(),
                        other.icon == null ? null : other.icon.toExternalForm())
                && contentTypes.equals(other.contentTypes)
                && separatorIndices.equals(other.separatorIndices)
                && defaultGroup == other.defaultGroup;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields and icon form that equals compares, keeping hashCode consistent
        // with equals.
        return Objects.hash(id, title, icon == null ? null : icon.toExternalForm(),
                contentTypes, separatorIndices, defaultGroup);
    }
}
