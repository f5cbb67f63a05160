/*
 * Declares list operations within a repository: fetching by ID, by UUID, by action object, or as
 * relative, static or all lists, plus saving one list and removing several. getAllLists is marked
 * @TransactionRequired like the two writes, while the other getters are not.
 */
package se.pelrabex.mt.server;

import java.util.List;

public interface ListService
extends Service
{
	public List<ValueMap> getListsByIDs(List<Long> listIDs);
	public List<ValueMap> getListsByUUIDs(long repositoryID, List<String> listUUIDs);
	public List<ValueMap> getLists(String actionObject, long repositoryID);
	public List<ValueMap> getRelativeLists(long repositoryID);
	public List<ValueMap> getStaticLists(long repositoryID);
	
	@TransactionRequired
	public long saveList(long repositoryID, ValueMap list);
	
	@TransactionRequired
	public List<ValueMap> getAllLists(long repositoryID);
	
	@TransactionRequired
	public void removeLists(long repositoryID, List<Long> listIDs);
	
	/**
	 * Several values are snake_case. LANGUAGE_MAP is "language_map" here but "languageMap" in
	 * EdgeService, so keys from different services are not interchangeable.
	 */
	public static final class Key
	{
		public static final String ID = "id";
		public static final String UUID = "uuid";
		public static final String ACTION_OBJECT = "action_object";
		public static final String SCRIPT = "script";
		public static final String UI_GENERATED = "ui_generated";
		public static final String COLUMNS = "columns";
		public static final String LANGUAGE_MAP = "language_map";
		public static final String REPOSITORY_ID = "repositoryID";
		public static final String LAST_MODIFIED = "lastModified";
		public static final String OVERRIDE_LAST_MODIFIED = "updatedLastModified";
	}
	
}
