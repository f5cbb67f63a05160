package se.pelrabex.extensions.xml;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations.Data;
import se.pelrabex.extensions.store.MTPluginDataOperations.Relation;

/**
 * One item of plug-in content: the root data, all data below it and the relations between them.
 */
public interface PluginDataStructure {

    MTPluginData getRoot();

    PluginContent getContent();

    Set<Data> getData();

    Set<Relation> getRelations();

    /**
     * @return the repository entities the item refers to, as entity class and key, which are
     *         exported with it
     */
    @SuppressWarnings("rawtypes")
    default Collection<Map.Entry<Class, String>> getEntityReferences() {
        return Collections.emptySet();
    }
}
