/*
 * Read-only view of a revision log entry built from a RevisionLogEntity value map, with every
 * field copied out once in the constructor. Nested user and trigger maps become MTUserImpl and
 * MTRevisionLogEntryImpl objects, so a chain of triggers is built recursively. Revision numbers
 * are stored offset by one, and the getters add one when read.
 */
package se.pelrabex.mt.store;

import java.util.Date;

import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.server.RevisionLogType;
import se.pelrabex.mt.server.ValueMap;

public class MTRevisionLogEntryImpl extends AbstractMTImpl implements MTRevisionLogEntry {

	/** Wrapped value map */
	private ValueMap valueMap;
		
	/** Cached data */
	private long id;
	private String message;
	private LogEventType eventType;
	private Date timestamp;
	private boolean newRevision;
	private MTUserHeader user;
	private MTRevisionLogEntry trigger;
	private Integer revisionNumber;
	private Integer parentRevisionNumber;
	private String workflowState;
	
	MTRevisionLogEntryImpl(MTStoreImpl store, ValueMap valueMap) {
		
		super(store);
		
		this.valueMap = valueMap;
		
		if (!("RevisionLogEntity").equals(valueMap.getEntityTypeName()))
			throw new IllegalArgumentException(
					"Wrong entity type name: " + valueMap.getEntityTypeName() +
					": Expected \"RevisionLogEntity\"");
		
		id = valueMap.getLong("id");
		message = valueMap.getString("message");
		RevisionLogType reason = valueMap.getEnum(RevisionLogType.class, "reason");
		// Maps the service enum to LogEventType by constant name, so each reason value needs a
		// LogEventType constant of the same name or valueOf throws IllegalArgumentException.
		eventType = LogEventType.valueOf(reason.name());
		timestamp = valueMap.getDate("timestamp");
		newRevision = valueMap.getBoolean("isNewRevision");
		revisionNumber = valueMap.getInteger("revisionNumber");
		parentRevisionNumber = valueMap.getInteger("parentRevision");
		workflowState = valueMap.getString("workflowState");
		
		ValueMap userVM = valueMap.getValueMap("user");
		// An absent user or trigger map leaves the field null, which getUser and getTrigger then
		// return.
		if (userVM != null)
			user = new MTUserImpl(store, userVM);
		
		ValueMap triggerVM = valueMap.getValueMap("trigger");
		if (triggerVM != null)
			trigger = new MTRevisionLogEntryImpl(store, triggerVM);
	}
	
	@Override
	public LogEventType getEventType() {
		return eventType;
	}

	@Override
	public long getID() {
		return id;
	}

	@Override
	public String getMessage() {
		return message;
	}	
	
	@Override
	public Date getTimestamp() {
		return timestamp;
	}

	@Override
	public MTRevisionLogEntry getTrigger() {
		return trigger;
	}

	@Override
	public String getWorkflowState() {
		return workflowState;
	}	
	
	@Override
	public MTUserHeader getUser() {
		return user;
	}
	
	@Override
	public boolean isNewRevision() {
		return newRevision;
	}
	
	@Override
	public boolean isChangeInRevision() {
		return eventType == LogEventType.CHANGES_IN_REVISION;
	}
	
	@Override
	public boolean isLockedRevision() {
		// Locked means neither a new revision nor a change in revision; e.g. isNewRevision false
		// with event type CHANGES_IN_REVISION gives false.
		return !isNewRevision() && !isChangeInRevision();
	}

	@Override
	public Integer getParentRevisionNumber() {
		// Null stays null; a stored parent revision of 2 is reported as 3.
		return (parentRevisionNumber == null) ? null : (parentRevisionNumber +1);
	}
	
	@Override
	public int getRevisionNumber() {
		// Adds one to the stored value, so a stored 0 is reported as 1; this requires a
		// revisionNumber in the map, as unboxing a null Integer throws NullPointerException.
		return revisionNumber +1;
	}


}
