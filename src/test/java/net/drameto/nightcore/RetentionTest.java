/*
 * Checks the retention deletes in-process, without starting a server. It loads a config with
 * logRetentionDays = 7 into Config.SPEC and initializes a DatabaseManager, then empties four
 * tables and gives each one row 8 days old and one 6 days old. It calls the cleanup methods and
 * checks each table's oldest timestamp after every step: the log cleanup prunes only log tables,
 * and each backup limit applies to one backup table, with 0 leaving that table alone.
 */
package net.drameto.nightcore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import net.drameto.nightcore.database.DatabaseManager;

/** What AutoSaveTask's daily cleanup runs: old log rows and old backups are deleted, newer ones kept. */
class RetentionTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    void cleanupDeletesRowsOlderThanTheirDaysAndZeroKeepsBackups() throws Exception {
        Path config = Files.createTempDirectory("nightcore-config").resolve("nightcore-server.toml");
        Files.writeString(config, TestServer.SQLITE + "[\"General Settings\"]\nlogRetentionDays = 7\n");
        // The spec must be loaded before initialize, which reads the storage type and the
        // retention days.
        Config.SPEC.load(config);
        DatabaseManager db = new DatabaseManager();
        db.initialize();
        Connection conn = db.getConnection();
        long now = System.currentTimeMillis();
        try (Statement stmt = conn.createStatement()) {
            for (String table : new String[] {"block_actions", "chunk_entries", "chunk_backups", "player_inventories"}) {
                // The tables are emptied so the minimum timestamp reflects only the rows inserted
                // below.
                stmt.execute("DELETE FROM " + table);
            }
        }
        // The ages fall on either side of the 7-day limit, so each cleanup should delete exactly
        // the 8-day row.
        for (long age : new long[] {8 * DAY, 6 * DAY}) {
            insert(conn, "INSERT INTO block_actions (action_type, world, x, y, z, block_type, timestamp) VALUES ('BREAK', 'w', 0, 0, 0, 'Stone', ?)", now - age);
            insert(conn, "INSERT INTO chunk_entries (player_uuid, player_name, world, chunk_x, chunk_z, timestamp) VALUES ('u', 'Steve', 'w', 0, 0, ?)", now - age);
            insert(conn, "INSERT INTO chunk_backups (world, chunk_x, chunk_z, chunk_data, timestamp) VALUES ('w', 0, 0, X'00', ?)", now - age);
            insert(conn, "INSERT INTO player_inventories (player_uuid, player_name, inventory_data, timestamp, world) VALUES ('u', 'Steve', X'00', ?, 'w')", now - age);
        }

        // Log rows older than 7 days go, but chunk_backups keeps its 8-day row because the log
        // cleanup does not touch backups.
        db.cleanupOldLogs();
        assertEquals(now - 6 * DAY, oldest(conn, "block_actions"));
        assertEquals(now - 6 * DAY, oldest(conn, "chunk_entries"));
        assertEquals(now - 8 * DAY, oldest(conn, "chunk_backups"));

        // The first limit prunes chunk_backups to 7 days, and the second, 0, leaves
        // player_inventories untouched.
        db.cleanupOldBackups(7, 0);
        assertEquals(now - 6 * DAY, oldest(conn, "chunk_backups"));
        assertEquals(now - 8 * DAY, oldest(conn, "player_inventories"));

        // With the limits swapped, only player_inventories loses its 8-day row.
        db.cleanupOldBackups(0, 7);
        assertEquals(now - 6 * DAY, oldest(conn, "player_inventories"));
        db.close();
    }

    /**
     * Binds the timestamp to the statement's single parameter.
     */
    private static void insert(Connection conn, String sql, long timestamp) throws Exception {
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, timestamp);
            stmt.executeUpdate();
        }
    }

    /**
     * The minimum timestamp of the table; an empty table yields NULL, which getLong reads as 0.
     */
    private static long oldest(Connection conn, String table) throws Exception {
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT MIN(timestamp) FROM " + table)) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
