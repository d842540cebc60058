package net.drameto.nightcore.database;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.drameto.nightcore.Config;
import net.drameto.nightcore.Nightcore;

/**
 * Manages first-run storage configuration.
 *
 * When storage type is "null" in config:
 * - Sends an interactive chat wizard to the player
 * - Allows choosing SQLite (downloads sqlite-jdbc JAR) or MySQL (downloads mysql-driver JAR)
 * - After selection, asks for a server restart
 */
public class StorageSetupManager {

    // Driver JAR URLs (required by configured storage type)
    private static final String MYSQL_URL =
            "https://cdn.modrinth.com/data/UbYQ3Fwj/versions/NKjeOsWC/mysql-driver-9.1.0-all.jar";
    private static final String SQLITE_URL =
            "https://cdn.modrinth.com/data/bTTf2DEw/versions/RV8zFNh4/sqlite-jdbc-3.51.2.0%2B2026-02-10-all.jar";

    private static final String MYSQL_JAR  = "mysql-driver-9.1.0-all.jar";
    private static final String SQLITE_JAR = "sqlite-jdbc-3.51.2.0+2026-02-10-all.jar";

    /** Track which players have already been shown the prompt this session. */
    private static final Set<UUID> shownTo = ConcurrentHashMap.newKeySet();

    /**
     * Returns true if the storage type is not yet configured (still "null").
     */
    public static boolean isUnconfigured() {
        return "null".equalsIgnoreCase(Config.STORAGE_TYPE.get().trim());
    }

    /**
     * Shows the storage selection prompt to a player while storage is unconfigured.
     * Players who have already seen it this session get a reminder line before the wizard.
     *
     * @param player The player to show the prompt to
     * @return true if the prompt was shown
     */
    public static boolean showWizardIfNeeded(ServerPlayer player) {
        if (!isUnconfigured()) return false;

        if (!shownTo.add(player.getUUID())) {
            // Already shown - prefix with a reminder
            player.sendSystemMessage(Component.literal(
                    "§c[NightCore] §eStorage is not configured. Please choose a storage method below:"));
            sendWizard(player);
            return true;
        }

        sendWizard(player);
        return true;
    }

    /**
     * Sends the storage setup wizard message to the given player.
     */
    public static void sendWizard(ServerPlayer player) {
        player.sendSystemMessage(Component.literal(""));
        player.sendSystemMessage(Component.literal("§6§l========================================"));
        player.sendSystemMessage(Component.literal("§e§lWelcome to §6§lNightCore §e§lSetup!"));
        player.sendSystemMessage(Component.literal("§fLet's configure the storage method."));
        player.sendSystemMessage(Component.literal("§6§l========================================"));
        player.sendSystemMessage(Component.literal(""));
        player.sendSystemMessage(Component.literal("§7Choose one of the options below:"));
        player.sendSystemMessage(Component.literal(""));

        // SQLite button
        MutableComponent sqliteBtn = Component.literal("  §a§l[ SQLite ]")
                .setStyle(Style.EMPTY
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/nc storage select sqlite"))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("§7Local file-based database.\n§aRecommended for small servers."))));

        // MySQL button
        MutableComponent mysqlBtn = Component.literal("  §b§l[ MySQL ]")
                .setStyle(Style.EMPTY
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/nc storage select mysql"))
                        .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                Component.literal("§7Remote relational database.\n§bRecommended for large/network servers."))));

        player.sendSystemMessage(sqliteBtn);
        player.sendSystemMessage(Component.literal("  §7- Simple file-based database, no extra setup needed."));
        player.sendSystemMessage(Component.literal(""));
        player.sendSystemMessage(mysqlBtn);
        player.sendSystemMessage(Component.literal("  §7- Remote database, configure credentials in the config file."));
        player.sendSystemMessage(Component.literal(""));
        player.sendSystemMessage(Component.literal("§c§lSelecting a method is required to use NightCore commands."));
        player.sendSystemMessage(Component.literal("§6§l========================================"));
        player.sendSystemMessage(Component.literal(""));
    }

    /**
     * Called when the player selects a storage type.
     * Downloads the required driver JAR and sets the storage type in config.
     *
     * @param player  The player who made the selection
     * @param type    "sqlite" or "mysql"
     */
    public static void selectStorage(ServerPlayer player, String type) {
        String normalized = type.trim().toLowerCase();
        if (!normalized.equals("sqlite") && !normalized.equals("mysql")) {
            player.sendSystemMessage(Component.literal("§c[NightCore] Invalid storage type: " + type));
            return;
        }

        // Show download progress
        player.sendSystemMessage(Component.literal("§e[NightCore] §fDownloading " + normalized.toUpperCase() + " driver, please wait..."));

        // Download asynchronously to avoid freezing the server thread
        Thread downloadThread = new Thread(() -> {
            try {
                String jarName    = normalized.equals("mysql") ? MYSQL_JAR : SQLITE_JAR;
                String downloadUrl = normalized.equals("mysql") ? MYSQL_URL : SQLITE_URL;

                Path modsFolder = Paths.get("mods");
                if (!Files.exists(modsFolder)) Files.createDirectories(modsFolder);

                Path destFile = modsFolder.resolve(jarName);
                if (Files.exists(destFile)) {
                    player.sendSystemMessage(Component.literal("§a[NightCore] Driver JAR already present: §f" + jarName));
                } else {
                    downloadFile(downloadUrl, destFile);
                    player.sendSystemMessage(Component.literal("§a[NightCore] Downloaded: §f" + jarName + " §ato mods folder."));
                }

                // Save storage type to config
                setStorageType(normalized.equals("mysql") ? "MySQL" : "SQLite");

                player.sendSystemMessage(Component.literal(""));
                player.sendSystemMessage(Component.literal("§6§l========================================"));
                player.sendSystemMessage(Component.literal("§a§l✔ Storage method set to: §e§l" + normalized.toUpperCase()));
                player.sendSystemMessage(Component.literal(""));
                if (normalized.equals("mysql")) {
                    player.sendSystemMessage(Component.literal("§e§lNext steps:"));
                    player.sendSystemMessage(Component.literal("§f1. Open §econfig/nightcore-server.toml"));
                    player.sendSystemMessage(Component.literal("§f2. Set your MySQL §eaddress§f, §edatabase§f, §eusername §fand §epassword"));
                    player.sendSystemMessage(Component.literal("§f3. Restart the server"));
                } else {
                    player.sendSystemMessage(Component.literal("§e§lNext steps:"));
                    player.sendSystemMessage(Component.literal("§f1. Restart the server to complete the setup."));
                }
                player.sendSystemMessage(Component.literal(""));
                player.sendSystemMessage(Component.literal("§c§lPlease restart the server now!"));
                player.sendSystemMessage(Component.literal("§6§l========================================"));
                player.sendSystemMessage(Component.literal(""));

                // Reset the per-player prompt tracking
                shownTo.clear();

            } catch (Exception e) {
                Nightcore.LOGGER.error("[NightCore] Failed to download storage driver", e);
                player.sendSystemMessage(Component.literal("§c[NightCore] Failed to download driver: " + e.getMessage()));
                player.sendSystemMessage(Component.literal("§c[NightCore] Please download it manually and place it in the §emods §cfolder."));
            }
        }, "NightCore-StorageSetup");
        downloadThread.setDaemon(true);
        downloadThread.start();
    }

    /**
     * Downloads a file from a URL to the given destination path, replacing any existing file.
     */
    private static void downloadFile(String urlString, Path destination) throws IOException {
        Nightcore.LOGGER.info("[NightCore] Downloading: {}", urlString);
        URL url = URI.create(urlString).toURL();
        // Written under another name first, so a broken download never stands as the driver jar.
        Path partial = destination.resolveSibling(destination.getFileName() + ".part");
        try (InputStream in = url.openStream()) {
            Files.copy(in, partial, StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(partial, destination, StandardCopyOption.REPLACE_EXISTING);
        Nightcore.LOGGER.info("[NightCore] Download complete: {}", destination.getFileName());
    }

    /**
     * Writes the storage type to the config file directly using plain TOML.
     *
     * Replaces the value of the first {@code type = "..."} line in the file.
     * Upon success, the server will need to be restarted to apply changes.
     */
    private static void setStorageType(String type) {
        // 1. Update the in-memory config value
        try {
            Config.STORAGE_TYPE.set(type);
        } catch (Exception e) {
            Nightcore.LOGGER.warn("[NightCore] Could not set in-memory config value: {}", e.getMessage());
        }

        // 2. Write directly to the TOML file.
        Path[] candidates = {
            Paths.get("config", "nightcore-server.toml"),
            Paths.get(".",       "config", "nightcore-server.toml")
        };

        boolean saved = false;
        for (Path configPath : candidates) {
            if (Files.exists(configPath)) {
                try {
                    String content = Files.readString(configPath);
                    // Replace the first 'type = "..."' line (leading whitespace allowed)
                    String updated = content.replaceFirst(
                            "(?m)^(\\s*type\\s*=\\s*)\"[^\"]*\"",
                            "$1\"" + type + "\""
                    );
                    Files.writeString(configPath, updated);
                    Nightcore.LOGGER.info("[NightCore] Storage type written to {} → '{}'",
                            configPath.toAbsolutePath(), type);
                    saved = true;
                    break; // Done - only update the first matching file
                } catch (IOException e) {
                    Nightcore.LOGGER.error("[NightCore] Failed to write config file at {}: {}",
                            configPath, e.getMessage());
                }
            }
        }

        if (!saved) {
            Nightcore.LOGGER.warn("[NightCore] Could not find nightcore-server.toml to write storage type. " +
                    "Please set  type = \"{}\"  manually in config/nightcore-server.toml and restart.", type);
        }

        // 3. Also save through the config spec (best-effort)
        try {
            Config.SPEC.save();
        } catch (Exception ignored) {
            // Non-critical - config was already written manually above
        }

        Nightcore.LOGGER.info("[NightCore] Storage type set to: {}", type);
    }
}
