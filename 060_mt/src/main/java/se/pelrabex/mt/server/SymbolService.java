/*
 * Declares the symbol operations of the server's Service layer: lookups by reference ID, prefix,
 * UUID and name, paged and sorted ID listings, snapshot queries, bulk loading as ValueMap lists or
 * CompleteSymbolResult objects, and locking, saving, removing, replacing and restoring symbols.
 * Key gathers the string constants, and OrderBy lists the choices getSortedSymbolIDs takes for
 * sorting. The lock, release, save, remove, replace and restore methods carry the runtime-retained
 * TransactionRequired annotation, and the lock, save, remove and replace methods declare
 * OutOfDateException and LockException.
 */
package se.pelrabex.mt.server;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SymbolService extends Service {

  /**
   * Passed to getSortedSymbolIDs; the sort direction goes in a separate string argument.
   */
  public enum OrderBy {
    TITLE, REVISION, OWNER, GROUP, LAST_MODIFIED, LAST_MODIFIED_BY
  }

  /**
   * Final class holding only constants; EDITABLE alone begins with an underscore.
   */
  public static final class Key {

    public static final String ID = "id";
    public static final String UUID = "uuid";
    public static final String EDITABLE = "_editable";

    public static final String OWNER_NAME = "ownerName";
    public static final String LAST_MODIFIED = "lastModified";
    public static final String OVERRIDE_LAST_MODIFIED = "overrideLastModified";
    public static final String CREATED = "created";
    public static final String OVERRIDE_CREATED = "overrideCreated";

    public static final String OBJECT_TYPE = "objectType";
    public static final String ALTERNATIVE_SYMBOL = "alternativeSymbol";
    public static final String LAST_MODIFIED_BY_NAME = "lastModifiedByName";
    public static final String LANGUAGE_MAP = "languageMap";
    public static final String LANGUAGE_BOUNDS_MAP = "languageBoundsMap";
    public static final String LANGUAGE_MAP_TITLE = "languageMapTitle";
    public static final String LANGUAGE_MAP_RAW_TITLE = "languageMapRawTitle";
    public static final String LANGUAGE_MAP_TRANSLATED = "languageMapTranslated";

    public static final String REFERENCE_ID = "referenceID";

    public static final String OWNER = "owner";
    public static final String GROUP = "group";
    public static final String LAST_MODIFIED_BY = "lastModifiedBy";
    public static final String CREATED_BY = "createdBy";

    public static final String LOCKED_FOR_EDITING = "lockedForEditing";
    public static final String REVISION = "revision";
    public static final String PARENT_REVISION = "parentRevision";
    public static final String REVISION_LOCKED = "revisionLocked";
    public static final String DOCUMENT_OPERATIONS = "documentOperations";
    public static final String REPOSITORY_ID = "repositoryID";
    public static final String BREAKDOWN_MODEL_UUIDS = "breakDownModelUUIDs";
    public static final String NEW_BREAKDOWN_MODEL_UUIDS = "newBreakDownModelUUIDs";
    public static final String REVISION_LOG = "revisionLog";
    public static final String PROPERTIES = "properties";
    public static final String PERMISSIONS = "permissions";
    public static final String GROUP_TITLE = "groupTitle";
    public static final String OWNER_VERTEX_ID = "ownerVertexID";
    public static final String ATTRIBUTES = "attributes";
    public static final String UPDATED_ATTRIBUTES = "updatedAttributes";
    public static final String REMOVED_ATTRIBUTES = "removedAttributes";
    /* Data Providers */
    public static final String DATA_PROVIDERS = "dataProviders";
    public static final String HAS_PLUGIN_DATA = "hasPluginData";
    public static final String PLUGIN_DATA = "symbolPluginData";
    public static final String PREFIX = "prefix";
    public static final String PREFIX_LOCKED = "prefixLocked";

  }

  Long getSymbolByReferenceID(String refID, long repID);

  Long getSymbolByPrefix(String prefix, long repositoryID);

  ValueMap getSymbolByUUID(long repositoryID, String uuid);

  /**
   * Offset and limit are longs, and both the search text and the types to exclude arrive as plain
   * strings.
   */
  List<Long> getSortedSymbolIDs(long revID, long offset, long limit, String searchString, String excludeTypesString, OrderBy orderBy, String orderDirection);

  List<Long> getUnusedSortedSymbolIDs(long revID, long offset, long limit);

  List<Long> getSnapshotSymbolIDs(long snapshotID);

  List<String> getSnapshotSymbolUUIDs(long snapshotID);

  List<Long> getSnapshotSymbolIDsByObjectType(long snapshotID, String objectType);

  List<ValueMap> getSymbols(List<Long> ids);

  List<ValueMap> getSymbolsInSnapshot(List<Long> ids, Long snapshotID);

  /**
   * Takes the revision as a boxed Long and the class IDs as any Collection, plus two flags.
   */
  List<Long> getSymbolsByName(Long revID, String namePattern, Collection<Long> classIDs, boolean removeUnused, boolean forceLimit);

  List<ValueMap> getSymbolHeaders(List<Long> ids);

  /**
   * Takes a map from each symbol ID to a Date for that symbol.
   */
  @TransactionRequired
  void lockSymbols(Map<Long, Date> lockMap) throws OutOfDateException, LockException;

  @TransactionRequired
  void releaseLocksOnSymbols(Set<Long> ids);

  /**
   * The only method here that also declares RevisionException; it returns a list of IDs.
   */
  @TransactionRequired
  List<Long> saveSymbols(long userID, List<ValueMap> symbols) throws OutOfDateException, LockException, RevisionException;

  @TransactionRequired
  Collection<Long> removeSymbols(long edgeID, long copyID, List<Long> ids) throws OutOfDateException, LockException;

  /**
   * Takes several IDs to replace and a single boxed replacement ID.
   */
  @TransactionRequired
  Collection<Long> replaceSymbols(long userID, List<Long> replaces, Long replacement) throws OutOfDateException, LockException;

  /**
   * Returns a boxed Long, so the result type allows null.
   */
  @TransactionRequired
  Long restoreSymbol(long copyID, String uuid);

  Map<Long, Boolean> getParticipatesIn(long userID, long connectorID, long objectid);

  List<Long> getResponsibleForDocuments(long userID, long classID);

  List<Long> getRelationsInSnapshot(long snapshotID, long symbolID, long revisionID);

  List<Long> getDocuments(long userID, long symbolID);

  List<Long> getExtensionDocuments(long symbolID, String extension);

  List<ValueMap> getDescriptionHeaders(long userID);

  List<ValueMap> getDescriptions(long userID);

  List<Long> getBreakdownModelIDs(long userID, long symbolID, long classID);

  /**
   * fetchDepth is a collection of strings rather than a number.
   */
  List<CompleteSymbolResult> loadCompleteSymbols(List<Long> ids,
          long owner,
          Collection<String> fetchDepth);
}
