/*
 * Repairs rows where a vertex points to a symbol that has no snapshot_symbol entry in a snapshot
 * containing the vertex's model. fix switches the connection to manual commit, runs the
 * find-and-repair pass twice, then re-queries and throws if any mismatch remains. Each pass
 * collects IncorrectVertex rows, resolves each symbol UUID to its newest revision in the same
 * repository, then updates or inserts the snapshot_symbol row and repoints the vertex. The local
 * flag only chooses between two query forms for finding mismatches.
 */
package se.pelrabex.mt.server.updates;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SymbolNotInSnapshot {
    public static void fix(Connection con, boolean local) throws SQLException {
        Logger.getLogger(SymbolNotInSnapshot.class.getName()).log(Level.INFO, "Fixing 'symbol not in snapshot'.");
        // Saved so the finally block can hand the connection back in the caller's mode.
        boolean prevAutoCommit = con.getAutoCommit();
        try {
            // A failure here happens before any row is touched, so it is rethrown unchecked
            // without a rollback.
            con.setAutoCommit(false);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        try {
            // The pass is repeated so rows still mismatched after the first pass's updates get a
            // second repair attempt; the check below then decides whether the result stands.
            fixTwice(con, local);
            fixTwice(con, local);
            // Throwing here routes into the catch block, so the repairs are never kept if any
            // mismatch survives both passes.
            if (!findIncorrectVertices(con, local).isEmpty()) {
                throw new RuntimeException("Still incorrect vertices after fixing symbols not in snapshot, throwing exception to rollback.");
            }
        } catch (Throwable t) {
            // With the caller in auto-commit mode nobody else can undo the partial changes.
            if (prevAutoCommit) {
                con.rollback();
            }
            throw t;
        } finally {
            // Under JDBC, switching auto-commit back to true commits the pending changes; if the
            // caller was already in manual mode, the changes stay uncommitted for the caller to
            // commit or roll back.
            con.setAutoCommit(prevAutoCommit);
        }
    }

    /**
     * One find-and-repair pass; SQL failures are logged and rethrown unchanged, and the "Done"
     * message is logged even when nothing was found.
     */
    private static void fixTwice(Connection con, boolean local) throws SQLException {
        try {
            List<IncorrectVertex> incorrectVertices = findIncorrectVertices(con, local);
            updateToLatest(con, incorrectVertices);
            Logger.getLogger(SymbolNotInSnapshot.class.getName()).log(Level.INFO, "Done fixing 'symbol not in snapshot'.");
        } catch (SQLException e) {
            Logger.getLogger(SymbolNotInSnapshot.class.getName()).log(Level.SEVERE, "Failed fixing 'symbol not in snapshot'. Causing exception is rethrown and may end up later in the log.", e);
            throw e;
        }
    }

    /**
     * Pairs a mismatched row with the id of the symbol revision its vertex and the snapshot should
     * end up using.
     */
    private static class FixableVertex {
        final IncorrectVertex incorrectVertex;
        final long latestSymbolID;

        public FixableVertex(IncorrectVertex incorrectVertex, long latestSymbolID) {
            this.incorrectVertex = incorrectVertex;
            this.latestSymbolID = latestSymbolID;
        }
    }

    /**
     * One result row of the mismatch query; a vertex appears once for each snapshot that includes
     * its model but lacks its symbol.
     */
    private static class IncorrectVertex {
        final long vertexID;
        final long symbolID;
        final String symbolUUID;
        final long snapshotID;
        final long repositoryID;

        public IncorrectVertex(long vertexID, long symbolID, String symbolUUID, long snapshotID, long repositoryID) {
            this.vertexID = vertexID;
            this.symbolID = symbolID;
            this.symbolUUID = symbolUUID;
            this.snapshotID = snapshotID;
            this.repositoryID = repositoryID;
        }
    }

    /**
     * Both queries keep only snapshots whose repository uuid is not 'removed' and symbols
     * belonging to that same repository, ordered so rows for one snapshot and symbol sit together.
     */
    private static List<IncorrectVertex> findIncorrectVertices(Connection con, boolean local) throws SQLException {
        List<IncorrectVertex> result = new ArrayList<>();
        String sql;
        if (local) {
            sql =
                    "select distinct\n" +
                    "    sn.id as snapshot,\n" +
                    "    s.id as symbol,\n" +
                    "    v.id as vertex,\n" +
                    "    s.uuid as symbolUUID,\n" +
                    "    r.id as repository\n" +
                    "from\n" +
                    "    snapshot sn,\n" +
                    "    symbol s,\n" +
                    "    vertex v,\n" +
                    "    repository r\n" +
                    "where\n" +
                    "    v.fk_symbol = s.id and\n" +
                    "    exists (\n" +
                    "        select * from snapshot_model where fk_snapshot = sn.id and fk_model = v.fk_model\n" +
                    "    ) and\n" +
                    "    not exists (\n" +
                    "        select * from snapshot_symbol where fk_snapshot = sn.id and fk_symbol = v.fk_symbol\n" +
                    "    ) and\n" +
                    "    r.id = sn.fk_repository and\n" +
                    "    r.uuid <> 'removed' and\n" +
                    "    s.id = v.fk_symbol and\n" +
                    "    s.fk_repository = r.id\n" +
                    "order by\n" +
                    "    sn.id,\n" +
                    "    s.id,\n" +
                    "    v.id,\n" +
                    "    s.uuid";
        } else {
            // Same conditions written with in/not in subqueries and without distinct.
            sql =
                    "select\n" +
                    "    sn.id as snapshot,\n" +
                    "    s.id as symbol,\n" +
                    "    v.id as vertex,\n" +
                    "    s.uuid as symbolUUID,\n" +
                    "    r.id as repository\n" +
                    "from \n" +
                    "    snapshot sn,\n" +
                    "    symbol s,\n" +
                    "    vertex v,\n" +
                    "    repository r\n" +
                    "where\n" +
                    "    v.fk_model in (\n" +
                    "        select fk_model from snapshot_model where fk_snapshot = sn.id\n" +
                    "    ) and v.fk_symbol not in (\n" +
                    "        select fk_symbol from snapshot_symbol where fk_snapshot = sn.id\n" +
                    "    ) and \n" +
                    "    r.id = sn.fk_repository and\n" +
                    "    r.uuid <> 'removed' and\n" +
                    "    s.id = v.fk_symbol and\n" +
                    "    s.fk_repository = r.id\n" +
                    "order by\n" +
                    "    sn.id,\n" +
                    "    s.id,\n" +
                    "    v.id,\n" +
                    "    s.uuid";
        }
        try (Statement statement = con.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                // Columns are read by position in select order (snapshot, symbol, vertex, uuid,
                // repository), which differs from the constructor's argument order.
                long snapshotID = rs.getLong(1);
                long symbolID = rs.getLong(2);
                long vertexID = rs.getLong(3);
                String symbolUUID = rs.getString(4);
                long repository = rs.getLong(5);
                result.add(new IncorrectVertex(vertexID, symbolID, symbolUUID, snapshotID, repository));
            }
        }
        // An empty list is what fix requires after both passes.
        if (result.isEmpty()) {
            Logger.getLogger(SymbolNotInSnapshot.class.getName()).log(Level.INFO, "Nothing to fix! DB is fine.");
        }
        return result;
    }

    /**
     * The vertex's own symbol matches both conditions, so at least one row is expected; the
     * highest rev wins and ties go to the lowest id, e.g. (id 7, rev 2), (id 9, rev 3), (id 5, rev
     * 3) yields 5.
     */
    private static FixableVertex findLatestRevision(Connection con, IncorrectVertex incorrect) throws SQLException {
        String sql = "select\n" +
                "    id\n" +
                "from\n" +
                "    symbol\n" +
                "where\n" +
                "    uuid=? and\n" +
                "    fk_repository=?\n" +
                "order by\n" +
                "    rev desc," +
                "    id";
        long latestID;
        try (PreparedStatement statement = con.prepareStatement(sql)) {
        statement.setString(1, incorrect.symbolUUID);
        statement.setLong(2, incorrect.repositoryID);
        ResultSet rs = statement.executeQuery();
        rs.next();
        latestID = rs.getLong(1);
        rs.close();
        }
        return new FixableVertex(incorrect, latestID);
    }

    private static void updateToLatest(Connection con, List<IncorrectVertex> incorrectVertices) throws SQLException {
        // Finds which revision, if any, the snapshot currently registers under this symbol UUID.
        String inSnapshotSQL =
                "select\n" +
                "    fk_symbol\n" +
                "from\n" +
                "    snapshot_symbol\n" +
                "where\n" +
                "    symbol_uuid = ? and \n" +
                "    fk_snapshot = ?";
        String updateSnapshotSQL =
                "update\n" +
                "    snapshot_symbol\n" +
                "set\n" +
                "    fk_symbol = ?\n" +
                "where\n" +
                "    fk_symbol = ? and\n" +
                "    fk_snapshot = ?";
        // Values are bound positionally as snapshot, symbol, uuid, so this relies on the table's
        // column order.
        String insertIntoSnapshotSQL =
                "insert into\n" +
                "    snapshot_symbol\n" +
                "values\n" +
                "    (?, ?, ?)";
        String updateVertexSQL =
                "update\n" +
                "    vertex\n" +
                "set\n" +
                "    fk_symbol = ?\n" +
                "where\n" +
                "    id = ?";
        try (PreparedStatement inSnapshotTable = con.prepareStatement(inSnapshotSQL);
             PreparedStatement updateSnapshot = con.prepareStatement(updateSnapshotSQL);
             PreparedStatement insertSnapshot = con.prepareStatement(insertIntoSnapshotSQL);
             PreparedStatement updateVertex = con.prepareStatement(updateVertexSQL)) {
        // Rows are handled in query order, so an insert or update for one vertex can change what
        // later rows for the same snapshot and UUID find.
        for (IncorrectVertex incorrect : incorrectVertices) {
            FixableVertex fixable = findLatestRevision(con, incorrect);
            inSnapshotTable.setString(1, fixable.incorrectVertex.symbolUUID);
            inSnapshotTable.setLong(2, fixable.incorrectVertex.snapshotID);
            ResultSet rs = inSnapshotTable.executeQuery();
            // If the snapshot already lists a different revision, it is swapped for the latest,
            // e.g. snapshot 4 lists 10, vertex uses 12, latest is 15: the row becomes 15 and the
            // vertex below moves from 12 to 15. If it already lists the vertex's own id, the row
            // is left alone.
            if (rs.next()) {
                long symbolInSnapshot = rs.getLong(1);
                // Objects.equals boxes both longs and compares their values.
                if (!Objects.equals(symbolInSnapshot, fixable.incorrectVertex.symbolID)) {
                    updateSnapshot.setLong(1, fixable.latestSymbolID);
                    updateSnapshot.setLong(2, symbolInSnapshot);
                    updateSnapshot.setLong(3, fixable.incorrectVertex.snapshotID);
                    updateSnapshot.execute();
                    Logger.getLogger(SymbolNotInSnapshot.class.getName()).log(Level.WARNING, "Table snapshot_symbol updated: snapshot " + fixable.incorrectVertex.snapshotID + " had symbol " + symbolInSnapshot + " but now has " + fixable.latestSymbolID);
                }
            } else {
                // No entry for this UUID in the snapshot, so the latest revision is added.
                insertSnapshot.setLong(1, fixable.incorrectVertex.snapshotID);
                insertSnapshot.setLong(2, fixable.latestSymbolID);
                insertSnapshot.setString(3, fixable.incorrectVertex.symbolUUID);
                insertSnapshot.execute();
                Logger.getLogger(SymbolNotInSnapshot.class.getName()).log(Level.WARNING, "Table snapshot_symbol updated: inserting (" + fixable.incorrectVertex.snapshotID + ", " + fixable.latestSymbolID + ", " + fixable.incorrectVertex.symbolUUID + ")");
            }
            // The vertex is repointed only when it does not already use the latest revision.
            if (fixable.incorrectVertex.symbolID != fixable.latestSymbolID) {
                Logger.getLogger(SymbolNotInSnapshot.class.getName()).log(Level.WARNING, "Table vertex updated: vertex " + fixable.incorrectVertex.vertexID + " pointed to symbol " + fixable.incorrectVertex.symbolID + " but now points to " + fixable.latestSymbolID);
                updateVertex.setLong(1, fixable.latestSymbolID);
                updateVertex.setLong(2, fixable.incorrectVertex.vertexID);
                updateVertex.execute();
            }
            // Closed each iteration before the next executeQuery reuses the statement.
            rs.close();
        }
        }
    }

    /**
     * Moves up to n elements, in iterator order, from the collection into a new list, removing
     * each from the source; e.g. [a, b, c] with n = 2 returns [a, b] and leaves [c]. n of zero or
     * less returns an empty list, and the collection's iterator must support remove.
     */
    private static <T> List<T> removeFirstNElements(Collection<T> collection, int n) {
        List<T> result = new ArrayList<>();
        int count = 0;
        Iterator<T> it = collection.iterator();
        while (count++ < n && it.hasNext()) {
            result.add(it.next());
            it.remove();
        }
        return result;
    }
}
