/*
 * Declares bulk access to plug-in data. It reads all items through an iterator, copies items into
 * plain Data records, creates those records, then creates Relation records between them, and
 * removes data. Data and relations are matched by UUID: createData returns each new database ID by
 * UUID, and createRelations takes a map of that same shape, so the data has to exist before the
 * relations that point at it. fireRefresh then tells providers to reload.
 */
package se.pelrabex.extensions.store;

import java.util.List;
import java.util.Map;

/**
 * Reads and writes the plug-in data of an object in bulk.
 */
public interface MTPluginDataOperations {

    /**
     * Tells the providers that plug-in data changed in bulk, so they reload it.
     */
    void fireRefresh();

    MTPluginDataOperations.Data copyData(MTPluginData data);

    /**
     * Creates the data items.
     *
     * @return the database ID of each created item by its UUID
     */
    Map<String, Long> createData(List<MTPluginDataOperations.Data> data);

    /**
     * The map has the same UUID-to-ID shape that createData returns, and a Relation names its
     * parent and child only by UUID.
     */
    void createRelations(List<MTPluginDataOperations.Relation> pluginDataOperations, Map<String, Long> map);

    MTIterator<MTPluginData> findPluginData();

    /**
     * Takes the reverse mapping, from database ID to UUID, so the relations found can be expressed
     * with the UUIDs that Relation exposes.
     */
    List<MTPluginDataOperations.Relation> findRelations(Map<Long, String> map);

    void removeData();

    public interface Data {
        byte[] getBinaryContent();

        String getKey();

        String getProviderUUID();

        String getTextContent();

        String getUUID();

        boolean isRoot();

        /**
         * Every Data setter defaults to throwing UnsupportedOperationException, so a Data record
         * is read-only unless its implementation overrides them.
         */
        default void setBinaryContent(byte[] bytes) {
            throw new UnsupportedOperationException();
        }

        default void setKey(String key) {
            throw new UnsupportedOperationException();
        }

        default void setProviderUUID(String providerUUID) {
            throw new UnsupportedOperationException();
        }

        default void setRoot(boolean root) {
            throw new UnsupportedOperationException();
        }

        default void setTextContent(String textContent) {
            throw new UnsupportedOperationException();
        }
    }

    public interface Relation {
        String getChildUUID();

        String getParentUUID();

        int getPosition();

        String getRelationType();

        boolean isStrong();

        default void setChildUUID(String childUUID) {
            throw new UnsupportedOperationException();
        }

        default void setParentUUID(String parentUUID) {
            throw new UnsupportedOperationException();
        }

        /**
         * Takes a boxed Integer although getPosition returns a primitive int.
         */
        default void setPosition(Integer position) {
            throw new UnsupportedOperationException();
        }

        default void setRelationType(String relationType) {
            throw new UnsupportedOperationException();
        }

        default void setStrong(boolean strong) {
            throw new UnsupportedOperationException();
        }
    }
}
