/*
 * Lists up to 20 of a player's stored inventory backups in chat, newest first, each with a
 * clickable restore button. showPlayerBackups checks the sender on the calling thread, queues the
 * database work on Nightcore's queue manager and returns 1 at once. The queued task looks up the
 * player's UUID by name, reads that UUID's backup rows, decodes each inventory blob to count its
 * items, and posts every chat message back through inspector.server.execute so the messages are
 * sent from the server thread. A failure anywhere in the task is logged and reported to the
 * inspector.
 */
package net.drameto.nightcore.command;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.drameto.nightcore.Nightcore;

public class PlayerCommand {

    public static int showPlayerBackups(CommandSourceStack source, String playerName) {
        // The method needs a player because results arrive later through the inspector's own
        // server and messages. The console gets a failure and 0.
        if (!(source.getEntity() instanceof ServerPlayer inspector)) {
            source.sendFailure(Component.literal("§cThis command can only be used by players!"));
            return 0;
        }

        // This message goes out before the task is queued, so the inspector sees a reply while the
        // query runs in the background.
        inspector.sendSystemMessage(Component.literal("§e⌛ Loading backups for player: §6" + playerName + "§e..."));

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                Connection conn = Nightcore.getInstance().getDatabaseManager().getConnection();

                // First, get the player UUID from the database
                String uuidSql = "SELECT player_uuid FROM player_inventories WHERE player_name = ? LIMIT 1";
                // One matching row is enough to get the UUID. All backups are then read by UUID,
                // so rows for that UUID appear whatever player_name they were saved under.
                String playerUuid = null;

                try (PreparedStatement stmt = conn.prepareStatement(uuidSql)) {
                    stmt.setString(1, playerName);
                    ResultSet rs = stmt.executeQuery();
                    if (rs.next()) {
                        playerUuid = rs.getString("player_uuid");
                    }
                }

                // A name with no rows stops here with the not-found message, and no header is
                // sent.
                if (playerUuid == null) {
                    inspector.server.execute(() -> {
                        inspector.sendSystemMessage(Component.literal("§cNo backups found for player: " + playerName));
                    });
                    return;
                }

                // Get player backups
                String sql = "SELECT id, inventory_data, timestamp, world FROM player_inventories " +
                        "WHERE player_uuid = ? ORDER BY timestamp DESC LIMIT 20";

                // Because of ORDER BY timestamp DESC LIMIT 20, backup #1 is the newest. The
                // restore button passes this list position, not the row id, to /nc rollback
                // player.
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, playerUuid);
                    ResultSet rs = stmt.executeQuery();

                    // Each task makes its own formatter, so no instance is shared between worker
                    // threads. Timestamps are read as epoch milliseconds through new Date(long)
                    // and shown in the server's default time zone.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    inspector.server.execute(() -> {
                        inspector.sendSystemMessage(Component.literal("§8§m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━"));
                        inspector.sendSystemMessage(Component.literal("§6§l⚑ Player Inventory Backups: §e" + playerName));
                        inspector.sendSystemMessage(Component.literal("§7Last 20 backups:"));
                        inspector.sendSystemMessage(Component.literal(""));
                    });

                    int count = 0;
                    int backupNumber = 1;

                    // Rows are numbered in read order. For example, three rows give #1, #2 and #3,
                    // followed by "Total backups: 3".
                    while (rs.next()) {
                        count++;
                        String world = rs.getString("world");
                        long timestamp = rs.getLong("timestamp");
                        byte[] inventoryData = rs.getBytes("inventory_data");
                        String dateStr = sdf.format(new Date(timestamp));

                        // Count items in inventory data
                        int itemCount = 0;
                        // readCompressed expects compressed NBT. A blob that fails to decode
                        // throws into the catch below, so the listing stops there while the lines
                        // already posted stay in chat.
                        if (inventoryData != null && inventoryData.length > 0) {
                            // Counts the entries of the stored "Inventory" list, one per non-empty
                            // slot. Null or empty data counts as 0.
                            itemCount = NbtIo.readCompressed(new ByteArrayInputStream(inventoryData),
                                    NbtAccounter.unlimitedHeap()).getList("Inventory", Tag.TAG_COMPOUND).size();
                        }

                        // The lambdas can only capture effectively final locals, and backupNumber
                        // and itemCount change on each pass, so each pass takes its own copy.
                        int finalBackupNumber = backupNumber;
                        int finalItemCount = itemCount;
                        inspector.server.execute(() -> {
                            Component backupEntry = Component.literal(
                                    String.format("§a#%d §7[%s] §f%s", finalBackupNumber, dateStr, world)
                            );

                            Component details = Component.literal(
                                    String.format("\n§7  Items in inventory: §f%d items", finalItemCount)
                            );

                            // The click runs the rollback as the player who clicks it. That player
                            // must pass the root /nc permission check, and the number must fall in
                            // the 1 to 20 range, which this list never exceeds.
                            Component restoreButton = Component.literal(" §8[§e⟳ Restore§8]")
                                    .setStyle(Style.EMPTY
                                            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                                    "/nc rollback player " + playerName + " " + finalBackupNumber))
                                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                                    Component.literal("§eClick to restore this backup\n§7This will restore the player's inventory\n§7including items, XP, health, and hunger"))));

                            inspector.sendSystemMessage(backupEntry.copy().append(details).append(restoreButton));
                            inspector.sendSystemMessage(Component.literal(""));
                        });

                        backupNumber++;
                    }

                    int finalCount = count;
                    inspector.server.execute(() -> {
                        // A count of 0 here means the UUID lookup found a row but the second query
                        // returned none. The header is already shown in that case, so the
                        // not-found line appears under it, followed by the footer.
                        if (finalCount == 0) {
                            inspector.sendSystemMessage(Component.literal("§cNo backups found for player: " + playerName));
                        } else {
                            inspector.sendSystemMessage(Component.literal("§7Total backups: §e" + finalCount));
                        }
                        inspector.sendSystemMessage(Component.literal("§8§m━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━"));
                    });

                    rs.close();
                }

            } catch (Exception e) {
                // The stack trace goes to the log from the worker thread, while the inspector's
                // message is posted to the server thread like the rest of the output.
                Nightcore.LOGGER.error("Failed to load player backups", e);
                inspector.server.execute(() -> {
                    inspector.sendSystemMessage(Component.literal("§cFailed to load player backups: " + e.getMessage()));
                });
            }
        });

        return 1;
    }
}
