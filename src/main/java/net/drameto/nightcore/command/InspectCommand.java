/*
 * Keeps a per-player inspect mode switch and, when asked, looks up logged history for a block
 * position, a player or an entity type, then sends it to the requesting player as one page of chat
 * lines with clickable previous/next controls. Each lookup prints its header at once, hands the
 * two database queries (a count, then one page ordered newest first) to the plugin's queue
 * manager, and sends the formatted rows back through server.execute, which runs them on the server
 * thread. Page size is shared through ACTIONS_PER_PAGE, and every lookup that finds rows stores
 * what was inspected in lastInspections, keyed by the inspector's UUID.
 */
package net.drameto.nightcore.command;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.drameto.nightcore.Nightcore;

public class InspectCommand {
    /**
     * UUIDs of players whose inspect mode is on. toggleInspect adds and removes them, and
     * isInspecting reads them.
     */
    private static final Set<UUID> inspectMode = new HashSet<>();
    /** One formatter per thread, since SimpleDateFormat is not thread-safe and lookups run on several. */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    /**
     * Rows per page. It sets both the SQL LIMIT and the page arithmetic, so changing it changes
     * both together.
     */
    private static final int ACTIONS_PER_PAGE = 6;
    /**
     * The last inspection that returned rows, per inspector UUID. A later lookup with results
     * replaces the earlier entry, and a lookup with no rows leaves it untouched.
     */
    private static final Map<UUID, InspectionData> lastInspections = new HashMap<>();

    private enum InspectionType {
        BLOCK, PLAYER, ENTITY
    }

    /**
     * Describes what was inspected. Only the field matching the type is set: blockPos for BLOCK,
     * playerUuid for PLAYER, entityType for ENTITY, and the others are null.
     */
    private static class InspectionData {
        InspectionType type;
        BlockPos blockPos;
        String playerUuid;
        String entityType;

        InspectionData(InspectionType type, BlockPos blockPos, String playerUuid, String entityType) {
            this.type = type;
            this.blockPos = blockPos;
            this.playerUuid = playerUuid;
            this.entityType = entityType;
        }
    }

    /**
     * Flips inspect mode for the player who ran the command and returns 1. A source that is not a
     * ServerPlayer, such as the console, gets a failure message and 0, and the set is left
     * unchanged.
     */
    public static int toggleInspect(CommandSourceStack source) {
        if (source.getEntity() instanceof ServerPlayer player) {
            UUID playerUuid = player.getUUID();
            
            if (inspectMode.contains(playerUuid)) {
                inspectMode.remove(playerUuid);
                source.sendSuccess(() -> Component.literal("§cInspect mode disabled!"), false);
            } else {
                inspectMode.add(playerUuid);
                source.sendSuccess(() -> Component.literal("§aInspect mode enabled! Click on blocks, entities, or players to inspect."), false);
            }
            
            return 1;
        }
        
        source.sendFailure(Component.literal("This command can only be used by players!"));
        return 0;
    }

    /**
     * True only while the player's UUID is in inspectMode, which toggleInspect controls.
     */
    public static boolean isInspecting(ServerPlayer player) {
        return inspectMode.contains(player.getUUID());
    }

    /**
     * Opens the first page. The page buttons call the three-argument overload with a later page.
     */
    public static void inspectBlock(ServerPlayer player, BlockPos pos) {
        inspectBlock(player, pos, 1);
    }

    /**
     * Block history combines block_actions and block_interactions at this exact position in the
     * player's current dimension. page is 1-based and is not range-checked, so a page past the end
     * just returns no rows.
     */
    public static void inspectBlock(ServerPlayer player, BlockPos pos, int page) {
        player.sendSystemMessage(Component.literal("§6§l===== Block Inspection ====="));
        player.sendSystemMessage(Component.literal("§ePosition: §f" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()));

        // The dimension id string is the world key stored with each logged row. Coordinates alone
        // would match the same x, y, z in other dimensions.
        String world = player.level().dimension().location().toString();
        
        // Everything inside the task runs through the queue manager. Any chat output from it is
        // wrapped in server.execute.
        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                Connection conn = Nightcore.getInstance().getDatabaseManager().getConnection();
                
                // Counts rows from both tables so the total agrees with the UNION ALL page query
                // below. Both subqueries take the same four parameters, which is why they are
                // bound twice, at indexes 1 to 4 and 5 to 8.
                String countSql = """
                    SELECT
                        (SELECT COUNT(*) FROM block_actions WHERE world = ? AND x = ? AND y = ? AND z = ?) +
                        (SELECT COUNT(*) FROM block_interactions WHERE world = ? AND x = ? AND y = ? AND z = ?) as total
                """;
                
                int totalActions = 0;
                try (PreparedStatement stmt = conn.prepareStatement(countSql)) {
                    stmt.setString(1, world);
                    stmt.setInt(2, pos.getX());
                    stmt.setInt(3, pos.getY());
                    stmt.setInt(4, pos.getZ());
                    stmt.setString(5, world);
                    stmt.setInt(6, pos.getX());
                    stmt.setInt(7, pos.getY());
                    stmt.setInt(8, pos.getZ());
                    
                    ResultSet rs = stmt.executeQuery();
                    if (rs.next()) {
                        totalActions = rs.getInt("total");
                    }
                }
                
                // The double division makes ceil round up. For example, 13 actions give ceil(13 /
                // 6.0) = 3 pages, and 0 actions give 0 pages.
                int totalPages = (int) Math.ceil(totalActions / (double) ACTIONS_PER_PAGE);
                // Page 3 gives offset (3 - 1) * 6 = 12, so with 13 actions only the thirteenth row
                // comes back.
                int offset = (page - 1) * ACTIONS_PER_PAGE;
                
                // UNION ALL merges both tables before sorting, so LIMIT and OFFSET page through
                // the combined history newest first. Rows from block_interactions are labelled
                // 'INTERACT'. MySQL requires the derived table's alias.
                String sql = """
                    SELECT player_name, action_type, block_type, timestamp FROM (
                        SELECT player_name, action_type, block_type, timestamp
                        FROM block_actions
                        WHERE world = ? AND x = ? AND y = ? AND z = ?
                        UNION ALL
                        SELECT player_name, 'INTERACT' as action_type, block_type, timestamp
                        FROM block_interactions
                        WHERE world = ? AND x = ? AND y = ? AND z = ?
                    ) AS history
                    ORDER BY timestamp DESC
                    LIMIT ? OFFSET ?
                """;
                
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, world);
                    stmt.setInt(2, pos.getX());
                    stmt.setInt(3, pos.getY());
                    stmt.setInt(4, pos.getZ());
                    stmt.setString(5, world);
                    stmt.setInt(6, pos.getX());
                    stmt.setInt(7, pos.getY());
                    stmt.setInt(8, pos.getZ());
                    stmt.setInt(9, ACTIONS_PER_PAGE);
                    stmt.setInt(10, offset);
                    
                    ResultSet rs = stmt.executeQuery();
                    List<String> results = new ArrayList<>();
                    
                    while (rs.next()) {
                        String playerName = rs.getString("player_name");
                        String action = rs.getString("action_type");
                        String blockType = rs.getString("block_type");
                        long timestamp = rs.getLong("timestamp");
                        
                        // Timestamps are read as epoch milliseconds and formatted with this
                        // thread's own SimpleDateFormat instance.
                        String date = DATE_FORMAT.get().format(new Date(timestamp));
                        results.add(String.format("§7[%s] §f%s §e%s §f%s", date, playerName, action, blockType));
                    }
                    
                    // This copy exists because totalActions is reassigned above. A variable that is
                    // reassigned cannot be captured by the lambda below.
                    final int finalTotalActions = totalActions;
                    
                    // The rows are collected into a list first, so the ResultSet is not touched
                    // after the try-with-resources closes the statement. Closing the statement
                    // also closes its ResultSet.
                    player.server.execute(() -> {
                        // An empty page prints one line and skips the header, the pagination
                        // controls and the lastInspections update.
                        if (results.isEmpty()) {
                            player.sendSystemMessage(Component.literal("§7No history found for this block."));
                        } else {
                            player.sendSystemMessage(Component.literal(String.format("§6Actions (Page %d/%d - Total: %d):", 
                                page, totalPages, finalTotalActions)));
                            
                            for (String result : results) {
                                player.sendSystemMessage(Component.literal(result));
                            }
                            
                            // The base command carries the coordinates. createPaginationControls
                            // appends the page number, so page 2 of block 10, 64, -5 runs "/nc
                            // inspect block 10 64 -5 2".
                            Component pagination = createPaginationControls(page, totalPages, 
                                String.format("/nc inspect block %d %d %d", pos.getX(), pos.getY(), pos.getZ()));
                            player.sendSystemMessage(pagination);
                            
                            // Written inside the server.execute lambda, so the map is only changed
                            // on the server thread.
                            lastInspections.put(player.getUUID(), 
                                new InspectionData(InspectionType.BLOCK, pos, null, null));
                        }
                    });
                }
            } catch (Exception e) {
                // Any failure, including a failure to connect, is logged with its stack trace, and
                // the inspector only sees a short error line.
                Nightcore.LOGGER.error("Failed to inspect block", e);
                player.server.execute(() -> 
                    player.sendSystemMessage(Component.literal("§cError retrieving block data!"))
                );
            }
        });
    }

    public static void inspectPlayer(ServerPlayer inspector, ServerPlayer target) {
        inspectPlayer(inspector, target, 1);
    }

    /**
     * Lists the target's logged block actions across all worlds, newest first, with the same
     * paging as block inspection.
     */
    public static void inspectPlayer(ServerPlayer inspector, ServerPlayer target, int page) {
        inspector.sendSystemMessage(Component.literal("§6§l===== Player Inspection ====="));
        inspector.sendSystemMessage(Component.literal("§ePlayer: §f" + target.getName().getString()));
        
        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                Connection conn = Nightcore.getInstance().getDatabaseManager().getConnection();

                // Only block_actions is counted and listed here, matched by UUID string, so
                // interactions logged in block_interactions are not part of a player's history.
                String countSql = "SELECT COUNT(*) as total FROM block_actions WHERE player_uuid = ?";
                int totalActions = 0;
                try (PreparedStatement stmt = conn.prepareStatement(countSql)) {
                    stmt.setString(1, target.getUUID().toString());
                    ResultSet rs = stmt.executeQuery();
                    if (rs.next()) {
                        totalActions = rs.getInt("total");
                    }
                }
                
                int totalPages = (int) Math.ceil(totalActions / (double) ACTIONS_PER_PAGE);
                int offset = (page - 1) * ACTIONS_PER_PAGE;
                
                // This query has no player_name column because every row belongs to the target
                // named in the header.
                String blockSql = "SELECT action_type, block_type, timestamp FROM block_actions WHERE player_uuid = ? ORDER BY timestamp DESC LIMIT ? OFFSET ?";
                
                try (PreparedStatement stmt = conn.prepareStatement(blockSql)) {
                    stmt.setString(1, target.getUUID().toString());
                    stmt.setInt(2, ACTIONS_PER_PAGE);
                    stmt.setInt(3, offset);
                    
                    ResultSet rs = stmt.executeQuery();
                    List<String> actions = new ArrayList<>();
                    
                    while (rs.next()) {
                        String action = rs.getString("action_type");
                        String blockType = rs.getString("block_type");
                        long timestamp = rs.getLong("timestamp");
                        
                        String date = DATE_FORMAT.get().format(new Date(timestamp));
                        actions.add(String.format("§7[%s] §e%s §f%s", date, action, blockType));
                    }
                    
                    final int finalTotalActions = totalActions;
                    
                    // Unlike the block and entity views, the page header is sent even when the
                    // page is empty, followed by a "No actions found." line.
                    inspector.server.execute(() -> {
                        inspector.sendSystemMessage(Component.literal(
                            String.format("§6Recent block actions (Page %d/%d - Total: %d):", 
                                page, totalPages, finalTotalActions)));
                        
                        if (actions.isEmpty()) {
                            inspector.sendSystemMessage(Component.literal("§7No actions found."));
                        } else {
                            for (String action : actions) {
                                inspector.sendSystemMessage(Component.literal(action));
                            }
                            
                            // The page command uses the target's display name, not the UUID, so
                            // the next page is resolved by name when clicked.
                            Component pagination = createPaginationControls(page, totalPages, 
                                String.format("/nc inspect player %s", target.getName().getString()));
                            inspector.sendSystemMessage(pagination);
                            
                            lastInspections.put(inspector.getUUID(), 
                                new InspectionData(InspectionType.PLAYER, null, target.getUUID().toString(), null));
                        }
                    });
                }
            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to inspect player", e);
                inspector.server.execute(() -> 
                    inspector.sendSystemMessage(Component.literal("§cError retrieving player data!"))
                );
            }
        });
    }

    public static void inspectEntity(ServerPlayer inspector, Entity target) {
        inspectEntity(inspector, target, 1);
    }

    /**
     * Prints the entity's type and exact position, then runs the type-based lookup. The history is
     * for every entity of that type, not for this one entity.
     */
    public static void inspectEntity(ServerPlayer inspector, Entity target, int page) {
        inspector.sendSystemMessage(Component.literal("§6§l===== Entity Inspection ====="));
        inspector.sendSystemMessage(Component.literal("§eEntity Type: §f" + target.getType().getDescription().getString()));
        inspector.sendSystemMessage(Component.literal("§ePosition: §f" + String.format("%.2f, %.2f, %.2f", target.getX(), target.getY(), target.getZ())));
        
        // The EntityType's toString value is the key matched against entity_type, and it is also
        // what the page buttons pass back.
        inspectEntity(inspector, target.getType().toString(), page);
    }

    /**
     * The query part of an entity inspection, by entity type string. The page buttons run it
     * through /nc inspect entity <type> <page>.
     */
    public static void inspectEntity(ServerPlayer inspector, String entityType, int page) {
        // The world comes from the inspector's current dimension at call time. If the inspector
        // changes dimension, the next page searches the new one.
        String world = inspector.level().dimension().location().toString();
        
        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                Connection conn = Nightcore.getInstance().getDatabaseManager().getConnection();
                
                // Count and page query share the same two filters, so the totals and page numbers
                // agree with the rows listed.
                String countSql = "SELECT COUNT(*) as total FROM entity_interactions WHERE entity_type = ? AND world = ?";
                int totalActions = 0;
                try (PreparedStatement stmt = conn.prepareStatement(countSql)) {
                    stmt.setString(1, entityType);
                    stmt.setString(2, world);
                    ResultSet rs = stmt.executeQuery();
                    if (rs.next()) {
                        totalActions = rs.getInt("total");
                    }
                }
                
                int totalPages = (int) Math.ceil(totalActions / (double) ACTIONS_PER_PAGE);
                int offset = (page - 1) * ACTIONS_PER_PAGE;
                
                // Bound with LIMIT 6 and the computed offset. For example, page 2 skips the six
                // newest interactions.
                String sql = "SELECT player_name, action, timestamp FROM entity_interactions WHERE entity_type = ? AND world = ? ORDER BY timestamp DESC LIMIT ? OFFSET ?";
                
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, entityType);
                    stmt.setString(2, world);
                    stmt.setInt(3, ACTIONS_PER_PAGE);
                    stmt.setInt(4, offset);
                    
                    ResultSet rs = stmt.executeQuery();
                    List<String> results = new ArrayList<>();
                    
                    while (rs.next()) {
                        String playerName = rs.getString("player_name");
                        String action = rs.getString("action");
                        long timestamp = rs.getLong("timestamp");
                        
                        String date = DATE_FORMAT.get().format(new Date(timestamp));
                        results.add(String.format("§7[%s] §f%s §e%s", date, playerName, action));
                    }
                    
                    final int finalTotalActions = totalActions;
                    
                    inspector.server.execute(() -> {
                        // An empty result prints only this line, so no pagination and no
                        // lastInspections entry are produced.
                        if (results.isEmpty()) {
                            inspector.sendSystemMessage(Component.literal("§7No interactions found with this entity type."));
                        } else {
                            inspector.sendSystemMessage(Component.literal(String.format("§6Interactions (Page %d/%d - Total: %d):", 
                                page, totalPages, finalTotalActions)));
                            
                            for (String result : results) {
                                inspector.sendSystemMessage(Component.literal(result));
                            }
                            
                            Component pagination = createPaginationControls(page, totalPages, 
                                String.format("/nc inspect entity %s", entityType));
                            inspector.sendSystemMessage(pagination);
                            
                            lastInspections.put(inspector.getUUID(), 
                                new InspectionData(InspectionType.ENTITY, null, null, entityType));
                        }
                    });
                }
            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to inspect entity", e);
                inspector.server.execute(() -> 
                    inspector.sendSystemMessage(Component.literal("§cError retrieving entity data!"))
                );
            }
        });
    }

    /**
     * Builds a line made of a previous control, a separator and a next control. Clicking an active
     * control runs baseCommand followed by a space and the target page number.
     */
    private static Component createPaginationControls(int currentPage, int totalPages, String baseCommand) {
        Component pagination = Component.literal("");
        
        // Previous is active only above page 1. For example, page 2 of 3 runs baseCommand + " 1".
        if (currentPage > 1) {
            Component prev = Component.literal("§a§l« Anterior")
                .setStyle(Style.EMPTY
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, baseCommand + " " + (currentPage - 1)))
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, 
                        Component.literal("§7Clique para ir à página anterior"))));
            // pagination is declared as Component, which has no append. copy() gives a mutable
            // component that accepts the child.
            pagination = pagination.copy().append(prev);
        } else {
            // On the first page the label is still shown, with no click or hover event, so the
            // line keeps the same layout.
            pagination = pagination.copy().append(Component.literal("§8§l« Anterior"));
        }
        
        pagination = pagination.copy().append(Component.literal("  §7|  "));
        
        // Next is active only while pages remain. With 3 pages, page 3 shows the inactive label,
        // and with 0 pages it is never active.
        if (currentPage < totalPages) {
            Component next = Component.literal("§a§lPróximo »")
                .setStyle(Style.EMPTY
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, baseCommand + " " + (currentPage + 1)))
                    .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, 
                        Component.literal("§7Clique para ir à próxima página"))));
            pagination = pagination.copy().append(next);
        } else {
            pagination = pagination.copy().append(Component.literal("§8§lPróximo »"));
        }
        
        // The result is a single component holding three children, so callers send it as one chat
        // message.
        return pagination;
    }
}
