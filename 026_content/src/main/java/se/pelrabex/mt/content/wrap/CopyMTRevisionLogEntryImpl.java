/*
 * Copies one revision log entry out of a store ValueMap into fields at construction, after
 * checking the map's entity type, so later getters do no lookups. A user entry, when present,
 * becomes an anonymous header holding copied name, id and enabled flag, and a nested trigger entry
 * is copied recursively through the same constructor. Revision numbers are reported one higher
 * than stored, and the locked-revision flag is derived from the event type and the new-revision
 * flag.
 */
package se.pelrabex.mt.content.wrap;

import java.util.Date;

import se.pelrabex.extensions.store.MTRevisionLogEntry;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.server.RevisionLogType;
import se.pelrabex.mt.server.ValueMap;

/**
 * Copy of MTRevisionLogEntry.
 */
public class CopyMTRevisionLogEntryImpl implements MTRevisionLogEntry {

    private ValueMap valueMap;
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

    CopyMTRevisionLogEntryImpl(MTStore store, ValueMap valueMap) {
        this.valueMap = valueMap;

        // Any map of another entity type is rejected with IllegalArgumentException before any
        // field is read; the check also applies to each nested trigger.
        if(!"RevisionLogEntity".equals(valueMap.getEntityTypeName())){
            throw new IllegalArgumentException("Wrong entity type name: "+
                    valueMap.getEntityTypeName()+": Expected \"RevisionLogEntity\"");
        }

        this.id = valueMap.getLong("id");
        this.message = valueMap.getString("message");
        RevisionLogType reason = valueMap.getEnum(RevisionLogType.class,"reason");
        // Maps the store reason to the event type by constant name, so every reason must have a
        // LogEventType constant of the same name or valueOf throws IllegalArgumentException.
        this.eventType = LogEventType.valueOf(reason.name());
        this.timestamp = valueMap.getDate("timestamp");
        this.newRevision = valueMap.getBoolean("isNewRevision");
        this.revisionNumber = valueMap.getInteger("revisionNumber");
        this.parentRevisionNumber = valueMap.getInteger("parentRevision");
        this.workflowState = valueMap.getString("workflowState");
        ValueMap userVM = valueMap.getValueMap("user");
        // With no user map, user stays null.
        if(userVM != null){
            String userId = userVM.getString("userId");
            String firstName = userVM.getString("firstName");
            String lastName = userVM.getString("lastName");
            boolean enabled = userVM.getBoolean("enabled");
            // Values are read once here, so the header keeps them even if the map changes later.
            this.user = new MTUserHeader() {
                public String getFirstName() {
                    return firstName;
                }

                public String getFullName() {
                    // First and last name, trimmed, with a space between only when there is a last name.
                    String last = lastName.trim();
                    return firstName.trim() + (last.isEmpty() ? "" : " " + last);
                }

                public String getLastName() {
                    return lastName;
                }

                public String getUserId() {
                    return userId;
                }

                public boolean isEnabled() {
                    return enabled;
                }
            };
        }
        ValueMap triggerVM = valueMap.getValueMap("trigger");
        if(triggerVM != null){
            // Recursion follows the trigger chain until an entry has no trigger; each nested map
            // must also be a RevisionLogEntity.
            this.trigger = new CopyMTRevisionLogEntryImpl(store, triggerVM);
        }
    }


    public LogEventType getEventType() {
        return eventType;
    }

    public long getID() {
        return id;
    }

    public String getMessage() {
        return this.message;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public MTRevisionLogEntry getTrigger() {
        return trigger;
    }

    public MTUserHeader getUser() {
        return user;
    }

    public boolean isNewRevision() {
        return newRevision;
    }

    public boolean isChangeInRevision() {
        return eventType == LogEventType.CHANGES_IN_REVISION;
    }

    public boolean isLockedRevision() {
        // Locked only when the entry neither starts a new revision nor records changes in one; a
        // non-new entry with event CHANGES_IN_REVISION gives false.
        return !isNewRevision() && !isChangeInRevision();
    }

    public Integer getParentRevisionNumber() {
        // A stored parent 2 is reported as 3; a missing parent stays null.
        return parentRevisionNumber == null ? null : Integer.valueOf(parentRevisionNumber+1);
    }

    public int getRevisionNumber() {
        // Stored 2 is reported as 3; a null stored value makes the unboxing throw
        // NullPointerException.
        return revisionNumber+1;
    }

    public String getWorkflowState() {
        return workflowState;
    }
}
