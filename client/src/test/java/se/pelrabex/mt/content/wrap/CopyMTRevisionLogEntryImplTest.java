/*
 * Builds a revision log entity's value map holding a nested user header map under "user", copies
 * the entry, and checks that its user takes the id and a full name joined from the first and last
 * names.
 */
package se.pelrabex.mt.content.wrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.mt.server.RevisionLogType;
import se.pelrabex.mt.server.ValueMap;

/**
 * A revision log entry copied from its value map.
 */
class CopyMTRevisionLogEntryImplTest {

    @Test
    void theUserOfTheEntryIsTheUserOfTheValueMap() {
        // A HEADER map with the user fields, nested in the FULL entry map.
        ValueMap user = new ValueMap(ValueMap.Type.HEADER, "UserEntity");
        user.putString("userId", "ann");
        user.putString("firstName", "Ann");
        user.putString("lastName", "Lee");
        user.putBoolean("enabled", true);
        ValueMap entry = new ValueMap(ValueMap.Type.FULL, "RevisionLogEntity");
        entry.putLong("id", 7L);
        entry.putString("message", "Approved");
        entry.putEnum("reason", RevisionLogType.LOCKED_MODEL_BY_USER);
        entry.putDate("timestamp", new Date());
        entry.putBoolean("isNewRevision", false);
        entry.putInteger("revisionNumber", 0);
        entry.putValueMap("user", user);

        MTUserHeader header = new CopyMTRevisionLogEntryImpl(null, entry).getUser();

        assertEquals("ann", header.getUserId());
        // The full name is the first name, a single space and the last name.
        assertEquals("Ann Lee", header.getFullName());
    }
}
