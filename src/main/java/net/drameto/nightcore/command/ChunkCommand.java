/*
 * Answers a player's chunk-info request. The chunk coordinates and dimension are sent at once on
 * the server thread. A queued task then loads the chunk's backups and the five players with the
 * latest entries for that chunk in chunk_entries. Each result is handed back to the server thread
 * with player.server.execute before messages are sent, so both lists arrive as later, separate
 * messages. Any exception in the queued task is logged and reported to the player as one error
 * line.
 */
package net.drameto.nightcore.command;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.drameto.nightcore.Nightcore;
import net.drameto.nightcore.data.ChunkManager;

public class ChunkCommand {
    /** One formatter per thread: SimpleDateFormat is not thread-safe, and queue and server threads format. */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    
    public static int showChunkInfo(CommandSourceStack source) {
        // Console and non-player sources get a failure message and a result of 0, because the
        // chunk is taken from the player's own position.
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command can only be used by players!"));
            return 0;
        }
        
        // Captured here on the server thread and used as fixed values in the queued task, so the
        // lookups target the chunk the player stood in when the command ran, even if they move.
        ChunkPos chunkPos = player.chunkPosition();
        String world = player.level().dimension().location().toString();
        
        player.sendSystemMessage(Component.literal("§6§l===== Chunk Information ====="));
        player.sendSystemMessage(Component.literal("§eChunk Position: §f[" + chunkPos.x + ", " + chunkPos.z + "]"));
        player.sendSystemMessage(Component.literal("§eWorld: §f" + world));
        
        // Query database for recent backups and last 5 different players
        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                // The connection is taken before either lookup; if this or any later step throws,
                // the catch below logs it and informs the player.
                Connection conn = Nightcore.getInstance().getDatabaseManager().getConnection();
                
                // Get backups using ChunkManager
                List<ChunkManager.ChunkBackup> backups = ChunkManager.getChunkBackups(world, chunkPos.x, chunkPos.z);
                
                // Posted before the player query runs, so the backup list is shown ahead of the
                // player list.
                player.server.execute(() -> {
                    player.sendSystemMessage(Component.literal("§6Last 5 backups:"));
                    if (backups.isEmpty()) {
                        player.sendSystemMessage(Component.literal("§7No backups found for this chunk."));
                    } else {
                        for (int i = 0; i < backups.size(); i++) {
                            ChunkManager.ChunkBackup backup = backups.get(i);
                            // The stored timestamp goes to new Date, which reads it as
                            // milliseconds since the epoch.
                            String date = DATE_FORMAT.get().format(new Date(backup.timestamp));
                            player.sendSystemMessage(Component.literal(
                                String.format("§e%d. §7[%s] §fBackup ID: %d", i + 1, date, backup.id)
                            ));
                        }
                    }
                });
                
                // Get last 5 different players
                String playerSql = """
                    SELECT player_name, MAX(timestamp) as last_entry
                    FROM chunk_entries
                    WHERE world = ? AND chunk_x = ? AND chunk_z = ?
                    GROUP BY player_name
                    ORDER BY last_entry DESC
                    LIMIT 5
                """;
                
                // try-with-resources closes the statement when the block ends, whether or not the
                // query succeeds.
                try (PreparedStatement stmt = conn.prepareStatement(playerSql)) {
                    stmt.setString(1, world);
                    stmt.setInt(2, chunkPos.x);
                    stmt.setInt(3, chunkPos.z);
                    
                    ResultSet rs = stmt.executeQuery();
                    
                    StringBuilder playersInfo = new StringBuilder();
                    int count = 0;
                    // The count check stops the loop after five rows alongside LIMIT 5; count is
                    // incremented inside the format call, so lines are numbered 1 to 5.
                    while (rs.next() && count < 5) {
                        String playerName = rs.getString("player_name");
                        long timestamp = rs.getLong("last_entry");
                        String date = DATE_FORMAT.get().format(new Date(timestamp));
                        playersInfo.append(String.format("\n§e%d. §f%s §7[%s]", ++count, playerName, date));
                    }
                    
                    final String finalPlayersInfo = playersInfo.toString();
                    player.server.execute(() -> {
                        player.sendSystemMessage(Component.literal("§6Last 5 different players in this chunk:"));
                        // An empty string means no rows matched, since every row appends at least
                        // a newline.
                        if (finalPlayersInfo.isEmpty()) {
                            player.sendSystemMessage(Component.literal("§7No player data found."));
                        } else {
                            player.sendSystemMessage(Component.literal(finalPlayersInfo));
                        }
                    });
                }
                
            } catch (Exception e) {
                // The stack trace goes to the server log, while the player sees only a short error
                // line.
                Nightcore.LOGGER.error("Failed to get chunk info", e);
                player.server.execute(() -> {
                    player.sendSystemMessage(Component.literal("§cError retrieving chunk data!"));
                });
            }
        });
        
        return 1;
    }
}
