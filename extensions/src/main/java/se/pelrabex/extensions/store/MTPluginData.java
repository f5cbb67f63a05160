/*
 * Declares one plug-in data item: a key, a provider UUID, text and binary content, and named
 * relations to other items, each strong or not, with an order set per relation type. save may
 * throw MTRemoteChangeException, while isPersisted and reload relate the item to its stored copy,
 * and createPluginData makes a further item under a key.
 */
package se.pelrabex.extensions.store;

import java.util.List;

/**
 * A piece of plug-in data stored with an object.
 */
public interface MTPluginData {

    void addRelation(String relationType, MTPluginData related, boolean strong);

    void addRelations(String relationType, List<MTPluginData> related, boolean strong);

    MTPluginData createPluginData(String key);

    List<Long> findRelationIDs(String relationType);

    List<MTPluginData> findRelations(String relationType);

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

    void removeRelation(String relationType, MTPluginData related);

    void save() throws MTRemoteChangeException;

    void setBinaryContent(byte[] data);

    void setKey(String key);

    void setRelationOrder(String relationType, List<MTPluginData> order);

    void setTextContent(String textContent);

    void setUUID(String uuid);
}
