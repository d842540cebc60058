/*
 * Shows the current NightCore configuration values to the command source as a block of chat lines
 * and logs who asked for them. reload reads each Config value through get() when its line is built
 * and wraps each line in a supplier for sendSuccess. It does not change any configuration. If
 * building the output throws, the source gets a failure message, the error is logged and the
 * result is 0.
 */
package net.drameto.nightcore.command;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.drameto.nightcore.Config;
import net.drameto.nightcore.Nightcore;

public class ReloadCommand {

    /**
     * /nc reload calls this after its wizard guard. A return of 1 counts as success for Brigadier.
     */
    public static int reload(CommandSourceStack source) {
        try {
            // Only this header passes true, which also sends the line to other operators and the
            // server log. Every other line passes false and goes only to the source.
            source.sendSuccess(() ->
                            Component.literal("§a§l[NightCore]§r §aConfiguration status:"), true);

            source.sendSuccess(() ->
                            Component.literal("§7━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━"), false);

            source.sendSuccess(() ->
                            Component.literal("§6General Settings:"), false);
            // Each get() reads the value held at the moment its line is built, so this output
            // always shows the current values.
            source.sendSuccess(() ->
                            Component.literal("§7  - Max Player Inventories: §f" + Config.MAX_PLAYER_INVENTORIES.get()), false);
            source.sendSuccess(() ->
                            Component.literal("§7  - Max Chunk Backups: §f" + Config.MAX_CHUNK_BACKUPS.get()), false);
            source.sendSuccess(() ->
                            Component.literal("§7  - Inventory Save Hours: §f" + Config.INVENTORY_SAVE_HOURS.get()), false);
            source.sendSuccess(() ->
                            Component.literal("§7  - Chunk Save Hours: §f" + Config.CHUNK_SAVE_HOURS.get()), false);
            source.sendSuccess(() ->
                            Component.literal("§7  - Queue Thread Count: §f" + Config.QUEUE_THREAD_COUNT.get()), false);
            source.sendSuccess(() ->
                            Component.literal("§7  - Max Log File Size (MB): §f" + Config.MAX_LOG_FILE_SIZE_MB.get()), false);

            source.sendSuccess(() ->
                            Component.literal(""), false);

            source.sendSuccess(() ->
                            Component.literal("§6Logging Settings:"), false);
            // Each logging flag is shown as a colored word. For example, LOG_CHAT set to false
            // prints "- Chat: Disabled" in red.
            source.sendSuccess(() ->
                            Component.literal("§7  - Block Break: " + (Config.LOG_BLOCK_BREAK.get() ? "§aEnabled" : "§cDisabled")), false);
            source.sendSuccess(() ->
                            Component.literal("§7  - Block Place: " + (Config.LOG_BLOCK_PLACE.get() ? "§aEnabled" : "§cDisabled")), false);
            source.sendSuccess(() ->
                            Component.literal("§7  - Interactions: " + (Config.LOG_INTERACTIONS.get() ? "§aEnabled" : "§cDisabled")), false);
            source.sendSuccess(() ->
                            Component.literal("§7  - Containers: " + (Config.LOG_CONTAINERS.get() ? "§aEnabled" : "§cDisabled")), false);
            source.sendSuccess(() ->
                            Component.literal("§7  - Chat: " + (Config.LOG_CHAT.get() ? "§aEnabled" : "§cDisabled")), false);
            source.sendSuccess(() ->
                            Component.literal("§7  - Commands: " + (Config.LOG_COMMANDS.get() ? "§aEnabled" : "§cDisabled")), false);
            source.sendSuccess(() ->
                            Component.literal("§7  - Sessions: " + (Config.LOG_SESSIONS.get() ? "§aEnabled" : "§cDisabled")), false);

            source.sendSuccess(() ->
                            Component.literal("§7━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━"), false);

            // These two lines are fixed text; the command does not look at the file or its path.
            source.sendSuccess(() ->
                            Component.literal("§eNote: Config file reloads automatically on change!"), false);
            source.sendSuccess(() ->
                            Component.literal("§eFile location: §fconfig/nightcore-server.toml"), false);

            // The log entry names the source, so a request from the console is also recorded.
            Nightcore.LOGGER.info("Configuration displayed to {}", source.getTextName());
            return 1;

        } catch (Exception e) {
            // The exception message is shown as is, so an exception without a message prints the
            // text null.
            source.sendFailure(Component.literal(
                    "§c§l[NightCore]§r §cFailed to display configuration: " + e.getMessage()
            ));
            Nightcore.LOGGER.error("Failed to display configuration", e);
            return 0;
        }
    }
}
