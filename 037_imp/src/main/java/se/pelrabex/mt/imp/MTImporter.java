package se.pelrabex.mt.imp;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

import se.pelrabex.extensions.merge.MTMerger;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.xml.RepositoryXMLReader;
import se.pelrabex.extensions.xml.TypeResolver;

/**
 * Runs one import of an archive into the current workspace. It tracks which file UUIDs were
 * created, updated or remapped.
 */
public class MTImporter {
    public static final int COMPATIBILITY_LEVEL = 5;

    private final Context ctx;
    private ImportArchive archive;
    private MTMerger merger;
    private boolean useHistory;

    /**
     * toString of these enums returns a localized label for display; use name() when a stable
     * value is needed.
     */
    public static enum ImportType {
        COMPARE_HISTORY("ImportType.overwriteOlder"),
        OVERWRITE_ALWAYS("ImportType.overwriteAlways");

        private String babelKey;

        ImportType(String babelKey) {
            this.babelKey = babelKey;
        }

        @Override
        public String toString() {
            return Babel.getInstance().getString(babelKey);
        }
    }

    public static enum UserStrategy {
        IMPORT_USERS("LastModifiedStrategy.exportFile"), //Use user from import file
        CURRENT_USER("LastModifiedStrategy.currentUser"); //Use current user

        private String babelKey;

        UserStrategy(String babelKey) {
            this.babelKey = babelKey;
        }

        @Override
        public String toString() {
            return Babel.getInstance().getString(babelKey);
        }
    }

    public static enum RevisionStrategy {
        CREATE_NEW_REVISIONS("RevisionStrategy.createNewRevisions"),
        SELECT_MANUALLY("RevisionStrategy.selectManually"),
        NO_NEW_REVISIONS("RevisionStrategy.doNotCreateRevisions");

        private String babelKey;

        RevisionStrategy(String babelKey) {
            this.babelKey = babelKey;
        }

        @Override
        public String toString() {
            return Babel.getInstance().getString(babelKey);
        }
    }

    public static enum ConflictStrategy {
        SHOW_MERGE_UI("ConflictStrategy.showMergeUI"),
        KEEP_EXISTING("ConflictStrategy.keepExisting"),
        OVERWRITE("ConflictStrategy.overwrite");

        private String babelKey;

        ConflictStrategy(String babelKey) {
            this.babelKey = babelKey;
        }

        @Override
        public String toString() {
            return Babel.getInstance().getString(babelKey);
        }
    }

    private ImportType importType = ImportType.COMPARE_HISTORY;
    private RevisionStrategy revisionStrategy = RevisionStrategy.CREATE_NEW_REVISIONS;
    private UserStrategy userStrategy = UserStrategy.IMPORT_USERS;
    /**
     * runImport in the service never sets this, so imports run from there keep SHOW_MERGE_UI.
     */
    private ConflictStrategy conflictStrategy = ConflictStrategy.SHOW_MERGE_UI;
    private boolean importCopies = false;
    private String timestampName;
    private Map<String, MTLanguage> languageMapping = new HashMap();

    private final ImportEntityResolver entityResolver;
    private final EntityResources entityResources;
    private final List<MTLayerType> repositoryLayerTypes;
    private LayerMapping layerMapping;
    /**
     * Maps a file UUID to its generated ID. Registering the same UUID again in a map replaces the
     * earlier ID.
     */
    private final Map<String, Object> newEntities = new HashMap();
    private final Map<String, Object> updatedEntities = new HashMap();
    private final Map<String, String> mappedUUIDs = new HashMap();
    private RemovedEntityImporter removedEntityImporter;

    /**
     * The same maps are handed to every reader built by getXMLReader, so their entries span all
     * files parsed in one run.
     */
    private final Map<String, Color> textObjectBorderColors = new HashMap();
    private final Map<String, Color> textObjectFillColors = new HashMap();

    public MTImporter(ImportArchive archive, Context ctx, boolean useHistory)
        throws XMLStreamException, IOException {
        this.archive = archive;
        this.entityResources = new EntityResources(ctx);
        this.merger = ctx.getMerger();
        this.useHistory = useHistory;
        this.ctx = ctx;
        // ctx and the fields above are assigned before the resolver receives this.
        // repositoryLayerTypes is set after, so the resolver must not read it while being built.
        this.entityResolver = new ImportEntityResolver(this);
        // The repository's layer types are read once here; types saved later are not in this list.
        this.repositoryLayerTypes = archive.getStore().getCurrentRepository().findLayerTypes();
    }

    public Context getContext() {
        return ctx;
    }

    public void run(ImportCallback callback) throws Exception {
        entityResolver.setImportCallback(callback);
        // Removed entities are looked up once, and the same map is shared by every importer in
        // this run.
        Map<String, String> removedEntities = archive.getStore().getCurrentWorkspace().findRemovedEntities();
        WorkspaceIds workspaceIds = new WorkspaceIds(archive.getStore(),
                                                     archive.getStore().getCurrentWorkspace());

        //When users are taken from the import file, they are imported first (since lastmodifiedby
        //fields can reference imported users).
        if (getUserStrategy() == UserStrategy.IMPORT_USERS) {
            new UserImporter(this, callback).importEntities(workspaceIds, removedEntities);
        }

        //Breakdowns needs to be imported last, since references to entities from other files
        //have to be found and the mapping created before parsing of breakdowns.xml
        //But breakdown files needs to be read in before other files, since breakdowns need
        //to be registered before importing objects, layers etc.
        BreakdownImporter bdImporter = null;
        // Without a breakdowns file the reader is null and breakdown handling is skipped.
        XMLEventReader reader = archive.getReader("breakdowns.xml");

        if (reader != null) {
            try {
                bdImporter = new BreakdownImporter(this, callback);
                bdImporter.readBreakdowns(reader);
            } finally {
                reader.close();
            }
        }
        List<EntityImporter> importers = new ArrayList();

        // Types are imported in the order given by entityResources, and the importers are kept for
        // the second pass.
        for (Class type : entityResources.getTypesToImport()) {
            EntityImporter entityImporter = entityResources.createImporter(type, this, callback);
            importers.add(entityImporter);

            // An abort returns at once, skipping the breakdown import, second pass, timestamp and
            // refresh.
            if (!entityImporter.importEntities(workspaceIds, removedEntities)) {
                //Aborted
                return;
            }
        }

        if (bdImporter != null) {
            //This needs to be run before the call to secondPass.
            bdImporter.importBreakdowns();
        }

        // Second passes start only after every first pass and the breakdown import have finished.
        for (EntityImporter importer : importers) {
            if (!importer.secondPass()) {
                //Aborted
                return;
            }
        }

        // A timestamp is created only when a name is set, and only after every pass has completed.
        if (timestampName != null) {
            MTTimestamp ts = archive.getStore().getCurrentRepository().
                    createTimestamp(UUID.randomUUID().toString(), "mt-exp-imp");
            ts.setTitle(timestampName);
            ts.save();
        }
        // Reached only when no importer aborted.
        getStore().getCurrentRepository().getPluginDataBulkOperations().fireRefresh();
    }

    public RemovedEntityImporter getRemovedEntityImporter() {
        return removedEntityImporter;
    }

    public void setRemovedEntityImporter(RemovedEntityImporter removedEntityImporter) {
        this.removedEntityImporter = removedEntityImporter;
    }

    public boolean isUseHistory() {
        return useHistory;
    }

    public MTMerger getMerger() {
        return merger;
    }

    public List<MTLayerType> getRepositoryLayerTypes() {
        return repositoryLayerTypes;
    }

    public LayerMapping getLayerMapping() {
        return layerMapping;
    }

    public void setLayerMapping(LayerMapping layerMapping) {
        this.layerMapping = layerMapping;
    }

    public ImportEntityResolver getEntityResolver() {
        return entityResolver;
    }

    public TypeResolver getTypeResolver() {
        return archive.getXMLSerializerFactory().getTypeResolver();
    }

    /**
     * Registers an imported entity. The uuid used is the uuid used in the
     * import file. The entity is either newly created or updated.
     *
     * @param uuid the UUID in the file (entity.getUuid() otherwise)
     * @param id the entity generated ID.
     * @param isNew if the entity is new or updated.
     */
    public void addImportedEntity(String uuid, Object id, boolean isNew) {
        // A UUID registered as new and later as updated ends up in both maps.
        if (isNew) {
            newEntities.put(uuid, id);
        } else {
            updatedEntities.put(uuid, id);
        }
    }

    /**
     * Returns true if the entity uuid has been imported. The entity may be
     * newly created or an previously existing entity have been updated
     * by this import. The uuid is the uuid used in import file, which may differ
     * from actual generated uuid for entity.
     *
     * @param uuid the uuid of an entity (or UUID from import file)
     * @return if the entity have been imported.
     */
    public boolean isImportedEntity(String uuid) {
        return updatedEntities.containsKey(uuid) || newEntities.containsKey(uuid);
    }


    /**
     * Returns true if the entity have been created now, or false if the entity
     * already existed before this import. If the entity already existed, then
     * either overwrite or merge have been done, depending on import
     * configuration.
     *
     * @return if the entity have been created.
     */
    public boolean isNewEntity(String uuid) {
        return newEntities.containsKey(uuid);
    }


    /**
     * Returns true if the entity already existed before the import. Either
     * overwrite or merge was done, depending on configuration.
     *
     * @return if the event have been updated
     */
    public boolean isUpdatedEntity(String uuid) {
        return updatedEntities.containsKey(uuid);
    }


    /**
     * Sets a mapping between the UUID in the file and the UUID of the
     * existing revision in the database.
     *
     * @param fileUUID the uuid in the import file
     * @param entityUUID the uuid of the final imported entity
     */
    public void setUUIDMapping(String fileUUID, String entityUUID) {
        mappedUUIDs.put(fileUUID, entityUUID);
    }


    /**
     * Returns the mapped UUID for this import files UUID, or same UUID
     * if no mapping exists.
     *
     * @return the mapped existing uuid for the file uuid.
     */
    public String getMappedUUID(String fileUUID) {
        //If an older version exist for this uuid, return that uuid instead.
        if (mappedUUIDs.containsKey(fileUUID)) {
            return mappedUUIDs.get(fileUUID);
        }
        // With no mapping, the file UUID is returned unchanged.
        return fileUUID;
    }


    /**
     * Returns the generated ID for a newly created, updated or merged Entity.
     * This may be calling getID or getRevisionID for the entity. You need to
     * check if the imported entity was new or updated through
     * importer.isNewEntity and importer.isUpdatedEntity before knowing what
     * getter to call on returned object.
     *
     * @param uuid UUID from import file
     * @return the id returned by getID or getRevisionID for the entity.
     */
    public Object getEntityID(String uuid) {
        // The updated map is checked first; a UUID that was never registered gives null.
        Object id = updatedEntities.get(uuid);

        if (id == null) {
            id = newEntities.get(uuid);
        }
        return id;
    }


    /**
     * Returns a reader for parsing the import file. This need to be closed by
     * caller.
     *
     * @return the reader to use for parsing.
     */
    public RepositoryXMLReader getXMLReader() {
        // Each call builds a new reader with the current language mapping, so set the mapping
        // before reading.
        RepositoryXMLReader reader = archive.getXMLSerializerFactory().
            createXMLReader(languageMapping, entityResolver);

        reader.setHint("hintTextObjectBorderColors", textObjectBorderColors);
        reader.setHint("hintTextObjectFillColors", textObjectFillColors);

        if (isImportCopies()) {
            //Needed to import text objects with their copied ID
            //or will create a UUID mapping of all textobjects.
            reader.setHint("hintCopyModelsAndObjects", "hintCopyModelsAndObjectsTrue");
        }

        reader.setHint("hintCompatibilityLevel", archive.getCompatibilityLevel());
        reader.setHint("hintStatusKeyMap", archive.getStatusKeyMap());
        reader.setHint("hintCategoryKeyMap", archive.getCategoryKeyMap());
        reader.setHint("hintExportVersion", archive.getProgramVersion());
        return reader;
    }

    public MTStore getStore() {
        return getArchive().getStore();
    }

    public ImportArchive getArchive() {
        return archive;
    }

    public Map<String, MTLanguage> getLanguageMapping() {
        // This is a read-only view; the mapping can only be replaced through setLanguageMapping.
        return Collections.unmodifiableMap(languageMapping);
    }

    public void setLanguageMapping(Map<String, MTLanguage> languageMapping) {
        // The map is copied, so later changes to the caller's map do not reach the importer; the
        // language objects themselves are shared.
        this.languageMapping = new HashMap(languageMapping);
    }

    public ImportType getImportType() {
        return importType;
    }

    public void setImportType(ImportType importType) {
        this.importType = importType;
    }

    public RevisionStrategy getRevisionStrategy() {
        return revisionStrategy;
    }

    public void setRevisionStrategy(RevisionStrategy revisionStrategy) {
        this.revisionStrategy = revisionStrategy;
    }

    public UserStrategy getUserStrategy() {
        return userStrategy;
    }

    public void setUserStrategy(UserStrategy lastModifiedStrategy) {
        this.userStrategy = lastModifiedStrategy;
    }

    public ConflictStrategy getConflictStrategy() {
        return conflictStrategy;
    }

    public void setConflictStrategy(ConflictStrategy conflictStrategy) {
        this.conflictStrategy = conflictStrategy;
    }

    public boolean isImportCopies() {
        return importCopies;
    }

    public void setImportCopies(boolean importCopies) {
        this.importCopies = importCopies;
    }

    public void setTimestampName(String timestampName) {
        this.timestampName = timestampName;
    }
}
