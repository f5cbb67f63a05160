package se.pelrabex.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

/**
 * Hands out new primary key values the way the MT server's entities get them: from the shared
 * {@code id_gen} table, whose row for a table (table_id, normally the table name in upper case)
 * holds the last id given out. Tables without such a row continue after their largest id.
 */
public final class MtServerIdGenerator {

    /**
     * Tables whose id_gen row is not named after the table.
     */
    private static final Map<String, String> ID_GEN_KEYS = Map.of(
            "external_doc", "EXTERNAL_LINK",
            "layer_type", "LAYER",
            "server_settings", "SERVER_SETTING");

    private MtServerIdGenerator() {
    }

    public static MtServerIdGenerator create() {
        return new MtServerIdGenerator();
    }

    /**
     * Reserves count new ids for the table.
     *
     * @return the first of count consecutive new ids
     */
    long allocate(DbSchema schema, Table table, String pkColumn, int count) throws SQLException {
        Connection conn = schema.getConnection();
        String key = ID_GEN_KEYS.getOrDefault(DbSchema.key(table.getName()),
                table.getName().toUpperCase(Locale.ROOT));
        int updated;
        try (PreparedStatement ps = conn.prepareStatement("UPDATE id_gen SET id = id + ? WHERE table_id = ?")) {
            ps.setLong(1, count);
            ps.setString(2, key);
            updated = ps.executeUpdate();
        }
        if (updated > 0) {
            try (PreparedStatement ps = conn.prepareStatement("SELECT id FROM id_gen WHERE table_id = ?")) {
                ps.setString(1, key);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getLong(1) - count + 1;
                    }
                }
            }
        }
        String sql = "SELECT MAX(" + schema.quote(pkColumn) + ") FROM " + schema.quote(table.getName());
        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            long max = rs.next() ? rs.getLong(1) : 0;
            return max + 1;
        }
    }
}
