/*
 * Periodically saves online players' inventories and the loaded chunks around them, and once a day
 * prunes old log and backup rows through the database manager. start() reads intervals in hours
 * from Config, converts them to milliseconds and creates three daemon Timer threads whose tasks
 * call the private save and cleanup methods, while stop() cancels them. The two save methods queue
 * their work onto the server thread through server.execute, but cleanup runs on its own timer
 * thread.
 */
package net.drameto.nightcore.task;

import java.util.Timer;
import java.util.TimerTask;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.drameto.nightcore.Config;
import net.drameto.nightcore.Nightcore;
import net.drameto.nightcore.data.ChunkManager;
import net.drameto.nightcore.data.InventoryManager;
import net.drameto.nightcore.database.DatabaseManager;

public class AutoSaveTask {

    private final MinecraftServer server;
    private Timer inventoryTimer;
    private Timer chunkTimer;
    private Timer cleanupTimer;

    public AutoSaveTask(MinecraftServer server) {
        this.server = server;
    }

    public void start() {
        // Get intervals from config, falling back to defaults
        long inventoryInterval = 3 * 60L * 60L * 1000L; // 3 hours
        long chunkInterval = 3 * 60L * 60L * 1000L; // 3 hours

        try {
            // Hours become milliseconds in long arithmetic, so a setting of 2 gives 2 * 3,600,000
            // = 7,200,000 ms. If the config is not loaded yet, the catch keeps both 3-hour
            // defaults.
            inventoryInterval = Config.INVENTORY_SAVE_HOURS.get() * 60L * 60L * 1000L;
            chunkInterval = Config.CHUNK_SAVE_HOURS.get() * 60L * 60L * 1000L;
        } catch (IllegalStateException e) {
            // Config not loaded yet, keep defaults
            Nightcore.LOGGER.warn("Config not loaded yet, using default intervals: 3 hours");
        }

        // Inventory auto-save
        inventoryTimer = new Timer("NightCore-InventorySaver", true);
        // The first delay equals the period, so the first save comes one full interval after
        // start, not immediately. Timer rejects a period that is not positive, so the configured
        // hours must be above zero.
        inventoryTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                saveAllInventories();
            }
        }, inventoryInterval, inventoryInterval);

        // Chunk auto-save
        chunkTimer = new Timer("NightCore-ChunkSaver", true);
        chunkTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                saveAllChunks();
            }
        }, chunkInterval, chunkInterval);

        // Cleanup & backup rotation: run once per 24 h
        // Deletes old log entries and backups that exceed the configured retention periods
        long cleanupInterval = 24 * 60L * 60L * 1000L; // 24 hours
        cleanupTimer = new Timer("NightCore-LogCleanup", true);
        // Cleanup first runs 60 seconds after start and then repeats every 24 hours, whatever the
        // config says.
        cleanupTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                cleanupAll();
            }
        }, 60_000L, cleanupInterval); // first cleanup after 1 minute, then every 24 h

        // Integer division reports whole hours only.
        Nightcore.LOGGER.info("Auto-save tasks started. Inventories: every {} hours, Chunks: every {} hours",
                inventoryInterval / (60 * 60 * 1000),
                chunkInterval / (60 * 60 * 1000));
        try {
            Nightcore.LOGGER.info("Cleanup scheduled every 24 h (logs: {} days | chunk backups: {} days | inventory backups: {} days)",
                    Config.LOG_RETENTION_DAYS.get(),
                    Config.CLEANING_CHUNK_DAYS.get(),
                    Config.CLEANING_INVENTORY_DAYS.get());
        } catch (IllegalStateException e) {
            // Config not loaded yet: each cleanup reads the retention periods when it runs
        }
    }

    /**
     * The null checks let stop be called before start. Cancelling drops pending runs, but a task
     * that is already running still finishes.
     */
    public void stop() {
        if (inventoryTimer != null) {
            inventoryTimer.cancel();
        }
        if (chunkTimer != null) {
            chunkTimer.cancel();
        }
        if (cleanupTimer != null) {
            cleanupTimer.cancel();
        }
        Nightcore.LOGGER.info("Auto-save tasks stopped");
    }

    private void saveAllInventories() {
        // Timer threads are not the server thread, so reading the player list and inventories is
        // queued onto the server thread with execute.
        server.execute(() -> {
            Nightcore.LOGGER.info("Starting automatic inventory save...");
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                InventoryManager.savePlayerInventory(player);
            }
            // The count is read after the loop, so it reflects the player list at that moment.
            Nightcore.LOGGER.info("Automatic inventory save completed for {} players",
                    server.getPlayerList().getPlayerCount());
        });
    }

    private void saveAllChunks() {
        server.execute(() -> {
            Nightcore.LOGGER.info("Starting automatic chunk save...");

            int chunkCount = 0;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                ServerLevel level = player.serverLevel();
                ChunkPos playerChunk = player.chunkPosition();

                // Save loaded chunks in a 3x3 area around the player
                for (int x = -1; x <= 1; x++) {
                    for (int z = -1; z <= 1; z++) {
                        ChunkPos pos = new ChunkPos(playerChunk.x + x, playerChunk.z + z);
                        // Only chunks that are already loaded are saved, so this never loads a
                        // chunk. Nearby players share chunks, which are then saved and counted
                        // once per player: two players in one chunk give 18.
                        if (level.hasChunk(pos.x, pos.z)) {
                            ChunkManager.saveChunk(level, pos);
                            chunkCount++;
                        }
                    }
                }
            }

            Nightcore.LOGGER.info("Automatic chunk save completed for {} chunks", chunkCount);
        });
    }

    /**
     * Runs all scheduled cleanup tasks:
     * <ul>
     *   <li>Deletes old log entries</li>
     *   <li>Deletes old chunk and inventory backups, if either retention period is positive</li>
     * </ul>
     */
    private void cleanupAll() {
        // This runs directly on the cleanup timer thread. The broad catch keeps any exception
        // inside the task, because an exception escaping a TimerTask ends that Timer's thread and
        // all its later runs.
        try {
            DatabaseManager db = Nightcore.getInstance().getDatabaseManager();
            if (db == null || db.getConnection() == null) {
                Nightcore.LOGGER.warn("Cleanup skipped: database not ready.");
                return;
            }

            // Log retention
            int logDays = Config.LOG_RETENTION_DAYS.get();
            Nightcore.LOGGER.info("Running log cleanup (retaining last {} days)...", logDays);
            // The retention days are only printed; cleanupOldLogs is called without them.
            db.cleanupOldLogs();

            // Backup retention: skipped entirely when neither period is positive
            int chunkDays = Config.CLEANING_CHUNK_DAYS.get();
            int inventoryDays = Config.CLEANING_INVENTORY_DAYS.get();
            // Both periods are passed together whenever either one is positive, so settings of 7
            // and 0 still pass 0 for inventories.
            if (chunkDays > 0 || inventoryDays > 0) {
                Nightcore.LOGGER.info("Running backup cleanup (chunks: {} days, inventories: {} days)...",
                        chunkDays, inventoryDays);
                db.cleanupOldBackups(chunkDays, inventoryDays);
            }
        } catch (Exception e) {
            Nightcore.LOGGER.error("Error during cleanup", e);
        }
    }
}
