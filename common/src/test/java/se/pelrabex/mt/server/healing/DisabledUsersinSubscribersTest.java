/*
 * Builds an in-memory H2 database from the server's create script and inserts a disabled user who
 * follows a model through a user subscriber. It then runs the healing and checks that the model is
 * now followed through an email subscriber whose address is the user's global id.
 */
package se.pelrabex.mt.server.healing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import se.pelrabex.mt.server.DatabaseHealer;

/**
 * The healing of disabled users' subscriptions on a server database at the latest version
 * (mtserver's create script, run on H2 with the server's SQL).
 */
class DisabledUsersinSubscribersTest {

    @Test
    void aDisabledUsersModelSubscriptionMovesToItsAddress() throws Exception {
        // A named in-memory H2 database lasts only while a connection to it is open, so closing
        // the connection at the end of try discards it.
        try (Connection db = DriverManager.getConnection("jdbc:h2:mem:subscribers");
                Statement stat = db.createStatement()) {
            // The whole create script is passed to a single execute, so the tables exist before
            // the inserts below.
            stat.execute(Files.readString(Path.of("../mtserver/src/main/resources/sql/mt_h2.sql")));
            stat.execute("INSERT INTO users (user_id, first_name, last_name, disabled, global_id)"
                    + " VALUES ('ann', 'Ann', 'Berg', TRUE, 'ann@example.com')");
            stat.execute("INSERT INTO model (model_id, uuid, fk_repository) VALUES (1, 'model-1', 1)");
            stat.execute("INSERT INTO user_subscriber (id, uuid, fk_user) VALUES (1, 'subscriber-1', 'ann')");
            // This row links the model to the disabled user's user subscriber, which is the
            // subscription the healing is expected to move.
            stat.execute("INSERT INTO model_subscriber (fk_model, fk_user_subscriber) VALUES (1, 1)");

            DisabledUsersinSubscribers.fix(db, DatabaseHealer.DatabaseVendor.MYSQL);

            try (ResultSet rs = stat.executeQuery("SELECT e.e_mail FROM model_subscriber ms"
                    + " JOIN email_subscriber e ON e.id = ms.fk_email_subscriber WHERE ms.fk_model = 1")) {
                // Returning null when no row exists turns a missing subscription into a failed
                // comparison instead of an SQL error.
                assertEquals("ann@example.com", rs.next() ? rs.getString(1) : null);
            }
        }
    }
}
