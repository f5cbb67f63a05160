/*
 * Declares a whole repository as the client sees it. It has factories for attribute, document and
 * layer types, documents, images, lists, variables, timestamps and publish profiles, and lookups
 * of the same objects. It also holds repository-wide settings such as title, template flag, color
 * scheme and parent directory. Category and status support is optional: the create methods throw
 * by default, and the header lookups return empty lists. A repository lock comes from lock as a
 * lock ID, and that ID is handed back to unlock.
 */
package se.pelrabex.extensions.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.pelrabex.extensions.documents.Document;
import se.pelrabex.extensions.publish.MutablePublishProfile;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;

/**
 * A repository on a server or in a local folder, with its workspaces and repository-wide objects.
 */
public interface MTRepository extends MTRepositoryHeader {

    MTAttributeType createAttributeType(String uuid, String inputType, String dataType);

    /**
     * A cached list over the current revisions.
     */
    default MTCachedList createCachedList(MTList list) {
        // Delegates to the three-argument form with lockedRevisions and includeInitialRevisions
        // both false, so an implementation only needs to provide that form.
        return createCachedList(list, false, false);
    }

    MTCachedList createCachedList(MTList list, boolean lockedRevisions, boolean includeInitialRevisions);

    /**
     * Throws UnsupportedOperationException unless overridden; createStatus does the same, so a
     * repository without categories or statuses refuses both.
     */
    default MTCategory createCategory(String title) {
        throw new UnsupportedOperationException();
    }

    void createDefaultDescriptionType();

    MTDocument createDocument(String uuid);

    MTDocumentType createDocumentType(String uuid);

    MTExtensionDocument createExtensionDocument(String uuid, String href, String name, String provider, Date created, boolean isLeaf, byte[] icon);

    MTImage createImage(String uuid);

    MTLanguage createLanguage();

    MTLayerType createLayerType(String uuid);

    MTList createList(boolean staticList, String uuid);

    MutablePublishProfile createPublishProfile(String type);

    default MTStatus createStatus(String title) {
        throw new UnsupportedOperationException();
    }

    MTTimestamp createTimestamp(String uuid, String type);

    MTVariable createVariable(String type, String key);

    MTVariableSubstitution createVariableSubstitution() throws MTAccessException;

    MTVariableSubstitution createVariableSubstitution(String type) throws MTAccessException;

    List<MTUser> findAllUsersWithAccess();

    MTAttributeType findAttributeType(String uuid) throws MTAccessException;

    List<MTAttributeTypeHeader> findAttributeTypeHeaders() throws MTAccessException;

    List<MTAttributeType> findAttributeTypes() throws MTAccessException;

    List<MTAttributeType> findAttributeTypes(SymbolType type) throws MTAccessException;

    List<MTAttributeType> findAttributeTypes(ModelType type) throws MTAccessException;

    /**
     * Returns a new empty list by default instead of throwing, so callers can list categories on
     * any repository and may change the list without touching the repository.
     */
    default List<MTCategoryHeader> findCategoryHeaders() {
        return new ArrayList<>();
    }

    MTColorSchemeHeader findColorScheme() throws MTAccessException;

    MTDocument findDocument(String uuid) throws MTAccessException;

    /**
     * @return the document of any document source, by its global ID
     */
    Document findDocument(Document.DocumentID id);

    MTDocument findDocumentByPrefix(String prefix);

    /**
     * Yields an MTIterator, unlike findDocuments(List<Long>), which resolves given IDs into a List
     * of headers.
     */
    MTIterator<MTDocumentHeader> findDocumentHeaders() throws MTAccessException;

    List<Long> findDocumentIDs() throws MTAccessException;

    MTIterator<MTDocumentTypeHeader> findDocumentTypeHeaders() throws MTAccessException;

    MTIterator<MTDocumentType> findDocumentTypes() throws MTAccessException;

    List<MTDocumentHeader> findDocuments(List<Long> ids);

    /**
     * Searches text in one language and returns IDs only; findDocuments(List<Long>) turns such IDs
     * into headers.
     */
    List<Long> findDocuments(String searchString, MTLanguage lang);

    /**
     * Name search over several languages, with flags for exact and case-sensitive matching; it
     * also returns IDs only.
     */
    List<Long> findDocumentsByName(String searchString, Collection<? extends MTLanguage> searchedLanguages, boolean exactMatch, boolean caseSensitive);

    default List<MTGroupHeader> findGroupHeaders() {
        // Copies the permission groups into a fresh list on each call, so every call runs a full
        // findPermissionGroups lookup. The copy compiles because MTPermissionGroup is a subtype of
        // MTGroupHeader.
        return new ArrayList<>(findPermissionGroups());
    }

    MTImage findImage(String uuid) throws MTAccessException;

    Set<String> findImageUUIDs();

    Map<String, String> findImages();

    List<MTLanguage> findLanguages() throws MTAccessException;

    List<MTLayerTypeHeader> findLayerTypeHeaders() throws MTAccessException;

    List<MTLayerTypeHeader> findLayerTypeHeaders(ModelType modelType) throws MTAccessException;

    List<MTLayerType> findLayerTypes() throws MTAccessException;

    MTList findList(String uuid);

    List<MTList> findLists();

    long findModelCount() throws MTAccessException;

    List<MTPermissionGroup> findPermissionGroups();

    Collection<MutablePublishProfile> findPublishProfiles() throws MTAccessException;

    List<MTList> findRelativeLists();

    /**
     * Empty by default, matching createStatus throwing; a repository with statuses must override
     * both.
     */
    default List<MTStatusHeader> findStatusHeaders() {
        return new ArrayList<>();
    }

    long findSymbolCount() throws MTAccessException;

    List<MTVariable> findVariables() throws MTAccessException;

    List<MTVariable> findVariables(String type) throws MTAccessException;

    List<MTWorkspace> findWorkspaces() throws MTAccessException;

    Date getCreationDate();

    MTColorScheme getCurrentColorScheme();

    Long getDirectoryId();

    Date getLastModifiedDate();

    /**
     * A boxed getter with no checked exception, beside findModelCount, which returns a primitive
     * long and can throw MTAccessException.
     */
    Long getModelCount();

    MTPluginDataOperations getPluginDataBulkOperations();

    String getStatus();

    String getTitle();

    boolean isDraft();

    boolean isEnablePermissions();

    boolean isLockedByAdmin();

    boolean isTemplate();

    /**
     * Returns a boxed Short lock ID, while unlock takes a primitive short and reports success as a
     * boolean. The caller keeps the ID and unboxes it for unlock, and unboxing a null Short throws
     * NullPointerException.
     */
    Short lock(String reason);

    void remove();

    void save() throws MTAccessException;

    void setColorScheme(MTColorSchemeHeader colorScheme);

    void setCreationDate(Date date);

    void setParentDirectory(MTDirectory directory);

    void setTemplate(boolean template);

    void setTitle(String title);

    boolean unlock(short lockID);
}
