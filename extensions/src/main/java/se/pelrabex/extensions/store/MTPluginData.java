package se.pelrabex.extensions.store;

import java.util.List;

public interface MTPluginData {
    void addRelation(String text, MTPluginData pluginData, boolean value);

    void addRelations(String text, List<MTPluginData> list, boolean value);

    MTPluginData createPluginData(String text);

    List<Long> findRelationIDs(String text);

    List<MTPluginData> findRelations(String text);

    byte[] getBinaryContent();

    long getID();

    String getKey();

    String getProviderUUID();

    String getTextContent();

    String getUUID();

    boolean isPersisted();

    boolean isRoot();

    MTPluginData reload();

    void remove();

    void removeRelation(String text, MTPluginData pluginData);

    void save();

    void setBinaryContent(byte[] bytes);

    void setKey(String text);

    void setRelationOrder(String text, List<MTPluginData> list);

    void setTextContent(String text);

    void setUUID(String text);
}
