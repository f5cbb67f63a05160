package se.pelrabex.extensions.store;

import java.util.Date;

/**
 * An entry of the revision log of a model or symbol.
 */
public interface MTRevisionLogEntry {

    MTRevisionLogEntry.LogEventType getEventType();

    long getID();

    String getMessage();

    Integer getParentRevisionNumber();

    int getRevisionNumber();

    Date getTimestamp();

    MTRevisionLogEntry getTrigger();

    MTUserHeader getUser();

    String getWorkflowState();

    boolean isChangeInRevision();

    boolean isLockedRevision();

    boolean isNewRevision();

    public enum LogEventType {
        CHANGES_IN_REVISION
    }
}
