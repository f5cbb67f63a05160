/*
 * SQLException subtype, optionally wrapping a cause, so callers can catch this case separately.
 */
package se.pelrabex.mt.datasources.update;

import java.sql.SQLException;

public class DatabaseLockedException extends SQLException {

    public DatabaseLockedException() {
    }

    public DatabaseLockedException(Exception cause) {
        super(cause);
    }
}
