/*
 * Declares history operations: updating histories, reading and saving removal history per model
 * and per snapshot, listing removed model and symbol IDs in a repository, and restoring a removed
 * model or symbol. Every write, including both restore methods, is marked @TransactionRequired,
 * while the getters are not.
 */
package se.pelrabex.mt.server;

import java.util.Collection;
import java.util.List;

public interface HistoryService
extends Service
{
	@TransactionRequired
	public void updateHistories(Collection<ValueMap> histories);
	
	public List<ValueMap> getRemovalHistoryForModels(List<Long> modelIDs);
	
	@TransactionRequired
	public void saveRemovalHistoryForModels(List<ValueMap> removalHistories);
	
	public List<ValueMap> getRemovalHistoryForSnapshots(List<Long> snapshotIDs);
	
	@TransactionRequired
	public void saveRemovalHistoryForSnapshots(List<ValueMap> removalHistories);
	
	public List<Long> getRemovedModels(long repositoryID);
	public List<Long> getRemovedSymbols(long repositoryID);
	
	/**
	 * Both restore methods return a boxed Long, so the result type allows null.
	 */
	@TransactionRequired
	public Long restoreModel(long repositoryID, long modelID);
	
	@TransactionRequired
	public Long restoreSymbol(long repositoryID, long symbolID);
	
	public static final class Key
	{
		public static final String ENTITY_TYPE = "entityType";
		public static final String ENTITY_ID = "entityID";
		public static final String ENTITY_UUID = "entityUUID";
		public static final String PATH = "path";
		public static final String EDITED = "edited";
		public static final String MODEL_ID = "modelID";
		public static final String SNAPSHOT_ID = "snapshotID";
	}
	
}
