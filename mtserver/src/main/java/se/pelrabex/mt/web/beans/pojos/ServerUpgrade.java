/*
 * Holds one immutable upgrade step: the schema version before and after, the time it ran as text,
 * its message and whether it succeeded. All five values are fixed by the constructor.
 */
package se.pelrabex.mt.web.beans.pojos;

import java.io.Serializable;

/**
 * One row of the database upgrade history (table version_history).
 */
public class ServerUpgrade implements Serializable {

    private final int fromVersion;
    private final int toVersion;
    /**
     * Kept as the given string without parsing, so its format is whatever the caller read from the
     * table.
     */
    private final String updatedTime;
    private final String message;
    private final boolean success;

    public ServerUpgrade(int fromVersion, int toVersion, String updatedTime, String message, boolean success) {
        this.fromVersion = fromVersion;
        this.toVersion = toVersion;
        this.updatedTime = updatedTime;
        this.message = message;
        this.success = success;
    }

    public int getFromVersion() {
        return fromVersion;
    }

    public int getToVersion() {
        return toVersion;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }
}
