/*
 * `saveChunk` serializes a chunk to gzip-compressed NBT on the caller's thread and queues
 * `insertBackup`, which writes the row and then trims the chunk's older rows. `getChunkBackups`
 * and `getChunkBackupData` read rows back in the same order as the trimming: timestamp descending,
 * then id descending. As a result, backup #n means the same row in listing, rollback and pruning.
 * `deserializeChunk` walks the block array in the same order that `serializeChunk` wrote it. Both
 * use `getBackedUpEntities`, so the entities cleared on restore are the same kind that were saved.
 * The config filters and the backup limit are read afresh on each call.
 */
package net.drameto.nightcore.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.drameto.nightcore.Config;
import net.drameto.nightcore.Nightcore;

/**
 * Stores compressed NBT snapshots of chunks (blocks, block entities and non-player entities) in
 * chunk_backups, keeping at most the configured number of rows per chunk. Blocks and entities on
 * the config filters are neither saved nor touched on restore.
 */
public class ChunkManager {

    /**
     * Serializes on the calling thread, so the chunk is read where the caller is (the server
     * thread for the auto-save and the backup commands); only the insert is queued.
     */
    public static void saveChunk(ServerLevel level, ChunkPos pos) {
        // A failing chunk is logged and nothing is queued for it, so a caller looping over many
        // chunks carries on.
        try {
            byte[] chunkData = serializeChunk(level, pos);
            String world = level.dimension().location().toString();
            // The task captures only the world id, the position and the finished bytes, not the
            // level.
            Nightcore.getInstance().getQueueManager().addTask(() -> insertBackup(world, pos, chunkData));
        } catch (Exception e) {
            Nightcore.LOGGER.error("Failed to save chunk {}", pos, e);
        }
    }

    private static void insertBackup(String world, ChunkPos pos, byte[] chunkData) {
        try {
            Connection conn = Nightcore.getInstance().getDatabaseManager().getConnection();
            // Without a connection the backup is dropped silently.
            if (conn == null) return;

            String insertSql = "INSERT INTO chunk_backups (world, chunk_x, chunk_z, chunk_data, timestamp) VALUES (?, ?, ?, ?, ?)";
            try (PreparedStatement stmt = conn.prepareStatement(insertSql)) {
                stmt.setString(1, world);
                stmt.setInt(2, pos.x);
                stmt.setInt(3, pos.z);
                stmt.setBytes(4, chunkData);
                // The timestamp is taken when the queued insert runs, which can be later than the
                // moment the chunk was serialized.
                stmt.setLong(5, System.currentTimeMillis());
                stmt.executeUpdate();
            }

            // Trimming after every insert keeps each chunk at no more than `maxChunkBackups` rows.
            cleanupOldBackups(conn, world, pos);
        } catch (SQLException e) {
            Nightcore.LOGGER.error("Failed to store chunk backup {}", pos, e);
        }
    }

    /**
     * Trims a chunk's rows to the newest maxChunkBackups. The ids to keep are read first, because
     * MySQL rejects LIMIT inside an IN subquery.
     */
    private static void cleanupOldBackups(Connection conn, String world, ChunkPos pos) throws SQLException {
        // Rows are read newest first, and every row from index `maxBackups` on is collected for
        // deletion. With a limit of 2 and three rows, only the oldest row (index 2) goes. With a
        // limit of 0, every row goes.
        int maxBackups = Config.MAX_CHUNK_BACKUPS.get();
        List<Integer> oldIds = new ArrayList<>();
        // `id DESC` breaks ties between rows saved in the same millisecond, matching the order of
        // the two readers below.
        String sql = "SELECT id FROM chunk_backups WHERE world = ? AND chunk_x = ? AND chunk_z = ? ORDER BY timestamp DESC, id DESC";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, world);
            stmt.setInt(2, pos.x);
            stmt.setInt(3, pos.z);
            ResultSet rs = stmt.executeQuery();
            for (int row = 0; rs.next(); row++) {
                if (row >= maxBackups) oldIds.add(rs.getInt("id"));
            }
        }
        // One prepared statement is reused, deleting one id per execution.
        try (PreparedStatement stmt = conn.prepareStatement("DELETE FROM chunk_backups WHERE id = ?")) {
            for (int id : oldIds) {
                stmt.setInt(1, id);
                stmt.executeUpdate();
            }
        }
    }

    /**
     * The chunk's newest five backups, newest first, without their data. An SQL error is logged
     * and gives an empty or partial list.
     */
    public static List<ChunkBackup> getChunkBackups(String world, int chunkX, int chunkZ) {
        List<ChunkBackup> backups = new ArrayList<>();
        try {
            Connection conn = Nightcore.getInstance().getDatabaseManager().getConnection();
            // A missing connection returns an empty list, which looks the same as a chunk with no
            // backups.
            if (conn == null) return backups;

            // The listing is capped at five regardless of the configured backup limit.
            String sql = "SELECT id, timestamp FROM chunk_backups WHERE world = ? AND chunk_x = ? AND chunk_z = ? ORDER BY timestamp DESC, id DESC LIMIT 5";
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, world);
                stmt.setInt(2, chunkX);
                stmt.setInt(3, chunkZ);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    backups.add(new ChunkBackup(rs.getInt("id"), rs.getLong("timestamp")));
                }
            }
        } catch (SQLException e) {
            Nightcore.LOGGER.error("Failed to get chunk backups", e);
        }
        return backups;
    }

    /**
     * The data of the chunk's n-th newest backup (1 = newest), or null when it has no such backup.
     */
    public static byte[] getChunkBackupData(String world, int chunkX, int chunkZ, int backupNumber) throws SQLException {
        Connection conn = Nightcore.getInstance().getDatabaseManager().getConnection();
        // A missing connection also returns null, so `rollbackChunk` counts such a chunk as one
        // without the backup.
        if (conn == null) return null;

        String sql = "SELECT chunk_data FROM chunk_backups WHERE world = ? AND chunk_x = ? AND chunk_z = ? ORDER BY timestamp DESC, id DESC LIMIT 1 OFFSET ?";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, world);
            stmt.setInt(2, chunkX);
            stmt.setInt(3, chunkZ);
            // The offset skips the newer rows: #1 gives offset 0, the newest row, and #3 gives
            // offset 2.
            stmt.setInt(4, backupNumber - 1);
            ResultSet rs = stmt.executeQuery();
            return rs.next() ? rs.getBytes("chunk_data") : null;
        }
    }

    public static byte[] serializeChunk(ServerLevel level, ChunkPos pos) throws IOException {
        // The config list is copied into a set, because it is checked once for every block in the
        // chunk.
        Set<String> blocksFilter = new HashSet<>(Config.BLOCKS_FILTER.get());
        CompoundTag tag = new CompoundTag();

        // Blocks: a palette of states and one palette index per position, x fastest, then z, then
        // y. A filtered block is stored as -1 and left alone on restore.
        ListTag palette = new ListTag();
        Map<BlockState, Integer> paletteIndex = new HashMap<>();
        // The array covers the level's whole build height. For a range of -64 to 320, that is
        // 16·16·384 = 98,304 entries.
        int minY = level.getMinBuildHeight();
        int maxY = level.getMaxBuildHeight();
        int[] blocks = new int[16 * 16 * (maxY - minY)];
        int i = 0;
        // The index equals (y−minY)·256 + z·16 + x. `deserializeChunk` relies on exactly this
        // order.
        for (int y = minY; y < maxY; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockState state = level.getBlockState(new BlockPos(pos.getMinBlockX() + x, y, pos.getMinBlockZ() + z));
                    if (blocksFilter.contains(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString())) {
                        blocks[i++] = -1;
                        continue;
                    }
                    // Palette indices are handed out in first-seen order. `palette.size() - 1` is
                    // the index of the entry just appended, so air seen first is 0 and stone seen
                    // next is 1.
                    blocks[i++] = paletteIndex.computeIfAbsent(state, s -> {
                        palette.add(NbtUtils.writeBlockState(s));
                        return palette.size() - 1;
                    });
                }
            }
        }
        // The bottom height is stored so the restore loop starts from the same y that was saved.
        tag.putInt("MinY", minY);
        tag.put("Palette", palette);
        tag.putIntArray("Blocks", blocks);

        ListTag blockEntities = new ListTag();
        // A block entity is skipped if either its own type id or its block's id is on the blocks
        // filter.
        for (BlockEntity blockEntity : level.getChunk(pos.x, pos.z).getBlockEntities().values()) {
            if (blocksFilter.contains(BlockEntityType.getKey(blockEntity.getType()).toString())
                    || blocksFilter.contains(BuiltInRegistries.BLOCK.getKey(blockEntity.getBlockState().getBlock()).toString())) {
                continue;
            }
            // The full-metadata form includes the id and position, which `getPosFromTag` and
            // `loadStatic` read on restore.
            blockEntities.add(blockEntity.saveWithFullMetadata(level.registryAccess()));
        }
        tag.put("BlockEntities", blockEntities);

        ListTag entities = new ListTag();
        for (Entity entity : getBackedUpEntities(level, pos)) {
            CompoundTag entityTag = new CompoundTag();
            // Entities that `save` declines, which it signals by returning false, are left out of
            // the backup.
            if (entity.save(entityTag)) {
                entities.add(entityTag);
            }
        }
        tag.put("Entities", entities);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // This is gzip-compressed NBT, which `NbtIo.readCompressed` reverses in
        // `deserializeChunk`.
        NbtIo.writeCompressed(tag, baos);
        return baos.toByteArray();
    }

    /**
     * Puts the saved blocks, block entities and entities back. The chunk's current entities that a
     * backup would hold are removed first, so restored entities are not doubled.
     */
    public static void deserializeChunk(ServerLevel level, ChunkPos pos, byte[] data) throws IOException {
        // No size cap is applied while reading the stored blob.
        CompoundTag tag = NbtIo.readCompressed(new ByteArrayInputStream(data), NbtAccounter.unlimitedHeap());

        // The current entities are cleared before the saved ones are added, so the restore does
        // not double them. Players and filtered entities survive because `getBackedUpEntities`
        // never returns them.
        for (Entity entity : getBackedUpEntities(level, pos)) {
            entity.discard();
        }

        ListTag palette = tag.getList("Palette", Tag.TAG_COMPOUND);
        BlockState[] states = new BlockState[palette.size()];
        // The palette is rebuilt as an array, so each stored index picks its state directly.
        for (int p = 0; p < states.length; p++) {
            states[p] = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), palette.getCompound(p));
        }
        int[] blocks = tag.getIntArray("Blocks");
        int minY = tag.getInt("MinY");
        int i = 0;
        // The loop ends when the stored indices run out rather than at a fixed top. Each y
        // consumes 256 entries, so the restored height follows the saved array.
        for (int y = minY; i < blocks.length; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int index = blocks[i++];
                    BlockPos blockPos = new BlockPos(pos.getMinBlockX() + x, y, pos.getMinBlockZ() + z);
                    // Index -1 marks a filtered block, which is left as it is. Positions that
                    // already hold the saved state are skipped, which avoids needless block
                    // updates.
                    if (index >= 0 && level.getBlockState(blockPos) != states[index]) {
                        level.setBlock(blockPos, states[index], Block.UPDATE_ALL);
                    }
                }
            }
        }

        ListTag blockEntities = tag.getList("BlockEntities", Tag.TAG_COMPOUND);
        for (int b = 0; b < blockEntities.size(); b++) {
            CompoundTag blockEntityTag = blockEntities.getCompound(b);
            // Blocks were set above first, so each block entity is loaded against the block now
            // standing at its saved position. A null result is skipped.
            BlockPos blockPos = BlockEntity.getPosFromTag(blockEntityTag);
            BlockEntity blockEntity = BlockEntity.loadStatic(blockPos, level.getBlockState(blockPos), blockEntityTag, level.registryAccess());
            if (blockEntity != null) {
                level.setBlockEntity(blockEntity);
            }
        }

        ListTag entities = tag.getList("Entities", Tag.TAG_COMPOUND);
        for (int e = 0; e < entities.size(); e++) {
            // `loadEntityRecursive` also loads any passengers nested in the tag. The identity
            // function returns each entity as loaded, and it is then added to the level.
            Entity entity = EntityType.loadEntityRecursive(entities.getCompound(e), level, loaded -> loaded);
            if (entity != null) {
                level.addFreshEntity(entity);
            }
        }
    }

    /**
     * The chunk's entities that a backup holds: never players, and none on the entities filter.
     */
    private static List<Entity> getBackedUpEntities(ServerLevel level, ChunkPos pos) {
        Set<String> entitiesFilter = new HashSet<>(Config.ENTITIES_FILTER.get());
        // The box spans the chunk's 16×16 columns over the level's full build height.
        AABB box = new AABB(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ(),
                pos.getMinBlockX() + 16, level.getMaxBuildHeight(), pos.getMinBlockZ() + 16);
        return level.getEntities(null, box, entity -> !(entity instanceof ServerPlayer)
                && !entitiesFilter.contains(EntityType.getKey(entity.getType()).toString()));
    }

    /**
     * Each instance holds one row's id and save time without its data, for listing.
     */
    public static class ChunkBackup {
        public final int id;
        public final long timestamp;

        public ChunkBackup(int id, long timestamp) {
            this.id = id;
            this.timestamp = timestamp;
        }
    }
}
