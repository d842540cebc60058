/*
 * Owns the single JDBC connection behind NightCore's logging and backup storage, opened against
 * either a local SQLite file or a MySQL server according to the configured storage type. The
 * constructor only prepares the nightcore folder and the database path. initialize must run before
 * anything else, since it opens the connection, sets the isMysql flag that every later dialect
 * choice reads, and creates the tables and indexes. Callers reach the connection through
 * getConnection, which reopens it when it is null or closed, while the cleanup and statistics
 * methods read the connection field directly. SQL failures in these methods are caught and logged
 * rather than thrown.
 */
package net.drameto.nightcore.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.drameto.nightcore.Config;
import net.drameto.nightcore.Nightcore;

public class DatabaseManager {
    
    /**
     * Null until initialize succeeds, and reassigned by every successful initialize, including the
     * one getConnection triggers when it finds this closed.
     */
    private Connection connection;
    private final File databaseFile;
    /**
     * Set at the start of each initialize branch, before connecting, so it names the chosen
     * dialect even if the connection then fails; createTables, cleanupOldLogs and getLogStatistics
     * branch on it.
     */
    private boolean isMysql = false;

    /**
     * The paths are relative, so the folders land in the process's working directory. Nothing in
     * this class writes to the logs folder. The database file is not created here; for SQLite it
     * appears on the first connection.
     */
    public DatabaseManager() {
        // Create data folder relative to the working directory
        File dataFolder = new File("nightcore");
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
            Nightcore.LOGGER.info("Created NightCore data folder at: {}", dataFolder.getAbsolutePath());
        }

        // Create logs folder
        File logsFolder = new File(dataFolder, "logs");
        if (!logsFolder.exists()) {
            logsFolder.mkdirs();
            Nightcore.LOGGER.info("Created logs folder at: {}", logsFolder.getAbsolutePath());
        }

        // Fixed at nightcore/nightcore.db and used only by the SQLite branch and by the size line
        // in getLogStatistics.
        this.databaseFile = new File(dataFolder, "nightcore.db");
        Nightcore.LOGGER.info("Database file location: {}", databaseFile.getAbsolutePath());
    }

    public void initialize() {
        String storageType = Config.STORAGE_TYPE.get().trim();
        
        // The comparison runs after trimming and ignores case, so " mysql " selects MySQL; any
        // other value, such as SQLite or a misspelling, falls back to SQLite.
        if ("MySQL".equalsIgnoreCase(storageType)) {
            initializeMySQL();
        } else {
            initializeSQLite();
        }
    }

    private void initializeSQLite() {
        isMysql = false;
        try {
            // Loading the driver class by name makes it register itself with DriverManager; a
            // missing driver jar surfaces in the catch below as ClassNotFoundException and leaves
            // connection as it was.
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());

            // Optimize SQLite for performance
            try (Statement stmt = connection.createStatement()) {
                // WAL lets readers proceed while a write is in progress, synchronous NORMAL syncs
                // to disk less often than FULL, temporary tables and indexes stay in memory, and a
                // positive cache_size counts pages, here 10000 pages.
                stmt.execute("PRAGMA journal_mode = WAL");
                stmt.execute("PRAGMA synchronous = NORMAL");
                stmt.execute("PRAGMA temp_store = MEMORY");
                stmt.execute("PRAGMA cache_size = 10000");
            }
            // With auto-commit every statement in this class commits on its own, so there are no
            // multi-statement transactions and a cleanup that fails halfway keeps the deletions it
            // already made.
            connection.setAutoCommit(true);
            
            createTables();
            Nightcore.LOGGER.info("SQLite database initialized successfully!");
        } catch (Exception e) {
            Nightcore.LOGGER.error("Failed to initialize SQLite database", e);
        }
    }

    private void initializeMySQL() {
        isMysql = true;
        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
            
            String address = Config.STORAGE_ADDRESS.get().trim();
            String database = Config.STORAGE_DATABASE.get().trim();
            String username = Config.STORAGE_USERNAME.get().trim();
            // Unlike the other settings the password is not trimmed, so leading or trailing spaces
            // stay part of it.
            String password = Config.STORAGE_PASSWORD.get();
            
            // The address sits between "//" and "/" unchanged, so it may carry a port, e.g.
            // host:3306. The database name becomes the default schema that DATABASE() reads in
            // createIndexIfNotExists. The driver's default TLS mode encrypts the connection
            // whenever the server offers TLS, and the server's key is never fetched in the clear.
            String url = "jdbc:mysql://" + address + "/" + database + "?serverTimezone=UTC&autoReconnect=true";
            
            connection = DriverManager.getConnection(url, username, password);
            connection.setAutoCommit(true);
            
            createTables();
            // Logs the user, address and schema but never the password.
            Nightcore.LOGGER.info("MySQL database initialized successfully! ({}@{}/{})", username, address, database);
        } catch (Exception e) {
            Nightcore.LOGGER.error("Failed to initialize MySQL database. Check your credentials in nightcore-server.toml", e);
        }
    }

    /**
     * All DDL shares one Statement and one try, so an error on any table skips the remaining
     * tables and all indexes. CREATE TABLE IF NOT EXISTS makes reruns on reconnect harmless but
     * never changes the columns of a table that already exists.
     */
    private void createTables() {
        try (Statement stmt = connection.createStatement()) {
            
            // Together these yield id INT AUTO_INCREMENT PRIMARY KEY on MySQL and id INTEGER
            // PRIMARY KEY AUTOINCREMENT on SQLite, where AUTOINCREMENT keeps SQLite from reusing
            // the ids of deleted rows.
            String autoInc = isMysql ? "INT AUTO_INCREMENT" : "INTEGER";
            String pk = isMysql ? "PRIMARY KEY" : "PRIMARY KEY AUTOINCREMENT";
            // Only the two tables holding serialized data take this third placeholder; LONGBLOB
            // lifts MySQL's 65,535-byte limit on plain BLOB.
            String blobType = isMysql ? "LONGBLOB" : "BLOB";
            
            // Player Inventories table
            stmt.execute(String.format("""
                    CREATE TABLE IF NOT EXISTS player_inventories (
                        id %s %s,
                        player_uuid TEXT NOT NULL,
                        player_name TEXT NOT NULL,
                        inventory_data %s NOT NULL,
                        timestamp BIGINT NOT NULL,
                        world TEXT NOT NULL
                    )
                """, autoInc, pk, blobType));
            
            // Chunk Backups table
            stmt.execute(String.format("""
                    CREATE TABLE IF NOT EXISTS chunk_backups (
                        id %s %s,
                        world TEXT NOT NULL,
                        chunk_x INTEGER NOT NULL,
                        chunk_z INTEGER NOT NULL,
                        chunk_data %s NOT NULL,
                        timestamp BIGINT NOT NULL
                    )
                """, autoInc, pk, blobType));
            
            // Block Actions table
            stmt.execute(String.format("""
                    CREATE TABLE IF NOT EXISTS block_actions (
                        id %s %s,
                        player_uuid TEXT,
                        player_name TEXT,
                        action_type TEXT NOT NULL,
                        world TEXT NOT NULL,
                        x INTEGER NOT NULL,
                        y INTEGER NOT NULL,
                        z INTEGER NOT NULL,
                        block_type TEXT NOT NULL,
                        timestamp BIGINT NOT NULL
                    )
                """, autoInc, pk));
            
            // Block Interactions table
            stmt.execute(String.format("""
                    CREATE TABLE IF NOT EXISTS block_interactions (
                        id %s %s,
                        player_uuid TEXT NOT NULL,
                        player_name TEXT NOT NULL,
                        block_type TEXT NOT NULL,
                        world TEXT NOT NULL,
                        x INTEGER NOT NULL,
                        y INTEGER NOT NULL,
                        z INTEGER NOT NULL,
                        timestamp BIGINT NOT NULL
                    )
                """, autoInc, pk));
            
            // Player Sessions table
            stmt.execute(String.format("""
                    CREATE TABLE IF NOT EXISTS player_sessions (
                        id %s %s,
                        player_uuid TEXT NOT NULL,
                        player_name TEXT NOT NULL,
                        action TEXT NOT NULL,
                        timestamp BIGINT NOT NULL,
                        x DOUBLE,
                        y DOUBLE,
                        z DOUBLE,
                        world TEXT
                    )
                """, autoInc, pk));
            
            // Chunk Entries table
            stmt.execute(String.format("""
                    CREATE TABLE IF NOT EXISTS chunk_entries (
                        id %s %s,
                        player_uuid TEXT NOT NULL,
                        player_name TEXT NOT NULL,
                        world TEXT NOT NULL,
                        chunk_x INTEGER NOT NULL,
                        chunk_z INTEGER NOT NULL,
                        timestamp BIGINT NOT NULL
                    )
                """, autoInc, pk));
            
            // Container Transactions table
            stmt.execute(String.format("""
                    CREATE TABLE IF NOT EXISTS container_transactions (
                        id %s %s,
                        player_uuid TEXT NOT NULL,
                        player_name TEXT NOT NULL,
                        action TEXT NOT NULL,
                        item_id TEXT NOT NULL,
                        amount INTEGER NOT NULL,
                        world TEXT NOT NULL,
                        x INTEGER NOT NULL,
                        y INTEGER NOT NULL,
                        z INTEGER NOT NULL,
                        timestamp BIGINT NOT NULL
                    )
                """, autoInc, pk));
            
            // Entity Interactions table
            stmt.execute(String.format("""
                    CREATE TABLE IF NOT EXISTS entity_interactions (
                        id %s %s,
                        player_uuid TEXT NOT NULL,
                        player_name TEXT NOT NULL,
                        entity_type TEXT NOT NULL,
                        action TEXT NOT NULL,
                        world TEXT NOT NULL,
                        x DOUBLE NOT NULL,
                        y DOUBLE NOT NULL,
                        z DOUBLE NOT NULL,
                        timestamp BIGINT NOT NULL
                    )
                """, autoInc, pk));
            
            // Create indexes for better query performance
            if (isMysql) {
                // MySQL has no CREATE INDEX IF NOT EXISTS, hence the information_schema check per
                // index. Names here differ from the SQLite branch (…_ts, …_loc), so anything that
                // refers to an index by name must use the matching dialect's name. MySQL indexes a
                // TEXT column only by a prefix, hence the lengths.
                createIndexIfNotExists(stmt, "idx_player_inventories_uuid", "player_inventories", "player_uuid(36)");
                createIndexIfNotExists(stmt, "idx_player_inventories_ts", "player_inventories", "timestamp");
                createIndexIfNotExists(stmt, "idx_chunk_backups_pos", "chunk_backups", "world(255), chunk_x, chunk_z");
                createIndexIfNotExists(stmt, "idx_chunk_backups_timestamp", "chunk_backups", "timestamp");
                createIndexIfNotExists(stmt, "idx_block_actions_player", "block_actions", "player_uuid(36)");
                createIndexIfNotExists(stmt, "idx_block_actions_location", "block_actions", "world(255), x, y, z");
                createIndexIfNotExists(stmt, "idx_block_interactions_loc", "block_interactions", "world(255), x, y, z");
                createIndexIfNotExists(stmt, "idx_chunk_entries_chunk", "chunk_entries", "world(255), chunk_x, chunk_z");
                createIndexIfNotExists(stmt, "idx_chunk_entries_timestamp", "chunk_entries", "timestamp");
            } else {
                // SQLite skips each statement when the name already exists, but an error here,
                // unlike the per-index handling on MySQL, aborts the remaining indexes through the
                // outer catch.
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_player_inventories_uuid ON player_inventories(player_uuid)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_player_inventories_timestamp ON player_inventories(timestamp)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_chunk_backups_pos ON chunk_backups(world, chunk_x, chunk_z)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_chunk_backups_timestamp ON chunk_backups(timestamp)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_block_actions_player ON block_actions(player_uuid)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_block_actions_location ON block_actions(world, x, y, z)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_block_interactions_location ON block_interactions(world, x, y, z)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_chunk_entries_chunk ON chunk_entries(world, chunk_x, chunk_z)");
                stmt.execute("CREATE INDEX IF NOT EXISTS idx_chunk_entries_timestamp ON chunk_entries(timestamp)");
            }
            
            Nightcore.LOGGER.info("Database tables created successfully!");
        } catch (SQLException e) {
            Nightcore.LOGGER.error("Failed to create database tables", e);
        }
    }
    
    /**
     * Creates the index only when information_schema.statistics lists no row for that name in the
     * current schema. The names and columns are pasted into the SQL text as they are, so only the
     * fixed literals above belong here. It reuses the caller's Statement, and running the CREATE
     * closes the ResultSet from the check. A failure is logged as a warning and swallowed, so the
     * next index is still attempted.
     */
    private void createIndexIfNotExists(Statement stmt, String indexName, String table, String columns) {
        try {
            // Check if index exists
            String check = String.format("SELECT COUNT(*) FROM information_schema.statistics WHERE table_schema = DATABASE() AND table_name = '%s' AND index_name = '%s'", table, indexName);
            ResultSet rs = stmt.executeQuery(check);
            // A composite index has one statistics row per column, so an existing four-column
            // index counts 4; only 0 means absent.
            if (rs.next() && rs.getInt(1) == 0) {
                stmt.execute(String.format("CREATE INDEX %s ON %s(%s)", indexName, table, columns));
            }
        } catch (SQLException e) {
             Nightcore.LOGGER.warn("Could not create index {} on {}: {}", indexName, table, e.getMessage());
        }
    }

    /**
     * False while StorageSetupManager reports storage as unconfigured, whatever the connection's
     * state; otherwise true only for a non-null open connection. Unlike getConnection, it never
     * tries to reconnect.
     */
    public boolean isReady() {
        if (StorageSetupManager.isUnconfigured()) return false;
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Returns null while storage is unconfigured. Otherwise a null or closed connection triggers a
     * full initialize, which re-reads the storage type and reruns createTables; if that fails the
     * returned value can still be null or closed.
     */
    public Connection getConnection() {
        if (StorageSetupManager.isUnconfigured()) return null;
        try {
            if (connection == null || connection.isClosed()) {
                Nightcore.LOGGER.warn("Database connection lost, reconnecting...");
                initialize();
            }
        } catch (SQLException e) {
            Nightcore.LOGGER.error("Failed to check connection state", e);
        }
        return connection;
    }

    public boolean isMysql() {
        return isMysql;
    }

    /**
     * Acts only on an open connection, so a second call or a call before initialize does nothing;
     * a later getConnection would open a new one.
     */
    public void close() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
                Nightcore.LOGGER.info("Database connection closed!");
            }
        } catch (SQLException e) {
            Nightcore.LOGGER.error("Error closing database connection", e);
        }
    }

    /**
     * Only enqueues the task; when and on which thread it runs is up to the queue manager.
     */
    public void executeAsync(Runnable runnable) {
        // Database tasks are run through the queue manager
        Nightcore.getInstance().getQueueManager().addTask(runnable);
    }
    
    /**
     * Cleanup old logs based on retention policy
     */
    public void cleanupOldLogs() {
        // Deletes rows older than the retention window from the six activity tables; chunk_backups
        // and player_inventories are left to cleanupOldBackups. It uses the connection field
        // directly, so a dropped connection is not reopened and the resulting exception is only
        // logged.
        try {
            int retentionDays = Config.LOG_RETENTION_DAYS.get();
            // The 24L makes the product a long before it could overflow int: 30 days gives 30 ×
            // 86,400,000 = 2,592,000,000 ms, beyond int's range. The cutoff is in epoch
            // milliseconds, and rows strictly older go, so 0 days removes everything logged before
            // now.
            long cutoffTime = System.currentTimeMillis() - (retentionDays * 24L * 60L * 60L * 1000L);
            
            int deletedActions = 0;
            int deletedInteractions = 0;
            int deletedEntityInteractions = 0;
            int deletedSessions = 0;
            int deletedChunkEntries = 0;
            int deletedContainers = 0;
            
            // Cleanup block actions
            String sql = "DELETE FROM block_actions WHERE timestamp < ?";
            // If a later DELETE fails, the tables already processed stay cleaned and the summary
            // below is not logged.
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setLong(1, cutoffTime);
                deletedActions = stmt.executeUpdate();
            }
            
            // Cleanup block interactions
            sql = "DELETE FROM block_interactions WHERE timestamp < ?";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setLong(1, cutoffTime);
                deletedInteractions = stmt.executeUpdate();
            }
            
            // Cleanup entity interactions
            sql = "DELETE FROM entity_interactions WHERE timestamp < ?";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setLong(1, cutoffTime);
                deletedEntityInteractions = stmt.executeUpdate();
            }
            
            // Cleanup player sessions
            sql = "DELETE FROM player_sessions WHERE timestamp < ?";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setLong(1, cutoffTime);
                deletedSessions = stmt.executeUpdate();
            }
            
            // Cleanup chunk entries
            sql = "DELETE FROM chunk_entries WHERE timestamp < ?";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setLong(1, cutoffTime);
                deletedChunkEntries = stmt.executeUpdate();
            }
            
            // Cleanup container transactions
            sql = "DELETE FROM container_transactions WHERE timestamp < ?";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setLong(1, cutoffTime);
                deletedContainers = stmt.executeUpdate();
            }
            
            int total = deletedActions + deletedInteractions + deletedEntityInteractions + deletedSessions + deletedChunkEntries + deletedContainers;
            
            // When no row was old enough nothing is logged and no VACUUM runs.
            if (total > 0) {
                Nightcore.LOGGER.info("Cleaned up {} old log entries (older than {} days)", total, retentionDays);
                Nightcore.LOGGER.info("  - Block actions: {}", deletedActions);
                Nightcore.LOGGER.info("  - Block interactions: {}", deletedInteractions);
                Nightcore.LOGGER.info("  - Entity interactions: {}", deletedEntityInteractions);
                Nightcore.LOGGER.info("  - Player sessions: {}", deletedSessions);
                Nightcore.LOGGER.info("  - Chunk entries: {}", deletedChunkEntries);
                Nightcore.LOGGER.info("  - Container transactions: {}", deletedContainers);
                
                // Vacuum SQLite to reclaim space
                if (!isMysql) {
                    try (Statement stmt = connection.createStatement()) {
                        // VACUUM rebuilds the whole file to give freed pages back to the disk,
                        // which can take a while on a large database; MySQL has no such statement.
                        stmt.execute("VACUUM");
                        Nightcore.LOGGER.info("Database optimized after cleanup");
                    }
                }
            }
        } catch (Exception e) {
            Nightcore.LOGGER.error("Failed to cleanup old logs", e);
        }
    }

    /**
     * Cleanup old backups based on days (separate from main log retention)
     */
    public void cleanupOldBackups(int chunkDays, int inventoryDays) {
        // A day count of 0 or less turns off cleanup for that table, so each table can be disabled
        // on its own. For example, chunkDays 7 sets the cutoff 604,800,000 ms before now. Both
        // steps share one catch, so a failure in the chunk step skips the inventory step.
        try {
            // Cleanup Chunk Backups
            if (chunkDays > 0) {
                long cutoff = System.currentTimeMillis() - (chunkDays * 24L * 60L * 60L * 1000L);
                String sql = "DELETE FROM chunk_backups WHERE timestamp < ?";
                try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                    stmt.setLong(1, cutoff);
                    int deleted = stmt.executeUpdate();
                    if (deleted > 0) {
                        Nightcore.LOGGER.info("Deleted {} chunk backup(s) older than {} days.", deleted, chunkDays);
                    }
                }
            }

            // Cleanup Inventory Backups
            if (inventoryDays > 0) {
                long cutoff = System.currentTimeMillis() - (inventoryDays * 24L * 60L * 60L * 1000L);
                String sql = "DELETE FROM player_inventories WHERE timestamp < ?";
                try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                    stmt.setLong(1, cutoff);
                    int deleted = stmt.executeUpdate();
                    if (deleted > 0) {
                        Nightcore.LOGGER.info("Deleted {} inventory backup(s) older than {} days.", deleted, inventoryDays);
                    }
                }
            }
            
        } catch (Exception e) {
            Nightcore.LOGGER.error("Failed to cleanup old backups", e);
        }
    }

    /**
     * Get log statistics for admin command
     */
    public String getLogStatistics() {
        StringBuilder stats = new StringBuilder();
        
        try {
            // Only the six activity tables are counted, not the backup tables; the names come from
            // this fixed array, which is why they can be joined straight into the SQL.
            String[] tables = {
                "block_actions",
                "block_interactions",
                "entity_interactions",
                "player_sessions",
                "chunk_entries",
                "container_transactions"
            };
            
            String dbType = isMysql ? "MySQL" : "SQLite";
            // A § followed by one character is an in-game formatting code, and each line ends with
            // a newline so the admin command output shows one table per line.
            stats.append("§6=== Database Statistics (").append(dbType).append(") ===\n");
            for (String table : tables) {
                String sql = "SELECT COUNT(*) as count FROM " + table;
                try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                    ResultSet rs = stmt.executeQuery();
                    if (rs.next()) {
                        // %,d groups digits, so 1234567 becomes 1,234,567 in an English locale;
                        // getInt holds counts up to about 2.1 billion.
                        stats.append(String.format("§e%s: §f%,d records\n", table, rs.getInt("count")));
                    }
                }
            }
            
            // Get database file size (SQLite only)
            if (!isMysql) {
                // Measures only the main .db file; in WAL mode recent writes can still sit in the
                // separate -wal file, which is not counted. 5,242,880 bytes shows as 5.00 MB.
                long dbSize = databaseFile.length();
                double sizeMB = dbSize / 1024.0 / 1024.0;
                stats.append(String.format("§eDatabase size: §f%.2f MB\n", sizeMB));
            }
        } catch (Exception e) {
            Nightcore.LOGGER.error("Failed to get log statistics", e);
            // Any partial text built so far is dropped and this single line returned instead.
            return "§cFailed to retrieve statistics";
        }
        
        return stats.toString();
    }
}
