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

    /**
     * The reason of a log entry; the store maps the server's log reasons to these by name.
     */
    public enum LogEventType {

        LOCKED_SYMBOL_BY_USER, LOCKED_MODEL_BY_USER, LOCKED_SYMBOL_IN_MODEL,

        NEW_SYMBOL_BY_USER, NEW_MODEL_BY_USER, NEW_MODEL_CONTAINS_SYMBOL, NEW_MODEL_SYMBOL_RENAMED,

        CHANGES_IN_REVISION
    }
}
