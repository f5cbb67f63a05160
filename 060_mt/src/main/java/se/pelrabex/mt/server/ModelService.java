/*
 * Declares the model service. Models can be looked up by reference ID, prefix, UUID, revision,
 * name or snapshot. The service reads headers, full records, descriptions, documents and the
 * vertex, symbol and edge IDs of a model. It also manages breakdown models, locks, saves, removal,
 * workflow state, roles and subscriptions. Records pass as ValueMap, and the nested Key class
 * names their entries. Locking, saving, removal and workflow updates declare LockException and
 * OutOfDateException, while releaseLocksOnModels and the role and subscriber setters declare no
 * checked exceptions.
 */
package se.pelrabex.mt.server;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ModelService
extends Service
{
	/**
	 * Both lookups return a boxed Long, so the result type allows null.
	 */
	public Long getModelByReferenceID(String referenceID, long repositoryID);
	public Long getModelByPrefix(String prefix, long repositoryID);
	
	@TransactionRequired
	public void removeBreakdown(long repositoryID, long breakdownModelID, boolean onlyEmpty);
	
	@TransactionRequired
	public void createBreakdown(long repositoryID,
			long parentModelID, boolean createSymbols, boolean copyModelTitle);
	
	public ValueMap getModelByUUID(long repositoryID, String modelUUID);
	/**
	 * Unlike getModelByUUID, this lookup takes a revision number instead of a repository ID.
	 */
	public ValueMap getModelByUUIDRevision(int revision, String modelUUID);
	
	public List<Long> getSortedModelIDs(long repositoryID, long workspaceID, long orderType);
	
	public List<Long> getSnapshotModelIDs(long snapshotID);
	public List<String> getSnapshotModelUUIDs(long snapshotID);
	public List<Long> getSnapshotModelIDsByModelType(long snapshotID, String modelType);
	public List<Long> getSortedModelIDsByModelType(long repositoryID, long workspaceID, long orderType, String modelType);
	
	/**
	 * Both methods take a snapshot ID and a list of model UUIDs. The first returns model IDs and
	 * the second returns UUIDs.
	 */
	public List<Long> getModelsFromSnapshot(long snapshotID, List<String> modelUUIDs);
	public List<String> getModelUUIDsFromSnapshot(long snapshotID, List<String> modelUUIDs);
	
	public List<Long> getBreakdownModelIDs(long repositoryID, long referringModelID, List<Long> symbolIDs, boolean filterVisible);
	
	public List<Long> getBreakdownsFromSymbols(long repositoryID, long modelID);
	
	public List<Long> getBreakdownsFromEdges(long repositoryID, long modelID);
	
	//get IDs of models from the given subset with whom models from the other subset have relationships
	public Set<Long> getSubset(long repositoryID, long modelID, Set<Long> otherModelIDs, boolean directional);
	
	public List<ValueMap> getModelHeaders(List<Long> ids);
	public List<ValueMap> getModels(List<Long> ids);
	/**
	 * repositoryID is a boxed Long here, unlike the primitive repository IDs elsewhere in this
	 * interface, so it can be null. Model types are passed as a collection of Long, not as
	 * strings.
	 */
	public List<Long> getModelsByName(Long repositoryID, String name, Collection<Long> modelTypes, boolean translated, boolean languageSensitive);
	
	public List<ValueMap> getModelHeadersByUUID(long repositoryID, List<String> uuids);
	public List<ValueMap> getModelsByUUID(long repositoryID, List<String> uuids);
	
	/**
	 * Each model ID is mapped to a Date. lockModelsForDuration takes the same map plus a
	 * timeToLock long, and both lock methods declare OutOfDateException and LockException.
	 */
	@TransactionRequired
	public void lockModels(Map<Long, Date> modelsToLock)
	throws OutOfDateException, LockException;
	@TransactionRequired
	public void lockModelsForDuration(Map<Long, Date> modelsToLock, long timeToLock)
	throws OutOfDateException, LockException;
	
	/**
	 * Declares no checked exceptions, unlike the two lock methods above.
	 */
	@TransactionRequired
	public void releaseLocksOnModels(Set<Long> modelsToUnlock);
	
	/**
	 * Takes the acting user ID separately from the model data and returns a primitive long. It
	 * declares all three checked exceptions.
	 */
	@TransactionRequired
	public long saveModel(long userID, ValueMap data)
	throws LockException, OutOfDateException, RevisionException;
	
	/**
	 * Takes the state and title strings, a Date for the model, a map of IDs to Dates, and a
	 * notifyUser flag. It declares all three checked exceptions.
	 */
	@TransactionRequired
	public void updateWorkflowState(long repositoryID, long userID, String state, String title,
			Date modelLastModified, Map<Long,Date> childrenLastModified, boolean notifyUser)
	throws LockException, OutOfDateException, RevisionException;
	
	/**
	 * Returns a Map.Entry whose key and value are both collections of Long IDs. It declares
	 * LockException and OutOfDateException but not RevisionException.
	 */
	@TransactionRequired
	public Map.Entry<Collection<Long>, Collection<Long>> removeModels(
			long userID, long repositoryID, List<Long> modelIDs)
	throws LockException, OutOfDateException;
	
	public List<Long> getDocuments(long repositoryID, long modelID);
	public List<Long> getExtensionDocuments(long repositoryID, String extension);
	
	public List<ValueMap> getDescriptionHeaders(long modelID);
	public List<ValueMap> getDescriptions(long modelID);
	
	/**
	 * Maps each model type string to an Integer count for one repository.
	 */
	public Map<String, Integer> getModelCountPerModelType(long repositoryID);
	
	/**
	 * Returns one Boolean per model ID, drawn from the given list.
	 */
	public Map<Long, Boolean> getLeafMap(long repositoryID, List<Long> modelIDs);
	
	public List<Long> getVertexIDs(long modelID);
	public List<Long> getSymbolIDs(long modelID);
	public List<Long> getEdgeIDs(long modelID);
	
	/**
	 * Returns CompleteModelResult objects and takes the requesting user ID and a collection of
	 * editableBy strings as well as the model IDs.
	 */
	public List<CompleteModelResult> loadCompleteModels(List<Long> ids, long userID, Collection<String> editableBy);
	
	//get relationships between two model lists
	public List<Map<String, Object>> getRelationshipsInModels(Collection<Long> list1, Collection<Long> list2,
			long repositoryID, Collection<Long> excludedLayerTypes);
	//get relationships between models within a list
	public List<Map<String, Object>> getRelationshipsInSnapshot(Collection<Long> list1, long repositoryID,
			long snapshotID, Collection<Long> excludedLayerTypes);
	
	/**
	 * setWorkflowRoles receives roles as one String alongside a map of ID sets. Like
	 * setSubscribers and updateSubscriptions, it declares no checked exception.
	 */
	@TransactionRequired
	public void setWorkflowRoles(Map<Long, Set<String>> userIdsByModelID, String rolesAsString);
	@TransactionRequired
	public void setSubscribers(Map<Long, Set<Long>> subscriberIDsByModelID);
	@TransactionRequired
	public Map<Long, Set<String>> updateSubscriptions(long subscriberID, Map<Long, Set<Long>> subscribedModelMap);
	
	/**
	 * Both lookups are by an email string. getDashboardModels groups its results into ValueMap
	 * lists under String keys.
	 */
	public Map<String, List<ValueMap>> getDashboardModels(String email);
	
	public List<ValueMap> getModelsByWorkflowRole(String email);
	
	public List<ValueMap> getUsersByWorkflowRole(long repositoryId, String email);

	//saves two lists of vertices and edges
	@TransactionRequired
	public Map.Entry<List<Map.Entry<Long, Boolean>>, List<Long>> saveVerticesAndEdgesInTransaction(List<ValueMap> layerVertices, List<ValueMap> layerEdges,
			long repositoryID)
	throws LockException, OutOfDateException, RevisionException;

	public void filterReadableModels(long userID, List<Long> modelIDs);
	
	/**
	 * Values do not always match names. EDITABLE is "_editable" with a leading underscore, and
	 * OVERRIDE_LAST_MODIFIED is "overrideLastModified" here but "updatedLastModified" in
	 * ListService.
	 */
	public static final class Key
	{
		public static final String ID = "id";
		public static final String UUID = "uuid";
		public static final String REV_LOCKED = "revLocked";
		public static final String EDITABLE = "_editable";
		public static final String PREVIOUS_MODEL_TYPE = "previousModelType";
		public static final String MODEL_TYPE = "modelType";
		public static final String LANGUAGE_MAP = "languageMap";
		public static final String LANGUAGE_MAP_TITLE = "languageMapTitle";
		public static final String LANGUAGE_MAP_TRANSLATED = "languageMapTranslated";
		public static final String REFERENCE_ID = "referenceID";
		public static final String OWNER = "owner";
		public static final String GROUP = "group";
		public static final String GROUP_NAME = "groupName";
		public static final String LAST_MODIFIED = "lastModified";
		public static final String OVERRIDE_LAST_MODIFIED = "overrideLastModified";
		public static final String LAST_MODIFIED_BY = "lastModifiedBy";
		public static final String CREATED = "created";
		public static final String OVERRIDE_CREATED = "overrideCreated";
		public static final String CREATED_BY = "createdBy";
		public static final String LOCKED_FOR_EDITING = "lockedForEditing";
		public static final String REVISION = "revision";
		public static final String PERMISSIONS = "permissions";
		public static final String PARENT_REVISION = "parentRevision";
		public static final String PARENT_REVISION_ID = "parentRevisionId";
		public static final String DOCUMENT_OPERATIONS = "documentOperations";
		public static final String REPOSITORY_ID = "repositoryID";
		public static final String WORKSPACE_ID = "workspaceID";
		public static final String REVISION_LOG = "revisionLog";
		public static final String OWNER_NAME = "ownerName";
		public static final String LAST_MODIFIED_BY_NAME = "lastModifiedByName";
		public static final String SWIMLANE_SETTINGS = "swimlaneSettings";
		public static final String PROPERTIES = "properties";
		public static final String HAS_PLUGIN_DATA = "hasPluginData";
		public static final String UPDATED_ATTRIBUTES = "updatedAttributes";
		public static final String REMOVED_ATTRIBUTES = "removedAttributes";
		public static final String NEW_LAYERS = "newLayers";
		public static final String REMOVAL_HISTORY = "removalHistory";
		public static final String MODEL_PLUGIN_DATA = "modelPluginData";
		public static final String SYMBOL_PLUGIN_DATA = "symbolPluginData";
		public static final String PREFIX = "prefix";
		public static final String PREFIX_LOCKED = "prefixLocked";
		public static final String NOTIFY = "notify";
		public static final String MAINTAINERS = "maintainers";
		public static final String APPROVERS = "approvers";
		public static final String REVIEWERS = "reviewers";
		public static final String SUBSCRIBERS = "subscribers";
		public static final String ATTRIBUTES = "attributes";
		public static final String WORKFLOW_STATE = "workflowState";
		public static final String TITLE = "title";
		public static final String REPOSITORY_TITLE = "repositoryTitle";
		public static final String WORKSPACE_TITLE = "workspaceTitle";
		public static final String DURATION_SINCE_STATUS_CHANGE = "durationSinceStatusChange";
	}
	
}
