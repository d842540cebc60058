/*
 * Declares the mod's server configuration as one NeoForge spec. A static block runs once and
 * handles four sections: storage, general settings, logging settings and logging filter. For each
 * section it pushes a named section on the shared builder, defines that section's values and pops
 * it, and at the end it builds SPEC from everything defined. Each public field is a handle whose
 * get() reads the loaded value. Nightcore registers SPEC as a server config, and code elsewhere
 * reads the toggles and filters through these handles.
 */
package net.drameto.nightcore;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public class Config {
    /**
     * The whole static block uses this builder. Each define call adds to whichever section was
     * pushed last, so every push must be matched by a pop before the next section starts.
     */
    public static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    /**
     * Assigned only at the end of the static block, once every value has been defined, so the spec
     * holds all of them.
     */
    public static final ModConfigSpec SPEC;
    
    // General settings
    public static final ModConfigSpec.IntValue MAX_PLAYER_INVENTORIES;
    /**
     * Bounds for the integer settings come from the defineInRange calls below, e.g. 1 to 100 for
     * the two backup limits and 1 to 24 for the two save intervals.
     */
    public static final ModConfigSpec.IntValue MAX_CHUNK_BACKUPS;
    public static final ModConfigSpec.IntValue INVENTORY_SAVE_HOURS;
    public static final ModConfigSpec.IntValue CHUNK_SAVE_HOURS;
    public static final ModConfigSpec.IntValue QUEUE_THREAD_COUNT;
    public static final ModConfigSpec.IntValue MAX_LOG_FILE_SIZE_MB;
    public static final ModConfigSpec.IntValue LOG_RETENTION_DAYS;
    /**
     * The two cleaning settings are the only day counts whose lower bound is 0; log retention
     * starts at 1.
     */
    public static final ModConfigSpec.IntValue CLEANING_CHUNK_DAYS;
    public static final ModConfigSpec.IntValue CLEANING_INVENTORY_DAYS;
    
    // Logging toggles
    public static final ModConfigSpec.BooleanValue LOG_BLOCK_BREAK;
    public static final ModConfigSpec.BooleanValue LOG_BLOCK_PLACE;
    public static final ModConfigSpec.BooleanValue LOG_INTERACTIONS;
    public static final ModConfigSpec.BooleanValue LOG_CONTAINERS;
    public static final ModConfigSpec.BooleanValue LOG_CHAT;
    public static final ModConfigSpec.BooleanValue LOG_COMMANDS;
    public static final ModConfigSpec.BooleanValue LOG_SESSIONS;
    public static final ModConfigSpec.BooleanValue LOG_DIMENSIONS;
    public static final ModConfigSpec.BooleanValue LOG_GAME_MODE;
    public static final ModConfigSpec.BooleanValue LOG_ENTITY_DEATH;
    public static final ModConfigSpec.BooleanValue LOG_ITEM_PICKUPS;
    public static final ModConfigSpec.BooleanValue LOG_ENTITY_KILLS;
    public static final ModConfigSpec.BooleanValue LOG_CONSOLE_COMMANDS;
    public static final ModConfigSpec.BooleanValue LOG_SERVER_START;
    public static final ModConfigSpec.BooleanValue LOG_SERVER_STOP;

    /**
     * Lists of plain strings; the validator given to defineList accepts an element only if it is a
     * String.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> COMMAND_FILTER;

    public static final ModConfigSpec.ConfigValue<List<? extends String>> ENTITIES_FILTER;

    public static final ModConfigSpec.ConfigValue<List<? extends String>> BLOCKS_FILTER;
    
    // Storage configuration
    public static final ModConfigSpec.ConfigValue<String> STORAGE_TYPE;
    public static final ModConfigSpec.ConfigValue<String> STORAGE_ADDRESS;
    public static final ModConfigSpec.ConfigValue<String> STORAGE_DATABASE;
    public static final ModConfigSpec.ConfigValue<String> STORAGE_USERNAME;
    public static final ModConfigSpec.ConfigValue<String> STORAGE_PASSWORD;
    
    static {
        // Storage config
        BUILDER.push("storage");
        // The default is the text "null", a real string rather than a Java null, so get() returns
        // a non-null value even when nothing has been chosen; Nightcore checks
        // StorageSetupManager.isUnconfigured() before connecting.
        STORAGE_TYPE = BUILDER
                .comment("Storage type: 'MySQL', 'SQLite', or 'null' (not configured yet)")
                .define("type", "null");
        STORAGE_ADDRESS = BUILDER
                .comment("MySQL server address")
                .define("address", "localhost");
        STORAGE_DATABASE = BUILDER
                .comment("The name of the database to store data in")
                .define("database", "minecraft");
        STORAGE_USERNAME = BUILDER
                .comment("MySQL username")
                .define("username", "root");
        STORAGE_PASSWORD = BUILDER
                .comment("MySQL password")
                .define("password", "");
        BUILDER.pop();
        
        // General settings
        BUILDER.push("General Settings");
        MAX_PLAYER_INVENTORIES = BUILDER
            .comment("Maximum number of player inventory backups to keep (oldest will be deleted)")
            .defineInRange("maxPlayerInventories", 20, 1, 100);
        MAX_CHUNK_BACKUPS = BUILDER
            .comment("Maximum number of chunk backups to keep per chunk")
            .defineInRange("maxChunkBackups", 20, 1, 100);
        INVENTORY_SAVE_HOURS = BUILDER
            .comment("Hours between automatic inventory saves")
            .defineInRange("inventorySaveHours", 3, 1, 24);
        CHUNK_SAVE_HOURS = BUILDER
            .comment("Hours between automatic chunk saves")
            .defineInRange("chunkSaveHours", 3, 1, 24);
        QUEUE_THREAD_COUNT = BUILDER
            .comment("Number of threads for processing events")
            .defineInRange("queueThreadCount", 4, 1, 16);
        MAX_LOG_FILE_SIZE_MB = BUILDER
            .comment("Maximum size of log files in MB before creating a new version (v2, v3, etc.)")
            .defineInRange("maxLogFileSizeMB", 5, 1, 50);
        LOG_RETENTION_DAYS = BUILDER
            .comment("Number of days to retain logs before deletion")
            .defineInRange("logRetentionDays", 7, 1, 365);
        // The file key is the define string, cleaningChunks, not the field name, so that text must
        // stay stable for existing config files to keep their values.
        CLEANING_CHUNK_DAYS = BUILDER
            .comment("Number of days to retain chunk backups before deletion (0 = never delete)")
            .defineInRange("cleaningChunks", 7, 0, 365);
        CLEANING_INVENTORY_DAYS = BUILDER
            .comment("Number of days to retain player inventory backups before deletion (0 = never delete)")
            .defineInRange("cleaningInventory", 7, 0, 365);
        BUILDER.pop();
        
        // Logging toggles
        BUILDER.push("Logging Settings");
        LOG_BLOCK_BREAK = BUILDER
            .comment("Log block breaking events")
            .define("logBlockBreak", true);
        LOG_BLOCK_PLACE = BUILDER
            .comment("Log block placement events")
            .define("logBlockPlace", true);
        LOG_INTERACTIONS = BUILDER
            .comment("Log player interactions")
            .define("logInteractions", true);
        LOG_CONTAINERS = BUILDER
            .comment("Log container openings with full inventory contents")
            .define("logContainers", true);
        LOG_CHAT = BUILDER
            .comment("Log chat messages")
            .define("logChat", true);
        LOG_COMMANDS = BUILDER
            .comment("Log commands")
            .define("logCommands", true);
        LOG_SESSIONS = BUILDER
            .comment("Log player sessions (login/logout)")
            .define("logSessions", true);
        LOG_DIMENSIONS = BUILDER
            .comment("Log dimension changes")
            .define("logDimensions", true);
        LOG_GAME_MODE = BUILDER
            .comment("Log game mode changes")
            .define("logGameMode", true);
        LOG_ENTITY_DEATH = BUILDER
            .comment("Log entity deaths")
            .define("logEntityDeath", true);
        LOG_ITEM_PICKUPS = BUILDER
            .comment("Log item pickups")
            .define("logItemPickups", true);
        LOG_ENTITY_KILLS = BUILDER
            .comment("Log entity kills by players")
            .define("logEntityKills", true);
        LOG_CONSOLE_COMMANDS = BUILDER
            .comment("Log commands executed from console")
            .define("logConsoleCommands", true);
        LOG_SERVER_START = BUILDER
            .comment("Log server start events")
            .define("logServerStart", true);
        LOG_SERVER_STOP = BUILDER
            .comment("Log server stop events")
            .define("logServerStop", true);
        BUILDER.pop();

        // Entity and block entries are namespaced IDs such as minecraft:zombie, while command
        // entries are bare command names without a slash.
        BUILDER.push("Logging Filter");
        // The default list covers login and password related command names, so those commands stay
        // out of the command log unless an operator edits the list.
        COMMAND_FILTER = BUILDER
                .comment("For privacy, ignore these commands executed by the player")
                .defineList("commandFilter",
                        List.of("register", "r", "login", "l", "changepassword", "password", "pass", "email"),
                        obj -> obj instanceof String);
        ENTITIES_FILTER = BUILDER
                .comment("Ignore saving these entity types to the entity backup (use namespaced IDs, e.g. minecraft:skeleton)")
                .defineList("entitiesFilter",
                        List.of("minecraft:skeleton", "minecraft:zombie"),
                        obj -> obj instanceof String);
        BLOCKS_FILTER = BUILDER
                .comment("Ignore saving these block/block-entity types to the block backup (use namespaced IDs, e.g. minecraft:chest)")
                .defineList("blocksFilter",
                        List.of("lootr:lootr_chest", "minecraft:redstone_block"),
                        obj -> obj instanceof String);
        BUILDER.pop();
        
        // Built last, after every section has been popped, so every value defined above is part of
        // the spec.
        SPEC = BUILDER.build();
    }
}
