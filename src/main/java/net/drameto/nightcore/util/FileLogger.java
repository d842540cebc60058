package net.drameto.nightcore.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.drameto.nightcore.Config;
import net.drameto.nightcore.Nightcore;

/**
 * Logs player activities to external log files.
 * File structure: nightcore/logs/{category}/{player_name}/{dd-MM-yyyy}.log
 *
 * Each log file is capped at maxLogFileSizeMB from the config. When the cap is reached a new,
 * numbered file is started: {dd-MM-yyyy}_v2.log, {dd-MM-yyyy}_v3.log, etc.
 */
public class FileLogger {

    private static final File LOG_FOLDER = new File("nightcore/logs");
    // One formatter per thread, since SimpleDateFormat is not thread-safe and the queue's workers
    // log at the same time.
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd-MM-yyyy"));
    private static final ThreadLocal<SimpleDateFormat> TIME_FORMAT = ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm:ss"));

    static {
        // Create log folder on startup
        if (!LOG_FOLDER.exists()) {
            // If mkdirs fails, nothing is created here. Later writes then fail individually and
            // are reported per call.
            if (LOG_FOLDER.mkdirs()) {
                Nightcore.LOGGER.info("Created logs folder at: {}", LOG_FOLDER.getAbsolutePath());
            }
        }
    }

    /**
     * Logs a message to the appropriate log file.
     *
     * @param category   The category (e.g., "block_break", "chat", "commands")
     * @param playerName The player's name
     * @param message    The message to log
     */
    public static void log(String category, String playerName, String message) {
        // This uses the JVM default time zone, so files roll over at local midnight. dd-MM-yyyy
        // names do not sort chronologically.
        String date = DATE_FORMAT.get().format(new Date());
        String time = TIME_FORMAT.get().format(new Date());

        // Create category folder
        File categoryFolder = new File(LOG_FOLDER, category);
        if (!categoryFolder.exists()) {
            // The mkdirs result is ignored. If the folder is still missing, the FileWriter below
            // throws an IOException, which is logged, and the message is dropped.
            categoryFolder.mkdirs();
        }

        // Create player folder
        File playerFolder = new File(categoryFolder, playerName);
        if (!playerFolder.exists()) {
            playerFolder.mkdirs();
        }

        // Find the correct versioned file (caps at maxLogFileSizeMB, never overwrites)
        File logFile = getVersionedLogFile(playerFolder, date);

        // Write to log file
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
            writer.write(String.format("[%s] %s%n", time, message));
        } catch (IOException e) {
            Nightcore.LOGGER.error("Failed to write to log file: " + logFile.getName(), e);
        }
    }

    /**
     * Returns the log file to write to for this date.
     * If the base file ({date}.log) has reached maxLogFileSizeMB, it opens
     * (or creates) the next numbered file: {date}_v2.log, {date}_v3.log, etc.
     *
     * @param playerFolder The folder where log files are stored
     * @param date         The date string used as the file name prefix
     * @return             The File object to write to
     */
    private static File getVersionedLogFile(File playerFolder, String date) {
        File baseFile = new File(playerFolder, date + ".log");
        long maxFileSize = Config.MAX_LOG_FILE_SIZE_MB.get() * 1024L * 1024L;

        // If base file is within the size limit (or doesn't exist yet), use it
        if (!baseFile.exists() || baseFile.length() < maxFileSize) {
            return baseFile;
        }

        // Base file is full — walk up version numbers until we find one with space
        int version = 2;
        while (true) {
            File versionedFile = new File(playerFolder, date + "_v" + version + ".log");
            if (!versionedFile.exists() || versionedFile.length() < maxFileSize) {
                return versionedFile;
            }
            version++;
            // Safety cap — prevent infinite loop if something is very wrong
            if (version >= 100) {
                return versionedFile; // Return the last candidate anyway
            }
        }
    }

    // ========== Convenience Methods ==========

    public static void logBlockBreak(String playerName, String world, int x, int y, int z, String blockType) {
        log("block_break", playerName,
                String.format("Broke %s at [%s: %d, %d, %d]", blockType, world, x, y, z));
    }

    public static void logBlockPlace(String playerName, String world, int x, int y, int z, String blockType) {
        log("block_place", playerName,
                String.format("Placed %s at [%s: %d, %d, %d]", blockType, world, x, y, z));
    }

    public static void logChat(String playerName, String message) {
        log("chat", playerName, message);
    }

    public static void logCommand(String playerName, String command) {
        log("commands", playerName, command);
    }

    public static void logSession(String playerName, String action, String world, double x, double y, double z) {
        log("sessions", playerName,
                String.format("%s at [%s: %.2f, %.2f, %.2f]", action, world, x, y, z));
    }

    public static void logInteraction(String playerName, String target, String world, double x, double y, double z) {
        log("interactions", playerName,
                String.format("Interacted with %s at [%s: %.2f, %.2f, %.2f]", target, world, x, y, z));
    }

    public static void logEntityKill(String playerName, String entityType, String world, double x, double y, double z) {
        log("entity_kills", playerName,
                String.format("Killed %s at [%s: %.2f, %.2f, %.2f]", entityType, world, x, y, z));
    }

    public static void logContainerOpen(String playerName, String containerType, String world, int x, int y, int z, String inventoryContents) {
        // The embedded %n splits this into two lines, and only the first carries the timestamp.
        String message = String.format("Opened %s at [%s: %d, %d, %d]%n    Contents: %s",
                containerType, world, x, y, z, inventoryContents);
        log("containers", playerName, message);
    }

    public static void logDimensionChange(String playerName, String fromDimension, String toDimension, double x, double y, double z) {
        log("dimensions", playerName,
                String.format("Changed dimension from %s to %s at [%.2f, %.2f, %.2f]",
                        fromDimension, toDimension, x, y, z));
    }

    public static void logGameModeChange(String playerName, String fromMode, String toMode, String changedBy) {
        log("game_mode", playerName,
                String.format("Game mode changed from %s to %s by %s", fromMode, toMode, changedBy));
    }

    public static void logEntityDeath(String entityType, String world, double x, double y, double z, String cause) {
        // Entries without a player go to a fixed "SERVER" folder in place of a player name.
        log("entity_death", "SERVER",
                String.format("%s died at [%s: %.2f, %.2f, %.2f] - Cause: %s",
                        entityType, world, x, y, z, cause));
    }

    public static void logItemPickup(String playerName, String itemType, int amount, String world, double x, double y, double z) {
        log("item_pickups", playerName,
                String.format("Picked up %dx %s at [%s: %.2f, %.2f, %.2f]",
                        amount, itemType, world, x, y, z));
    }

    public static void logConsoleCommand(String command, String executor) {
        // The executor is written into the message, while the folder is always "CONSOLE".
        log("console_commands", "CONSOLE",
                String.format("Command executed by %s: %s", executor, command));
    }

    /**
     * Logs server startup event.
     */
    public static void logServerStart() {
        log("server_events", "SERVER", "Server started");
    }

    /**
     * Logs server shutdown event.
     */
    public static void logServerStop() {
        log("server_events", "SERVER", "Server stopped");
    }
}
