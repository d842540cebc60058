/*
 * Entry point that NeoForge constructs once. The constructor registers the server config, hooks
 * server lifecycle, command registration and game event listeners, and stores itself in a static
 * field so other code can reach the managers through getInstance(). On server start it creates the
 * database manager, connects only when a storage type is configured, then starts the queue and the
 * auto-save task; on stop it tears these down in reverse order. The manager getters return null
 * until the server has started.
 */
package net.drameto.nightcore;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.drameto.nightcore.command.NightCoreCommands;
import net.drameto.nightcore.database.DatabaseManager;
import net.drameto.nightcore.database.StorageSetupManager;
import net.drameto.nightcore.listener.EventListener;
import net.drameto.nightcore.queue.QueueManager;
import net.drameto.nightcore.task.AutoSaveTask;
import net.drameto.nightcore.util.FileLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(Nightcore.MODID)
public class Nightcore {
    public static final String MODID = "nightcore";
    public static final Logger LOGGER = LoggerFactory.getLogger(Nightcore.class);
    
    private static Nightcore instance;
    private DatabaseManager databaseManager;
    private QueueManager queueManager;
    private AutoSaveTask autoSaveTask;
    
    public Nightcore(IEventBus modEventBus, ModContainer modContainer) {
        // Set before any listener is registered, so event handlers that call getInstance() find it
        // already assigned.
        instance = this;
        
        // Register config with a specific filename (server-side only)
        modContainer.registerConfig(ModConfig.Type.SERVER, Config.SPEC, "nightcore-server.toml");
        LOGGER.info("NightCore config registered! Will be created at: config/nightcore-server.toml");
        
        // Register the setup method for modloading
        modEventBus.addListener(this::commonSetup);
        
        // Register server events
        NeoForge.EVENT_BUS.addListener(this::onServerStarting);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        
        // Register our event listener
        NeoForge.EVENT_BUS.register(new EventListener());
        
        LOGGER.info("NightCore mod initialized!");
    }
    
    private void commonSetup(final FMLCommonSetupEvent event) {
        LOGGER.info("NightCore common setup");
    }
    
    private void onServerStarting(final ServerStartingEvent event) {
        LOGGER.info("NightCore starting on server...");
        LOGGER.info("==================================================");
        LOGGER.info("NightCore Folders:");
        LOGGER.info("  - Config: config/nightcore-server.toml");
        LOGGER.info("  - Database: nightcore/nightcore.db");
        LOGGER.info("  - Logs: nightcore/logs/");
        LOGGER.info("==================================================");
        
        // Initialize database manager (but don't connect yet)
        databaseManager = new DatabaseManager();

        // The manager object is created either way, so getDatabaseManager() is non-null after
        // start; only initialize() is skipped when no storage type has been chosen.
        if (StorageSetupManager.isUnconfigured()) {
            // Storage not yet chosen — leave connection null, OPs will trigger setup
            LOGGER.warn("==================================================");
            LOGGER.warn("[NightCore] Storage type is not configured!");
            LOGGER.warn("[NightCore] An OP player must run any /nc command");
            LOGGER.warn("[NightCore] in-game to choose the storage method.");
            LOGGER.warn("==================================================");
        } else {
            databaseManager.initialize();
        }
        
        // Initialize and start queue manager
        queueManager = new QueueManager();
        // Started after the database branch, so any task it runs finds the database manager
        // already assigned.
        queueManager.start();
        
        // Initialize and start auto-save task
        autoSaveTask = new AutoSaveTask(event.getServer());
        autoSaveTask.start();
        
        LOGGER.info("NightCore fully loaded!");

        if (Config.LOG_SERVER_START.get()) {
            // Queued rather than written directly, so the log write runs off the server thread;
            // the queue was started just above.
            queueManager.addTask(() -> FileLogger.logServerStart());
        }
    }
    
    private void onServerStopping(final ServerStoppingEvent event) {
        LOGGER.info("NightCore shutting down...");
        
        // Log server stop
        if (Config.LOG_SERVER_STOP.get()) {
            // Written directly here, before the queue is shut down below, rather than depending on
            // queued work during shutdown.
            FileLogger.logServerStop();
        }
        
        // Stop auto-save task
        if (autoSaveTask != null) {
            // Teardown runs in reverse of startup: auto-save first, then the queue, and the
            // database last, so it stays open while the queue shuts down. Queued tasks such as the
            // chunk info query read from the database. The null checks cover a stop without a
            // prior start, when these fields were never assigned.
            autoSaveTask.stop();
        }
        
        // Shutdown queue manager
        if (queueManager != null) {
            queueManager.shutdown();
        }
        
        // Close database connection
        if (databaseManager != null) {
            databaseManager.close();
        }
        
        LOGGER.info("NightCore shut down complete!");
    }
    
    private void onRegisterCommands(final RegisterCommandsEvent event) {
        NightCoreCommands.register(event.getDispatcher());
    }
    
    public static Nightcore getInstance() {
        return instance;
    }
    
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
    
    public QueueManager getQueueManager() {
        return queueManager;
    }
}
