package net.drameto.nightcore.data;

import java.sql.Connection;
import java.sql.PreparedStatement;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.drameto.nightcore.Nightcore;

/**
 * Records which player entered which chunk, in chunk_entries. /nc chunk lists the latest players
 * of a chunk from these rows.
 */
public class ChunkEntryLogger {

    public static void logChunkEntry(ServerPlayer player) {
        // Everything is read now, on the server thread; only the insert is queued.
        String playerUuid = player.getUUID().toString();
        String playerName = player.getName().getString();
        String world = player.level().dimension().location().toString();
        ChunkPos chunk = player.chunkPosition();
        long timestamp = System.currentTimeMillis();

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                Connection conn = Nightcore.getInstance().getDatabaseManager().getConnection();

                // Skip database if not available
                if (conn == null)
                    return;

                String sql = "INSERT INTO chunk_entries (player_uuid, player_name, world, chunk_x, chunk_z, timestamp) VALUES (?, ?, ?, ?, ?, ?)";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, playerUuid);
                    stmt.setString(2, playerName);
                    stmt.setString(3, world);
                    stmt.setInt(4, chunk.x);
                    stmt.setInt(5, chunk.z);
                    stmt.setLong(6, timestamp);
                    stmt.executeUpdate();
                }
            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to log chunk entry", e);
            }
        });
    }
}
