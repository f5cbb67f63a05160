package se.pelrabex.extensions.documents;

import java.net.URL;
import java.util.Collection;
import java.util.List;

/**
 * A group of metadata types that a document editor shows together on one page. Groups are
 * values: each method that changes one returns a changed copy.
 */
public interface MetaDataGroup {

    static MetaDataGroup createGroup(String title, URL icon) {
        return new SimpleMetaDataGroup("", title, icon, List.of(), List.of(), false);
    }

    /**
     * @param id identifies the group within its source
     */
    static MetaDataGroup createGroup(String id, String title, URL icon) {
        return new SimpleMetaDataGroup(id, title, icon, List.of(), List.of(), false);
    }

    String getTitle();

    URL getIcon();

    /**
     * @return the types shown, in order
     */
    List<MetaDataType<?>> getContentTypes();

    /**
     * @return the numbers of types after which a separator follows, ascending
     */
    List<Integer> getSeparatorIndices();

    /**
     * @return whether the editor opens on this group
     */
    boolean isDefaultGroup();

    MetaDataGroup setTitle(String title);

    MetaDataGroup setDefaultGroup(boolean defaultGroup);

    MetaDataGroup addMetaDataType(MetaDataType<?> type);

    MetaDataGroup addMetaDataTypes(Collection<? extends MetaDataType<?>> types);

    /**
     * Puts a separator after the types added so far.
     */
    MetaDataGroup addSeparator();
}
