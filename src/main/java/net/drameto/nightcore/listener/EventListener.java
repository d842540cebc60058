/*
 * Records player and world activity on a NeoForge server: block breaks, placements and explosions,
 * right-clicks on blocks and entities, container opens, item pickups and drops, chat, commands,
 * sessions, deaths, kills, and dimension and game mode changes. Most logging handlers read what
 * they need from the event, check a config flag, then hand a closure to the queue manager. That
 * closure writes a row through the database manager's connection, a line through FileLogger, or
 * both. While inspect mode is on, block and entity clicks go to InspectCommand instead and the
 * game action is cancelled. The instance keeps per-player chunk positions, a pickup debounce map
 * and the last command source from one event to the next.
 */
package net.drameto.nightcore.listener;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.drameto.nightcore.Config;
import net.drameto.nightcore.Nightcore;
import net.drameto.nightcore.command.InspectCommand;
import net.drameto.nightcore.data.ChunkEntryLogger;
import net.drameto.nightcore.util.FileLogger;

/**
 * Event listener for Nightcore
 * Handles Minecraft events and logs player actions
 */
public class EventListener {

    /**
     * Last chunk seen for each player UUID. A tick compares the player's chunk against it and
     * calls ChunkEntryLogger only when the chunk differs or no entry exists. Login, dimension
     * change and respawn write it so the following tick does not report the same chunk again.
     */
    private final Map<UUID, ChunkPos> playerChunkPositions = new HashMap<>();
    private final Map<UUID, String> playerDimensions = new HashMap<>();
    /**
     * Debounce map, keyed by player UUID, item entity UUID, item name and amount, holding the time
     * in milliseconds at which that pickup was last logged. Entries older than 2000 ms are purged
     * on each logged pickup, so it holds only recent keys.
     */
    private final Map<String, Long> recentPickups = new HashMap<>();
    /**
     * Within this window a repeat of the same pickup key is dropped; onItemPickup traces an
     * example.
     */
    private static final long PICKUP_COOLDOWN_MS = 500L; // 500ms debounce window
    /**
     * The source of the command being run, so a game mode change names who ran it. It is set
     * before each command and cleared on the next player tick, once the command has run.
     */
    private CommandSourceStack commandSource;

    /**
     * Logs a player breaking a block as a BREAK row in block_actions plus a file line, or the file
     * line alone when there is no connection. Breaks by anything other than a ServerPlayer return
     * at once.
     */
    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player))
            return;

        // Check if player is inspecting
        if (InspectCommand.isInspecting(player)) {
            // Cancelling keeps the block in place while inspecting. The inspect check comes before
            // the config flag, so inspection works even when break logging is off.
            event.setCanceled(true);
            InspectCommand.inspectBlock(player, event.getPos());
            return;
        }

        if (!Config.LOG_BLOCK_BREAK.get())
            return;

        // Position, block name and dimension id are captured before queuing, so they are fixed at
        // event time. The player's name and UUID are read again when the task runs.
        BlockPos pos = event.getPos();
        String blockType = event.getState().getBlock().getName().getString();
        String world = player.level().dimension().location().toString();

        // The task fetches the connection each time it runs; a null connection means only the file
        // line is written.
        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                Connection conn = Nightcore.getInstance().getDatabaseManager().getConnection();

                // Skip database if not available
                if (conn == null) {
                    FileLogger.logBlockBreak(player.getName().getString(), world, pos.getX(),
                            pos.getY(), pos.getZ(), blockType);
                    return;
                }

                // Nine placeholders are filled in column order. The timestamp is taken when the
                // task runs, not when the block was broken.
                String sql = "INSERT INTO block_actions (player_uuid, player_name, action_type, world, x, y, z, block_type, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, player.getUUID().toString());
                    stmt.setString(2, player.getName().getString());
                    stmt.setString(3, "BREAK");
                    stmt.setString(4, world);
                    stmt.setInt(5, pos.getX());
                    stmt.setInt(6, pos.getY());
                    stmt.setInt(7, pos.getZ());
                    stmt.setString(8, blockType);
                    stmt.setLong(9, System.currentTimeMillis());
                    // If prepareStatement or executeUpdate throws, the catch below logs the error,
                    // and the file line after this block is skipped too.
                    stmt.executeUpdate();
                }

                // Also log to file
                FileLogger.logBlockBreak(player.getName().getString(), world, pos.getX(),
                        pos.getY(), pos.getZ(), blockType);
            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to log block break", e);
            }
        });
    }

    /**
     * Follows the same flow as onBlockBreak, with action PLACE and the block taken from
     * getPlacedBlock. The config flag is checked before the entity type, and there is no inspect
     * handling here.
     */
    @SubscribeEvent
    public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!Config.LOG_BLOCK_PLACE.get())
            return;
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;

        BlockPos pos = event.getPos();
        String blockType = event.getPlacedBlock().getBlock().getName().getString();
        String world = player.level().dimension().location().toString();

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                Connection conn = Nightcore.getInstance().getDatabaseManager().getConnection();

                // Skip database if not available
                if (conn == null) {
                    FileLogger.logBlockPlace(player.getName().getString(), world, pos.getX(),
                            pos.getY(), pos.getZ(), blockType);
                    return;
                }

                String sql = "INSERT INTO block_actions (player_uuid, player_name, action_type, world, x, y, z, block_type, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, player.getUUID().toString());
                    stmt.setString(2, player.getName().getString());
                    stmt.setString(3, "PLACE");
                    stmt.setString(4, world);
                    stmt.setInt(5, pos.getX());
                    stmt.setInt(6, pos.getY());
                    stmt.setInt(7, pos.getZ());
                    stmt.setString(8, blockType);
                    stmt.setLong(9, System.currentTimeMillis());
                    stmt.executeUpdate();
                }

                // Also log to file
                FileLogger.logBlockPlace(player.getName().getString(), world, pos.getX(),
                        pos.getY(), pos.getZ(), blockType);
            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to log block place", e);
            }
        });
    }

    /**
     * Logs each block in the explosion's affected list as an EXPLOSION row, gated by the block
     * break flag. player_uuid is null and the cause's entity type string goes in the player_name
     * column, or UNKNOWN when there is no direct source entity. With no connection nothing is
     * written, not even to the file.
     */
    @SubscribeEvent
    public void onExplosion(ExplosionEvent.Detonate event) {
        if (!Config.LOG_BLOCK_BREAK.get())
            return;

        String world = event.getLevel().dimension().location().toString();
        // This is the direct source entity, not any indirect causing entity behind it.
        Entity cause = event.getExplosion().getDirectSourceEntity();
        @SuppressWarnings("null")
        String causeType = cause != null ? cause.getType().toString() : "UNKNOWN";

        // One task is queued per affected block, so an explosion touching 40 blocks queues 40
        // tasks, each fetching the connection and running its own insert.
        for (BlockPos pos : event.getAffectedBlocks()) {
            // The state is read from the level while the event runs, and its name is captured
            // before queuing.
            BlockState state = event.getLevel().getBlockState(pos);
            String blockType = state.getBlock().getName().getString();

            Nightcore.getInstance().getQueueManager().addTask(() -> {
                try {
                    Connection conn = Nightcore.getInstance().getDatabaseManager().getConnection();

                    // Skip database if not available
                    if (conn == null)
                        return;

                    String sql = "INSERT INTO block_actions (player_uuid, player_name, action_type, world, x, y, z, block_type, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                    try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                        stmt.setString(1, null); // No player UUID for explosions
                        stmt.setString(2, causeType);
                        stmt.setString(3, "EXPLOSION");
                        stmt.setString(4, world);
                        stmt.setInt(5, pos.getX());
                        stmt.setInt(6, pos.getY());
                        stmt.setInt(7, pos.getZ());
                        stmt.setString(8, blockType);
                        stmt.setLong(9, System.currentTimeMillis());
                        stmt.executeUpdate();
                    }
                } catch (Exception e) {
                    Nightcore.LOGGER.error("Failed to log explosion", e);
                }
            });
        }
    }

    /**
     * Logs item pickups to file only, after filtering out fresh items, items this player just
     * dropped and rapid repeats. Post fires after the transfer, so the original and current stacks
     * differ by what was taken.
     */
    @SubscribeEvent
    public void onItemPickup(ItemEntityPickupEvent.Post event) {
        if (!Config.LOG_ITEM_PICKUPS.get())
            return;
        if (!(event.getPlayer() instanceof ServerPlayer player))
            return;

        ItemEntity itemEntity = event.getItemEntity();

        // Skip if item is very new (likely just thrown by this player)
        if (itemEntity.getAge() < 10)
            return;

        // Skip if the item was recently dropped by this player (owner check)
        if (itemEntity.getOwner() != null &&
                itemEntity.getOwner().getUUID().equals(player.getUUID()) &&
                itemEntity.getAge() < 20) {
            return;
        }

        // Post fires once a pickup has happened: the amount taken is what left the item entity.
        String itemType = event.getOriginalStack().getItem().getDescription().getString();
        // Example: an entity holding 64 before and 20 after gives an amount of 44. A full pickup
        // leaves a current count of 0, so the amount is the whole original stack.
        int amount = event.getOriginalStack().getCount() - event.getCurrentStack().getCount();
        String world = player.level().dimension().location().toString();
        double x = itemEntity.getX();
        double y = itemEntity.getY();
        double z = itemEntity.getZ();

        // Debounce: create a unique key for this pickup
        String pickupKey = player.getUUID() + "_" + itemEntity.getUUID() + "_" + itemType + "_" + amount;
        long currentTime = System.currentTimeMillis();

        // Check if this pickup was logged recently
        Long lastPickupTime = recentPickups.get(pickupKey);
        // Example: a key logged at 1000 ms and seen again at 1300 ms is 300 ms apart, under 500,
        // and skipped. Seen at 1600 ms it is 600 ms apart, so it is logged and its stored time
        // moves to 1600.
        if (lastPickupTime != null && (currentTime - lastPickupTime) < PICKUP_COOLDOWN_MS) {
            return; // Skip duplicate
        }

        // Update the map with current time
        recentPickups.put(pickupKey, currentTime);

        // Clean up old entries
        recentPickups.entrySet().removeIf(entry -> (currentTime - entry.getValue()) > 2000);

        // Position, type and amount were captured above; the task only formats and writes the
        // line.
        Nightcore.getInstance().getQueueManager().addTask(() -> {
            FileLogger.logItemPickup(player.getName().getString(), itemType, amount, world, x, y, z);
        });
    }

    /**
     * Treats any item entity joining a level with a ServerPlayer owner as a drop and writes it to
     * the item_drops file log; no config flag gates it. The item is named by its description id
     * rather than its display name, and the entity's position is read when the task runs.
     */
    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof ItemEntity itemEntity) {
            if (itemEntity.getOwner() instanceof ServerPlayer player) {
                @SuppressWarnings("null")
                String itemType = itemEntity.getItem().getDescriptionId();
                int amount = itemEntity.getItem().getCount();
                String world = player.level().dimension().location().toString();

                Nightcore.getInstance().getQueueManager().addTask(() -> {
                    FileLogger.log("item_drops", player.getName().getString(),
                            String.format("Dropped %dx %s at [%s: %.2f, %.2f, %.2f]",
                                    amount, itemType, world, itemEntity.getX(), itemEntity.getY(), itemEntity.getZ()));
                });
            }
        }
    }

    /**
     * Logs commands to file, skipping any whose first word matches COMMAND_FILTER. Player commands
     * and other sources are written through separate FileLogger calls.
     */
    @SubscribeEvent
    public void onCommand(CommandEvent event) {
        // The source is stored before the config check, so even unlogged or filtered commands
        // leave it for onPlayerGameModeChange to read until the next player tick clears it.
        commandSource = event.getParseResults().getContext().getSource();
        if (!Config.LOG_COMMANDS.get())
            return;

        String command = event.getParseResults().getReader().getString();

        // Check if command is in filter list
        boolean shouldFilter = false;
        // Takes the text up to the first space and strips every slash: "gamemode creative Steve"
        // gives "gamemode", and "/tp a b" gives "tp". An empty command gives an empty name, which
        // matches only an empty filter entry.
        String commandName = command.split(" ")[0].replace("/", "");
        // The comparison ignores case, so a filter entry "TP" also drops "tp".
        for (String filtered : Config.COMMAND_FILTER.get()) {
            if (commandName.equalsIgnoreCase(filtered)) {
                shouldFilter = true;
                break;
            }
        }

        if (shouldFilter)
            return;

        // Any source whose entity is not a ServerPlayer, including a source with no entity, takes
        // the else branch. It is written with the CONSOLE label when console logging is on.
        if (event.getParseResults().getContext().getSource().getEntity() instanceof ServerPlayer player) {
            Nightcore.getInstance().getQueueManager().addTask(() -> {
                FileLogger.logCommand(player.getName().getString(), command);
            });
        } else {
            if (Config.LOG_CONSOLE_COMMANDS.get()) {
                Nightcore.getInstance().getQueueManager().addTask(() -> {
                    FileLogger.logConsoleCommand(command, "CONSOLE");
                });
            }
        }
    }

    /**
     * Clears the stored command source, then compares the player's chunk with the last one stored.
     * On a change it calls ChunkEntryLogger directly, not through the queue.
     */
    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        // Any ServerPlayer's tick clears it, not only the tick of the player who ran the command.
        commandSource = null;

        ChunkPos currentChunk = player.chunkPosition();
        ChunkPos lastChunk = playerChunkPositions.get(player.getUUID());

        // If player moved to a new chunk
        if (lastChunk == null || !lastChunk.equals(currentChunk)) {
            playerChunkPositions.put(player.getUUID(), currentChunk);

            // Log the chunk entry
            ChunkEntryLogger.logChunkEntry(player);
        }
    }

    /**
     * Seeds chunk tracking and logs a LOGIN row to player_sessions plus a file line, or the file
     * line alone without a connection. With session logging off this returns before seeding, so
     * the first tick logs the starting chunk instead.
     */
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!Config.LOG_SESSIONS.get())
            return;
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;

        // Initialize player tracking
        playerChunkPositions.put(player.getUUID(), player.chunkPosition());
        playerDimensions.put(player.getUUID(), player.level().dimension().location().toString());

        // Position and dimension are read from the player object when the task runs, not captured
        // at login.
        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                Connection conn = Nightcore.getInstance().getDatabaseManager().getConnection();

                // Skip database if not available
                if (conn == null) {
                    FileLogger.logSession(player.getName().getString(), "LOGIN",
                            player.level().dimension().location().toString(), player.getX(), player.getY(),
                            player.getZ());
                    return;
                }

                String sql = "INSERT INTO player_sessions (player_uuid, player_name, action, timestamp, x, y, z, world) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, player.getUUID().toString());
                    stmt.setString(2, player.getName().getString());
                    stmt.setString(3, "LOGIN");
                    stmt.setLong(4, System.currentTimeMillis());
                    stmt.setDouble(5, player.getX());
                    stmt.setDouble(6, player.getY());
                    stmt.setDouble(7, player.getZ());
                    stmt.setString(8, player.level().dimension().location().toString());
                    stmt.executeUpdate();
                }

                // Also log to file
                FileLogger.logSession(player.getName().getString(), "LOGIN",
                        player.level().dimension().location().toString(), player.getX(), player.getY(),
                        player.getZ());
            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to log player login", e);
            }
        });
    }

    /**
     * Mirrors onPlayerLogin with the action LOGOUT. The tracking entries are removed only when
     * session logging is on, because the flag check returns before the removal.
     */
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!Config.LOG_SESSIONS.get())
            return;
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;

        // Clean up player tracking
        playerChunkPositions.remove(player.getUUID());
        playerDimensions.remove(player.getUUID());

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                Connection conn = Nightcore.getInstance().getDatabaseManager().getConnection();

                // Skip database if not available
                if (conn == null) {
                    FileLogger.logSession(player.getName().getString(), "LOGOUT",
                            player.level().dimension().location().toString(), player.getX(), player.getY(),
                            player.getZ());
                    return;
                }

                String sql = "INSERT INTO player_sessions (player_uuid, player_name, action, timestamp, x, y, z, world) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, player.getUUID().toString());
                    stmt.setString(2, player.getName().getString());
                    stmt.setString(3, "LOGOUT");
                    stmt.setLong(4, System.currentTimeMillis());
                    stmt.setDouble(5, player.getX());
                    stmt.setDouble(6, player.getY());
                    stmt.setDouble(7, player.getZ());
                    stmt.setString(8, player.level().dimension().location().toString());
                    stmt.executeUpdate();
                }

                // Also log to file
                FileLogger.logSession(player.getName().getString(), "LOGOUT",
                        player.level().dimension().location().toString(), player.getX(), player.getY(),
                        player.getZ());
            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to log player logout", e);
            }
        });
    }

    /**
     * Writes chat to file only; the message text is taken from the event before queuing.
     */
    @SubscribeEvent
    public void onChat(ServerChatEvent event) {
        if (!Config.LOG_CHAT.get())
            return;

        ServerPlayer player = event.getPlayer();
        String message = event.getMessage().getString();

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            FileLogger.logChat(player.getName().getString(), message);
        });
    }

    /**
     * Handles a right-click on a block. In inspect mode it shows the block's history and cancels
     * the click; otherwise it logs to block_interactions plus file, or to file alone without a
     * connection.
     */
    @SubscribeEvent
    public void onPlayerInteractBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;

        // RightClickBlock fires once per hand, so keeping only the main hand gives one inspection
        // or record per click.
        if (event.getHand() != InteractionHand.MAIN_HAND)
            return;

        BlockPos pos = event.getPos();

        if (InspectCommand.isInspecting(player)) {
            event.setCanceled(true);
            InspectCommand.inspectBlock(player, pos);
            return;
        }

        if (!Config.LOG_INTERACTIONS.get())
            return;

        // The block type is read from the level at the clicked position while the event runs.
        String blockType = player.level().getBlockState(pos).getBlock().getName().getString();
        String world = player.level().dimension().location().toString();

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                Connection conn = Nightcore.getInstance().getDatabaseManager().getConnection();

                // Skip database if not available
                if (conn == null) {
                    FileLogger.logInteraction(player.getName().getString(), blockType, world, pos.getX(), pos.getY(),
                            pos.getZ());
                    return;
                }

                String sql = "INSERT INTO block_interactions (player_uuid, player_name, block_type, world, x, y, z, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, player.getUUID().toString());
                    stmt.setString(2, player.getName().getString());
                    stmt.setString(3, blockType);
                    stmt.setString(4, world);
                    stmt.setInt(5, pos.getX());
                    stmt.setInt(6, pos.getY());
                    stmt.setInt(7, pos.getZ());
                    stmt.setLong(8, System.currentTimeMillis());
                    stmt.executeUpdate();
                }

                // Also log to file
                FileLogger.logInteraction(player.getName().getString(), blockType, world, pos.getX(), pos.getY(),
                        pos.getZ());
            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to log block interaction", e);
            }
        });
    }

    /**
     * Handles a right-click on an entity. In inspect mode, players go to inspectPlayer and other
     * entities to inspectEntity; otherwise it logs an INTERACT row to entity_interactions. The
     * coordinates are the target's, captured before queuing.
     */
    @SubscribeEvent
    public void onPlayerInteractEntity(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;

        // The same one-record-per-click hand filter as for blocks.
        if (event.getHand() != InteractionHand.MAIN_HAND)
            return;

        Entity target = event.getTarget();

        if (InspectCommand.isInspecting(player)) {
            event.setCanceled(true);
            if (target instanceof ServerPlayer targetPlayer) {
                InspectCommand.inspectPlayer(player, targetPlayer);
            } else {
                InspectCommand.inspectEntity(player, target);
            }
            return;
        }

        if (!Config.LOG_INTERACTIONS.get())
            return;

        String entityType = target.getType().toString();
        String world = player.level().dimension().location().toString();
        double x = target.getX();
        double y = target.getY();
        double z = target.getZ();

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                Connection conn = Nightcore.getInstance().getDatabaseManager().getConnection();

                // Skip entirely if the database is not available
                if (conn == null)
                    return;

                // The file line below is written only after this insert succeeds.
                String sql = "INSERT INTO entity_interactions (player_uuid, player_name, entity_type, action, world, x, y, z, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, player.getUUID().toString());
                    stmt.setString(2, player.getName().getString());
                    stmt.setString(3, entityType);
                    stmt.setString(4, "INTERACT");
                    stmt.setString(5, world);
                    stmt.setDouble(6, x);
                    stmt.setDouble(7, y);
                    stmt.setDouble(8, z);
                    stmt.setLong(9, System.currentTimeMillis());
                    stmt.executeUpdate();
                }

                // Also log to file
                FileLogger.log("entity_interactions", player.getName().getString(),
                        String.format("Interacted with %s at [%s: %.2f, %.2f, %.2f]",
                                entityType, world, x, y, z));
            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to log entity interaction", e);
            }
        });
    }

    /**
     * Logs a container open with a label, a position and a snapshot of every non-empty slot. The
     * file line is written first, then a row in container_transactions if there is a connection.
     */
    @SubscribeEvent
    public void onContainerOpen(PlayerContainerEvent.Open event) {
        if (!Config.LOG_CONTAINERS.get())
            return;
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;

        AbstractContainerMenu container = event.getContainer();
        // This is the label for menus that match none of the cases below; a crafting menu, for
        // example, keeps its simple class name.
        String containerType = container.getClass().getSimpleName();
        BlockPos pos = null;
        String world = player.level().dimension().location().toString();

        // Identify the container type; the player's position stands in for the block position
        if (container instanceof ChestMenu) {
            containerType = "Chest";
            pos = player.blockPosition();
        } else if (container instanceof FurnaceMenu) {
            containerType = "Furnace";
            pos = player.blockPosition();
        } else if (container instanceof DispenserMenu) {
            containerType = "Dispenser";
            pos = player.blockPosition();
        } else if (container instanceof HopperMenu) {
            containerType = "Hopper";
            pos = player.blockPosition();
        } else if (container instanceof ShulkerBoxMenu) {
            containerType = "Shulker Box";
            pos = player.blockPosition();
        } else {
            // Check if it's a modded container by checking if it has "chest" in the class
            // name
            String className = container.getClass().getSimpleName().toLowerCase();
            if (className.contains("chest")) {
                containerType = "Chest (Modded: " + container.getClass().getSimpleName() + ")";
                pos = player.blockPosition();
            } else if (className.contains("barrel") || className.contains("crate") ||
                    className.contains("storage") || className.contains("container")) {
                containerType = "Container (Modded: " + container.getClass().getSimpleName() + ")";
                pos = player.blockPosition();
            }
        }

        // Don't log player's own inventory
        if (container instanceof InventoryMenu) {
            return;
        }

        // Every branch either sets the player's position or leaves null, which falls back to that
        // same position. The logged position is therefore always the player's block position at
        // open time.
        final BlockPos finalPos = pos != null ? pos : player.blockPosition();
        final String finalContainerType = containerType;

        // The stacks are copied at open time, on the server thread, where the slots change.
        List<ItemStack> stacks = container.slots.stream().map(slot -> slot.getItem().copy()).toList();

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                // Gather container contents
                StringBuilder contents = new StringBuilder();
                int itemCount = 0;

                // The slot contents are those copied at open time. Menu slots usually
                // include the player's own inventory after the container slots, so those items are
                // listed too, with their menu slot index.
                for (int i = 0; i < stacks.size(); i++) {
                    @SuppressWarnings("null")
                    ItemStack stack = stacks.get(i);

                    if (!stack.isEmpty()) {
                        if (itemCount > 0)
                            contents.append(", ");

                        @SuppressWarnings("null")
                        String itemName = stack.getItem().getDescription().getString();
                        int amount = stack.getCount();

                        contents.append(String.format("%dx %s [Slot %d]", amount, itemName, i));
                        itemCount++;
                    }
                }

                // itemCount counts non-empty slots, not items, so the example above counts 2, not
                // 67.
                if (itemCount == 0) {
                    contents.append("Empty");
                }

                // Log to file
                FileLogger.logContainerOpen(player.getName().getString(), finalContainerType, world,
                        finalPos.getX(), finalPos.getY(), finalPos.getZ(), contents.toString());

                // Log to database if available
                Connection conn = Nightcore.getInstance().getDatabaseManager().getConnection();
                if (conn == null)
                    return;

                // item_id holds summary text such as "2 items", and amount holds the same slot
                // count. The action joins OPEN_ with the label, for example OPEN_Chest.
                String sql = "INSERT INTO container_transactions (player_uuid, player_name, action, item_id, amount, world, x, y, z, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, player.getUUID().toString());
                    stmt.setString(2, player.getName().getString());
                    stmt.setString(3, "OPEN_" + finalContainerType);
                    stmt.setString(4, itemCount + " items");
                    stmt.setInt(5, itemCount);
                    stmt.setString(6, world);
                    stmt.setInt(7, finalPos.getX());
                    stmt.setInt(8, finalPos.getY());
                    stmt.setInt(9, finalPos.getZ());
                    stmt.setLong(10, System.currentTimeMillis());
                    stmt.executeUpdate();
                }

            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to log container open", e);
            }
        });
    }

    /**
     * Logs a kill when the damage source's causing entity is a ServerPlayer, as a KILL row in
     * entity_interactions plus file, or file alone without a connection. The victim's position is
     * read when the task runs.
     */
    @SubscribeEvent
    public void onEntityKill(LivingDeathEvent event) {
        if (!Config.LOG_ENTITY_KILLS.get())
            return;
        // The killer is the source's causing entity, so a kill by a player's projectile counts.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player))
            return;

        Entity entity = event.getEntity();
        // The type string here comes from getType().toString(), while onEntityDeath uses the
        // type's description.
        String entityType = entity.getType().toString();
        String world = player.level().dimension().location().toString();

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            try {
                Connection conn = Nightcore.getInstance().getDatabaseManager().getConnection();

                // Skip database if not available
                if (conn == null) {
                    FileLogger.logEntityKill(player.getName().getString(), entityType, world, entity.getX(),
                            entity.getY(), entity.getZ());
                    return;
                }

                String sql = "INSERT INTO entity_interactions (player_uuid, player_name, entity_type, action, world, x, y, z, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, player.getUUID().toString());
                    stmt.setString(2, player.getName().getString());
                    stmt.setString(3, entityType);
                    stmt.setString(4, "KILL");
                    stmt.setString(5, world);
                    stmt.setDouble(6, entity.getX());
                    stmt.setDouble(7, entity.getY());
                    stmt.setDouble(8, entity.getZ());
                    stmt.setLong(9, System.currentTimeMillis());
                    stmt.executeUpdate();
                }

                // Also log to file
                FileLogger.logEntityKill(player.getName().getString(), entityType, world, entity.getX(), entity.getY(),
                        entity.getZ());
            } catch (Exception e) {
                Nightcore.LOGGER.error("Failed to log entity kill", e);
            }
        });
    }

    /**
     * Logs each player's death to the player_deaths file with the localized death message built
     * during the event; no config flag gates it. onEntityKill and onEntityDeath receive the same
     * LivingDeathEvent, so one death can produce several records. A player killed by another
     * player is logged here and, with kill logging on, as a kill.
     */
    @SubscribeEvent
    public void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;

        String deathMessage = event.getSource().getLocalizedDeathMessage(player).getString();
        String world = player.level().dimension().location().toString();

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            FileLogger.log("player_deaths", player.getName().getString(),
                    String.format("Died at [%s: %.2f, %.2f, %.2f] - %s",
                            world, player.getX(), player.getY(), player.getZ(), deathMessage));
        });
    }

    /**
     * Logs the chunk entered and, when enabled, the move between dimensions, then records the new
     * chunk and dimension.
     */
    @SubscribeEvent
    public void onPlayerChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;

        // Log new chunk when changing dimension
        ChunkEntryLogger.logChunkEntry(player);
        // Stored after the direct log so the next tick sees the same chunk and does not log it
        // twice.
        playerChunkPositions.put(player.getUUID(), player.chunkPosition());

        // Log dimension change
        if (Config.LOG_DIMENSIONS.get()) {
            String fromDimension = event.getFrom().location().toString();
            String toDimension = event.getTo().location().toString();

            // The dimension ids are captured from the event; the coordinates are read from the
            // player when the task runs.
            Nightcore.getInstance().getQueueManager().addTask(() -> {
                FileLogger.logDimensionChange(player.getName().getString(), fromDimension, toDimension,
                        player.getX(), player.getY(), player.getZ());
            });
        }

        playerDimensions.put(player.getUUID(), event.getTo().location().toString());
    }

    /**
     * Handles the chunk the same way as a dimension change, without a dimension record.
     */
    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;

        // Log new chunk when respawning
        ChunkEntryLogger.logChunkEntry(player);
        playerChunkPositions.put(player.getUUID(), player.chunkPosition());
    }

    /**
     * Logs deaths of non-player entities to file, with the display name of the entity type and the
     * damage source's message id as the cause. A player's death returns before anything is read.
     */
    @SubscribeEvent
    public void onEntityDeath(LivingDeathEvent event) {
        if (!Config.LOG_ENTITY_DEATH.get())
            return;

        Entity entity = event.getEntity();

        // Skip player deaths
        if (entity instanceof ServerPlayer)
            return;

        String entityType = entity.getType().getDescription().getString();
        String world = entity.level().dimension().location().toString();
        String cause = event.getSource().getMsgId();

        Nightcore.getInstance().getQueueManager().addTask(() -> {
            FileLogger.logEntityDeath(entityType, world, entity.getX(), entity.getY(), entity.getZ(), cause);
        });
    }

    /**
     * Logs a game mode change and who made it. The credit goes to the source stored by onCommand
     * while a command is in flight, otherwise to the player. It is UNKNOWN only when the player
     * has no server.
     */
    @SubscribeEvent
    public void onPlayerGameModeChange(PlayerEvent.PlayerChangeGameModeEvent event) {
        if (!Config.LOG_GAME_MODE.get())
            return;
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;

        // getCurrentGameMode is the mode before the change, and getNewGameMode the mode after.
        String fromMode = event.getCurrentGameMode().getName();
        String toMode = event.getNewGameMode().getName();
        String changedBy = "UNKNOWN";

        // Try to determine who changed the game mode
        if (player.getServer() != null) {
            // The source of the command being run made the change; with no command, the player
            changedBy = commandSource != null ? commandSource.getTextName() : player.getName().getString();
        }

        final String finalChangedBy = changedBy;
        Nightcore.getInstance().getQueueManager().addTask(() -> {
            FileLogger.logGameModeChange(player.getName().getString(), fromMode, toMode, finalChangedBy);
        });
    }
}
