/*
 * Imports models from an XML export into the current workspace, one of the entity kinds handled by
 * EntityImporter. Models are matched to stored ones by UUID in batches, built from their XML
 * element, and queued for bulk save with their extension documents, vertices, edges and histories.
 * Each bulk-saved model is remembered with a flag saying whether it was new, and savePluginData
 * later writes its plugin data and relations in batches, rewriting language UUIDs in text content.
 * When the importer imports copies, new models get fresh UUIDs and the file UUID is mapped to the
 * new one.
 */
package se.pelrabex.mt.imp;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.stream.XMLEventReader;

import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTCompleteEdge;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTCompleteVertex;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTPluginDataOperations.Data;
import se.pelrabex.extensions.store.MTPluginDataOperations.Relation;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.xml.ElementInfo;

public class ModelImporter extends EntityImporter<MTCompleteModel> {
    // The saved models, mapped to whether they were new; their plugin data
    // is written later in savePluginData
    private Map<MTCompleteModel, Boolean> savedEntities = new HashMap<>();

    
    public ModelImporter(MTImporter importer, ImportCallback callback) {
        super(importer, callback);
    }

    
    @Override
    void addImportedEntity(MTCompleteModel entity, ElementInfo elementInfo,
                           boolean isNew) {
        // In copy mode the entity carries a fresh UUID, so the file's UUID is registered against
        // the new ID as new, and the UUID mapping records which entity UUID took the place of the
        // file UUID.
        if (isImportCopies()) {
            String fileUUID = elementInfo.getUUID();
            String entityUUID = entity.getUUID();
            getImporter().addImportedEntity(fileUUID,
                                            getEntityID(entity),
                                            true);
            getImporter().setUUIDMapping(fileUUID, entityUUID);
        }
        else
            super.addImportedEntity(entity, elementInfo, isNew);

        // Store the UUID and ID mappings for all vertices and edges
        for (MTCompleteVertex vertex : entity.getVertices())
            getImporter().addImportedEntity(vertex.getUUID(),
                                            vertex.getID(),
                                            isNew);

        // Edges, like vertices, are registered under their own UUIDs with the model's isNew flag,
        // including in copy mode, where the model itself is always registered as new.
        for (MTCompleteEdge edge : entity.getEdges())
            getImporter().addImportedEntity(edge.getUUID(),
                                            edge.getID(),
                                            isNew);
    }
    
    @Override
    public boolean isImportCopies() {
        return getImporter().isImportCopies();
    }

    @Override
    public Class<MTCompleteModel> getEntityType() {
        return MTCompleteModel.class;
    }

    @Override
    public String getEntityKey(MTCompleteModel entity) {
        return entity.getUUID();
    }

    @Override
    public Object getEntityID(MTCompleteModel entity) {
        return entity.getID();
    }

    @Override
    public Date getLastModifiedDate(MTCompleteModel entity) {
        return entity.getLastModified();
    }

    @Override
    public void setLastModifiedDate(MTCompleteModel entity, Date date) {
        entity.setLastModified(date);
    }

    @Override
    public boolean canWrite(MTCompleteModel entity) {
        return entity.canUserWrite();
    }

    @Override
    public MTIterator<MTCompleteModel> fetchBatch(List<String> uuids)
        throws Exception {
        // Selects models of the current workspace by UUID and returns them through the
        // complete-model iterator, the type every other method of this importer works with.
        MTQueryResult result = getImporter().getStore().getCurrentWorkspace().createQuery().models().selectByUUID(uuids).execute();

        return result.getCompleteIterator(MTCompleteModel.class);
    }

    @Override
    public MTCompleteModel createNewEntity(XMLEventReader reader, ElementInfo info)
        throws Exception {
        // The model type comes from the element's type attribute through the importer's type
        // resolver; in copy mode a random UUID replaces the file's UUID, so the copy gets an
        // identity of its own.
        ModelType modelType = getImporter().getTypeResolver().getModelType(info.getAttribute("type"));
        String uuid = isImportCopies() ? UUID.randomUUID().toString() : info.getUUID();
        MTCompleteModel entity = getImporter().getStore().getCurrentWorkspace().createModel(modelType,
                                                                                            uuid);
        getImporter().getXMLReader().readEntity(reader,
                                                MTCompleteModel.class,
                                                entity);

        // Set after readEntity, so the date from the element info is what the new entity keeps,
        // whatever the reader wrote.
        entity.setLastModified(info.getLastModified());

        return entity;
    }

    @Override
    public void saveEntity(MTCompleteModel entity, MTBulkOperations ops) {
        // The flag is taken before saveModel runs: an ID of 0 marks a model not yet stored, and
        // savePluginData uses it to decide whether old plugin data must be removed first.
        savedEntities.put(entity, entity.getID() == 0L);
        
        ops.saveModel(entity);
        
        for (String provider : entity.getExtensionDocumentProviders())
            for (MTExtensionDocument doc : entity.getExtensionDocuments(provider))
                ops.saveExtensionDocument(doc);

        for (MTCompleteVertex vertex : entity.getVertices())
            ops.saveVertex(vertex);
        
        for (MTCompleteEdge edge : entity.getEdges())
            ops.saveEdge(edge);
    }

    @Override
    public void savePluginData() {
        for (Entry<MTCompleteModel, Boolean> entry : savedEntities.entrySet()) {
            MTCompleteModel entity = entry.getKey();
            boolean newEntity = entry.getValue();
            MTPluginDataOperations op = entity.getPluginDataBulkOperations();
            // A model that already existed may hold plugin data from before; it is removed so the
            // imported data replaces it rather than adding to it.
            if (!newEntity && entity.hasPluginData())
                op.removeData();

            List<Data> allData = entity.getNewPluginData();

            Map<String, MTLanguage> languageMapping = getImporter().getLanguageMapping();
            Map<String, Long> idMap = new HashMap<>();
            // Data is written ten items at a time, so 25 items go out as batches of 10, 10 and 5.
            // The loop ends only if removeFirstNElements takes the returned elements out of
            // allData. idMap gathers the results of every batch, so relations can refer to data
            // from any of them.
            while (!allData.isEmpty()) {
                final List<Data> subset = removeFirstNElements(allData, 10);

                // remap language references in the text content of the data
                final List<Data> data = subset
                    .stream()
                    .map(datum -> getDataProvider(datum.getProviderUUID()).map(provider -> {
                    // Each language mapping whose source UUID differs from its target is applied
                    // in turn, so with mappings A to B and C to D the text is rewritten for A and
                    // then for C. A datum whose provider is not found, or whose text is null,
                    // passes through unchanged.
                    Data updated = datum;
                    
                    if (updated.getTextContent() != null) {
                        for (Entry<String, MTLanguage> mapping : languageMapping.entrySet()) {
                            if (!mapping.getKey().equals(mapping.getValue().getUUID())) {
                                // We may need to update the text data
                                String newTextContent = provider.replaceTextData(updated, mapping.getKey(), mapping.getValue().getUUID());
                                // A new Data object is made only when the provider actually
                                // changed the text.
                                if (!updated.getTextContent().equals(newTextContent))
                                    updated = updateTextContent(updated, newTextContent);
                            }
                        }
                    }

                    return updated;
                }).orElse(datum))
                    .collect(Collectors.toList());

                idMap.putAll(op.createData(data));
            }

            List<Relation> allRelations = entity.getNewPluginRelations();
            while (!allRelations.isEmpty()) {
                // Relations go out in batches of 100 only after all of the model's data is
                // created, since createRelations receives idMap and can find data IDs only once
                // every data batch has been added to it.
                List<Relation> relations = removeFirstNElements(allRelations, 100);
                op.createRelations(relations, idMap);
            }
        }
        // Cleared so that a later call does not write the same models' plugin data again.
        savedEntities.clear();
    }

    @Override
    public boolean isRevisionLocked(MTCompleteModel entity) {
        return entity.isRevisionLocked();
    }

    @Override
    public MTCompleteModel createNewRevision(MTCompleteModel currentRevision) {
        if (!currentRevision.isRevisionLocked())
            throw new IllegalStateException("The current revision is not locked");
        
        // Stays null, and null is returned, when the revision operation has no locks, when it
        // fails with MTRemoteChangeException (logged as a warning), or when none of its models has
        // the current revision's UUID.
        MTCompleteModel newRevision = null;
        MTRevisionOperation op = currentRevision.createRevision();
        if (op.hasLocks()) {
            try {
                op.performOperation("Created by import.");
                for (MTModel model : op.getModels())
                    if (model.getUUID()
                        .equals(currentRevision.getUUID())) {
                        newRevision = model.load();
                        break;
                    }
            }
            catch (MTRemoteChangeException ex) {
                Logger.getLogger(getClass().getName())
                    .log(Level.WARNING, null, ex);
            }
        }

        return newRevision;
    }

    @Override
    void saveHistoryForEntity(MTCompleteModel entity,
                              MTBulkOperations bulkOperations) {
        // save the model's history
        bulkOperations.saveHistory(entity.getHistory());

        // save the vertex history
        for (MTCompleteVertex vertex : entity.getVertices())
            bulkOperations.saveHistory(vertex.getHistory());

        // save the edge history
        for (MTCompleteEdge edge : entity.getEdges())
            bulkOperations.saveHistory(edge.getHistory());
    }
}
