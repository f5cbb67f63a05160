/*
 * Represents one repository on the client side, backed by a ValueMap of entity type
 * "RepositoryEntity" that is either built fresh with local defaults or received from the server.
 * Scalar fields mirror selected map keys, and toValueMap copies them back just before save sends
 * the whole map to RepositoryService. Save fills in the server-assigned id, and remove resets it
 * to 0. Most find methods call a server service with this repository's id and wrap each returned
 * ValueMap or id list in a matching Impl object or batch iterator. They turn AccessDeniedException
 * into MTAccessException and ServiceConnectException into MTConnectException. Variables come from
 * three sources selected by type key: the database, JVM system properties ("property") and the
 * process environment ("env").
 */
package se.pelrabex.mt.store;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.messaging.MessageService;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTAccessGroup;
import se.pelrabex.extensions.store.MTAttribute;
import se.pelrabex.extensions.store.MTAttributeHeader;
import se.pelrabex.extensions.store.MTAttributeType;
import se.pelrabex.extensions.store.MTAttributeTypeHeader;
import se.pelrabex.extensions.store.MTCachedList;
import se.pelrabex.extensions.store.MTColorScheme;
import se.pelrabex.extensions.store.MTColorSchemeHeader;
import se.pelrabex.extensions.store.MTConnectException;
import se.pelrabex.extensions.store.MTDirectory;
import se.pelrabex.extensions.store.MTDocument;
import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.extensions.store.MTDocumentType;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTExtensionDocument;
import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTImage;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTLanguageHeader;
import se.pelrabex.extensions.store.MTLayerType;
import se.pelrabex.extensions.store.MTLayerTypeHeader;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.MTPluginDataOperations;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTRepositoryHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTTimestamp;
import se.pelrabex.extensions.store.MTUser;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTVariable;
import se.pelrabex.extensions.store.MTVariableSubstitution;
import se.pelrabex.extensions.store.MTWorkspace;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.store.plugin.MTDataProvider;
import se.pelrabex.extensions.type.ModelExtension;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.server.AccessDeniedException;
import se.pelrabex.mt.server.DescriptionService;
import se.pelrabex.mt.server.DocumentService;
import se.pelrabex.mt.server.ImageService;
import se.pelrabex.mt.server.LanguageService;
import se.pelrabex.mt.server.LayerService;
import se.pelrabex.mt.server.ListService;
import se.pelrabex.mt.server.PluginDataService;
import se.pelrabex.mt.server.RepositoryService;
import se.pelrabex.mt.server.RepositoryStatus;
import se.pelrabex.mt.server.ServiceConnectException;
import se.pelrabex.mt.server.UserService;
import se.pelrabex.mt.server.ValueMap;
import se.pelrabex.mt.server.VariableService;
import se.pelrabex.mt.store.connection.RepositoryLocker;
import se.pelrabex.mt.tools.file.FileUtil;
import se.pelrabex.tpp2.interpreter.generation.DataType;

/**
 * Inherited helpers supply the store (getStore), service lookup (service), string checking
 * (validate), id comparison (equalsID) and the repoID and langID values that the document and
 * document-type id queries compare against this repository's id.
 */
public class MTRepositoryImpl extends AbstractMTImpl implements MTRepository {

    /**
     * Holds the complete entity data sent to the server. The fields below copy some of its keys
     * and are written back only by toValueMap, so a setter's change reaches the map only at save.
     * Keys such as owner, configuration, modelCount, the colour scheme name and XML, and the
     * added/removed user sets live only in the map.
     */
    private ValueMap valueMap;
    /**
     * 0 means the repository has not been saved. save replaces it with the id the server returns,
     * remove sets it back to 0, and createPluginData refuses to run while it is 0.
     */
    private long id;
    /**
     * Null means no colour scheme id is attached. When the server offers a default scheme, the
     * first constructor sets it; setColorScheme sets or clears it later.
     */
    private Long colorSchemeId;
    /**
     * Null means the repository has no parent directory; setParentDirectory enforces that any
     * non-null value comes from a directory with a non-zero id.
     */
    private Long directoryId;
    private String uuid;
    /**
     * Held as an enum but exposed as its constant name. setStatus parses with valueOf, so it needs
     * the exact, case-sensitive name that getStatus returns, and an unknown name throws
     * IllegalArgumentException.
     */
    private RepositoryStatus status;
    private String title;
    private boolean template;
    private Date creationDate;
    private Date lastModifiedDate;
    /**
     * Loaded from the map key "locked" and written back under that same key.
     */
    private boolean lockedByAdmin;
    /**
     * Read from "permissionsEnabled" only in the ValueMap constructor. toValueMap does not write
     * it, so the map keeps whatever value it was loaded with.
     */
    private boolean enablePermissions;
    /**
     * Treated as false when the loaded map has no "draft" key; a repository built by the first
     * constructor also starts as false.
     */
    private boolean draft;
    /**
     * In-memory values keyed by the provider UUID string, one value per provider. This map is
     * separate from valueMap, so save does not send it to the server.
     */
    private Map<String, Object> pluginData = new HashMap<>();

    /**
     * Builds an unsaved repository: id 0, a random UUID, ONLINE status, the current user as owner
     * and a model count of 0. The creation and modification dates stay null until save sets them.
     * Title and configuration XML pass through validate before they are stored.
     */
    MTRepositoryImpl(MTStoreImpl store, String title, boolean template, Long parentId, String configXML) {
        super(store);
        title = validate(title);
        configXML = validate(configXML);
        valueMap = new ValueMap(ValueMap.Type.FULL, "RepositoryEntity");
        id = 0L;
        uuid = UUID.randomUUID().toString();
        status = RepositoryStatus.ONLINE;
        this.title = title;
        this.template = template;
        directoryId = parentId;
        valueMap.putString("configuration", configXML);
        valueMap.putString("owner", store.getCurrentUser().getUserId());
        valueMap.putLong("modelCount", 0L);
        valueMap.putString("defaultLanguageName", getStore().getApplicationSettings().getApplicationLanguageName());
        valueMap.putString("defaultLanguageLocale", getStore().getApplicationSettings().getApplicationLocale().name());
        // Picks the colour scheme in this order: the server default when the store is remote, then
        // the local default colour profile file if no server scheme id was found.
        if (store.isRemote()) {
            MTColorScheme defaultColorScheme = store.getServer().getDefaultColorScheme();
            if (defaultColorScheme != null) {
                colorSchemeId = defaultColorScheme.getID();
                valueMap.putString("colorSchemeName", defaultColorScheme.getTitle());
                valueMap.putString("colorSchemeXML", defaultColorScheme.getColorSchemeData());
            }
        }
        // The file fallback sets only the scheme name and XML keys. colorSchemeId therefore stays
        // null, and no scheme id is sent for a file-based default.
        if (colorSchemeId == null) {
            File defProf = getStore().getApplicationSettings().getDefaultColorProfile();
            if (defProf != null) {
                try {
                    String colorSchemeName = defProf.getName();
                    // Drops the last four characters, the length of ".clr". For example,
                    // "Blue.clr" becomes "Blue". The suffix itself is not checked, and a file name
                    // shorter than four characters makes substring throw
                    // StringIndexOutOfBoundsException, which the IOException handler does not
                    // catch.
                    colorSchemeName = colorSchemeName.substring(0, colorSchemeName.length() - ".clr".length());
                    String colorSchemeXML = FileUtil.read(defProf);

                    valueMap.putString("colorSchemeName", colorSchemeName);
                    valueMap.putString("colorSchemeXML", colorSchemeXML);
                } catch (IOException ex) {
                    Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Failed to load default color scheme");
                }
            }
        }
    }

    /**
     * Wraps a map received from the server and keeps that same map object, so later toValueMap
     * calls write into it. A map of any other entity type is rejected before any field is read.
     */
    MTRepositoryImpl(MTStoreImpl store, ValueMap valueMap) {
        super(store);
        this.valueMap = valueMap;
        if (!"RepositoryEntity".equals(valueMap.getEntityTypeName())) {
            throw new IllegalArgumentException("Wrong entity type name: " + valueMap.getEntityTypeName()
                    + ": Expected \"RepositoryEntity\"");
        }
        id = valueMap.getLong("id");
        uuid = valueMap.getString("uuid");
        status = valueMap.getEnum(RepositoryStatus.class, "status");
        title = valueMap.getString("name");
        template = valueMap.getBoolean("template");
        creationDate = valueMap.getDate("creationDate");
        lastModifiedDate = valueMap.getDate("lastModifiedDate");
        lockedByAdmin = valueMap.getBoolean("locked");
        colorSchemeId = valueMap.getLong("colorSchemeID");
        directoryId = valueMap.getLong("directoryID");
        enablePermissions = valueMap.getBoolean("permissionsEnabled");
        // A map without a "draft" key counts as not a draft, because getBoolean is called only
        // when the key exists.
        draft = valueMap.containsKey("draft") ? valueMap.getBoolean("draft") : false;
    }

    /**
     * Writes every mirrored field into the existing map and returns that map itself, not a copy.
     * Keys held only in the map, such as owner, configuration and the user change sets, pass
     * through untouched.
     */
    ValueMap toValueMap() {
        valueMap.putLong("id", id);
        valueMap.putString("uuid", uuid);
        valueMap.putEnum("status", status);
        valueMap.putString("name", title);
        valueMap.putBoolean("template", template);
        valueMap.putDate("creationDate", creationDate);
        valueMap.putDate("lastModifiedDate", lastModifiedDate);
        valueMap.putBoolean("locked", lockedByAdmin);
        valueMap.putLong("colorSchemeID", colorSchemeId);
        valueMap.putLong("directoryID", directoryId);
        valueMap.putBoolean("draft", draft);
        return valueMap;
    }

    /**
     * Read straight from the map; it is set to the current user's id when the repository is
     * created locally.
     */
    public String getOwnerName() {
        return valueMap.getString("owner");
    }

    /**
     * Compares by id against any MTRepositoryHeader, not only this class, and short-circuits on
     * identity. Because id changes on save and remove, the result for the same pair of objects can
     * change across those calls.
     */
    public boolean equals(Object obj) {
        if (obj instanceof MTRepositoryHeader) {
            MTRepositoryHeader other = (MTRepositoryHeader) obj;
            return this == other || equalsID(getID(), other.getID());
        }
        return false;
    }

    /**
     * Derived from the id, to match the id-based equals. It changes when save or remove changes
     * the id, so an instance stored in a hashed collection before those calls may no longer be
     * found afterwards.
     */
    public int hashCode() {
        return new Long(getID()).hashCode();
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public long getID() {
        return id;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public String getTitle() {
        return title;
    }

    public String getUUID() {
        return uuid;
    }

    public void setStatus(String status) {
        this.status = RepositoryStatus.valueOf(status);
    }

    public String getStatus() {
        return status.name();
    }

    public boolean isTemplate() {
        return template;
    }

    public boolean isEnablePermissions() {
        return enablePermissions;
    }

    public Long getDirectoryId() {
        return directoryId;
    }

    /**
     * Only switches the map's type flag to FULL in place and returns this same object; nothing is
     * fetched from the server here.
     */
    public MTRepository expand() throws MTAccessException {
        valueMap.setType(ValueMap.Type.FULL);
        return this;
    }

    public MTLayerType createLayerType(String uuid) {
        return new MTLayerTypeImpl(getStore(), uuid, getID());
    }

    /**
     * "property" and "env" are reserved because findVariables builds those variables from system
     * properties and the environment, so a database variable may not use either type. A null key
     * is passed on unchecked.
     */
    public MTVariable createVariable(String type, String key) {
        if (type == null) {
            throw new IllegalArgumentException("type can not be null");
        }
        if (type.equals("property")) {
            throw new IllegalArgumentException("type can not be 'property'");
        }
        if (type.equals("env")) {
            throw new IllegalArgumentException("type can not be 'env'");
        }
        return new MTVariableImpl(getStore(), type, key);
    }

    /**
     * Only the type is checked here; uuid may be null and is passed on as given.
     */
    public MTTimestamp createTimestamp(String uuid, String type) {
        if (type == null) {
            throw new IllegalArgumentException("type can not be null");
        }
        return new MTTimestampImpl(getStore(), uuid, type);
    }

    /**
     * Asks the server for the current count and also stores it under "modelCount", so a later
     * getModelCount returns this value without another call.
     */
    @Override
    public long findModelCount() throws MTAccessException {
        long count = service(RepositoryService.class).getModelCount(id);
        valueMap.putLong("modelCount", count);
        return count;
    }

    /**
     * Unlike findModelCount, this result is not cached in the map.
     */
    public long findSymbolCount() throws MTAccessException {
        return service(RepositoryService.class).getSymbolCount(id);
    }

    /**
     * Passes false as the flag to getUsersInRepository; findAllUsersWithAccess passes true. That
     * flag is the only difference between the two methods.
     */
    public List<MTUser> findUsers() {
        List<MTUser> result = new ArrayList<>();
        List<ValueMap> valueMaps = service(UserService.class).getUsersInRepository(getID(), false);
        for (ValueMap map : valueMaps) {
            result.add(new MTUserImpl(getStore(), map));
        }
        return result;
    }

    /**
     * Same mapping as findUsers, but with the flag set to true.
     */
    public List<MTUser> findAllUsersWithAccess() {
        List<MTUser> result = new ArrayList<>();
        List<ValueMap> valueMaps = service(UserService.class).getUsersInRepository(getID(), true);
        for (ValueMap map : valueMaps) {
            result.add(new MTUserImpl(getStore(), map));
        }
        return result;
    }

    /**
     * The ACCESS tag makes each MTGroupImpl act as an access group; findPermissionGroups uses the
     * PERMISSIONS tag on the same class.
     */
    public List<MTAccessGroup> findAccessGroups() {
        List<MTAccessGroup> result = new ArrayList<>();
        List<ValueMap> valueMaps = service(UserService.class).getGroupsInRepository(getID());
        for (ValueMap map : valueMaps) {
            result.add(new MTGroupImpl(getStore(), map, MTGroupImpl.Type.ACCESS));
        }
        return result;
    }

    /**
     * Builds permission-group wrappers from a separate service call, getPermissionGroups, tagged
     * PERMISSIONS.
     */
    public List<MTPermissionGroup> findPermissionGroups() {
        List<MTPermissionGroup> result = new ArrayList<>();
        List<ValueMap> valueMaps = service(UserService.class).getPermissionGroups(getID());
        for (ValueMap map : valueMaps) {
            result.add(new MTGroupImpl(getStore(), map, MTGroupImpl.Type.PERMISSIONS));
        }
        return result;
    }

    /**
     * Merges all three sources through a HashSet. Variables that are equal under MTVariable's
     * equals collapse into one, and the returned list has no defined order. The database query
     * uses a null type, which means every type.
     */
    public List<MTVariable> findVariables() throws MTAccessException {
        Set<MTVariable> result = new HashSet<>();
        result.addAll(findEnviromentVariables());
        result.addAll(findPropertyVariables());
        result.addAll(findVariablesInDatabase(null));
        return new ArrayList<>(result);
    }

    /**
     * Routes the reserved keys to the local sources. Every other key becomes a database type
     * filter, and a null type is rejected.
     */
    public List<MTVariable> findVariables(String type) throws MTAccessException {
        if (type == null) {
            throw new IllegalArgumentException("Type can not be null");
        }
        switch (type) {
            case "property":
                return findPropertyVariables();
            case "env":
                return findEnviromentVariables();
            default:
                return findVariablesInDatabase(type);
        }
    }

    /**
     * Removes the reserved keys so the rest are treated as database types, with one service call
     * each. For example, {"env","a","b"} returns the environment variables plus two database
     * queries. List.remove drops only the first occurrence, so a second "env" in the array would
     * be queried as a database type. A null array throws NullPointerException in Arrays.asList.
     */
    public List<MTVariable> findVariables(String[] types) throws MTAccessException {
        List<String> opts = new ArrayList<>(Arrays.asList(types));
        Set<MTVariable> result = new HashSet<>();
        if (opts.contains("env")) {
            result.addAll(findEnviromentVariables());
            opts.remove("env");
        }
        if (opts.contains("property")) {
            result.addAll(findPropertyVariables());
            opts.remove("property");
        }
        for (String type : opts) {
            result.addAll(findVariablesInDatabase(type));
        }
        return new ArrayList<>(result);
    }

    /**
     * Gives the substitution all database variables (null type), all system properties and all
     * environment variables.
     */
    public MTVariableSubstitution createVariableSubstitution() throws MTAccessException {
        return new MTVariableSubstitutionImpl(findVariablesInDatabase(null), findPropertyVariables(), findEnviromentVariables());
    }

    /**
     * Fills exactly one source and passes null for the other two, unlike the array overload, which
     * passes empty lists.
     */
    public MTVariableSubstitution createVariableSubstitution(String type) throws MTAccessException {
        if (type == null) {
            throw new IllegalArgumentException("type can not be null");
        }
        if (type.equals("env")) {
            return new MTVariableSubstitutionImpl(null, null, findEnviromentVariables());
        }
        if (type.equals("property")) {
            return new MTVariableSubstitutionImpl(null, findPropertyVariables(), null);
        }
        return new MTVariableSubstitutionImpl(findVariablesInDatabase(type), null, null);
    }

    /**
     * Sources that were not asked for stay as empty lists, not null. Database results for several
     * types are concatenated without removing duplicates.
     */
    public MTVariableSubstitution createVariableSubstitution(String[] types) throws MTAccessException {
        List<String> opts = new ArrayList<>(Arrays.asList(types));
        List<MTVariable> variables = new ArrayList<>();
        List<MTVariable> properties = new ArrayList<>();
        List<MTVariable> env = new ArrayList<>();
        if (opts.contains("env")) {
            env = findEnviromentVariables();
            opts.remove("env");
        }
        if (opts.contains("property")) {
            properties = findPropertyVariables();
            opts.remove("property");
        }
        for (String type : opts) {
            variables.addAll(findVariablesInDatabase(type));
        }
        return new MTVariableSubstitutionImpl(variables, properties, env);
    }

    /**
     * Returns header views; findAttributeTypes makes a separate service call for the full types
     * but wraps them in the same MTAttributeTypeImpl class.
     */
    public List<MTAttributeTypeHeader> findAttributeTypeHeaders() throws MTAccessException {
        try {
            List<ValueMap> vmList = service(DescriptionService.class).getDescriptionTypeHeadersInRepository(getID());
            List<MTAttributeTypeHeader> result = new ArrayList<>();
            for (ValueMap vm : vmList) {
                result.add(new MTAttributeTypeImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading attribute type headers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public List<MTAttributeType> findAttributeTypes() throws MTAccessException {
        try {
            List<ValueMap> vmList = service(DescriptionService.class).getDescriptionTypesInRepository(getID());
            List<MTAttributeType> result = new ArrayList<>();
            for (ValueMap vm : vmList) {
                result.add(new MTAttributeTypeImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading attribute types:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Returns null when the server finds no attribute type with this UUID in this repository.
     */
    public MTAttributeType findAttributeType(String uuid) throws MTAccessException {
        try {
            ValueMap vm = service(DescriptionService.class).getDescriptionTypeByUUID(getID(), uuid);
            return vm == null ? null : new MTAttributeTypeImpl(getStore(), vm);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading document type by UUID:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Creates a new attribute type bound to this repository's id; nothing is sent to the server
     * here.
     */
    public MTAttributeType createAttributeType(String uuid, String inputType, String dataType) {
        return new MTAttributeTypeImpl(getStore(), getID(), uuid, inputType, dataType);
    }

    /**
     * Queries with repoID() rather than getID(), filtered by the symbol type's id. The result list
     * is sized in advance to the server's answer.
     */
    public List<MTAttributeType> findAttributeTypes(SymbolType type) throws MTAccessException {
        try {
            List<ValueMap> descrTypeVM = service(DescriptionService.class).getDescriptionTypesForSymbolType(repoID(), type.getID());
            List<MTAttributeType> types = new ArrayList<>(descrTypeVM.size());
            for (ValueMap vm : descrTypeVM) {
                types.add(new MTAttributeTypeImpl(getStore(), vm));
            }
            return types;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading attributes:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Sends the fixed symbol-type key "MODEL" with repoID() to the same service call that the
     * SymbolType overload uses.
     */
    public List<MTAttributeType> findAttributeTypes(ModelType type) {
        try {
            List<ValueMap> descrTypeVM = service(DescriptionService.class).getDescriptionTypesForSymbolType(repoID(), "MODEL");
            List<MTAttributeType> types = new ArrayList<>(descrTypeVM.size());
            for (ValueMap vm : descrTypeVM) {
                types.add(new MTAttributeTypeImpl(getStore(), vm));
            }
            return types;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading attributes:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Fetches only the ids of attributes of this type and leaves loading the headers to the batch
     * iterator.
     */
    public MTIterator<MTAttributeHeader> findAttributeHeaders(MTAttributeTypeHeader type)
            throws MTAccessException {
        try {
            List<Long> idList = service(DescriptionService.class).getDescriptionIDsByDescriptionType(getID(), type.getID());
            return new MTBatchIterator.AttributeHeaders(getStore(), idList);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading attributes:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Fetches the ids of every attribute in the repository; findAttributes uses the same id query
     * but an iterator that yields full attributes.
     */
    public MTIterator<MTAttributeHeader> findAttributeHeaders() throws MTAccessException {
        try {
            List<Long> idList = service(DescriptionService.class).getDescriptionIDs(getID());
            return new MTBatchIterator.AttributeHeaders(getStore(), idList);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading attributes:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public MTIterator<MTAttribute> findAttributes() throws MTAccessException {
        try {
            List<Long> idList = service(DescriptionService.class).getDescriptionIDs(getID());
            return new MTBatchIterator.Attributes(getStore(), idList);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading attributes:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * lang must be non-null because its id is read before the call. The search is scoped to this
     * repository's id.
     */
    public List<Long> findDocuments(String searchString, MTLanguage lang) {
        try {
            return service(DocumentService.class).searchDocument(searchString, lang.getID(), getID());
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading documents by search string:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Reduces the languages to their ids. An empty collection sends an empty id list, and a null
     * collection throws NullPointerException in the loop.
     */
    public List<Long> findDocumentsByName(String searchString, Collection<? extends MTLanguage> searchedLanguages, boolean exactMatch, boolean caseSensitive) {
        List<Long> langIDs = new ArrayList<>();
        for (MTLanguage lang : searchedLanguages) {
            langIDs.add(lang.getID());
        }
        try {
            return service(DocumentService.class).getDocumentsByName(searchString, langIDs, exactMatch, caseSensitive);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error searching for documents by name:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Delegates to the document store with the given ids as they are; this method applies no
     * filter by repository.
     */
    public List<MTDocumentHeader> findDocuments(List<Long> ids) {
        return getStore().getDocumentStore().findDocumentHeaders(ids);
    }

    /**
     * Returns null when no document with this UUID exists in this repository.
     */
    public MTDocument findDocument(String uuid) throws MTAccessException {
        try {
            ValueMap vm = service(DocumentService.class).getDocumentByUUID(getID(), uuid);
            return vm == null ? null : new MTDocumentImpl(getStore(), vm);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading document by UUID:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Delegates to the createDocument overload that takes a DocumentID; the String-UUID
     * createDocument below is a different method.
     */
    public Document findDocument(Document.DocumentID id) {
        return createDocument(id);
    }

    /**
     * When this repository's id equals repoID(), the query also passes langID(). Otherwise the
     * language argument is null.
     */
    public List<Long> findDocumentIDs() throws MTAccessException {
        try {
            if (getID() == this.repoID()) {
                return service(DocumentService.class).getDocumentIDs(this.repoID(), this.langID());
            } else {
                return service(DocumentService.class).getDocumentIDs(getID(), null);
            }
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading document IDs:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Both iterators below take the same id list from findDocumentIDs, so they follow its language
     * rule.
     */
    public MTIterator<MTDocumentHeader> findDocumentHeaders() throws MTAccessException {
        return new MTBatchIterator.DocumentHeaders(getStore(), findDocumentIDs());
    }

    public MTIterator<MTDocument> findDocuments() throws MTAccessException {
        return new MTBatchIterator.Documents(getStore(), findDocumentIDs());
    }

    /**
     * Passes this repository's id and the UUID list to the batch iterator as they are.
     */
    public MTIterator<MTDocument> findDocumentsByUUID(List<String> uuidList) throws MTAccessException {
        return new MTBatchIterator.DocumentsByUUID(getStore(), getID(), uuidList);
    }

    public MTDocumentType findDocumentType(String uuid) throws MTAccessException {
        try {
            ValueMap vm = service(DocumentService.class).getDocumentTypeByUUID(getID(), uuid);
            return vm == null ? null : new MTDocumentTypeImpl(getStore(), vm);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading document type by UUID:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Uses the same rule as findDocumentIDs: the language id is passed only when getID() equals
     * repoID().
     */
    public List<Long> findDocumentTypeIDs() throws MTAccessException {
        try {
            if (getID() == this.repoID()) {
                return service(DocumentService.class).getDocumentTypeIDs(this.repoID(), this.langID());
            } else {
                return service(DocumentService.class).getDocumentTypeIDs(getID(), null);
            }
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading document type IDs:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public MTIterator<MTDocumentTypeHeader> findDocumentTypeHeaders() throws MTAccessException {
        return new MTBatchIterator.DocumentTypeHeaders(getStore(), findDocumentTypeIDs());
    }

    public MTIterator<MTDocumentType> findDocumentTypes() throws MTAccessException {
        return new MTBatchIterator.DocumentTypes(getStore(), findDocumentTypeIDs());
    }

    /**
     * Workspaces are loaded through the service's snapshot calls; the header and full variants use
     * separate calls but the same MTWorkspaceImpl wrapper.
     */
    public List<MTWorkspaceHeader> findWorkspaceHeaders() throws MTAccessException {
        try {
            List<ValueMap> vmList = service(RepositoryService.class).getSnapshotHeadersInRepository(getID());
            List<MTWorkspaceHeader> result = new ArrayList<>();
            for (ValueMap vm : vmList) {
                result.add(new MTWorkspaceImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading workspace headers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public List<MTWorkspace> findWorkspaces() throws MTAccessException {
        try {
            List<ValueMap> vmList = service(RepositoryService.class).getSnapshotsInRepository(getID());
            List<MTWorkspace> result = new ArrayList<>();
            for (ValueMap vm : vmList) {
                result.add(new MTWorkspaceImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading workspaces:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public List<MTLanguageHeader> findLanguageHeaders() throws MTAccessException {
        try {
            List<ValueMap> vmList = service(LanguageService.class).getLanguageHeaders(getID());
            List<MTLanguageHeader> result = new ArrayList<>();
            for (ValueMap vm : vmList) {
                result.add(new MTLanguageImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading language headers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public List<MTLanguage> findLanguages() throws MTAccessException {
        try {
            List<ValueMap> vmList = service(LanguageService.class).getLanguages(getID());
            List<MTLanguage> result = new ArrayList<>();
            for (ValueMap vm : vmList) {
                result.add(new MTLanguageImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading languages:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Loads only profile headers from the server, wrapped as mutable profiles.
     */
    public Collection<MutablePublishProfile> findPublishProfiles() throws MTAccessException {
        try {
            List<ValueMap> vmList = service(RepositoryService.class).getPublishProfileHeaders(getID());
            List<MutablePublishProfile> result = new ArrayList<>();
            for (ValueMap vm : vmList) {
                result.add(new MTMutablePublishProfileImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading publish profile headers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Sends a one-element UUID list and returns the first match, or null when the server returns
     * none.
     */
    public MTList findList(String uuid) {
        List<String> uuids = new ArrayList<>(Arrays.asList(new String[]{uuid}));
        List<ValueMap> vmList = service(ListService.class).getListsByUUIDs(getID(), uuids);
        return vmList.isEmpty() ? null : new MTListImpl(getStore(), vmList.get(0));
    }

    /**
     * Returns every list in this repository; the three methods below narrow the query by symbol
     * type, by static lists or by relative lists.
     */
    public List<MTList> findLists() {
        List<MTList> retVal = new ArrayList<>();
        List<ValueMap> vms = service(ListService.class).getAllLists(getID());
        for (ValueMap vm : vms) {
            retVal.add(new MTListImpl(getStore(), vm));
        }
        return retVal;
    }

    public List<MTList> findListsFor(String symbolType) {
        List<MTList> retVal = new ArrayList<>();
        List<ValueMap> vms = service(ListService.class).getLists(symbolType, getID());
        for (ValueMap vm : vms) {
            retVal.add(new MTListImpl(getStore(), vm));
        }
        return retVal;
    }

    public List<MTList> findStaticLists() {
        List<MTList> retVal = new ArrayList<>();
        List<ValueMap> vms = service(ListService.class).getStaticLists(getID());
        for (ValueMap vm : vms) {
            retVal.add(new MTListImpl(getStore(), vm));
        }
        return retVal;
    }

    public List<MTList> findRelativeLists() {
        List<MTList> retVal = new ArrayList<>();
        List<ValueMap> vms = service(ListService.class).getRelativeLists(getID());
        for (ValueMap vm : vms) {
            retVal.add(new MTListImpl(getStore(), vm));
        }
        return retVal;
    }

    public MTDocumentType createDocumentType(String uuid) {
        return new MTDocumentTypeImpl(getStore(), uuid, getID());
    }

    /**
     * Builds an unsaved list in this repository; staticList chooses between a static and a
     * relative list.
     */
    public MTList createList(boolean staticList, String uuid) {
        return new MTListImpl(getStore(), staticList, uuid, getID());
    }

    public MTDocument createDocument(String uuid) {
        return new MTDocumentImpl(getStore(), uuid);
    }

    public MTExtensionDocument createExtensionDocument(String uuid, String href, String name, String provider, Date created, boolean isLeaf, byte[] icon) {
        return new MTExtensionDocumentImpl(getStore(), uuid, href, name, provider, created, isLeaf, icon);
    }

    /**
     * Rejects a list whose action object equals DataType.STATIC's name, because only relative
     * lists can be cached. The cast requires an MTListImpl, so any other MTList implementation
     * throws ClassCastException.
     */
    public MTCachedList createCachedList(MTList list, boolean lockedRevisions, boolean includeInitialRevisions) {
        if (DataType.STATIC.name().equals(list.getActionObject())) {
            throw new IllegalArgumentException("List is not relative.");
        }
        return new MTCachedListImpl<>(getStore(), (MTListImpl) list, lockedRevisions, includeInitialRevisions);
    }

    public MutablePublishProfile createPublishProfile(String type) {
        return new MTMutablePublishProfileImpl(getStore(), type, getID());
    }

    /**
     * Copies findLayerTypes, so the result also includes the extra first entry that method adds.
     */
    public List<MTLayerTypeHeader> findLayerTypeHeaders(ModelType modelType) throws MTAccessException {
        return new ArrayList<>(findLayerTypes(modelType));
    }

    public List<MTLayerType> findLayerTypes(ModelType modelType) throws MTAccessException {
        try {
            List<MTLayerType> result = new ArrayList<>();
            // Adds the layer type of a layer built with id -1 for this model type, always as the
            // first element. The server's types follow in their returned order.
            MTLayerType background = (MTLayerType) new MTLayerImpl(getStore(), -1L, modelType).getLayerType();
            result.add(background);
            List<ValueMap> vmList = service(LayerService.class).getLayerTypesForModelType(getID(), modelType.getID());
            for (ValueMap vm : vmList) {
                result.add(new MTLayerTypeImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading layer types:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public List<MTLayerTypeHeader> findLayerTypeHeaders() throws MTAccessException {
        return new ArrayList<MTLayerTypeHeader>(findLayerTypes());
    }

    /**
     * Unlike the ModelType overload, this returns only the server's layer types, without the extra
     * first entry.
     */
    public List<MTLayerType> findLayerTypes() throws MTAccessException {
        try {
            List<MTLayerType> result = new ArrayList<>();
            List<ValueMap> vmList = service(LayerService.class).getAllLayerTypes(getID());
            for (ValueMap vm : vmList) {
                result.add(new MTLayerTypeImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading layer types:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Returns null when the server has no colour scheme header for this repository.
     */
    public MTColorSchemeHeader findColorScheme() throws MTAccessException {
        try {
            ValueMap vm = service(RepositoryService.class).getColorSchemeHeaderRepId(getID());
            return vm == null ? null : new MTColorSchemeImpl(getStore(), vm);
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading color scheme headers:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Takes the name and summary from the "Strings" resource bundle, which throws
     * MissingResourceException if the bundle or a key is missing. It connects the new type to
     * every symbol type of every model extension, and the set removes duplicate ids.
     */
    public void createDefaultDescriptionType() {
        ResourceBundle langBundle = ResourceBundle.getBundle("Strings");
        String name = langBundle.getString("Description");
        String summary = langBundle.getString("A_describing_text_for_the_object");
        Set<String> connectedTo = new HashSet<>();
        for (ModelExtension ext : getStore().getModelExtensions()) {
            for (SymbolType type : ext.getSymbolTypes()) {
                connectedTo.add(type.getID());
            }
        }
        service(DescriptionService.class).createDefaultDescriptionType(getID(), name, summary, connectedTo);
    }

    /**
     * Returns the count cached in the map: 0 for a new repository, the server's value for a loaded
     * one, or whatever findModelCount last stored.
     */
    public Long getModelCount() {
        valueMap.assertFull();
        return valueMap.getLong("modelCount");
    }

    public boolean isLockedByAdmin() {
        valueMap.assertFull();
        return lockedByAdmin;
    }

    /**
     * The order matters. The map is sent first, and only after that succeeds are the pending user
     * changes cleared, so they are not sent again. If saveRepository throws, the changes and the
     * dates stay as they were. The dates are set locally to the current time, and the creation
     * date only when it was still null.
     */
    public void save() throws MTAccessException {
        valueMap.assertFull();
        try {
            id = service(RepositoryService.class).saveRepository(toValueMap());
            valueMap.remove("addedUsers");
            valueMap.remove("removedUsers");
            lastModifiedDate = new Date();
            if (creationDate == null) {
                creationDate = lastModifiedDate;
            }
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error saving repository", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Marks the repository as removed, then removes it, with two separate server calls. id goes
     * back to 0 only after both succeed. If either call throws, id keeps its old value.
     */
    public void remove() {
        valueMap.assertFull();
        try {
            service(RepositoryService.class).markRepositoryAsRemoved(getID());
            service(RepositoryService.class).removeRepository(getID());
            id = 0L;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error removing repository", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public void setTitle(String title) {
        valueMap.assertFull();
        // validate runs before the assignment, so a rejected title leaves the old one in place.
        this.title = validate(title);
    }

    public void setCreationDate(Date date) {
        valueMap.assertFull();
        this.creationDate = date;
    }

    /**
     * null detaches the scheme. A header with id 0 is rejected, because only a saved scheme has an
     * id to store.
     */
    public void setColorScheme(MTColorSchemeHeader colorScheme) {
        valueMap.assertFull();
        if (colorScheme == null) {
            colorSchemeId = null;
        } else {
            if (colorScheme.getID() == 0L) {
                throw new IllegalStateException("No color scheme id.");
            }
            colorSchemeId = colorScheme.getID();
        }
    }

    /**
     * Applies the same rule as setColorScheme: null clears the parent, and a directory with id 0
     * is rejected with IllegalStateException.
     */
    public void setParentDirectory(MTDirectory directory) {
        if (directory == null) {
            directoryId = null;
        } else {
            if (directory.getID() == 0L) {
                throw new IllegalStateException("No directory id.");
            }
            directoryId = directory.getID();
        }
    }

    public void setTemplate(boolean template) {
        valueMap.assertFull();
        this.template = template;
    }

    /**
     * Sends a one-element UUID list and returns the first image, or null when nothing matches.
     */
    public MTImage findImage(String uuid) throws MTAccessException {
        List<String> uuids = new ArrayList<>(Arrays.asList(new String[]{uuid}));
        List<ValueMap> vmList = service(ImageService.class).getImagesByUUIDs(getID(), uuids);
        return vmList.isEmpty() ? null : new MTImageImpl(getStore(), vmList.get(0));
    }

    /**
     * Copied into a new HashSet, so duplicate UUIDs from the server appear once.
     */
    public Set<String> findImageUUIDs() {
        return new HashSet<>(service(ImageService.class).getImageUUIDs(getID()));
    }

    public MTImage createImage(String uuid) {
        return new MTImageImpl(getStore(), uuid, getID());
    }

    public MTLanguage createLanguage() {
        return new MTLanguageImpl(getStore(), getID());
    }

    /**
     * Looks up this object's in-memory value for the provider and returns null if none was set;
     * provider must be non-null.
     */
    public Object getPluginData(MTDataProvider provider) {
        return pluginData.get(provider.getProviderUUID().toString());
    }

    public void setPluginData(MTDataProvider provider, Object data) {
        pluginData.put(provider.getProviderUUID().toString(), data);
    }

    /**
     * Refuses a repository that has not been saved (id 0) or a missing provider. The new plugin
     * data carries this repository's id and the provider UUID, and this method sends nothing to
     * the server.
     */
    public MTPluginData createPluginData(MTDataProvider provider, String key) {
        if (getID() == 0L) {
            throw new IllegalStateException("Trying to create plugin data for a repository that has not been saved.");
        }
        if (provider == null) {
            throw new IllegalArgumentException("No data provider supplied.");
        }
        return new MTPluginDataImpl(getStore(), provider.getProviderUUID().toString(), key, null, null, null, getID(), null, true);
    }

    /**
     * Each returned map is wrapped together with the provider UUID string used in the query.
     */
    public Collection<MTPluginData> findPluginData(MTDataProvider provider, String key) throws MTAccessException {
        try {
            List<MTPluginData> result = new ArrayList<>();
            List<ValueMap> valueMaps = service(PluginDataService.class).getPluginDataForRepository(provider.getProviderUUID().toString(), key, getID());
            for (ValueMap map : valueMaps) {
                result.add(new MTPluginDataImpl(getStore(), provider.getProviderUUID().toString(), map));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading plugin data", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    public MTPluginDataOperations getPluginDataBulkOperations() {
        return new MTPluginDataOperationsImpl(getStore(), this);
    }

    /**
     * Records only the net change since the last save. If the user is waiting in "removedUsers",
     * that entry is cancelled and nothing is added. For example, removeUser(u) followed by
     * addUser(u) leaves both sets without u. A repeated add stores the id once.
     */
    public void addUser(MTUser user) {
        Set<String> users = valueMap.getSet("removedUsers");
        if (users == null || !users.remove(user.getUserId())) {
            users = valueMap.getSet("addedUsers");
            if (users == null) {
                users = new HashSet<>();
                valueMap.putSet("addedUsers", users);
            }
            users.add(user.getUserId());
        }
    }

    /**
     * Mirrors addUser: removing a user who is still pending in "addedUsers" just cancels that
     * addition; otherwise the id goes into "removedUsers" for the next save.
     */
    public void removeUser(MTUser user) {
        Set<String> users = valueMap.getSet("addedUsers");
        if (users == null || !users.remove(user.getUserId())) {
            users = valueMap.getSet("removedUsers");
            if (users == null) {
                users = new HashSet<>();
                valueMap.putSet("removedUsers", users);
            }
            users.add(user.getUserId());
        }
    }

    /**
     * Returns null without trying to lock when the store has no message service. Otherwise
     * RepositoryLocker returns the lock id that unlock expects.
     */
    public Short lock(String reason) {
        MessageService messageService = getStore().getMessageService();
        if (messageService == null) {
            return null;
        }
        RepositoryLocker locker = new RepositoryLocker(getStore(), this, messageService);
        return locker.lock(reason);
    }

    /**
     * Hands the lock id back to the server and returns the server's answer.
     */
    public boolean unlock(short lockID) {
        return service(RepositoryService.class).unlockRepository(getID(), lockID);
    }

    /**
     * Resolves the prefix to an id on the server, then loads the document through the document
     * store; it returns null when no id comes back.
     */
    public MTDocument findDocumentByPrefix(String prefix) {
        Long documentID = service(DocumentService.class).getDocumentByPrefix(prefix, getID());
        return documentID == null ? null : getStore().getDocumentStore().findDocument(documentID.longValue());
    }

    public MTAccessGroup createAccessGroup(MTGroup group) {
        return MTGroupImpl.createAccessGroup(getStore(), this, group);
    }

    public MTPermissionGroup createPermissionGroup(MTGroup group) {
        return MTGroupImpl.createPermissionGroup(getStore(), this, group);
    }

    public boolean isDraft() {
        return draft;
    }

    /**
     * ORs each privilege's bit into one mask. For example, bits 1 and 4 give 5. An empty
     * collection gives 0.
     */
    private long toValue(Collection<MTUserHeader.RepositoryPrivilege> privList) {
        long result = 0;
        for (MTUserHeader.RepositoryPrivilege priv : privList) {
            result |= priv.bit();
        }
        return result;
    }

    /**
     * A null type asks the server for variables of every type.
     */
    private List<MTVariable> findVariablesInDatabase(String type) throws MTAccessException {
        try {
            List<ValueMap> vmList = service(VariableService.class).getVariables(getID(), type);
            List<MTVariable> result = new ArrayList<>();
            for (ValueMap vm : vmList) {
                result.add(new MTVariableImpl(getStore(), vm));
            }
            return result;
        } catch (AccessDeniedException t) {
            throw new MTAccessException("Error loading variables:", t);
        } catch (ServiceConnectException ex) {
            throw new MTConnectException(ex);
        }
    }

    /**
     * Creates one variable per system property key; the values are not read here. The cast assumes
     * every key is a String and throws ClassCastException otherwise.
     */
    private List<MTVariable> findPropertyVariables() {
        List<MTVariable> result = new ArrayList<>();
        Properties prop = System.getProperties();
        Iterator<Object> it = prop.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            result.add(new MTVariablePropertyImpl(key));
        }
        return result;
    }

    /**
     * Creates one variable per environment variable name; as with properties, only the keys are
     * read here.
     */
    private List<MTVariable> findEnviromentVariables() {
        List<MTVariable> result = new ArrayList<>();
        for (String key : System.getenv().keySet()) {
            result.add(new MTVariableEnviromentImpl(key));
        }
        return result;
    }

    /**
     * Returns MTColorSchemeImpl's current scheme, which does not depend on this repository or its
     * colorSchemeId.
     */
    public MTColorScheme getCurrentColorScheme() {
        return MTColorSchemeImpl.getCurrent();
    }

    /**
     * Appends this repository's id to the query text and maps each image uuid to its name.
     * LinkedHashMap keeps the row order.
     */
    public Map<String, String> findImages() {
        Map<String, String> result = new LinkedHashMap<>();
        MTStore store = getStore();
        final List<List<String>> sqlResult = store.runUnsafeSQL("select\n"
                + "    uuid,\n"
                + "    image_name\n"
                + "from\n"
                + "    user_image\n"
                + "where\n"
                + "    fk_repository = \n"
                + getID());
        // The first row holds the column names
        sqlResult.remove(0);
        // If a uuid appears in more than one row, the later row's name replaces the earlier one.
        sqlResult.forEach((row) -> {
            result.put(row.get(0), row.get(1));
        });
        return result;
    }
}
