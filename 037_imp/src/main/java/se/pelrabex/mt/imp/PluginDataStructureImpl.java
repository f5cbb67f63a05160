/*
 * Holds one plugin data structure while it is read from XML: a set of data items, a set of
 * relations and a root plugin data object. The root starts with a sentinel UUID that marks it as
 * unset; setRoot fills it once from the data item with the given UUID, after which getTitle asks
 * content for a display name. setData rewrites each item's binary and text content through the
 * provider for every language mapping before storing it.
 */
package se.pelrabex.mt.imp;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations.Data;
import se.pelrabex.extensions.store.MTPluginDataOperations.Relation;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.xml.MutablePluginDataStructure;
import se.pelrabex.extensions.xml.PluginContent;

public class PluginDataStructureImpl implements MutablePluginDataStructure {
    /**
     * getData and getRelations return these sets themselves, so a caller that takes elements out
     * of them changes the structure.
     */
    private final Set<Relation> relations;
    private final Set<Data> data;
    private final PluginContent content;
    private final MTPluginData root;
    private final MTDataProvider provider;
    private final Map<String, MTLanguage> langMappings;
    /**
     * While the root has this sentinel UUID it counts as unset: setRoot is allowed and getTitle
     * returns an empty string.
     */
    private static final String prototypeUUID = "1234abcd0000 guaranteed to be random by fair dice rolls";

    public PluginDataStructureImpl(MTPluginData rootPrototype,
                                   PluginContent content,
                                   MTDataProvider provider,
                                   Map<String, MTLanguage> langMapping) {
        this.relations = new HashSet<>();
        this.data = new HashSet<>();
        this.content = content;
        this.root = rootPrototype;
        // The given prototype is changed in place, so the caller's object becomes this structure's
        // root.
        this.root.setUUID(prototypeUUID);
        this.provider = provider;
        this.langMappings = langMapping;
    }

    @Override
    public Set<Data> getData() {
        return data;
    }

    @Override
    public Set<Relation> getRelations() {
        return relations;
    }

    @Override
    public MTPluginData getRoot() {
        return root;
    }

    @Override
    public PluginContent getContent() {
        return content;
    }

    /**
     * Can succeed only once, as the root then no longer has the sentinel UUID and a second call
     * throws. The root is looked up among the current data, so setData must come first; with no
     * match IllegalArgumentException is thrown and the root is left as it was.
     */
    public void setRoot(String rootUUID) {
        if (!root.getUUID().equals(prototypeUUID))
            throw new IllegalStateException("Can't reset the root.");

        boolean found = false;
        // The loop does not stop at the first match; if several items share the UUID, the root
        // ends with the content of the last one in the set's iteration order.
        for (Data datum : data) {
            if (datum.getUUID().equals(rootUUID)) {
                found = true;
                updateRoot(datum);
            }
        }

        if (!found)
            throw new IllegalArgumentException("The supplied root uuid is not part of this structure.");
    }

    public void setData(Collection<Data> data) {
        // Replaces the current data rather than adding to it.
        this.data.clear();
        for (Data datum : data) {
            byte[] byteData = datum.getBinaryContent();
            String textData = datum.getTextContent();
            // Mappings are chained: each pass builds a Data from the current bytes and text, so
            // with mappings A to B then C to D the second replacement already sees A rewritten.
            // Mappings whose source equals the target UUID are skipped, and with no mappings the
            // content is stored unchanged.
            for (Entry<String, MTLanguage> langMapping : langMappings.entrySet()) {
                final String from = langMapping.getKey();
                final String to = langMapping.getValue().getUUID();
                if (!from.equals(to)) {
                    final Data current = new ImportPluginDataOperationsData(datum.getProviderUUID(),
                                                                            datum.getUUID(),
                                                                            datum.getKey(),
                                                                            byteData,
                                                                            textData,
                                                                            datum.isRoot());
                    byteData = provider.replaceBinaryData(current, from, to);
                    textData = provider.replaceTextData(current, from, to);
                }
            }
                
            // Provider UUID, UUID, key and root flag are kept; only the contents may differ from
            // the input item.
            this.data.add(new ImportPluginDataOperationsData(datum.getProviderUUID(),
                                                             datum.getUUID(),
                                                             datum.getKey(),
                                                             byteData,
                                                             textData,
                                                             datum.isRoot()));
        }
    }

    public void setRelations(Collection<Relation> relations) {
        this.relations.clear();
        this.relations.addAll(relations);
    }

    public String getTitle() {
        if (root.getUUID().equals(prototypeUUID))
            return "";
        return content.getDataDisplayName(root);
    }

    /**
     * Once the chosen item's UUID is written, the root no longer counts as unset.
     */
    private void updateRoot(Data datum) {
        root.setBinaryContent(datum.getBinaryContent());
        root.setKey(datum.getKey());
        root.setTextContent(datum.getTextContent());
        root.setUUID(datum.getUUID());
    }

    private static class ImportPluginDataOperationsData implements Data {
        private final String providerUUID;
        private final String uuid;
        private final String key;
        private final byte[] binary;
        private final String text;
        private final boolean root;
        
        public ImportPluginDataOperationsData(String providerUUID,
                                              String uuid, String key,
                                              byte[] binary, String text,
                                              boolean isRoot) {
            this.providerUUID = providerUUID;
            this.uuid = uuid;
            this.key = key;
            this.binary = binary;
            this.text = text;
            this.root = isRoot;
        }

        @Override
        public String getUUID() {
            return uuid;
        }

        @Override
        public String getProviderUUID() {
            return providerUUID;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public byte[] getBinaryContent() {
            return binary;
        }

        @Override
        public String getTextContent() {
            return text;
        }

        @Override
        public boolean isRoot() {
            return root;
        }        
    }
}
