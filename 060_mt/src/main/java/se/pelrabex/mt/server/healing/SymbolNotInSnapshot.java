/*
 * Repairs vertices whose model belongs to a snapshot but whose symbol is missing from that
 * snapshot's symbol set. The public fix first queries for such vertices. It then picks a number of
 * repair passes: a count read from JNDI, or by default two, in which case it refuses databases
 * holding snapshots with a parent. Each pass looks up the newest revision of each affected symbol
 * by UUID and repository and points both the snapshot_symbol row and the vertex at it. A final
 * query throws if any incorrect vertex remains. All statements run on the caller's connection, so
 * commit or rollback stays with the caller.
 */
package se.pelrabex.mt.server.healing;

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

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;

/**
 *
 * class that tries to update vertices and snapshot symbols to latest revision where vertex/symbol breaks Snapshot
 *
 */
public class SymbolNotInSnapshot {

    /*
     Fix incorrect vertices and snapshot symbols. Assumes we are inside a transaction.
     */

    /**
     *  When not local, the JNDI entry 2c8/forceFixCountSRV52 may hold the number of fix passes to run.
     *  Otherwise the database is checked for snapshots and, if none exist, up to two passes are run.
     */
    public static void fix(Connection connection, boolean isLocal ) throws SQLException {
        // An empty result returns here, before any JNDI lookup or snapshot check takes place.
        List<IncorrectVertex> incorrectVertices = findIncorrectVertices(connection, isLocal);
        if (incorrectVertices.isEmpty()) {
            // Nothing to fix; no need to do anything here
            return;
        }

        // -1 means no forced count; a parsed value of zero or below also falls through to the
        // default branch.
        int forceFix = -1;
        // Local runs skip JNDI entirely, so forceFix stays -1 and the default path is taken.
        if(isLocal==false) {
            // NoInitialContextException is a subclass of NamingException, so its catch must come
            // first; it turns a missing naming environment into an unchecked failure, while any
            // other naming failure, such as an absent entry, just leaves the default.
            try {
                InitialContext ctx = new InitialContext();
                Object force = ctx.lookup("2c8/forceFixCountSRV52");
                // Only a String value is accepted; for example "3" gives three passes, while "x"
                // fails the whole fix with an IllegalStateException.
                if (force instanceof String) {
                    try {
                        forceFix = Integer.parseInt((String) force);
                    } catch (NumberFormatException ex) {
                        throw new IllegalStateException("JNDI value for 2c8/forceFixCountSRV52 must be a string that is parsable as an integer.");
                    }
                }
                // force could be null, is accepted
                else if (force != null) {
                    // A null lookup result skips both branches and leaves forceFix at -1.
                    throw new IllegalStateException("JNDI value for 2c8/forceFixCountSRV52 must be a string.");
                }
            } catch (NoInitialContextException e) {
                // fail hard here
                throw new RuntimeException(e);
            } catch (NamingException e) {
                // no JNDI entry, no forced fix count
            }
        }
        // A forced count bypasses the snapshot-parent check, so only the default path refuses
        // databases with parented snapshots.
        if(forceFix>0) {
            fixNTimes(connection, false, forceFix);

        } else {
            // This check runs before any change, so an abort here leaves the data untouched.
            final boolean containsSnapshots = containsSnapshots(connection);
            if (containsSnapshots) {
                throw new IllegalStateException("This database contains snapshots and must be manually examined.");
            }
            // Normal case, try up to two passes.
            fixNTimes(connection, isLocal, 2);
        }
    }

    /**
     * @return true when the db contains snapshots with a parent.
     */
    private static boolean containsSnapshots(Connection connection) throws SQLException {
        // count(*) yields exactly one row, so the loop below reads that single value.
        String sql = "select count(*) from snapshot where fk_parent IS NOT NULL;";
        long snapshotCount = 0l;
        try (
                Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery(sql);
                ) {
            while (rs.next()) {
                snapshotCount = rs.getLong(1);
            }
        }
        return snapshotCount!=0l;
    }

    /**
     * Runs up to fixAttempts passes, stopping at the first pass that found nothing. It then
     * re-queries, and any vertex still incorrect raises an unchecked exception so the caller's
     * transaction is not left half-repaired.
     */
    private static void fixNTimes(Connection connection, boolean isLocal, int fixAttempts) throws SQLException {

        Logger.getLogger(SymbolNotInSnapshot.class.getName()).log(Level.INFO, "Fixing 'symbol not in snapshot'.");
        // Passes are numbered from 1 for the log; for example with fixAttempts 2, if pass 1
        // repairs three vertices and pass 2 finds none, the loop ends after pass 2.
        for(int i = 0; i<fixAttempts; i++) {
            boolean didWork = fix(connection, isLocal, i+1);
            if(!didWork) {
                break;
            }
        }
        // This check is needed because fix reports what a pass found at its start, not what
        // remains after it, so the last allowed pass may still leave vertices behind.
        List<IncorrectVertex> remainingIncorrectVertices = findIncorrectVertices(connection, isLocal);
        if(!remainingIncorrectVertices.isEmpty()) {
            // Throw so that the surrounding transaction is rolled back
            throw new RuntimeException("Still incorrect vertices after fixing symbols not in snapshot, throwing exception to rollback.");
        }
        Logger.getLogger(SymbolNotInSnapshot.class.getName()).log(Level.INFO, "Done fixing 'symbol not in snapshot'.");

    }

    /**
     * Returns true when the pass started with at least one incorrect vertex. SQL failures are
     * logged and rethrown unchanged, so the caller still sees the original exception.
     */
    private static boolean fix(
            Connection connection, boolean isLocal, int passCount) throws SQLException {
        try {
            List<IncorrectVertex> incorrectVertices = findIncorrectVertices(connection, isLocal);
            updateToLatest(connection, incorrectVertices);
            Logger.getLogger(SymbolNotInSnapshot.class.getName()).log(Level.INFO, "Fixed 'symbol not in snapshot', pass "+ passCount);
            return !incorrectVertices.isEmpty();
        } catch (SQLException ex) {
            Logger.getLogger(SymbolNotInSnapshot.class.getName()).log(Level.SEVERE, "Failed fixing 'symbol not in snapshot'. Causing exception is rethrown and may end up later in the log.", ex);
            throw ex;
        }
    }

    /**
     * Keeps track of broken vertices. This gets updated to point again to latest revision
     */
    private static class FixableVertex {

        /**
         * The incorrect row this fix was derived from, kept so its vertex, snapshot and current
         * symbol ids stay available during the update.
         */
        final IncorrectVertex incorrectVertex;
        /**
         * Id of the highest-revision symbol row with the same UUID in the same repository; it may
         * equal incorrectVertex.symbolID when the vertex already points at the newest revision.
         */
        final long latestSymbolID;

        public FixableVertex(IncorrectVertex incorrectVertex, long latestSymbolID) {
            this.incorrectVertex = incorrectVertex;
            this.latestSymbolID = latestSymbolID;
        }
    };

    /**
     * Keeps track of broken vertices.
     */
    private static class IncorrectVertex {
        /**
         * Vertex row to be repointed when its symbol is not the latest revision.
         */
        final long vertexID;
        /**
         * Symbol the vertex currently references, which the snapshot's symbol set does not
         * contain.
         */
        final long symbolID;
        /**
         * UUID shared by all revisions of the symbol, used to find both the latest revision and
         * the snapshot's existing entry.
         */
        final String symbolUUID;
        /**
         * Snapshot whose model set includes the vertex's model.
         */
        final long snapshotID;
        /**
         * Repository of the snapshot, which the query also requires to own the symbol.
         */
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
     * Find vertices whose model is part of a snapshot but whose pointed symbol is not part of
     * that snapshot's symbol set.
     */
    private static List<IncorrectVertex> findIncorrectVertices(Connection connection, boolean isLocal) throws SQLException {
        // One row is collected per snapshot and vertex pair, so a vertex whose model sits in two
        // snapshots appears twice.
        List<IncorrectVertex> result = new ArrayList<>();
        final String sql;
        // Both queries express the same condition and restrict results to repositories not marked
        // DELETED and symbols in the snapshot's own repository. The local form adds distinct and
        // uses correlated exists tests instead of in subqueries.
        if(isLocal) {
            sql = "select distinct\n"
                    + "    sn.id as snapshot,\n"
                    + "    s.id as symbol,\n"
                    + "    v.id as vertex,\n"
                    + "    s.uuid as symbolUUID,\n"
                    + "    r.id as repository\n"
                    + "from\n"
                    + "    snapshot sn,\n"
                    + "    symbol s,\n"
                    + "    vertex v,\n"
                    + "    repository r\n"
                    + "where\n"
                    + "    v.fk_symbol = s.id and\n"
                    + "    exists (\n"
                    + "        select * from snapshot_model where fk_snapshot = sn.id and fk_model = v.fk_model\n"
                    + "    ) and\n"
                    + "    not exists (\n"
                    + "        select * from snapshot_symbol where fk_snapshot = sn.id and fk_symbol = v.fk_symbol\n"
                    + "    ) and\n"
                    + "    r.id = sn.fk_repository and\n"
                    + "    r.status <> 'DELETED' and\n"
                    + "    s.id = v.fk_symbol and\n"
                    + "    s.fk_repository = r.id\n"
                    + "order by\n"
                    + "    sn.id,\n"
                    + "    s.id,\n"
                    + "    v.id,\n"
                    + "    s.uuid";
        } else {
            sql = "select\n"
                    + "    sn.id as snapshot,\n"
                    + "    s.id as symbol,\n"
                    + "    v.id as vertex,\n"
                    + "    s.uuid as symbolUUID,\n"
                    + "    r.id as repository\n"
                    + "from \n"
                    + "    snapshot sn,\n"
                    + "    symbol s,\n"
                    + "    vertex v,\n"
                    + "    repository r\n"
                    + "where\n"
                    + "    v.fk_model in (\n"
                    + "        select fk_model from snapshot_model where fk_snapshot = sn.id\n"
                    + "    ) and v.fk_symbol not in (\n"
                    + "        select fk_symbol from snapshot_symbol where fk_snapshot = sn.id\n"
                    + "    ) and \n"
                    + "    r.id = sn.fk_repository and\n"
                    + "    r.status <> 'DELETED' and\n"
                    + "    s.id = v.fk_symbol and\n"
                    + "    s.fk_repository = r.id\n"
                    + "order by\n"
                    + "    sn.id,\n"
                    + "    s.id,\n"
                    + "    v.id,\n"
                    + "    s.uuid";
        }

        try (
                Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery(sql);
                ) {
        // Columns are read by position in select order (snapshot, symbol, vertex, uuid,
        // repository), while the constructor takes the vertex id first.
        while(rs.next()) {
            long snapshotID = rs.getLong(1);
            long symbolID = rs.getLong(2);
            long vertexID = rs.getLong(3);
            String symbolUUID = rs.getString(4);
            long repository = rs.getLong(5);
            result.add(new IncorrectVertex(vertexID, symbolID, symbolUUID, snapshotID, repository));
        }
        }

        return result;
    }

    /**
     * Ordering by rev descending then id means that, among rows sharing the highest rev, the
     * lowest id is chosen.
     */
    private static FixableVertex findLatestRevision(Connection connection, IncorrectVertex incorrect) throws SQLException {
        String sql = "select\n"
                + "    id\n"
                + "from\n"
                + "    symbol\n"
                + "where\n"
                + "    uuid=? and\n"
                + "    fk_repository=?\n"
                + "order by\n"
                + "    rev desc,"
                + "    id";

        long latestID;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
        statement.setString(1, incorrect.symbolUUID);
        statement.setLong(2, incorrect.repositoryID);
        ResultSet rs = statement.executeQuery();
        // Only the first row is read; the remaining revisions are ignored.
        rs.next(); // the first row is the latest revision
        latestID = rs.getLong(1);

        rs.close();
        }
        return new FixableVertex(incorrect, latestID);
    }

    /** For each incorrect vertex:
     *  1) find the latest revision of the vertex's symbol
     *  2) find snapshot_symbol for vertex, update or insert snapshot_symbol record with latest symbol revision
     *  3) if the vertex does not point to the latest revision, update vertex to point to it
    */
    private static void updateToLatest(Connection connection, List<IncorrectVertex> incorrectVertices) throws SQLException {
        // The job here is to assign the latest revision of symbols to vertices
        String inSnapshotSQL = "select\n"
                + "    fk_symbol\n"
                + "from\n"
                + "    snapshot_symbol\n"
                + "where\n"
                + "    symbol_uuid = ? and \n"
                + "    fk_snapshot = ?";

        // Keying on the current fk_symbol as well as the snapshot limits the change to the one row
        // found by the lookup query.
        String updateSnapshotSQL =  "update\n"
                + "    snapshot_symbol\n"
                + "set\n"
                + "    fk_symbol = ?\n"
                + "where\n"
                + "    fk_symbol = ? and\n"
                + "    fk_snapshot = ?";

        // Values are bound positionally as snapshot id, symbol id, UUID, so the table's column
        // order must match.
        String insertIntoSnapshotSQL =  "insert into\n"
                + "    snapshot_symbol\n"
                + "values\n"
                + "    (?, ?, ?)";

        String updateVertexSQL = "update\n"
                + "    vertex\n"
                + "set\n"
                + "    fk_symbol = ?\n"
                + "where\n"
                + "    id = ?";

        try (
                PreparedStatement inSnapshotTable = connection.prepareStatement(inSnapshotSQL);
                PreparedStatement updateSnapshot = connection.prepareStatement(updateSnapshotSQL);
                PreparedStatement insertSnapshot = connection.prepareStatement(insertIntoSnapshotSQL);
                PreparedStatement updateVertex = connection.prepareStatement(updateVertexSQL);
                ) {
        // Vertices are handled one by one in the same transaction, so later ones see earlier
        // writes. For example, take two vertices in snapshot 7 pointing at symbol 10 with latest
        // revision 12. The first inserts (7, 12, uuid); the second then finds 12 in the snapshot,
        // which differs from 10, and rewrites that row to 12 again.
        for (IncorrectVertex incorrect : incorrectVertices) {
            FixableVertex fixable = findLatestRevision(connection, incorrect);
            inSnapshotTable.setString(1, fixable.incorrectVertex.symbolUUID);
            inSnapshotTable.setLong(2, fixable.incorrectVertex.snapshotID);
            ResultSet rs = inSnapshotTable.executeQuery();
            // The snapshot already holds some revision of this UUID, so the row is adjusted rather
            // than inserted.
            if(rs.next()) {
                long symbolInSnapshot = rs.getLong(1);

                // For example, if the snapshot holds 11, the vertex points at 10 and the latest
                // revision is 12, the row becomes 12; if the snapshot holds 10, the same as the
                // vertex, the row is left alone.
                if(!Objects.equals(symbolInSnapshot, fixable.incorrectVertex.symbolID)) {
                    updateSnapshot.setLong(1, fixable.latestSymbolID); // new fk_symbol
                    updateSnapshot.setLong(2, symbolInSnapshot); // current fk_symbol
                    updateSnapshot.setLong(3, fixable.incorrectVertex.snapshotID); // fk_snapshot
                    updateSnapshot.execute();
                    Logger.getLogger(SymbolNotInSnapshot.class.getName())
                            .log(Level.WARNING,
                                    "Table snapshot_symbol updated: " +
                                            "snapshot "+fixable.incorrectVertex.snapshotID + " had symbol "+
                                            symbolInSnapshot + " but now has "+fixable.latestSymbolID );
                }
            } else {
                // ok, the symbol wasn't in the snapshot at all but pointed to from vertex.
                // add relation to snapshot
                insertSnapshot.setLong(1, fixable.incorrectVertex.snapshotID); // fk_snapshot
                // The latest revision is inserted rather than the vertex's current symbol, so the
                // snapshot and the repointed vertex agree.
                insertSnapshot.setLong(2, fixable.latestSymbolID); // fk_symbol
                insertSnapshot.setString(3, fixable.incorrectVertex.symbolUUID); // symbol_uuid
                insertSnapshot.execute();
                Logger.getLogger(SymbolNotInSnapshot.class.getName())
                        .log(Level.WARNING,
                                "Table snapshot_symbol updated: " +
                                        "inserting ("+fixable.incorrectVertex.snapshotID + ", "+
                                        fixable.latestSymbolID + ", "+fixable.incorrectVertex.symbolUUID+")" );

            }

            // A vertex already on the latest revision only needs its snapshot entry fixed, so no
            // vertex update is issued.
            if(fixable.incorrectVertex.symbolID != fixable.latestSymbolID) {
                Logger.getLogger(SymbolNotInSnapshot.class.getName())
                        .log(Level.WARNING,
                                "Table vertex updated: " +
                                        "vertex "+fixable.incorrectVertex.vertexID + " pointed to symbol "+
                                        fixable.incorrectVertex.symbolID + " but now points to "+fixable.latestSymbolID );
                updateVertex.setLong(1, fixable.latestSymbolID);
                updateVertex.setLong(2, fixable.incorrectVertex.vertexID);

                updateVertex.execute();
            }
            // The result set is closed each iteration before inSnapshotTable is executed again for
            // the next vertex.
            rs.close();

        }
        }
    }



    private static <T> List<T> removeFirstNElements(Collection<T> collection, int n) {
        List<T> result = new ArrayList<>();
        int count = 0;
        Iterator<T> it = collection.iterator();
        while(count++ < n && it.hasNext()) {
            result.add(it.next());
            it.remove();
        }
        return result;
    }
}
