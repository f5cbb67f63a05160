/*
 * Gives every description type entry attached to PROBLEM objects two siblings, one for POSSIBILITY
 * and one for RISK, with the same type and list position. It reads the next free id from id_gen,
 * assigns ids from it in sequence, and writes the advanced value back.
 */
package se.pelrabex.mt.datasources.update;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class ProblemUpdater {
    private Connection connection;

    /**
     * Holds one PROBLEM row's fk_type and list_pos.
     */
    private class DescEntry {
        public long descType;
        public int listPos;

        public DescEntry(long descType, int listPos) {
            this.descType = descType;
            this.listPos = listPos;
        }
    }

    public ProblemUpdater(Connection connection) {
        this.connection = connection;
    }

    public void run() throws Exception {
        Statement stat = connection.createStatement();
        try {
        ResultSet rs = stat.executeQuery("SELECT id FROM id_gen WHERE \"TABLE\"='DESCRIPTION_TYPE_ENTRY'");
        rs.next();
        long nextId = rs.getLong("id");
        rs.close();

        // Rows are collected first because running the inserts on the same Statement would close
        // this result set.
        List<DescEntry> currentEntries = new ArrayList<DescEntry>();
        rs = stat.executeQuery("SELECT * FROM description_type_entry WHERE object_type = 'PROBLEM'");

        while (rs.next()) {
            long descType = rs.getLong("fk_type");
            int listPos = rs.getInt("list_pos");

            currentEntries.add(new DescEntry(descType, listPos));
        }
        rs.close();

        for (DescEntry entry : currentEntries) {
            // Positional values: the new id, the object type, the copied list position and the
            // type id. Example: a next id of 40 and three PROBLEM entries give ids 40 to 45, so
            // id_gen is set to 46.
            stat.executeUpdate("INSERT INTO description_type_entry values (" + nextId + ", 'POSSIBILITY', " + entry.listPos
                    + ", " + entry.descType + ")");
            nextId++;

            stat.executeUpdate("INSERT INTO description_type_entry values (" + nextId + ", 'RISK', " + entry.listPos
                    + ", " + entry.descType + ")");
            nextId++;
        }

        stat.executeUpdate("UPDATE id_gen SET id = " + nextId + " WHERE \"TABLE\" = 'DESCRIPTION_TYPE_ENTRY'");
        } finally {
            stat.close();
        }
    }
}
