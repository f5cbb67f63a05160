package se.pelrabex.mt.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Element;

import se.pelrabex.extensions.store.MTPluginData;
import se.pelrabex.extensions.store.query.MTPluginDataQuery;
import se.pelrabex.extensions.store.query.MTQuery;
import se.pelrabex.mt.server.QueryService;

/**
 * Actual plugin data query implementation.
 */
@SuppressWarnings("unchecked")
class MTPluginDataQueryImpl
		extends MTQueryImpl
		implements MTPluginDataQuery {

	private final boolean selectAll;
	
	private final List<Long> selectIdList;
	
	private final List<String> selectUUIDList;
	
	private final String provider;
	
	private final String dataKey;
	
	private final boolean workspaceData;
	
	/**
	 * Creates a new query for a specific workspace or repository.
	 * 
	 * @param query The parent query.
	 * @param workspaceData true for workspace data, false for repository data.
	 */
	MTPluginDataQueryImpl(MTQueryImpl query, boolean workspaceData) {
		// Starts with no selection, provider or data key, so hasSelection() is false until
		// selectAll(), select() or selectByUUID() is called. The workspace flag is fixed here and
		// carried into every derived query.
		super(MTPluginData.class, query,
				new HashSet<>() , new HashSet<>());
		this.workspaceData = workspaceData;
		selectAll = false;
		selectIdList = null;
		selectUUIDList = null;
		provider = null;
		dataKey = null;
	}
	
	/**
	 * Creates a query from persistent XML. Not intended for general use
	 */
	MTPluginDataQueryImpl(MTQueryImpl other, Element queryElement) {
		
		super(MTPluginData.class, other, 
				new HashSet<>(), new HashSet<>());
		
		workspaceData = readBoolean(queryElement, "workspace-data");
		selectAll = readBooleanObject(queryElement, "select-all");
		selectIdList = readLongList(queryElement, "select-id-list");
		selectUUIDList = readStringList(queryElement, "select-uuid-list");
		provider = readText(queryElement, "provider");
		dataKey = readText(queryElement, "data-key");
	}
	
	/**
	 * Creates a new query, internal use
	 */
	private MTPluginDataQueryImpl(
			MTQueryImpl other, boolean workspaceData,
			boolean selectAll,
			List<Long> selectIdList,
			List<String> selectUUIDList, 
			String provider,
			String dataKey) {
		
		super(MTPluginData.class, other, 
				new HashSet<>(), new HashSet<>());
		
		this.workspaceData = workspaceData;
		this.selectAll = selectAll; 
		this.selectIdList = selectIdList;
		this.selectUUIDList = selectUUIDList; 
		this.provider = provider;
		this.dataKey = dataKey;
	}
	
	/**
	 * Implemented to pass on to superclass that a ID list was specified.
	 */
	@Override
	protected boolean hasSelection() {
		// Only a selection counts here. A provider or data key on its own does not make
		// hasSelection() true.
		return selectAll || (selectIdList != null) || 
				(selectUUIDList != null);
	}
	
	/**
	 * Overriden state to include specifics for plugin data query.
	 */
	@Override
	public State getState() {
		
		return new DefaultQueryState() {
			@Override
			public boolean isSelectAll() { return selectAll; }
			
			@Override
			public boolean isSelectByIDs() { return (selectIdList != null); }
			
			// Check isSelectByIDs() first. Collections.unmodifiableList throws
			// NullPointerException when the ID list is null.
			@Override
			public List<Long> getIDs() { return Collections.unmodifiableList(selectIdList); }
			
			@Override
			public boolean isSelectByUUIDs() { return (selectUUIDList != null); }
			
			// Check isSelectByUUIDs() first, for the same reason as getIDs().
			@Override
			public List<String> getUUIDs() { return Collections.unmodifiableList(selectUUIDList); }
			
			@Override
			public boolean isWorkspaceData() { return workspaceData; }
			
			@Override
			public boolean isWithProvider() { return (provider != null); }
			
			@Override
			public String getProvider() { return provider; }
			
			@Override
			public boolean isWithDataKey() { return (dataKey != null); }
			
			@Override
			public String getDataKey() { return dataKey; }
		};
	}
	
	/**
	 * Store a plugin data query in XML form. Internal use.
	 */
	@Override
	public void serializeSubQuery(Element queryElement) {
		
		writeBoolean(queryElement, "workspace-data", workspaceData);
		writeBoolean(queryElement, "select-all", selectAll);
		writeLongList(queryElement, "select-id-list", selectIdList);
		writeStringList(queryElement, "select-uuid-list", selectUUIDList);
		writeText(queryElement, "provider", provider);
		writeText(queryElement, "data-key", dataKey);
	}

	/**
	 * Select all data in result. Internal.
	 */
	@Override
	public MTPluginDataQuery selectAll() {
		
		// Each select method replaces any earlier selection and also drops provider and data key.
		// Call withProvider() or withDataKey() after selecting, not before.
		return new MTPluginDataQueryImpl(this, workspaceData, 
				true, null, null, null, null);
	}

	/**
	 * Select a plugin data set by repository or workspace IDs.
	 */
	@Override
	public MTPluginDataQuery select(List<Long> ids) {
		
		return new MTPluginDataQueryImpl(this, workspaceData, 
				false, ids, null, null, null);
	}

	/**
	 * Select a plugin data set by repository or workspace UUIDs.
	 */
	@Override
	public MTPluginDataQuery selectByUUID(List<String> uuids) {

		return new MTPluginDataQueryImpl(this, workspaceData, 
				false, null, uuids, null, null);
	}
	
	/**
	 * Select a plugin data set by original plugin specification.
	 */
	@Override
	public MTPluginDataQuery withProvider(String providerUUID) {

		// Keeps the current selection and data key, so filters stack onto an existing selection.
		return new MTPluginDataQueryImpl(this, workspaceData, 
				selectAll, selectIdList, selectUUIDList, 
				validate(providerUUID), dataKey);
	}
	
	/**
	 * Select a plugin data set by data key.
	 */
	@Override
	public MTPluginDataQuery withDataKey(String dataKey) {

		return new MTPluginDataQueryImpl(this, workspaceData, 
				selectAll, selectIdList, selectUUIDList, 
				provider, validate(dataKey));
	}
	
	/**
	 * Calls the service query method for a data set selection. Stores result
	 * in the provided result structure.
	 */
	@Override
	public void executeSubQuery(MTQueryResultImpl result) {
		
		// With no selection set, this stays empty and the result is an empty ID list.
		List<Long> selection = new ArrayList<>();
		if (selectAll) {
			if (workspaceData) {
				selection = service(QueryService.class).
						selectWorkspacePluginData(workspaceID());
			}
			else {
				selection = service(QueryService.class).
						selectRepositoryPluginData(repoID());
			}
		}
		else if (selectIdList != null) {
			// Given IDs are passed through as they are, without a service lookup.
			selection = selectIdList;
		}
		else if (selectUUIDList != null) {
			selection = workspaceData ?
					service(QueryService.class).selectWorkspacePluginDataByUUID(
							workspaceID(), new ArrayList<>(selectUUIDList)) :
					service(QueryService.class).selectRepositoryPluginDataByUUID(
							repoID(), new ArrayList<>(selectUUIDList));
		}
		
		// An empty selection returns early, so the filter service is not called with an empty
		// list.
		if (selection.isEmpty()) {
			result.setIDs(MTPluginData.class, new ArrayList<>());
			return;
		}
		
		// Filtering runs after selection and only when a provider or data key is set.
		if ((dataKey != null) || (provider != null)) {
			
			selection = workspaceData ?
					service(QueryService.class).filterWorkspacePluginData(
							workspaceID(), selection, provider, dataKey) :
					service(QueryService.class).filterRepositoryPluginData(
							repoID(), selection, provider, dataKey);
		}
		
		result.setIDs(MTPluginData.class, selection);
	}
}
