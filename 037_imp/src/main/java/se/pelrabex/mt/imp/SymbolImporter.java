/*
 * Imports symbol entities for the shared EntityImporter flow: it looks up existing symbols by
 * UUID, creates new ones from XML, queues saves, and later writes their plugin data. When copies
 * are imported, each new symbol gets a random UUID, and the file UUID is mapped to it. saveEntity
 * records each queued symbol together with whether it was new, and savePluginData uses that record
 * afterwards. It deletes old plugin data where needed, creates the new data in batches with
 * language UUIDs remapped, and creates relations against the ids that come back. The record is
 * cleared at the end, so each savePluginData call covers only the saves made since the previous
 * one.
 */
package se.pelrabex.mt.imp;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.stream.XMLEventReader;

import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTCompleteSymbol;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTRemoteChangeException;
import se.pelrabex.extensions.store.MTRevisionOperation;
import se.pelrabex.extensions.store.MTSymbol;
import se.pelrabex.extensions.store.query.MTQueryResult;
import se.pelrabex.extensions.type.SymbolVariant;
import se.pelrabex.extensions.xml.ElementInfo;

/**
 * An entity importer for symbols.
 */
public class SymbolImporter extends EntityImporter<MTCompleteSymbol> {

    /**
     * Maps each symbol queued by saveEntity to true when it had ID 0 at that point, meaning it was
     * not yet stored.
     */
    private Map<MTCompleteSymbol, Boolean> savedEntities = new HashMap<>();

    public SymbolImporter(MTImporter importer, ImportCallback listener) {
        super(importer, listener);
    }

    @Override
    void addImportedEntity(MTCompleteSymbol entity, ElementInfo elementInfo, boolean isNew) {
        // In copy mode the symbol was created under a fresh UUID, so it is registered under the
        // file UUID with true as the third argument whatever isNew is, and the mapping to the real
        // UUID is kept so that later references can be resolved.
        if (isImportCopies()) {
            String fileUUID = elementInfo.getUUID();
            String entityUUID = entity.getUUID();
            getImporter().addImportedEntity(fileUUID, getEntityID(entity), true);
            getImporter().setUUIDMapping(fileUUID, entityUUID);
        } else {
            super.addImportedEntity(entity, elementInfo, isNew);
        }
    }

    @Override
    public boolean isImportCopies() {
        return getImporter().isImportCopies();
    }

    @Override
    public Class<MTCompleteSymbol> getEntityType() {
        return MTCompleteSymbol.class;
    }

    @Override
    public String getEntityKey(MTCompleteSymbol entity) {
        return entity.getUUID();
    }

    @Override
    public Object getEntityID(MTCompleteSymbol entity) {
        return entity.getID();
    }

    @Override
    public Date getLastModifiedDate(MTCompleteSymbol entity) {
        return entity.getLastModified();
    }

    @Override
    public void setLastModifiedDate(MTCompleteSymbol entity, Date date) {
        entity.setLastModified(date);
    }

    @Override
    public boolean canWrite(MTCompleteSymbol entity) {
        return entity.canUserWrite();
    }

    @Override
    public MTIterator<MTCompleteSymbol> fetchBatch(List<String> uuids) throws Exception {
        MTQueryResult result = getImporter().getStore().getCurrentWorkspace()
                .createQuery().symbols().selectByUUID(uuids).execute();
        return result.getCompleteIterator(MTCompleteSymbol.class);
    }

    @Override
    public MTCompleteSymbol createNewEntity(XMLEventReader reader,
            ElementInfo info) throws Exception {
        SymbolVariant variant = getImporter().getTypeResolver().
                getSymbolVariant(info.getAttribute("type"),
                        info.getAttribute("variant"));
        // A random UUID in copy mode makes the import create a separate symbol instead of matching
        // the one in the file.
        String uuid = isImportCopies() ? UUID.randomUUID().toString() : info.getUUID();
        MTCompleteSymbol entity = getImporter().getStore().
                getCurrentWorkspace().createSymbol(variant, uuid);
        getImporter().getXMLReader().readEntity(reader, MTCompleteSymbol.class, entity);
        // This is set after the body is read, so the element info's last-modified value is the one
        // the new symbol keeps.
        entity.setLastModified(info.getLastModified());
        return entity;
    }

    @Override
    public void saveEntity(MTCompleteSymbol entity, MTBulkOperations ops) {
        // The new flag is taken before the save is queued, while the ID still shows whether the
        // symbol was stored.
        savedEntities.put(entity, entity.getID() == 0);
        ops.saveSymbol(entity);
        // save extension documents
        for (String provider : entity.getExtensionDocumentProviders()) {
            for (MTExtensionDocument doc : entity.getExtensionDocuments(provider)) {
                ops.saveExtensionDocument(doc);
            }
        }
    }

    @Override
    public void savePluginData() {
        for (Map.Entry<MTCompleteSymbol, Boolean> entry : savedEntities.entrySet()) {
            MTCompleteSymbol entity = entry.getKey();
            boolean newEntity = entry.getValue();
            MTPluginDataOperations op = entity.getPluginDataBulkOperations();
            // Only symbols that already existed can hold old plugin data, so new ones skip the
            // removal.
            if (!newEntity && entity.hasPluginData()) {
                // remove existing data
                op.removeData();
            }
            // save the new data
            List<MTPluginDataOperations.Data> allData = entity.getNewPluginData();
            Map<String, MTLanguage> languageMapping = getImporter().getLanguageMapping();
            Map<String, Long> idMap = new HashMap<>();
            // Data is sent in groups from removeFirstNElements with a limit of 10, until the list
            // is empty. Datums whose provider is not found are sent unchanged.
            while (!allData.isEmpty()) {
                List<MTPluginDataOperations.Data> subset = removeFirstNElements(allData, 10).
                        stream().map(datum -> {
                    return getDataProvider(datum.getProviderUUID()).map(provider -> {
                        MTPluginDataOperations.Data updated = datum;
                        if (updated.getTextContent() != null) {
                            for (Map.Entry<String, MTLanguage> mapping : languageMapping.entrySet()) {
                                // A mapping whose source and target UUIDs are equal needs no
                                // rewrite. The datum is replaced only when the provider actually
                                // changed its text.
                                if (!mapping.getKey().equals(mapping.getValue().getUUID())) {
                                    String newTextContent = provider.replaceTextData(updated,
                                            mapping.getKey(), mapping.getValue().getUUID());
                                    if (!updated.getTextContent().equals(newTextContent)) {
                                        updated = updateTextContent(updated, newTextContent);
                                    }
                                }
                            }
                        }
                        return updated;
                    }).orElse(datum);
                }).collect(Collectors.toList());
                // idMap gathers the ids returned for every created datum, and the relations below
                // need them, so all data must be created before any relation.
                idMap.putAll(op.createData(subset));
            }
            while (!allData.isEmpty()) {
                List<MTPluginDataOperations.Data> subset = removeFirstNElements(allData, 10);
                idMap.putAll(op.createData(subset));
            }
            // save the new relations
            List<MTPluginDataOperations.Relation> allRelations = entity.getNewPluginRelations();
            // Relations are sent in groups with a limit of 100 and resolved against idMap.
            while (!allRelations.isEmpty()) {
                List<MTPluginDataOperations.Relation> subset = removeFirstNElements(allRelations, 100);
                op.createRelations(subset, idMap);
            }
        }
        savedEntities.clear();
    }

    @Override
    public boolean isRevisionLocked(MTCompleteSymbol entity) {
        return entity.isRevisionLocked();
    }

    @Override
    public MTCompleteSymbol createNewRevision(MTCompleteSymbol currentRevision) {
        // A new revision is only made from a locked revision; anything else throws
        // IllegalStateException.
        if (!currentRevision.isRevisionLocked()) {
            throw new IllegalStateException("The current revision is not locked");
        }
        MTCompleteSymbol newRevision = null;
        MTRevisionOperation op = currentRevision.createRevision();
        // The result stays null when the operation holds no locks, when the remote change fails
        // (logged at WARNING), or when no symbol in the operation has the current UUID, so callers
        // must handle null.
        if (op.hasLocks()) {
            try {
                op.performOperation("Created by import.");
                for (MTSymbol symbol : op.getSymbols()) {
                    if (symbol.getUUID().equals(currentRevision.getUUID())) {
                        newRevision = symbol.load();
                        break;
                    }
                }
            } catch (MTRemoteChangeException ex) {
                Logger.getLogger(getClass().getName()).
                        log(Level.WARNING, null, ex);
            }
        }
        return newRevision;
    }
}
