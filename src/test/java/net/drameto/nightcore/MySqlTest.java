/*
 * Runs the server against a MariaDB database. The tables are dropped first, so the server has to
 * create its schema from nothing. The test then checks the table and index counts, one logged
 * break and its inspection, and that backups are pruned to the configured limit. If it cannot
 * connect and CI is unset, the test is skipped.
 */
package net.drameto.nightcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** The MySQL path, against the MariaDB that .ci/run starts. */
class MySqlTest {
    /**
     * The eight tables dropped before the start, and the eight that the schema count later
     * expects.
     */
    private static final String[] TABLES = {"player_inventories", "chunk_backups", "block_actions", "block_interactions",
            "player_sessions", "chunk_entries", "container_transactions", "entity_interactions"};

    @Test
    void mysqlStorageCreatesTablesLogsABreakAndCountsIt() throws Exception {
        // .ci/run makes the user require TLS, which the mod's connection must then use.
        Connection conn;
        try {
            conn = DriverManager.getConnection("jdbc:mysql://localhost/nightcore_test",
                    "nightcore", "nightcore");
        } catch (SQLException e) {
            // Outside CI a failed assumption skips the test. In CI the assumption holds, so the
            // connection error is rethrown and the test fails.
            assumeTrue(System.getenv("CI") != null, "MariaDB is not set up here: " + e.getMessage());
            throw e;
        }
        String config = "[storage]\ntype = \"MySQL\"\naddress = \"localhost\"\ndatabase = \"nightcore_test\"\n"
                + "username = \"nightcore\"\npassword = \"nightcore\"\n[\"General Settings\"]\nmaxPlayerInventories = 1\n";
        // The existing connection is listed as a resource, so it is closed together with the
        // statement when the block ends.
        try (conn; Statement stmt = conn.createStatement()) {
            for (String table : TABLES) {
                stmt.execute("DROP TABLE IF EXISTS " + table);
            }
            try (TestServer server = TestServer.start(config)) {
                server.send("nc status");
                server.await("Type: MySQL");
                server.await("Database: Connected");
                assertEquals(8, count(stmt, "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = 'nightcore_test'"));
                // Nine distinct non-primary index names are expected across the eight tables.
                assertEquals(9, count(stmt, "SELECT COUNT(DISTINCT index_name) FROM information_schema.statistics"
                        + " WHERE table_schema = 'nightcore_test' AND index_name <> 'PRIMARY'"));

                server.send("@Steve join", "setblock 1 64 1 minecraft:stone", "@Steve break 1 64 1");
                // The row is checked through MariaDB directly, because the server's query helper
                // only opens the SQLite file.
                TestServer.waitUntil(() -> count(stmt, "SELECT COUNT(*) FROM block_actions WHERE block_type = 'Stone'") == 1);
                server.send("nc status");
                server.await("=== Database Statistics (MySQL) ===");
                server.await("block_actions: 1 records");

                server.send("@Steve /nc inspect block 1 64 1");
                server.await("[Steve] Actions (Page 1/1 - Total: 1):");
                // A second backup pushes the first out.
                server.send("@Steve /nc backup player", "@Steve /nc backup player");
                // With maxPlayerInventories = 1, an id of 2 shows that both backups were written
                // to the freshly created table.
                TestServer.waitUntil(() -> count(stmt, "SELECT MAX(id) FROM player_inventories") == 2);
                // One row left means the first backup was deleted once the second went past the
                // limit.
                TestServer.waitUntil(() -> count(stmt, "SELECT COUNT(*) FROM player_inventories") == 1);
            }
        }
    }

    /**
     * Reads the first column of the first row. Aggregate queries always return one row; a MAX over
     * an empty table gives NULL, which getLong reads as 0.
     */
    private static long count(Statement stmt, String sql) throws SQLException {
        try (ResultSet rs = stmt.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
