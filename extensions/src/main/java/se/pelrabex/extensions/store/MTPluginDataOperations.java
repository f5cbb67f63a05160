package se.pelrabex.extensions.store;

import java.util.List;
import java.util.Map;

public interface MTPluginDataOperations {
    Object/*FIXME*/ copyData(MTPluginData pluginData);

    Object/*FIXME*/ createData(List<MTPluginDataOperations.Data> list);

    void createRelations(List<MTPluginDataOperations.Relation> list, Map<String, Long> map);

    MTIterator<MTPluginData> findPluginData();

    List<MTPluginDataOperations.Relation> findRelations(Map<Long, String> map);

    void removeData();

    public interface Data {
        byte[] getBinaryContent();

        String getKey();

        String getProviderUUID();

        String getTextContent();

        String getUUID();

        boolean isRoot();

        default void setBinaryContent(byte[] bytes) {
            throw new UnsupportedOperationException();
        }

        default void setKey(String string) {
            throw new UnsupportedOperationException();
        }

        default void setProviderUUID(String string) {
            throw new UnsupportedOperationException();
        }

        default void setRoot(boolean bln) {
            throw new UnsupportedOperationException();
        }

        default void setTextContent(String string) {
            throw new UnsupportedOperationException();
        }
    }

    public interface Relation {
        String getChildUUID();

        String getParentUUID();

        int getPosition();

        String getRelationType();

        boolean isStrong();

        default void setChildUUID(String string) {
            throw new UnsupportedOperationException();
        }

        default void setParentUUID(String string) {
            throw new UnsupportedOperationException();
        }

        default void setPosition(Integer i) {
            throw new UnsupportedOperationException();
        }

        default void setRelationType(String string) {
            throw new UnsupportedOperationException();
        }

        default void setStrong(boolean bln) {
            throw new UnsupportedOperationException();
        }
    }
}
