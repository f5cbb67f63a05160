package se.pelrabex.mt.server;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Provide means to handle revisions.
 */
public interface RevisionService extends Service {
	/**
	 * Gives total time spent in states (workflow state, locked, reviewed etc) for each model, up to now.
	 * 
	 * @param modelIDs
	 * @return
	 */
	public Map<Long, Long> getTimeSinceWorkflowStatusChange(List<Long> modelIDs);

	/**
	 * Fetches distinct log entries with "REVISIONS_LOG_ENTRY" as trigger. These entries could have two meanings, either for the distinction of revisions, or to
	 * store triggers across models.
	 * 
	 * @param modelIDs
	 * @return
	 */
	public List<ValueMap> getLogEntriesForModels(List<Long> modelIDs);

	public List<ValueMap> getLogEntriesForSymbols(List<Long> symbolIDs);

	/**
	 * Fetch symbols currently in edit in the given model. This is based on lock triggers and can easily result in a "false locked"
	 * 
	 * @param modelID
	 * @return
	 */
	public List<ValueMap> getOpenSymbolsInModel(long modelID);

	/**
	 * Fetch models that are locked and contain the symbol. This is based on locking the symbol in the log for the model. The model log for locking the symbol
	 * should be made as soon as the symbol is inserted.
	 * 
	 * @param symbolID
	 * @param workspaceID
	 * @return
	 */
	public List<ValueMap> getLockedModelsUsingSymbol(long symbolID, long workspaceID);

	@TransactionRequired
	public boolean obtainLocks(Map<Long, Date> openModels, Map<Long, Date> openSymbols);

	/**
	 * Locks the model, any symbols it contains and related artifacts, constucts a new model present in the workspace. After this operation the model is
	 * considered open in the workspace and other workspaces will get a fresh copy each time the model is opened.
	 * 
	 * @param modelID
	 * @param timestamp
	 * @param symbolsInModel
	 * @param user
	 * @return the locked model
	 */
	@TransactionRequired
	public ValueMap lockModel(long modelID, Date timestamp, @Deprecated Map<Long, Date> symbolsInModel, String user) throws LockException, OutOfDateException,
			RevisionException;

	@TransactionRequired
	public ValueMap createWorkspace(Long repID, String title);

	@TransactionRequired
	public ValueMap createSnapshot(long workspaceID, String title);

	@TransactionRequired
	public Map<String, Collection<Long>> newModel(long dirID, long typeID, Date timestamp, String user) throws LockException, OutOfDateException;

	/**
	 * Pull a symbol down to a workspace, this is not a revision of a model
	 * 
	 * @param symbolID
	 * @param timestamp
	 * @param user
	 * @return will return a corresponding revision (symbol) that exist in the archive.
	 * @throws OutOfDateException
	 * @throws LockException
	 */
	@TransactionRequired
	public ValueMap lockSymbol(long symbolID, Date timestamp, String user) throws LockException, OutOfDateException, RevisionException;

	@TransactionRequired
	public Map<String, Collection<Long>> newSymbol(long modelID, long typeID, Date timestamp, String user) throws LockException, OutOfDateException;

	@TransactionRequired
	public ValueMap addLogEntryToModel(long entityID, String trigger, String message);

	@TransactionRequired
	public ValueMap addLogEntryToSymbol(long entityID, String message);

	/**
	 * Fetch revisions or open versions (models in edit) connected to a particular model. A revision is a model, locked for editing, that have a snapshot in the
	 * revision archive. The current version of the model is part of the revision list, it is just not locked.
	 * 
	 * @param modelID
	 * @param user
	 * @return ValueMap of parallell revisions. In parent: revision number on parent, parent revision, revision time, revision user, revision mmas-id, revision
	 *         guid, is master yes or no <br/>
	 *         In master: revision number on master, revision time, revision user, revision mmas-id, revision guid
	 */
	public List<ValueMap> getModelRevisions(long modelID, String user);

	public List<ValueMap> getSymbolRevisions(long symbolID, String user);

	public List<ValueMap> getAllLogEntriesForModel(long modelID, String user);

	public List<ValueMap> getAllLogEntriesForSymbol(long symbolID, String user);

	final class Key {

		public static final String ID = "id";

		public static final String MESSAGE = "message";

		public static final String REASON = "reason";
		
		public static final String IS_NEW_REVISION = "isNewRevision";

		public static final String USER = "user";

		public static final String TRIGGER = "trigger";

		public static final String TIMESTAMP = "timestamp";

		public static final String MODEL_ID = "modelID";

		public static final String SYMBOL_ID = "symbolID";

		public static final String LOCKED = "locked";

		public static final String REVISION_NUMBER = "revisionNumber";

		public static final String PARENT_REVISION = "parentRevision";

		public static final String DURATION_SINCE_STATUS_CHANGE = "durationSinceStatusChange";

		public static final String WORKFLOW_STATE = "workflowState";

		public static final String LOCKED_SYMBOLS = "lockedSymbols";
		
		public static final String MODEL_SVG = "modelSvg";
	}
}
