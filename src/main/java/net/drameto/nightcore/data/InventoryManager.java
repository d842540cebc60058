/*
 * Keeps database snapshots of a player's inventory, health, experience and food as compressed NBT
 * blobs, one row per save in the player_inventories table. A save serializes the player at once
 * and queues the insert, followed by pruning down to the configured maximum of newest rows per
 * player UUID. Listing returns only row metadata, newest first, while a restore loads one blob by
 * id and player UUID and writes it back into the live player. serializeInventory and
 * deserializeInventory must agree on the tag keys they use.
 */
package net.drameto.nightcore.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.drameto.nightcore.Config;
import net.drameto.nightcore.Nightcore;

public class InventoryManager {

    public static void savePlayerInventory(ServerPlayer player) {
        // The snapshot is taken here, on the calling (server) thread, and only the insert is
        // queued. Errors are only logged, and a null connection skips the save without any message.
        byte[] inventoryData;
        // The dimension id is read now, so the row records where the player was at snapshot time.
        String world = player.level().dimension().location().toString();
        try {
            inventoryData = serializeInventory(player);
        } catch (Exception e) {
            Nightcore.LOGGER.error("Failed to save player inventory", e);
            return;
        }
        // The queued task keeps the player object and reads its UUID and name only when the task
        // runs.
        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                Connection conn = Nightcore.getInstance().getDatabaseManager().getConnection();
                if (conn == null) return;

                // Add new backup
                String insertSql = "INSERT INTO player_inventories (player_uuid, player_name, inventory_data, timestamp, world) VALUES (?, ?, ?, ?, ?)";
                try (PreparedStatement stmt = conn.prepareStatement(insertSql)) {
                    stmt.setString(1, player.getUUID().toString());
                    stmt.setString(2, player.getName().getString());
                    stmt.setBytes(3, inventoryData);
                    // This is the time the queued task runs, not when the snapshot was taken, and
                    // pruning orders rows by it.
                    stmt.setLong(4, System.currentTimeMillis());
                    stmt.setString(5, world);
                    stmt.executeUpdate();
                }

                // Clean up old backups if needed
                cleanupOldInventories(conn, player.getUUID().toString());

                Nightcore.LOGGER.info("Saved inventory for player: {}", player.getName().getString());
            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to save player inventory", e);
            }
        });
    }

    /**
     * Removes all but the newest maxBackups rows for one player, ranked by timestamp. For example,
     * with a maximum of 5 and 7 rows, the 2 oldest are deleted. With a count at or below the
     * maximum, nothing is deleted.
     */
    private static void cleanupOldInventories(Connection conn, String playerUuid) throws SQLException {
        int maxBackups = Config.MAX_PLAYER_INVENTORIES.get();

        // Check how many backups exist
        String countSql = "SELECT COUNT(*) FROM player_inventories WHERE player_uuid = ?";
        try (PreparedStatement stmt = conn.prepareStatement(countSql)) {
            stmt.setString(1, playerUuid);
            ResultSet rs = stmt.executeQuery();
            if (rs.next() && rs.getInt(1) > maxBackups) {
                // Delete oldest backups. The kept ids sit in a derived table, because MySQL
                // rejects LIMIT directly inside IN.
                String deleteSql = "    DELETE FROM player_inventories\n" +
                        "    WHERE player_uuid = ?\n" +
                        "    AND id NOT IN (SELECT id FROM (\n" +
                        "        SELECT id FROM player_inventories\n" +
                        "        WHERE player_uuid = ?\n" +
                        "        ORDER BY timestamp DESC\n" +
                        "        LIMIT ?\n" +
                        "    ) AS newest)\n";
                try (PreparedStatement deleteStmt = conn.prepareStatement(deleteSql)) {
                    deleteStmt.setString(1, playerUuid);
                    deleteStmt.setString(2, playerUuid);
                    // With a maximum of 0 the subquery is empty, so every row for the player,
                    // including the one just inserted, is deleted.
                    deleteStmt.setInt(3, maxBackups);
                    deleteStmt.executeUpdate();
                }
            }
        }
    }

    /**
     * Returns metadata only, newest first. The list is empty when there is no connection, no rows,
     * or an SQL error.
     */
    public static List<InventoryBackup> getPlayerInventories(String playerUuid) {
        List<InventoryBackup> backups = new ArrayList<>();

        try {
            Connection conn = Nightcore.getInstance().getDatabaseManager().getConnection();
            if (conn == null) return backups;

            String sql = "SELECT id, player_name, timestamp, world FROM player_inventories WHERE player_uuid = ? ORDER BY timestamp DESC";
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setString(1, playerUuid);
                ResultSet rs = stmt.executeQuery();

                while (rs.next()) {
                    // The blob is not selected here, so each entry's inventoryData is null;
                    // restoring needs the id.
                    backups.add(new InventoryBackup(
                            rs.getInt("id"),
                            playerUuid,
                            rs.getString("player_name"),
                            null, // Don't load full data in list
                            rs.getLong("timestamp"),
                            rs.getString("world")
                    ));
                }
            }
        } catch (SQLException e) {
            Nightcore.LOGGER.error("Failed to get player inventories", e);
        }

        return backups;
    }

    /**
     * Runs synchronously on the calling thread and changes the player at once. It returns true
     * only when a row matches both the id and this player's UUID, so another player's backup id
     * gives false. Any thrown failure is logged and also gives false.
     */
    public static boolean restorePlayerInventory(ServerPlayer player, int backupId) {
        try {
            Connection conn = Nightcore.getInstance().getDatabaseManager().getConnection();

            String sql = "SELECT inventory_data FROM player_inventories WHERE id = ? AND player_uuid = ?";
            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setInt(1, backupId);
                stmt.setString(2, player.getUUID().toString());
                ResultSet rs = stmt.executeQuery();

                if (rs.next()) {
                    byte[] inventoryData = rs.getBytes("inventory_data");
                    deserializeInventory(player, inventoryData);

                    Nightcore.LOGGER.info("Restored inventory {} for player: {}",
                            backupId, player.getName().getString());
                    return true;
                }
            }
        } catch (Exception e) {
            Nightcore.LOGGER.error("Failed to restore player inventory", e);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Stores each non-empty slot as the stack's own saved keys plus an added Slot index, so empty
     * slots leave no entry. For example, a stack in slot 3 becomes one compound holding Slot=3
     * next to the item's fields. The result is NBT written through NbtIo.writeCompressed, which
     * deserializeInventory reads back.
     */
    public static byte[] serializeInventory(ServerPlayer player) throws Exception {
        CompoundTag tag = new CompoundTag();

        // Save inventory items
        ListTag inventoryList = new ListTag();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty()) {
                CompoundTag itemTag = new CompoundTag();
                itemTag.putInt("Slot", i);
                // The compound from saveOptional is copied key by key into itemTag, merging the
                // slot index and item data into one flat tag.
                CompoundTag stackData = (CompoundTag) stack.saveOptional(player.registryAccess());
                for (String key : stackData.getAllKeys()) {
                    if (stackData.get(key) != null) {
                        itemTag.put(key, stackData.get(key));
                    }
                }
                inventoryList.add(itemTag);
            }
        }
        tag.put("Inventory", inventoryList);

        // Save other player data
        tag.putFloat("Health", player.getHealth());
        tag.putInt("XpLevel", player.experienceLevel);
        tag.putFloat("XpProgress", player.experienceProgress);
        tag.putInt("XpTotal", player.totalExperience);
        tag.putInt("foodLevel", player.getFoodData().getFoodLevel());
        tag.putFloat("foodSaturationLevel", player.getFoodData().getSaturationLevel());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        NbtIo.writeCompressed(tag, baos);
        return baos.toByteArray();
    }

    /**
     * Slots are restored by their stored index, and fields missing from the tag leave the player's
     * current values unchanged. The heap accounter sets no size limit on the blob being read.
     */
    public static void deserializeInventory(ServerPlayer player, byte[] data) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        CompoundTag tag = NbtIo.readCompressed(bais, NbtAccounter.unlimitedHeap());

        // Clear current inventory
        player.getInventory().clearContent();

        // Restore inventory items
        ListTag inventoryList = tag.getList("Inventory", Tag.TAG_COMPOUND);
        for (int i = 0; i < inventoryList.size(); i++) {
            CompoundTag itemTag = inventoryList.getCompound(i);
            int slot = itemTag.getInt("Slot");
            // Entries that parse to an empty stack are skipped, leaving that slot cleared.
            ItemStack stack = ItemStack.parseOptional(player.registryAccess(), itemTag);
            if (!stack.isEmpty()) {
                player.getInventory().setItem(slot, stack);
            }
        }

        // Restore other player data
        if (tag.contains("Health")) {
            player.setHealth(tag.getFloat("Health"));
        }
        if (tag.contains("XpLevel")) {
            player.experienceLevel = tag.getInt("XpLevel");
        }
        if (tag.contains("XpProgress")) {
            player.experienceProgress = tag.getFloat("XpProgress");
        }
        if (tag.contains("XpTotal")) {
            player.totalExperience = tag.getInt("XpTotal");
        }
        if (tag.contains("foodLevel")) {
            player.getFoodData().setFoodLevel(tag.getInt("foodLevel"));
        }
        if (tag.contains("foodSaturationLevel")) {
            player.getFoodData().setSaturation(tag.getFloat("foodSaturationLevel"));
        }

        // Refresh inventory
        player.containerMenu.broadcastChanges();
    }

    /**
     * Immutable holder for one row; timestamp is epoch milliseconds from System.currentTimeMillis.
     */
    public static class InventoryBackup {
        public final int id;
        public final String playerUuid;
        public final String playerName;
        /**
         * Holds a String, while the stored blob is bytes; the listing code always passes null
         * here.
         */
        public final String inventoryData;
        public final long timestamp;
        public final String world;

        public InventoryBackup(int id, String playerUuid, String playerName, String inventoryData, long timestamp, String world) {
            this.id = id;
            this.playerUuid = playerUuid;
            this.playerName = playerName;
            this.inventoryData = inventoryData;
            this.timestamp = timestamp;
            this.world = world;
        }
    }
}
