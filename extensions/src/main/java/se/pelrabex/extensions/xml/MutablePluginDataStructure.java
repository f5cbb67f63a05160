package se.pelrabex.extensions.xml;

import java.util.Collection;

import se.pelrabex.extensions.store.MTPluginDataOperations.Data;
import se.pelrabex.extensions.store.MTPluginDataOperations.Relation;

/**
 * A plug-in data structure that is filled while it is read from XML.
 */
public interface MutablePluginDataStructure extends PluginDataStructure {

    void setData(Collection<Data> data);

    void setRelations(Collection<Relation> relations);

    /**
     * Makes the datum with the given UUID, one of those set with {@link #setData(Collection)},
     * the root.
     */
    void setRoot(String rootUUID);
}
