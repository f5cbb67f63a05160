/*
 * Declares the server contract for edges, whose records carry from and to symbol and vertex
 * references: reading edges or edge headers by an ID list, reading them within a snapshot, saving
 * and removing them under a model, and listing breakdown model IDs. Records pass both ways as
 * lists of ValueMap, and the nested Key class holds the string names for their entries. Both
 * writes are marked @TransactionRequired and declare LockException, OutOfDateException and
 * RevisionException, so callers must handle all three.
 */
package se.pelrabex.mt.server;

import java.util.List;

public interface EdgeService
extends Service
{
	public List<ValueMap> getEdgeHeaders(List<Long> edgeIDs);
	public List<ValueMap> getEdges(List<Long> edgeIDs);
	/**
	 * The snapshot ID is a boxed Long, unlike the primitive IDs used elsewhere in this interface,
	 * so callers can pass null here.
	 */
	public List<ValueMap> getEdgesInSnapshot(List<Long> edgeIDs, Long snapshotID);
	
	/**
	 * saveEdges returns a list of Long IDs, while removeEdges returns nothing. Both take the
	 * owning model ID as a primitive long, so it cannot be null.
	 */
	@TransactionRequired
	public List<Long> saveEdges(long modelID, List<ValueMap> edges)
	throws LockException, OutOfDateException, RevisionException;
	
	@TransactionRequired
	public void removeEdges(long modelID, List<Long> edgeIDs)
	throws LockException, OutOfDateException, RevisionException;
	
	public List<Long> getBreakdownModelIDs(long repositoryID, long modelID, long snapshotID);
	
	/**
	 * Some values differ from the constant names. FROM_SYMBOL_ID is "fromSymbol" and
	 * IGNORE_LAST_MODIFIED is "doNotUpdateLastModified", so entries should be referred to through
	 * these constants rather than by retyping names.
	 */
	public static final class Key
	{
		public static final String ID = "id";
		public static final String ROUTER_ID = "routerID";
		public static final String UUID = "uuid";
		public static final String EDGE_TYPE = "edgeType";
		public static final String FROM_SYMBOL_ID = "fromSymbol";
		public static final String TO_SYMBOL_ID = "toSymbol";
		public static final String LANGUAGE_MAP = "languageMap";
		public static final String LANGUAGE_MAP_TITLE = "languageMapTitle";
		public static final String LANGUAGE_MAP_RAW_TITLE = "languageMapRawTitle";
		public static final String LANGUAGE_MAP_TRANSLATED = "languageMapTranslated";
		public static final String LABEL_FONT_NAME = "labelFontName";
		public static final String LABEL_FONT_STYLE = "labelFontStyle";
		public static final String LABEL_FONT_SIZE = "labelFontSize";
		public static final String LABEL_COLOR_RGB = "labelColorRGB";
		public static final String LABEL_BOUNDS = "labelBounds";
		public static final String USER_DATA = "userData";
		public static final String CONTROL_POINTS = "controlPoints";
		public static final String FROM_VERTEX = "fromVertex";
		public static final String FROM_VERTEX_ID = "fromVertexID";
		public static final String FROM_VERTEX_UUID = "fromVertexUUID";
		public static final String TO_VERTEX = "toVertex";
		public static final String TO_VERTEX_ID = "toVertexID";
		public static final String TO_VERTEX_UUID = "toVertexUUID";
		public static final String REMOVED_USER_DATA = "removedUserData";
		public static final String ADDED_USER_DATA = "addedUserData";
		public static final String MODEL_ID = "modelID";
		public static final String MODEL_UUID = "modelUUID";
		public static final String REPOSITORY_ID = "repositoryID";
		public static final String BREAKDOWN_MODEL_UUIDS = "breakdownModelUUIDs";
		public static final String NEW_BREAKDOWN_MODEL_UUIDS = "newBreakdownModelUUIDs";
		public static final String HIDE_ARROWS = "hideArrows";
		public static final String IGNORE_LAST_MODIFIED = "doNotUpdateLastModified";
		public static final String FROM_SYMBOL_LAST_SEEN_DATE = "fromSymbolLastSeenDate";
		public static final String TO_SYMBOL_LAST_SEEN_DATE = "toSymbolLastSeenDate";
		public static final String SAVE_HISTORY = "saveHistory";
		public static final String MODEL_TYPE = "modelType";
		public static final String ROTATE_LABEL = "rotateLabel";
		public static final String STROKE = "stroke";
	}
	
}
