/*
 * Both commands work in two hops. A queued task looks up the backups off the server thread. Then
 * `source.getServer().execute` hands the result back to the server thread, where the player or
 * chunks are changed. Each command returns 1 as soon as the task is queued, so the sender learns
 * the outcome only from later feedback. Before anything is overwritten, the current state is
 * serialized and given to `UndoCommand.remember`, which replaces the sender's earlier undo entry.
 */
package net.drameto.nightcore.command;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.drameto.nightcore.Nightcore;
import net.drameto.nightcore.data.ChunkManager;
import net.drameto.nightcore.data.InventoryManager;

/**
 * Puts a player's inventory or the chunks around the sender back to a stored backup, numbered from
 * 1 = newest as /nc player and /nc chunk list them. The backups are looked up on the queue; the
 * world is changed on the server thread, after keeping what is replaced for /nc undo.
 */
public class RollbackCommand {

    /**
     * The name is matched against the players now in the player list. A miss fails with 0 before
     * anything is queued, so only an online player can be rolled back.
     */
    public static int rollbackPlayer(CommandSourceStack source, String playerName, int backupNumber) {
        ServerPlayer target = source.getServer().getPlayerList().getPlayerByName(playerName);
        if (target == null) {
            source.sendFailure(Component.literal("§cPlayer not found!"));
            return 0;
        }

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            List<InventoryManager.InventoryBackup> backups = InventoryManager.getPlayerInventories(target.getUUID().toString());

            source.getServer().execute(() -> {
                // Backups are indexed from 0 and numbered from 1, so #2 reads index 1. With two
                // backups, #3 fails here and reports that the player has only 2 backup(s).
                if (backupNumber > backups.size()) {
                    source.sendFailure(Component.literal(String.format(
                            "§cBackup #%d not found: %s has only %d backup(s).", backupNumber, playerName, backups.size())));
                    return;
                }

                try {
                    // The current inventory is serialized before the restore, because the restore
                    // overwrites it and undo needs it afterwards.
                    byte[] replaced = InventoryManager.serializeInventory(target);
                    if (!InventoryManager.restorePlayerInventory(target, backups.get(backupNumber - 1).id)) {
                        source.sendFailure(Component.literal("§cFailed to restore backup #" + backupNumber + "!"));
                        return;
                    }
                    // Undo is only remembered after the restore reports success. A false return
                    // exits above and leaves the sender's previous undo entry in place.
                    UndoCommand.remember(source, "inventory rollback of " + playerName,
                            () -> InventoryManager.deserializeInventory(target, replaced));
                    source.sendSuccess(() -> Component.literal(String.format(
                            "§aRestored backup #%d of %s.", backupNumber, playerName)), true);
                } catch (Exception e) {
                    Nightcore.LOGGER.error("Failed to roll back player", e);
                    source.sendFailure(Component.literal("§cFailed to restore backup: " + e.getMessage()));
                }
            });
        });

        return 1;
    }

    /**
     * Only a player can send this, because the level and the centre chunk come from the sender's
     * position. A radius r covers (2r+1)² chunks: radius 0 is just the player's chunk, and radius
     * 1 is 9 chunks.
     */
    public static int rollbackChunk(CommandSourceStack source, int radius, int backupNumber) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players!"));
            return 0;
        }

        // These values are read on the server thread before queuing, so the task uses the position
        // at command time even if the player moves.
        ServerLevel level = player.serverLevel();
        String world = level.dimension().location().toString();
        ChunkPos center = player.chunkPosition();

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            // Each chunk in the square around the player, with its backup's data, or null when it
            // has no such backup.
            Map<ChunkPos, byte[]> backups = new LinkedHashMap<>();
            // Any failure while reading aborts the whole rollback before a single chunk is
            // changed. The failure message is sent from the server thread, like all other
            // feedback.
            try {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        ChunkPos pos = new ChunkPos(center.x + x, center.z + z);
                        backups.put(pos, ChunkManager.getChunkBackupData(world, pos.x, pos.z, backupNumber));
                    }
                }
            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to read chunk backups", e);
                source.getServer().execute(() ->
                        source.sendFailure(Component.literal("§cFailed to read chunk backups: " + e.getMessage())));
                return;
            }

            source.getServer().execute(() -> {
                Map<ChunkPos, byte[]> replaced = new LinkedHashMap<>();
                int missing = 0;
                String error = null;
                try {
                    for (Map.Entry<ChunkPos, byte[]> backup : backups.entrySet()) {
                        // A chunk without the requested backup is counted, not treated as an
                        // error, and the other chunks still roll back.
                        if (backup.getValue() == null) {
                            missing++;
                            continue;
                        }
                        // The chunk's present state is captured before it is overwritten. It goes
                        // into `replaced` only after `deserializeChunk` returns.
                        byte[] current = ChunkManager.serializeChunk(level, backup.getKey());
                        ChunkManager.deserializeChunk(level, backup.getKey(), backup.getValue());
                        replaced.put(backup.getKey(), current);
                    }
                } catch (Exception e) {
                    Nightcore.LOGGER.error("Failed to roll back chunks", e);
                    error = e.getMessage();
                }

                // What was already replaced can be undone, even when a later chunk failed.
                if (!replaced.isEmpty()) {
                    UndoCommand.remember(source, "chunk rollback of " + replaced.size() + " chunk(s)", () -> {
                        for (Map.Entry<ChunkPos, byte[]> chunk : replaced.entrySet()) {
                            ChunkManager.deserializeChunk(level, chunk.getKey(), chunk.getValue());
                        }
                    });
                }

                // An error takes priority over partial success. An empty `replaced` without an
                // error means every chunk lacked the backup. For example, radius 1 with backup #5
                // gives 9 missing chunks and the "No chunk within radius 1" message.
                if (error != null) {
                    source.sendFailure(Component.literal("§cFailed to restore chunks: " + error));
                } else if (replaced.isEmpty()) {
                    source.sendFailure(Component.literal("§cNo chunk within radius " + radius + " has backup #" + backupNumber + "."));
                } else {
                    // `missing` is reassigned in the loop, so the lambda needs this effectively
                    // final copy.
                    int withoutBackup = missing;
                    source.sendSuccess(() -> Component.literal(String.format(
                            "§aRestored %d chunk(s) to backup #%d (%d without such a backup).", replaced.size(), backupNumber, withoutBackup)), true);
                }
            });
        });

        return 1;
    }
}
