package net.drameto.nightcore.command;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.drameto.nightcore.Nightcore;
import net.drameto.nightcore.data.ChunkManager;
import net.drameto.nightcore.data.InventoryManager;

/**
 * Each command reads the players, inventories and chunks on the server thread, where they change,
 * and queues only their storage, so a return of 1 means "queued", not "stored". Results are sent
 * back on the server thread through server.execute.
 */
public class BackupCommand {
    
    public static int backupAll(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("§eStarting full backup (players + chunks)..."), true);
        
        source.getServer().execute(() -> {
            long startTime = System.currentTimeMillis();
            
            // Backup all players
            int playerCount = 0;
            // The player list is read on the server thread, at the moment the task runs.
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                InventoryManager.savePlayerInventory(player);
                playerCount++;
            }
            
            // Backup all loaded chunks (simplified - just current player chunks)
            int chunkCount = 0;
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                ServerLevel level = player.serverLevel();
                ChunkPos playerChunk = player.chunkPosition();
                
                // Save 3x3 area around each player
                for (int x = -1; x <= 1; x++) {
                    for (int z = -1; z <= 1; z++) {
                        ChunkPos pos = new ChunkPos(playerChunk.x + x, playerChunk.z + z);
                        // Only chunks that are already loaded are saved, so the backup never
                        // causes a chunk to be loaded or generated.
                        if (level.hasChunk(pos.x, pos.z)) {
                            ChunkManager.saveChunk(level, pos);
                            chunkCount++;
                        }
                    }
                }
            }
            
            long endTime = System.currentTimeMillis();
            // The duration covers reading the backups, not their queued storage.
            long duration = endTime - startTime;
            
            // Record backup completion
            Nightcore.getInstance().getQueueManager().recordBackup(duration);
            
            // Send completion message back to the command source
            final int finalPlayerCount = playerCount;
            final int finalChunkCount = chunkCount;
            source.getServer().execute(() -> {
                source.sendSuccess(() -> Component.literal(String.format(
                    "§aFull backup complete! Players: %d, Chunks: %d (took %d ms)",
                    finalPlayerCount, finalChunkCount, duration
                )), true);
            });
        });
        
        return 1;
    }
    
    public static int backupPlayers(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("§eStarting player inventory backup..."), true);
        
        source.getServer().execute(() -> {
            long startTime = System.currentTimeMillis();
            
            int count = 0;
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                InventoryManager.savePlayerInventory(player);
                count++;
            }
            
            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;
            
            // Record backup completion
            Nightcore.getInstance().getQueueManager().recordBackup(duration);
            
            final int finalCount = count;
            source.getServer().execute(() -> {
                source.sendSuccess(() -> Component.literal("§aPlayer backup complete! Saved " + finalCount + " inventories (took " + duration + " ms)."), true);
            });
        });
        
        return 1;
    }
    
    public static int backupChunks(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("§eStarting chunk backup..."), true);
        
        source.getServer().execute(() -> {
            long startTime = System.currentTimeMillis();
            
            // Simplified chunk backup - just save chunks around players
            int count = 0;
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                ServerLevel level = player.serverLevel();
                ChunkPos playerChunk = player.chunkPosition();
                
                // Save 5x5 area around each player
                for (int x = -2; x <= 2; x++) {
                    for (int z = -2; z <= 2; z++) {
                        ChunkPos pos = new ChunkPos(playerChunk.x + x, playerChunk.z + z);
                        if (level.hasChunk(pos.x, pos.z)) {
                            ChunkManager.saveChunk(level, pos);
                            count++;
                        }
                    }
                }
            }
            
            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;
            
            // Record backup completion
            Nightcore.getInstance().getQueueManager().recordBackup(duration);
            
            final int finalCount = count;
            source.getServer().execute(() -> {
                source.sendSuccess(() -> Component.literal("§aChunk backup complete! Saved " + finalCount + " chunks (took " + duration + " ms)."), true);
            });
        });
        
        return 1;
    }
}
