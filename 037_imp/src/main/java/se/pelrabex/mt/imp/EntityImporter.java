/*
 * Imports entities of one type from an archive of XML entries into the current workspace, creating
 * new ones and updating existing ones. importEntities takes entry names in batches, loads the
 * matching stored entities by key, then reads each entry's element header to choose between
 * importNewEntity and importExistingEntity. Those two only queue ImportedEntity records in
 * newEntities or updatedEntities. persistNewEntities and persistUpdatedEntities write the queues
 * through the shared bulkOps, drop entities the store reports as locked or out of date, register
 * the rest with the importer and report them to the callback.
 */
package se.pelrabex.mt.imp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

import se.pelrabex.extensions.merge.MTMerger.CompareResult;
import se.pelrabex.extensions.merge.MTMerger.MergeResult;
import se.pelrabex.extensions.merge.MergeDifferences;
import se.pelrabex.extensions.store.MTBulkOperations;
import se.pelrabex.extensions.store.MTHistory;
import se.pelrabex.extensions.store.MTHistoryEnabled;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTPluginDataOperations.Data;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.xml.ElementInfo;
import se.pelrabex.mt.imp.ImportCallback.SkipReason;
import se.pelrabex.mt.imp.ImportCallback.WarningType;
import se.pelrabex.mt.imp.MTImporter.ConflictStrategy;
import se.pelrabex.mt.imp.MTImporter.ImportType;

/**
 * The queues, bulkOps and gcLimit are instance state shared by importEntities and both persist
 * methods, so the persist methods rely on importEntities having set bulkOps first.
 */
public abstract class EntityImporter<T> {

    /**
     * Number of entry names taken per batch, and also the queue length at which pending new or
     * updated entities are flushed.
     */
    private static final int DEFAULT_BATCH_SIZE = 100;

    /**
     * Step in MiB by which gcLimit grows, and also its starting value.
     */
    private static final int DEFAULT_GC_LIMIT_STEP = 500;

    private final MTImporter importer;

    private final ImportCallback callback;

    /**
     * Taken from the current workspace at the start of importEntities; every bulk save, history
     * save, execute and lock check in this class goes through it.
     */
    private MTBulkOperations bulkOps;

    /**
     * Pending new entities, flushed by persistNewEntities when they reach the batch size and again
     * after the last batch.
     */
    private final List<ImportedEntity> newEntities = new ArrayList<>();

    /**
     * Pending updates carrying their merge differences, flushed the same way as newEntities.
     */
    private final List<ImportedEntity> updatedEntities = new ArrayList<>();

    /**
     * Used-memory threshold in MiB above which manageMemory requests a garbage collection.
     */
    private int gcLimit = DEFAULT_GC_LIMIT_STEP;

    public EntityImporter(MTImporter importer, ImportCallback callback) {
        this.importer = importer;
        this.callback = callback;
    }

    /**
     * Returns false as soon as the callback reports an abort, and true once every entry has been
     * handled and both queues flushed. removedInSnapshot maps entity keys to removal paths and is
     * passed through to importNewEntity. Any exception from importing one entry is wrapped in a
     * RuntimeException and ends the run.
     */
    public final boolean importEntities(WorkspaceIds workspaceIds, Map<String, String> removedInSnapshot) throws Exception {
        bulkOps = importer.getStore().getCurrentWorkspace().getBulkOperations();
        // The set is consumed by removeFirstNElements, so the loop below ends when it is empty.
        Set<String> entries = filterXmlEntries(getImporter().getArchive().getXMLEntries(getEntityType()));

        if (isNotifyCallback() && !entries.isEmpty()) {
            getCallback().nextEntityType(getEntityType(), entries.size());
        }
        while (!entries.isEmpty()) {
            // With 250 entries and the default batch size this yields batches of 100, 100 and 50.
            List<String> batchEntries = removeFirstNElements(entries, getBatchSize());
            Set<String> batchKeys = new HashSet<>();
            for (String entryName : batchEntries) {
                batchKeys.add(getEntityKeyFromEntry(entryName));
            }
            Map<String, T> batch = new HashMap<>();
            // When importing copies no stored entities are fetched, so batch stays empty and every
            // entry is imported as new.
            if (!isImportCopies()) {
                for (T entity : fetchBatch(new ArrayList<>(batchKeys))) {
                    String key = getEntityKey(entity);
                    batch.put(key, entity);
                    // Fetched entities are registered in the resolver while the batch is
                    // processed.
                    getImporter().getEntityResolver().putEntity(getEntityType(), key, entity);
                }
            }
            for (int i = 0; i < batchEntries.size(); i++) {
                String entryName = batchEntries.get(i);
                ElementInfo elementInfo = getElementInfo(entryName);
                // Batch keys come from entry names but this lookup uses the key read from the
                // element, so an existing entity is only found when both agree.
                T existingEntity = batch.get(getEntityKey(elementInfo));
                // An entry marked ignore-changes that matches a stored entity is never read in
                // full and is reported as unchanged.
                boolean ignore = "true".equals(elementInfo.getAttribute("ignore-changes"));
                try {
                    if (existingEntity == null) {
                        importNewEntity(entryName, elementInfo, removedInSnapshot);
                    } else {
                        if (isUpdateExistingPossible()) {
                            if (!ignore) {
                                importExistingEntity(existingEntity, entryName, elementInfo);
                            } else if (isNotifyCallback()) {
                                getCallback().skippedEntity(existingEntity, SkipReason.NO_CHANGES);
                            }
                        } else if (isNotifyCallback()) {
                            getCallback().skippedEntity(existingEntity, SkipReason.NEWER_IN_REPOSITORY);
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

                // The queues are checked after every entry, so neither grows past the batch size.
                if (newEntities.size() >= getBatchSize()) {
                    persistNewEntities(workspaceIds);
                }
                // On abort the pending updates are written before returning; pending new entities
                // are only written at the size threshold or after the loop.
                if (updatedEntities.size() >= getBatchSize() || getCallback().isAborted()) {
                    persistUpdatedEntities(workspaceIds);
                }
                if (getCallback().isAborted()) {
                    return false;
                }
            }
            // When isResolveable is false, this batch's fetched entities are taken out of the
            // resolver again.
            if (!isResolveable()) {
                for (String key : batchKeys) {
                    getImporter().getEntityResolver().removeEntity(getEntityType(), key);
                }
            }
            // Runs once per batch, after the batch has been processed.
            manageMemory();
        }
        if (!newEntities.isEmpty()) {
            persistNewEntities(workspaceIds);
        }
        if (!updatedEntities.isEmpty()) {
            persistUpdatedEntities(workspaceIds);
        }
        return true;
    }

    /**
     * Hook for a second import pass; the default does nothing and reports success.
     */
    boolean secondPass() throws Exception {
        return true;
    }

    abstract Class<T> getEntityType();

    /**
     * This key is used for the resolver, for the lock and out-of-date checks after a bulk execute,
     * and for removedInSnapshot lookups.
     */
    abstract String getEntityKey(T entity);

    abstract Object getEntityID(T entity);

    abstract Date getLastModifiedDate(T entity);

    abstract void setLastModifiedDate(T entity, Date lastModified);

    /**
     * Returns the stored entities for the given keys; only called when isImportCopies is false.
     */
    abstract MTIterator<T> fetchBatch(List<String> batchKeys) throws Exception;

    /**
     * For new entries a null result queues nothing; for existing entries null makes
     * importExistingEntity throw.
     */
    abstract T createNewEntity(XMLEventReader reader, ElementInfo elementInfo) throws Exception;

    abstract void saveEntity(T newEntity, MTBulkOperations bulkOps);

    /**
     * Called after every flush of new entities, on both the bulk and the single-save path.
     */
    void savePluginData() {

    }

    /**
     * When false, fetched entities are removed from the resolver after each batch and new entities
     * are never put into it.
     */
    boolean isResolveable() {
        return true;
    }

    abstract boolean canWrite(T existingEntity);

    /**
     * Defaults to false, so the revision handling in importExistingEntity is skipped unless
     * overridden.
     */
    boolean isRevisionLocked(T existingEntity) {
        return false;
    }

    /**
     * Returning null makes importExistingEntity keep the existing entity and report it as locked
     * or removed.
     */
    T createNewRevision(T existingEntity) {
        return null;
    }

    int getBatchSize() {
        return DEFAULT_BATCH_SIZE;
    }

    boolean isUpdateExistingPossible() {
        return true;
    }

    /**
     * When false, no skip, create, update, merge or warning notices reach the callback; the abort
     * checks and the revision and merge prompts still use it.
     */
    boolean isNotifyCallback() {
        return true;
    }

    Set<String> filterXmlEntries(Set<String> allEntries) {
        return allEntries;
    }

    /**
     * Takes the text between the last slash and the last dot, e.g. "dir/abc.xml" gives index1 4
     * and index2 7, so "abc". A name without a slash starts at 0; a name without a dot gives
     * index2 -1 and substring throws StringIndexOutOfBoundsException.
     */
    String getEntityKeyFromEntry(String entryName) {
        int index1 = entryName.lastIndexOf("/") + 1;
        int index2 = entryName.lastIndexOf(".");
        return entryName.substring(index1, index2);
    }

    String getEntityKey(ElementInfo elementInfo) {
        return elementInfo.getUUID();
    }

    boolean isImportCopies() {
        return false;
    }

    /**
     * When false, new entities go through saveSingleEntity and updates through updateSingleEntity
     * with no merging, and persistNewEntities skips addImportedEntity and the lock checks.
     */
    boolean isBulkSaveable() {
        return true;
    }

    void saveSingleEntity(T newEntity) {

    }

    void updateSingleEntity(T existingEntity, T newEntity) {

    }

    /**
     * Queues the entity's history on bulkOps, so it is written by the next execute together with
     * the entity.
     */
    void saveHistoryForEntity(T entity, MTBulkOperations ops) {
        if (entity instanceof MTHistoryEnabled) {
            bulkOps.saveHistory(((MTHistoryEnabled) entity).getHistory());
        }
    }

    /**
     * Records key and id with the importer; isNew tells whether the entity was created or updated.
     */
    void addImportedEntity(T entity, ElementInfo elementInfo, boolean isNew) {
        getImporter().addImportedEntity(getEntityKey(entity), getEntityID(entity), isNew);
    }

    /**
     * The reader is closed in all cases. Unless the type is OVERWRITE_ALWAYS, an entity listed in
     * removedInSnapshot is compared against a history built from its removal path. If the merger
     * keeps the removal, the entity is queued with removed set, so it is reported but never saved.
     */
    private void importNewEntity(String entryName, ElementInfo elementInfo, Map<String, String> removedInSnapshot) throws Exception {
        XMLEventReader reader = getImporter().getArchive().getReader(entryName);
        try {
            T entity = createNewEntity(reader, elementInfo);
            if (entity instanceof MTHistoryEnabled && importer.getImportType() != ImportType.OVERWRITE_ALWAYS) {
                String removePath = removedInSnapshot.get(getEntityKey(entity));
                if (removePath != null) {
                    MTHistory removalHistory = new RemovalHistory(removePath);
                    MTHistory entityHistory = ((MTHistoryEnabled) entity).getHistory();
                    CompareResult result = getImporter().getMerger().compareHistories(removalHistory, entityHistory);
                    if (result == CompareResult.KEEP_EXISTING) {
                        // Returning here also skips setting the last-modified date on the removed
                        // entity.
                        newEntities.add(new ImportedEntity(entity, elementInfo, null, false, true));
                        return;
                    }
                }
            }
            if (entity != null) {
                setLastModifiedDate(entity, elementInfo.getLastModified());
                // Entities are stamped with the element's last-modified time before being queued.
                newEntities.add(new ImportedEntity(entity, elementInfo));
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Bulk path: queue saves and histories for non-removed entries, execute once, then drop any
     * that the store reports as locked or out of date. Dropped entities get a skip and a warning
     * and are neither resolved nor reported as created. Removed entries are not saved but stay in
     * the list, unless dropped, to be reported as skipped below.
     */
    protected void persistNewEntities(WorkspaceIds workspaceIds) {
        if (isBulkSaveable()) {
            for (ImportedEntity ie : newEntities) {
                if (!ie.removed) {
                    workspaceIds.validateEntityIds(ie.entity);
                    saveEntity(ie.entity, bulkOps);
                    saveHistoryForEntity(ie.entity, bulkOps);
                }
            }
            bulkOps.execute();
            Iterator<ImportedEntity> it = newEntities.iterator();
            while (it.hasNext()) {
                ImportedEntity ie = it.next();
                // addImportedEntity runs before the lock check, so locked entities are still
                // recorded with the importer.
                addImportedEntity(ie.entity, ie.elementInfo, true);
                String key = getEntityKey(ie.entity);
                if (bulkOps.isLocked(key) || bulkOps.isOutOfDate(key)) {
                    if (isNotifyCallback()) {
                        getCallback().skippedEntity(ie.entity, SkipReason.LOCKED_OR_REMOVED);
                        getCallback().warning(WarningType.LOCKED_ENTITY, ie.entity);
                    }
                    it.remove();
                }
            }
        } else {
            for (ImportedEntity ie : newEntities) {
                if (!ie.removed) {
                    saveSingleEntity(ie.entity);
                }
            }
        }
        // Runs after the entities are saved and before they are registered and reported.
        savePluginData();
        for (ImportedEntity ie : newEntities) {
            if (isResolveable() && !ie.removed) {
                // The resolver key comes from the element rather than the entity, matching the
                // lookup key used in importEntities.
                getImporter().getEntityResolver().putEntity(getEntityType(), getEntityKey(ie.elementInfo), ie.entity);
            }
            if (isNotifyCallback()) {
                if (ie.removed) {
                    getCallback().skippedEntity(ie.entity, SkipReason.LOCKED_OR_REMOVED);
                } else {
                    getCallback().createdEntity(ie.entity);
                }
            }
        }
        // Emptying the queue lets the next batch start fresh.
        newEntities.clear();
    }

    /**
     * Reads the archive version, then decides whether it replaces, merges into or leaves the
     * stored entity, queuing an update only for overwrite or merge. The checks run in order: no
     * differences, write permission, import type or history or timestamp comparison, revision
     * locking, then the conflict strategy.
     */
    private void importExistingEntity(T existingEntity, String entryName, ElementInfo elementInfo) throws Exception {
        XMLEventReader reader = getImporter().getArchive().getReader(entryName);
        T newEntity = null;
        try {
            newEntity = createNewEntity(reader, elementInfo);
            if (newEntity == null) {
                throw new IllegalStateException("newEntity cannot be null");
            }
        } finally {
            reader.close();
        }

        // Non-bulk importers update at once without computing differences, so nothing goes into
        // updatedEntities for them.
        if (!isBulkSaveable()) {
            updateSingleEntity(existingEntity, newEntity);
            addImportedEntity(newEntity, elementInfo, false);
            if (isNotifyCallback()) {
                getCallback().updatedEntity(newEntity);
            }
            return;
        }

        Collection<MTLanguage> languages = importer.getLanguageMapping().values();
        // Differences are computed across the languages the importer maps to.
        MergeDifferences<T> diffs = importer.getMerger().getDifferences(getEntityType(), existingEntity, newEntity, languages);

        if (diffs.getDifferences().isEmpty()) {
            if (isNotifyCallback()) {
                getCallback().skippedEntity(existingEntity, SkipReason.NO_CHANGES);
            }
        } else if (canWrite(existingEntity)) {

            MTHistoryEnabled existingHistory = null;
            MTHistoryEnabled newHistory = null;
            if (existingEntity instanceof MTHistoryEnabled) {
                existingHistory = (MTHistoryEnabled) existingEntity;
                newHistory = (MTHistoryEnabled) newEntity;
            }
            CompareResult compareResult;
            if (importer.getImportType() == ImportType.OVERWRITE_ALWAYS) {
                compareResult = CompareResult.OVERWRITE_EXISTING;
            } else if (getImporter().isUseHistory() && existingHistory != null) {
                compareResult = getImporter().getMerger().compareHistories(existingHistory.getHistory(), newHistory.getHistory());
                if (compareResult == CompareResult.KEEP_EXISTING && isNotifyCallback()) {
                    getCallback().skippedEntity(existingEntity, SkipReason.NEWER_IN_REPOSITORY);
                }
            } else {
                // Compares the element's time with the stored entity's at 100 ms resolution; equal
                // times keep the existing entity.
                if (after(elementInfo.getLastModified(), getLastModifiedDate(existingEntity))) {
                    compareResult = CompareResult.OVERWRITE_EXISTING;
                } else {
                    compareResult = CompareResult.KEEP_EXISTING;
                    if (isNotifyCallback()) {
                        getCallback().skippedEntity(existingEntity, SkipReason.NEWER_IN_REPOSITORY);
                    }
                }
            }

            // A result that would change a revision-locked entity either goes to a new revision or
            // falls back to keeping the existing entity.
            if (compareResult != CompareResult.KEEP_EXISTING && isRevisionLocked(existingEntity)) {
                boolean createRevision = false;
                switch (getImporter().getRevisionStrategy()) {
                    case CREATE_NEW_REVISIONS:
                        createRevision = true;
                        break;
                    case SELECT_MANUALLY:
                        createRevision = getCallback().showCreateRevisionUI(getEntityType(), existingEntity);
                        break;
                    case NO_NEW_REVISIONS:
                        createRevision = false;
                        break;
                }
                if (createRevision) {
                    T revision = createNewRevision(existingEntity);
                    if (revision == null) {
                        compareResult = CompareResult.KEEP_EXISTING;
                        if (isNotifyCallback()) {
                            getCallback().skippedEntity(existingEntity, SkipReason.LOCKED_OR_REMOVED);
                        }
                    } else {
                        existingEntity = revision;
                        // Differences are recomputed against the new revision so the queued update
                        // applies to it rather than to the locked entity.
                        diffs = importer.getMerger().getDifferences(getEntityType(), existingEntity, newEntity, languages);
                    }
                } else {
                    compareResult = CompareResult.KEEP_EXISTING;
                    if (isNotifyCallback()) {
                        getCallback().skippedEntity(existingEntity, SkipReason.REVISION_LOCKED);
                    }
                }
            }
            if (compareResult == CompareResult.CONFLICT) {
                ConflictStrategy strategy = getImporter().getConflictStrategy();
                if (strategy == ConflictStrategy.SHOW_MERGE_UI) {
                    // When every difference is already resolved, the merge UI is not shown and the
                    // result counts as merged.
                    MergeResult result = diffs.hasUnresolvedDifferences() ? getCallback().showMergeUI(importer.getMerger(), getEntityType(), diffs) : MergeResult.MERGED;
                    if (result == MergeResult.MERGED) {
                        // Merged entries keep their resolved differences and are queued with merge
                        // set, so they are reported as merged rather than updated.
                        updatedEntities.add(new ImportedEntity(existingEntity, elementInfo, diffs, true, false));
                    } else if (result == MergeResult.SKIPPED) {
                        if (isNotifyCallback()) {
                            getCallback().skippedEntity(existingEntity, SkipReason.KEEP_EXISTING);
                        }
                    } else if (result == MergeResult.ABORTED) {
                        // An aborted merge queues nothing for this entity.
                        return;
                    }
                } else if (strategy == ConflictStrategy.KEEP_EXISTING) {
                    compareResult = CompareResult.KEEP_EXISTING;
                    if (isNotifyCallback()) {
                        getCallback().skippedEntity(existingEntity, SkipReason.KEEP_EXISTING);
                    }
                } else {
                    // Any other conflict strategy overwrites.
                    compareResult = CompareResult.OVERWRITE_EXISTING;
                }
            }

            if (compareResult == CompareResult.OVERWRITE_EXISTING) {
                setLastModifiedDate(existingEntity, elementInfo.getLastModified());
                // Overwriting marks every difference to take the archive value, after the existing
                // entity gets the archive's last-modified time.
                diffs.setToOverwriteAll();
                updatedEntities.add(new ImportedEntity(existingEntity, elementInfo, diffs, false, false));
            }
        } else if (isNotifyCallback()) {
            getCallback().skippedEntity(existingEntity, SkipReason.PERMISSION_DENIED);
        }
    }

    /**
     * Differences are applied through bulkOps with validateEntityIds as callback, histories are
     * queued, and one execute writes them. Locked or out-of-date entities are then dropped and
     * reported. The rest get their plugin data remapped to target languages, are recorded with the
     * importer and reported.
     */
    protected void persistUpdatedEntities(WorkspaceIds workspaceIds) {
        if (isBulkSaveable()) {
            for (ImportedEntity ie : updatedEntities) {
                if (!ie.removed) {
                    ie.diffs.updateExistingEntity(bulkOps, workspaceIds::validateEntityIds);
                    saveHistoryForEntity(ie.entity, bulkOps);
                }
            }
            bulkOps.execute();
            Iterator<ImportedEntity> it = updatedEntities.iterator();
            while (it.hasNext()) {
                ImportedEntity ie = it.next();
                String key = getEntityKey(ie.entity);
                if (bulkOps.isLocked(key) || bulkOps.isOutOfDate(key)) {
                    if (isNotifyCallback()) {
                        getCallback().skippedEntity(ie.entity, SkipReason.LOCKED_OR_REMOVED);
                        getCallback().warning(WarningType.LOCKED_ENTITY, ie.entity);
                    }
                    it.remove();
                }
            }

            for (ImportedEntity ie : updatedEntities) {
                if (!ie.removed) {
                    // Plugin data is rewritten only for entities that passed the lock check, after
                    // the bulk execute.
                    ie.diffs.updatePluginData(this::updatePluginDataLanguage);
                }
            }

            Set<Locale> localesEdited = new HashSet<>();
            for (ImportedEntity ie : updatedEntities) {
                addImportedEntity(ie.entity, ie.elementInfo, false);
                if (isNotifyCallback()) {
                    if (ie.merge) {
                        getCallback().mergedEntity(ie.entity);
                    } else if (ie.removed) {
                        getCallback().skippedEntity(ie.entity, SkipReason.LOCKED_OR_REMOVED);
                    } else {
                        getCallback().updatedEntity(ie.entity);
                    }
                }
            }
            updatedEntities.clear();
        } else {
            throw new UnsupportedOperationException("Merge of entities that cannot be bulk saved is not yet supported.");
        }
    }

    public MTImporter getImporter() {
        return importer;
    }

    public ImportCallback getCallback() {
        return callback;
    }

    <T> List<T> removeFirstNElements(Collection<T> collection, int elementsToRemove) {
        // Removes up to elementsToRemove elements from the collection in iteration order and
        // returns them; the collection must support iterator removal. A shorter collection is
        // emptied, and zero or a negative count takes nothing.
        List<T> result = new ArrayList<>();
        int count = 0;
        Iterator<T> it = collection.iterator();
        while (count++ < elementsToRemove && it.hasNext()) {
            result.add(it.next());
            it.remove();
        }
        return result;
    }

    /**
     * For each mapped language whose archive id differs from the target UUID, asks the data's
     * provider to replace the id in the text, wrapping the data only when the text changed. Data
     * with no text, or whose provider is not in the context, is returned as it was.
     */
    private Data updatePluginDataLanguage(Data data) {
        Map<String, MTLanguage> languageMapping = getImporter().getLanguageMapping();
        return getDataProvider(data.getProviderUUID()).map(provider -> {
            Data updated = data;
            if (updated.getTextContent() != null) {
                for (Map.Entry<String, MTLanguage> mapping : languageMapping.entrySet()) {
                    if (!mapping.getKey().equals(mapping.getValue().getUUID())) {
                        String newTextContent = provider.replaceTextData(updated, mapping.getKey(), mapping.getValue().getUUID());
                        if (!updated.getTextContent().equals(newTextContent)) {
                            updated = updateTextContent(updated, newTextContent);
                        }
                    }
                }
            }
            return updated;
        }).orElse(data);
    }

    Optional<MTDataProvider> getDataProvider(String providerId) {
        // Empty when the context has no provider for the id.
        return Optional.ofNullable(getImporter().getContext().getDataProvider(providerId));
    }

    /**
     * Returns a view of datum that forwards every property except the text content, which is
     * newTextContent.
     */
    Data updateTextContent(Data datum, String newTextContent) {
        return new Data() {
            @Override
            public String getUUID() {
                return datum.getUUID();
            }

            @Override
            public String getProviderUUID() {
                return datum.getProviderUUID();
            }

            @Override
            public String getKey() {
                return datum.getKey();
            }

            @Override
            public byte[] getBinaryContent() {
                return datum.getBinaryContent();
            }

            @Override
            public String getTextContent() {
                return newTextContent;
            }

            @Override
            public boolean isRoot() {
                return datum.isRoot();
            }
        };
    }

    /**
     * Opens its own reader only to read the element header, so each entry is read twice: here and
     * when the entity is built.
     */
    private ElementInfo getElementInfo(String entryName) throws IOException, XMLStreamException {
        XMLEventReader reader = getImporter().getArchive().getReader(entryName);
        ElementInfo info;
        try {
            info = getImporter().getXMLReader().getElementInfo(reader);
        } finally {
            reader.close();
        }
        return info;
    }

    // Compares the dates at a resolution of 100 ms.
    private boolean after(Date newDate, Date existingDate) {
        // Integer division drops the last two digits of the millisecond value, e.g. 1250 against
        // 1199 compares 12 with 11 and is after, while 1250 against 1210 compares 12 with 12 and
        // is not.
        return newDate.getTime() / 100 > existingDate.getTime() / 100;
    }

    /**
     * Above gcLimit a collection is requested; if usage is still at or above the limit, the limit
     * rises by one step. E.g. 620 MiB used, 530 after collection, raises the limit from 500 to
     * 1000; falling to 400 keeps it at 500.
     */
    private void manageMemory() {
        long used1 = usedMemory();

        if (used1 > gcLimit) {
            System.gc();
            long used2 = usedMemory();
            if (used2 >= gcLimit) {
                gcLimit += DEFAULT_GC_LIMIT_STEP;
            }
        }
    }

    private long usedMemory() {
        // Both values are cut to whole MiB before subtracting.
        long total = Runtime.getRuntime().totalMemory() / (1024 * 1024);
        long free = Runtime.getRuntime().freeMemory() / (1024 * 1024);
        return total - free;
    }

    /**
     * diffs is null for new entities, merge marks an update resolved through the merge UI, and
     * removed marks an entity kept as removed by the snapshot check, reported but never saved.
     */
    private class ImportedEntity {

        T entity;
        ElementInfo elementInfo;
        MergeDifferences<T> diffs;
        boolean merge;
        boolean removed;

        public ImportedEntity(T entity, ElementInfo elementInfo, MergeDifferences<T> diffs, boolean merge, boolean removed) {
            this.entity = entity;
            this.elementInfo = elementInfo;
            this.diffs = diffs;
            this.merge = merge;
            this.removed = removed;
        }

        public ImportedEntity(T entity, ElementInfo elementInfo) {
            this(entity, elementInfo, null, false, false);
        }

    }

    /**
     * Represents a removal as a history for compareHistories in importNewEntity; only getPath and
     * isEdited return, and the other methods throw UnsupportedOperationException.
     */
    private class RemovalHistory implements MTHistory {

        private final String path;

        public RemovalHistory(String path) {
            this.path = path;
        }

        @Override
        public String getPath() {
            // Each call appends a fresh random UUID after a colon, so successive calls return
            // different paths.
            return path + ":" + UUID.randomUUID().toString();
        }

        @Override
        public boolean isEdited() {
            // The removal is reported as not edited.
            return false;
        }

        public void lock() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void lock(MTBulkOperations ops) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void save() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void update(String path, boolean edited) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

    }

}
