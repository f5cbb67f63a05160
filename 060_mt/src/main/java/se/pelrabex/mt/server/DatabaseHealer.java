/*
 * Applies one-off repair tasks to the database and records each completed task in the
 * server_settings table so that it is not applied again. The constructor fixes the task list and
 * the order the tasks run in. runTasksFor narrows that list by database version, by an in-memory
 * executed flag and by the task IDs already stored in server_settings, then reserves one id_gen id
 * for each remaining task. Each task then runs in its own transaction together with the insert of
 * its record, so a task's changes and its record are committed or rolled back as one. All database
 * work goes through runTransaction, which holds the commit, rollback and auto-commit handling.
 */
package se.pelrabex.mt.server;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonStructure;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import se.pelrabex.mt.server.healing.DisabledUsersinSubscribers;
import se.pelrabex.mt.server.healing.LockedModelsNotApproved;
import se.pelrabex.mt.server.healing.MissingKeysAndIndexes;
import se.pelrabex.mt.server.healing.ObjectLinkUniqueConstraints;
import se.pelrabex.mt.server.healing.SymbolNotInSnapshot;
import se.pelrabex.mt.server.healing.TextObjectHideLabelIfImage;

/**
 * Runs database "healing" tasks, that is tasks that fix databases with invalid data.
 * Each executed task is recorded in server_settings so that it is only run once.
 */
public class DatabaseHealer {

    /**
     * The setting_id of every heal record; the lookup in getCompatibleTasksFor repeats this
     * literal in its SQL, so both must change together.
     */
    private final static String HEAL_TASK_SETTING_ID = "heal_task";

    /**
     * The single connection all queries run on; runTransaction switches its auto-commit off for
     * each unit of work and restores the earlier mode afterwards.
     */
    private final Connection connection;
    /**
     * Filled only by the constructor; list order is both the order the tasks run in and the order
     * their records are written.
     */
    private final List<HealTask> tasks;

    public DatabaseHealer(Connection conn) {
        connection = conn;
        tasks = new ArrayList<>();
        // Each task ID is stored in server_settings once the task commits, so an ID must stay
        // unchanged and unique, or the task would run again or be wrongly skipped.
        tasks.add(new HealTask("SRV-52") {
            @Override
            public void execute(Connection connection, DatabaseVendor vendor) throws SQLException {
                // The boolean argument tells the fix whether the database is H2.
                SymbolNotInSnapshot.fix(connection, vendor == DatabaseVendor.H2);
            }
        });
        tasks.add(new HealTask("MT-4889") {
            @Override
            public void execute(Connection connection, DatabaseVendor vendor) throws SQLException {
                TextObjectHideLabelIfImage.fix(connection, vendor);
            }
        });
        tasks.add(new HealTask("SRV-69") {

            @Override
            public void execute(Connection connection, DatabaseVendor vendor) throws SQLException {
                DisabledUsersinSubscribers.fix(connection, vendor);
            }

            @Override
            /* package private */ boolean isCompatible(int dbVersion) {
                // Offered only at database version 77 or higher; at version 76, for example, this
                // task is filtered out and stays pending for a later call.
                return dbVersion >= 77;
            }
        });
        tasks.add(new HealTask("MT-6561") {

            @Override
            /* package private */ void execute(
                    Connection connection, DatabaseVendor vendor) throws SQLException {
                MissingKeysAndIndexes.fix(connection, vendor);
            }

            @Override
            /* package private */ boolean isCompatible(int dbVersion) {
                // Offered only at database version 80 or higher.
                return dbVersion >= 80;
            }
        });
        tasks.add(new HealTask("SRV-282") {

            @Override
            /* package private */ void execute(
                    Connection connection, DatabaseVendor vendor) throws SQLException {
                // Unlike the other fixes, this one is not given the vendor.
                LockedModelsNotApproved.fix(connection);
            }
        });
        tasks.add(new HealTask("SRV-326") {

            @Override
            /* package private */ void execute(
                    Connection connection, DatabaseVendor vendor) throws SQLException {
                ObjectLinkUniqueConstraints.fix(connection, vendor);
            }
        });
    }

    /**
     * @param vendor The type of database
     */
    public void runTasksFor(int dbVersion, DatabaseVendor vendor)
            throws SQLException {
        // Compatible tasks whose IDs are not yet in server_settings, kept in list order.
        List<HealTask> healTasks = getCompatibleTasksFor(dbVersion);
        // Returning here means no id_gen ids are reserved and no task transaction is opened.
        if (healTasks.isEmpty()) {
            return;
        }
        // Reserve a chunk of ids; the AtomicLong carries the next id into each transaction
        long reservationStart =
                runTransaction(this::reserveIDGenSpace, healTasks.size());
        // For example, if id_gen held 100 and two tasks are pending, the records get ids 100 and
        // 101 and id_gen now holds 102.
        AtomicLong atomicReservationStart = new AtomicLong(reservationStart);
        for (HealTask toRun : healTasks) {
            try {
                // One transaction per task: the task's changes and its heal record commit
                // together, and if a later task fails the earlier ones stay committed.
                runTransaction((connection, idGen) -> {
                    toRun.run(connection, vendor);
                    insertInToServerSettings(toRun, idGen);
                    return null;
                }, atomicReservationStart);
            } catch (SQLException ex) {
                // The transaction was not committed, so the task must be offered again.
                toRun.hasExecuted.set(false);
                // Rethrowing ends the loop, so the remaining tasks are not run in this call.
                throw ex;
            }
        }
    }

    public boolean hasTasksFor(int dbVersion) throws SQLException {
        // Uses the same filtering as runTasksFor, including the server_settings query when any
        // task is still pending in memory, but writes nothing.
        return !getCompatibleTasksFor(dbVersion).isEmpty();
    }

    /* Records the task as executed in server_settings, including a uuid if that column exists. */
    private void insertInToServerSettings(HealTask toRun, AtomicLong idGen)
            throws SQLException {
        { // Normally, if/else
            // This query matches no rows and is run only to read the table's column list from its
            // metadata.
            String sql = "select * from server_settings where 1 = 0";
            boolean hasUUID = false;
            try (Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery(sql)) {
                ResultSetMetaData meta = resultSet.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); ++i) {
                    // The name is compared without regard to case, so uuid, UUID and Uuid all
                    // match.
                    if ("uuid".equalsIgnoreCase(meta.getColumnName(i))) {
                        hasUUID = true;
                        break;
                    }
                }
            }
            if (hasUUID) {
                sql = "insert into server_settings (id, uuid, setting_id, setting_value) "
                        + "values (?, ?, ?, ?)";
                try (PreparedStatement statement = connection.prepareStatement(sql)) {
                    // Takes the next reserved id and advances the shared counter for the next
                    // task.
                    statement.setLong(1, idGen.getAndIncrement());
                    statement.setString(2, UUID.randomUUID().toString());
                    statement.setString(3, HEAL_TASK_SETTING_ID);
                    // The JSON written by HealInfo, which getCompatibleTasksFor parses back to
                    // find the task ID.
                    statement.setString(4,
                            new HealInfo(Instant.now(), toRun.taskID).stringify());
                    statement.executeUpdate();
                }
                return; // if.
            }
        } // else...
        String sql = "insert into server_settings (id, setting_id, setting_value) "
                + "values (?, ?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, idGen.getAndIncrement());
            statement.setString(2, HEAL_TASK_SETTING_ID);
            statement.setString(3, new HealInfo(Instant.now(), toRun.taskID).stringify());
            statement.executeUpdate();
        }
    }

    private List<HealTask> getCompatibleTasksFor(int dbVersion)
            throws SQLException {
        // Tasks that do not fit this database version or have already run through this instance
        // are dropped first, so the database is queried only when something may still be pending.
        List<HealTask> result =
                tasks
                .stream()
                .filter((task) -> task.isCompatible(dbVersion))
                .filter((task) -> !task.isExecuted())
                .collect(Collectors.toList());
        if (result.isEmpty()) {
            return result;
        }
        // The fresh ArrayList passed as the parameter collects the stored task IDs; a row that
        // HealInfo.parse cannot read makes runTransaction roll back and throw an SQLException.
        List<String> executedTaskIDs = runTransaction((connection, executedTasks) -> {
            String sql = "select setting_value from server_settings where setting_id = 'heal_task'";
            try (Statement stat = connection.createStatement();
                    ResultSet rs = stat.executeQuery(sql)) {
                while (rs.next()) {
                    String value = rs.getString(1);
                    HealInfo info = HealInfo.parse(value);
                    executedTasks.add(info.taskID);
                }
            }
            return executedTasks;
        }, new ArrayList<String>());
        // A task whose ID appears in any stored record is dropped, whatever time that record
        // holds.
        return result
                .stream()
                .filter(task -> !executedTaskIDs.contains(task.getID()))
                .collect(Collectors.toList());
    }

    /* This is here such that if anything goes wrong we have only ONE place where we recover. */
    private <T, P> T runTransaction(Transaction<T, P> inTransaction, P param) throws SQLException {
        // Note that this rolls back the connection in case a task fails.
        Connection connection = this.connection;
        // Saved so that the finally block can restore the connection's earlier auto-commit mode.
        boolean autoCommit = connection.getAutoCommit();
        T t;
        try {
            connection.setAutoCommit(false);
            // Any exception thrown by inTransaction or by commit, checked or not, reaches the
            // catch below.
            t = inTransaction.transact(this.connection, param);
            connection.commit();
        } catch (Exception ex) {
            Logger.getLogger(DatabaseHealer.class.getName())
                    .log(Level.SEVERE,
                            "Error when trying to \"heal\" database. Performing rollback.", ex);
            try {
                connection.rollback();
            } catch (SQLException ex2) {
                throw new SQLException("Rollback failed. Database may be in limbo.", ex);
            }
            throw new SQLException(
                    "Rollback succeeded, throwing exception to stop deployment. Original exception "
                            + "in cause.", ex);
        } finally {
            try {
                // If this call throws, its SQLException replaces any exception already leaving the
                // try block.
                connection.setAutoCommit(autoCommit);
            } catch (SQLException ex) {
                throw new SQLException("Could not reset auto commit.", ex);
            }
        }
        return t;
    }

    /* Reserves idGenReservation ids for server_settings and returns the first of them. */
    private long reserveIDGenSpace(Connection connection, int idGenReservation)
            throws SQLException {
        // Reads the counter of the SERVER_SETTING row; with no row an SQLException is thrown, and
        // only the first row is used.
        String sql = "select id from id_gen where table_id = 'SERVER_SETTING'";
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try (Statement select = connection.createStatement();
             ResultSet rs = select.executeQuery(sql)) {
            long current;
            if (rs.next()) {
                current = rs.getLong(1);
            } else {
                throw new SQLException("Unexpected ResultSet size when trying to fetch id from "
                        + "id_gen.");
            }
            // The counter moves forward by the count: 100 with three tasks becomes 103, and 100 is
            // returned, so the caller uses 100, 101 and 102.
            long reservation = current + idGenReservation;
            String updateSQL = "update id_gen set id = ? where table_id = 'SERVER_SETTING'";
            try (PreparedStatement update = connection.prepareStatement(updateSQL)) {
                update.setLong(1, reservation);
                update.executeUpdate();
                // Commits the counter update within this call.
                connection.commit();
            } catch (SQLException ex) {
                Logger.getLogger(getClass().getName())
                        .log(Level.SEVERE, "Could not update id_gen, rolling back.", ex);
                connection.rollback();
                throw new SQLException(ex);
            }
            return current;
        } finally {
            // Restores the auto-commit mode found on entry, also when the select or the update
            // fails.
            connection.setAutoCommit(autoCommit);
        }
    }

    /**
     * A unit of work that gets the shared connection and one parameter chosen by the caller;
     * runTransaction wraps it in commit or rollback.
     */
    @FunctionalInterface
    private interface Transaction<R, P> {
        R transact(Connection connection, P param) throws SQLException;
    }

    /**
     * One named repair: subclasses supply execute and may narrow isCompatible, while run sets the
     * executed flag only after execute returns without throwing.
     */
    private static abstract class HealTask {

        private final String taskID;
        /**
         * Set by run and cleared again by runTasksFor when the surrounding transaction fails, so a
         * rolled-back task is offered again.
         */
        private final AtomicBoolean hasExecuted;

        public HealTask(String taskID) {
            this.taskID = taskID;
            hasExecuted = new AtomicBoolean(false);
        }

        public void run(/* from */ Connection connection, /* for vendor */ DatabaseVendor vendor)
                throws SQLException {
            execute(connection, vendor);
            hasExecuted.set(true);
        }

        private String getID() {
            return taskID;
        }

        private boolean isExecuted() {
            return hasExecuted.get();
        }

        /* package private */ boolean isCompatible(int dbVersion) {
            // By default a task fits every database version.
            return true;
        }

        /* package private */ abstract void execute(Connection connection, DatabaseVendor vendor)
                throws SQLException;
    }

    /**
     * The display name given to each constant is the exact string that findVendor accepts.
     */
    public enum DatabaseVendor {
        MYSQL("MySQL"),
        SQLSERVER("Microsoft SQL Server"),
        H2("H2");

        private final String vendorName;

        private DatabaseVendor(String vendorName) {
            this.vendorName = vendorName;
        }

        public String getVendorName() {
            return vendorName;
        }

        public static DatabaseVendor findVendor(String vendorName) {
            // Matches the exact, case-sensitive display name; a null name throws
            // NullPointerException, as any switch on a null String does, and any other unknown
            // name throws IllegalArgumentException.
            switch (vendorName) {
                case "MySQL":
                    return MYSQL;
                case "Microsoft SQL Server":
                    return SQLSERVER;
                case "H2":
                    return H2;
                default:
                    throw new IllegalArgumentException("No support for vendor " + vendorName);
            }
        }
    }

    /**
     * The JSON stored in setting_value for one completed task: its ID and the instant its record
     * was written.
     */
    private static final class HealInfo {

        private final Instant healedWhen;
        private final String taskID;

        private HealInfo(Instant healedWhen, String taskID) {
            this.healedWhen = healedWhen;
            this.taskID = taskID;
        }

        /* package private */ static HealInfo parse(String json) {
            // JSON format
            // {"id": "Some ID", "when": "ISO8601 formatted instant"}
            JsonStructure structure = Json
                    .createReader(new StringReader(json))
                    .read();
            // Only a top-level JSON object is accepted, and both id and when must be present as
            // strings, with when in the form that Instant.parse reads.
            if (structure.getValueType() == JsonValue.ValueType.OBJECT) {
                JsonObject object = (JsonObject)structure;
                String taskID = object.getString("id");
                Instant when = Instant.parse(object.getString("when"));
                return new HealInfo(when, taskID);
            }
            throw new IllegalArgumentException("This json is not created by me. Not recognized.");
        }

        /* package private */ String stringify() {
            // when is written through Instant.toString, an ISO-8601 UTC form that Instant.parse in
            // parse reads back.
            JsonObject object = Json.createObjectBuilder()
                    .add("id", taskID)
                    .add("when", healedWhen.toString())
                    .build();
            return object.toString();
        }
    }
}
