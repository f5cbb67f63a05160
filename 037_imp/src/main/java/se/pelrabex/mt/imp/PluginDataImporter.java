/*
 * Imports plugin data structures of one content kind, given by the PluginContent, as workspace
 * data or repository data depending on content.isWorkspaceData(). Structures are matched to stored
 * ones by the UUID of their root, built from XML into a PluginDataStructureImpl, and only
 * collected by saveEntity. savePluginData then writes each collected structure's data and
 * relations in batches. Structures have no stored ID or last-modified date here, so those methods
 * return fixed values.
 */
package se.pelrabex.mt.imp;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLEventReader;

import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTPluginDataOperations.Data;
import se.pelrabex.extensions.store.MTPluginDataOperations.Relation;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.store.query.MTPluginDataQuery;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.extensions.xml.MutablePluginDataStructure;
import se.pelrabex.extensions.xml.PluginContent;
import se.pelrabex.extensions.xml.PluginDataStructure;

public class PluginDataImporter extends EntityImporter<PluginDataStructure> {
    private final PluginContent content;
    /**
     * Structures handed to saveEntity and waiting for savePluginData; as a HashSet it keeps no
     * order, so structures are written in no set order and equal ones only once.
     */
    private final Set<PluginDataStructure> toSave;

    public PluginDataImporter(MTImporter importer, ImportCallback callback, PluginContent content) {
        super(importer, callback);
        this.content = content;
        this.toSave = new HashSet<>();
    }
    
    @Override
    Class<PluginDataStructure> getEntityType() {
        return content.getStructureType();
    }

    @Override
    String getEntityKey(PluginDataStructure entity) {
        return entity.getRoot().getUUID();
    }

    @Override
    Object getEntityID(PluginDataStructure entity) {
        // Always 0, since a structure has no ID of its own here.
        return 0;
    }

    @Override
    Date getLastModifiedDate(PluginDataStructure entity) {
        // Each call returns the current time; setLastModifiedDate ignores any value it is given.
        return new Date();
    }

    @Override
    void setLastModifiedDate(PluginDataStructure entity, Date date) {
        // no last modified date
    }

    @Override
    boolean isUpdateExistingPossible() {
        // Existing structures are replaced only when the import type is OVERWRITE_ALWAYS.
        return getImporter().getImportType() == MTImporter.ImportType.OVERWRITE_ALWAYS;
    }

    @Override
    MTIterator<PluginDataStructure> fetchBatch(List<String> entityKeys)
        throws Exception {
        MTPluginDataQuery query = createPluginQuery().selectByUUID(entityKeys);
        // The stored plugin data rows are wrapped so that content turns each one into a structure
        // only when next is called.
        return new ContentIterator(query.execute().getIterator(MTPluginData.class),
                                   content);
    }
    
    @Override
    PluginDataStructure createNewEntity(XMLEventReader reader, ElementInfo info)
        throws Exception {
        String providerUUID = info.getAttribute("provider-uuid");
        MTDataProvider provider = getImporter().getContext().getDataProvider(providerUUID);
        // The root starts as a freshly created plugin data object; PluginDataStructureImpl gives
        // it a sentinel UUID, and its real UUID, key and content are copied in when setRoot is
        // called.
        MTPluginData rootPrototype = createPluginData(provider, "arbitrarily chosen non value");
        Map<String, MTLanguage> langMapping = getImporter().getLanguageMapping();
        PluginDataStructureImpl psi = new PluginDataStructureImpl(rootPrototype, content, provider, langMapping);
        getImporter().getXMLReader().readEntity(reader,
                                                MutablePluginDataStructure.class,
                                                psi);
        return psi;
    }

    @Override
    void saveEntity(PluginDataStructure entity, MTBulkOperations ops) {
        // Nothing is written here; the structure waits in toSave until savePluginData.
        toSave.add(entity);
    }

    @Override
    void savePluginData() {
        // One operations object serves every structure. idMap is new for each structure, so
        // relations are matched only against IDs of data from the same structure; data goes in
        // batches of 10 and relations in batches of 100 after all data.
        MTPluginDataOperations ops = getOps();
        for (PluginDataStructure structure : toSave) {
            Set<Data> allData = structure.getData();
            Map<String, Long> idMap = new HashMap<>();
            while (!allData.isEmpty()) {
                List<Data> subset = removeFirstNElements(allData, 10);
                idMap.putAll(ops.createData(subset));
            }

            Set<Relation> allRelations = structure.getRelations();
            while (!allRelations.isEmpty()) {
                List<Relation> subset = removeFirstNElements(allRelations,
                                                             100);
                ops.createRelations(subset, idMap);
            }
        }
        // Cleared so that a later call does not write the same structures again.
        toSave.clear();
    }

    @Override
    boolean canWrite(PluginDataStructure entity) {
        return true;
    }

    /**
     * This helper and the two below choose workspace or repository the same way, so for one
     * content kind queries, new data and writes all go to the same place.
     */
    private MTPluginDataQuery createPluginQuery() {
        return content.isWorkspaceData() ? getImporter().getStore().getCurrentWorkspace().createQuery().workspacePluginData() :
               getImporter().getStore().getCurrentWorkspace().createQuery().pluginData();
    }

    private MTPluginData createPluginData(MTDataProvider provider,
                                          String key) {
        return content.isWorkspaceData() ? getImporter().getStore().getCurrentWorkspace().createPluginData(provider, key) :
               getImporter().getStore().getCurrentRepository().createPluginData(provider, key);
    }

    private MTPluginDataOperations getOps() {
        return content.isWorkspaceData() ? getImporter().getStore().getCurrentWorkspace().getPluginDataBulkOperations() :
               getImporter().getStore().getCurrentRepository().getPluginDataBulkOperations();
    }

    private static class ContentIterator implements MTIterator<PluginDataStructure> {
        private final MTIterator<MTPluginData> delegate;
        private final PluginContent content;

        public ContentIterator(MTIterator<MTPluginData> delegate,
                               PluginContent content) {
            this.delegate = delegate;
            this.content = content;
        }

        @Override
        public boolean hasNext() {
            return delegate.hasNext();
        }

        @Override
        public PluginDataStructure next() {
            return content.createPluginStructure(delegate.next());
        }

        @Override
        public int getSize() {
            return delegate.getSize();
        }

        @Override
        public int getPosition() {
            return delegate.getPosition();
        }

        @Override
        public void dispose() {
            delegate.dispose();
        }

        @Override
        public void remove() {
            delegate.remove();
        }

        @Override
        public Iterator<PluginDataStructure> iterator() {
            // Returns itself, so a for-each loop walks this same iterator and it can be walked
            // only once.
            return this;
        }
    }    
}
