/*
 * `showStatus` builds a report from getters on the `DatabaseManager` and the `QueueManager`,
 * sending every line as a separate feedback message. Only the header passes true as
 * `sendSuccess`'s second argument. The detail lines pass false, so they go only to the sender. The
 * database's row counts are appended only while the database reports itself ready.
 */
package net.drameto.nightcore.command;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.drameto.nightcore.Nightcore;
import net.drameto.nightcore.database.DatabaseManager;
import net.drameto.nightcore.database.StorageSetupManager;
import net.drameto.nightcore.queue.QueueManager;

/**
 * Reports the storage, the queue's figures, the last manual backup and the database's row counts.
 */
public class StatusCommand {

    /**
     * Returns 1 after all lines are sent, or 0 if building or sending any line throws.
     */
    public static int showStatus(CommandSourceStack source) {
        // The whole report sits inside one try. A throw midway leaves the lines already sent and
        // ends with the failure line.
        try {
            DatabaseManager db = Nightcore.getInstance().getDatabaseManager();
            QueueManager queue = Nightcore.getInstance().getQueueManager();

            source.sendSuccess(() ->
                            Component.literal("§a§l[NightCore]§r §aStatus:"), true);
            source.sendSuccess(() ->
                            Component.literal("§7━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━"), false);

            // "Not configured" wins over the database flag, so MySQL or SQLite is only named once
            // storage has been set up.
            String storageType = StorageSetupManager.isUnconfigured() ? "§cNot configured"
                    : "§f" + (db.isMysql() ? "MySQL" : "SQLite");
            source.sendSuccess(() ->
                            Component.literal("§6Storage:"), false);
            source.sendSuccess(() ->
                            Component.literal("§7  - Type: " + storageType), false);
            source.sendSuccess(() ->
                            Component.literal("§7  - Database: " + (db.isReady() ? "§aConnected" : "§cNot connected")), false);

            source.sendSuccess(() ->
                            Component.literal("§6Queue:"), false);
            source.sendSuccess(() ->
                            Component.literal("§7  - Running: " + (queue.isRunning() ? "§aYes" : "§cNo")), false);
            source.sendSuccess(() ->
                            Component.literal("§7  - Tasks queued: §f" + queue.getTasksQueued()), false);
            source.sendSuccess(() ->
                            Component.literal("§7  - Tasks processed: §f" + queue.getTasksProcessed()), false);
            source.sendSuccess(() ->
                            Component.literal("§7  - Pending tasks: §f" + queue.getPendingTasks()), false);
            source.sendSuccess(() ->
                            Component.literal("§7  - Failed tasks: §f" + queue.getFailedTasks()), false);
            source.sendSuccess(() ->
                            Component.literal("§7  - Average processing time: §f" + queue.getAverageProcessingTime() + " ms"), false);

            source.sendSuccess(() ->
                            Component.literal("§6Last backup:"), false);
            // A value of 0 means no backup time has been recorded, so a fresh server prints "No
            // backup yet".
            long lastBackup = queue.getLastBackupTime();
            if (lastBackup == 0) {
                source.sendSuccess(() ->
                                Component.literal("§7  - No backup yet"), false);
            } else {
                // The epoch milliseconds are formatted in the JVM's default time zone, as in
                // 2024-01-31 18:05:09.
                String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastBackup));
                source.sendSuccess(() ->
                                Component.literal("§7  - Time: §f" + date), false);
                source.sendSuccess(() ->
                                Component.literal("§7  - Duration: §f" + queue.getLastBackupDuration() + " ms"), false);
            }

            // The statistics arrive as one string, which is split on newlines so that each record
            // count becomes its own chat line.
            if (db.isReady()) {
                for (String line : db.getLogStatistics().split("\n")) {
                    // Each iteration's `line` is effectively final, so the lambda captures it
                    // safely.
                    source.sendSuccess(() -> Component.literal(line), false);
                }
            }

            source.sendSuccess(() ->
                            Component.literal("§7━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━"), false);
            // Returning 1 happens only after the closing separator is sent.
            return 1;

        } catch (Exception e) {
            source.sendFailure(Component.literal(
                    "§c§l[NightCore]§r §cFailed to display status: " + e.getMessage()
            ));
            Nightcore.LOGGER.error("Failed to display status", e);
            return 0;
        }
    }
}
