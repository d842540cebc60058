// Stand-in for Minecraft's server console (not the real game): the start of the stand-in server.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.GenericMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.EventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Usage: java net.minecraft.server.Main &lt;mod class&gt;, in the server's folder. It loads the mod as the loader
 * would, starts the server thread (20 ticks a second) and runs each line of standard input on it:
 * a console command, "@Player verb ...", or a world verb. "stop" or the end of input stops the server.
 */
public class Main {
    private final MinecraftServer server = new MinecraftServer();
    private final Map<String, ServerPlayer> offline = new HashMap<>();
    private final Map<Path, Long> configTimes = new HashMap<>();
    private final List<ModConfig> configs = new ArrayList<>();
    private volatile boolean running = true;

    /**
     * Takes one argument, the mod's class name; the game's Main instead parses server options, and
     * the mod loader, not Main, builds the mods.
     */
    public static void main(String[] args) throws Exception {
        new Main().run(args[0]);
    }

    private void run(String modClass) throws Exception {
        Thread serverThread = new Thread(() -> serverLoop(modClass), "Server thread");
        serverThread.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String l = line.trim();
            if (!l.isEmpty()) server.execute(() -> handle(l));
        }
        server.execute(this::stop);
        serverThread.join();
    }

    private void serverLoop(String modClass) {
        server.setServerThread();
        try {
            ModContainer container = new ModContainer();
            EventBus modBus = new EventBus();
            Class.forName(modClass).getConstructor(net.neoforged.bus.api.IEventBus.class, ModContainer.class)
                    .newInstance(modBus, container);
            modBus.post(new FMLCommonSetupEvent());
            for (ModConfig config : container.getConfigs()) {
                if (config.getType() == ModConfig.Type.SERVER) configs.add(config);
            }
            reloadConfigs();
            // The game's own /gamemode <mode> [player], registered before the mods' commands.
            server.getCommands().getDispatcher().register(Commands.literal("gamemode")
                    .then(Commands.argument("mode", StringArgumentType.word())
                            .executes(c -> gameMode(c.getSource().getEntity(), StringArgumentType.getString(c, "mode")))
                            .then(Commands.argument("player", StringArgumentType.word())
                                    .executes(c -> gameMode(server.getPlayerList().getPlayerByName(StringArgumentType.getString(c, "player")),
                                            StringArgumentType.getString(c, "mode"))))));
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
            NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
        say("Done! Type a command, @Player verb, or stop");
        for (long tick = 0; running; tick++) {
            long start = System.currentTimeMillis();
            server.tickServer();
            if (tick % 20 == 0) reloadConfigs();
            long wait = 50 - (System.currentTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        System.exit(0);
    }

    /** Loads each config whose file is new or changed on disk (and writes a missing one). */
    private void reloadConfigs() {
        for (ModConfig config : configs) {
            Path file = Path.of("config", config.getFileName());
            try {
                long time = Files.exists(file) ? Files.getLastModifiedTime(file).toMillis() : -1;
                if (!config.getSpec().isLoaded() || configTimes.getOrDefault(file, -2L) != time) {
                    config.getSpec().load(file);
                    configTimes.put(file, Files.getLastModifiedTime(file).toMillis());
                }
            } catch (Exception e) {
                say("Could not load " + file + ": " + e.getMessage());
            }
        }
    }

    private void stop() {
        if (!running) return;
        say("Stopping the server");
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        running = false;
    }

    private void say(String text) {
        server.print("Server", Component.literal(text));
    }

    private void handle(String line) {
        String[] a = line.split("\\s+");
        try {
            if (a[0].startsWith("@")) {
                handlePlayer(a[0].substring(1), a, line);
                return;
            }
            switch (a[0]) {
                case "stop" -> stop();
                case "summon" -> {
                    ServerLevel level = a.length > 5 ? level(a[5]) : server.overworld();
                    Entity e = EntityType.byId(a[1]).create(level);
                    if (e == null) {
                        say("Cannot summon " + a[1]);
                        return;
                    }
                    e.setPos(d(a[2]), d(a[3]), d(a[4]));
                    level.addFreshEntity(e);
                }
                case "explode" -> {
                    ServerLevel level = server.overworld();
                    int x = i(a[1]), y = i(a[2]), z = i(a[3]), r = i(a[4]);
                    // Every non-air block within distance r of the centre is removed and the event
                    // gets an empty entity list; the game's explosions instead cast rays weighed
                    // by each block's blast resistance and list the entities they reach.
                    List<BlockPos> blocks = new ArrayList<>();
                    for (int dx = -r; dx <= r; dx++) {
                        for (int dy = -r; dy <= r; dy++) {
                            for (int dz = -r; dz <= r; dz++) {
                                BlockPos pos = new BlockPos(x + dx, y + dy, z + dz);
                                if (dx * dx + dy * dy + dz * dz <= r * r && !level.getBlockState(pos).isAir()) blocks.add(pos);
                            }
                        }
                    }
                    Explosion explosion = new Explosion(level, null, x, y, z, r);
                    NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, explosion, blocks, new ArrayList<>()));
                    for (BlockPos pos : blocks) level.setBlock(pos, air(), Block.UPDATE_ALL);
                }
                case "setblock" -> server.overworld().setBlock(pos(a, 1), state(a[4]), Block.UPDATE_ALL);
                case "block" -> {
                    BlockPos pos = pos(a, 1);
                    BlockState state = server.overworld().getBlockState(pos);
                    say(BuiltInRegistries.BLOCK.getKey(state.getBlock()) + " at " + a[1] + " " + a[2] + " " + a[3]
                            + items(server.overworld().getBlockEntity(pos)));
                }
                default -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            }
        } catch (RuntimeException e) {
            say("Error in '" + line + "': " + e);
        }
    }

    private void handlePlayer(String name, String[] a, String line) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        String verb = a.length > 1 ? a[1] : "";
        if (verb.equals("join")) {
            if (p != null) return;
            p = offline.computeIfAbsent(name, n -> new ServerPlayer(server, server.overworld(), n));
            p.setServerLevel(server.overworld());
            p.setPos(0.5, 64, 0.5);
            p.level().addEntity(p);
            server.getPlayerList().getPlayers().add(p);
            say(name + " joined the game");
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
            return;
        }
        if (p == null) {
            say("No player " + name + " online");
            return;
        }
        ServerLevel level = p.serverLevel();
        switch (verb) {
            case "leave" -> {
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
                server.getPlayerList().getPlayers().remove(p);
                level.removeEntity(p);
                say(name + " left the game");
            }
            case "chat" -> {
                String text = line.substring(line.indexOf("chat") + 5);
                if (!NeoForge.EVENT_BUS.post(new ServerChatEvent(p, text, Component.literal(text))).isCanceled()) {
                    say("<" + name + "> " + text);
                }
            }
            case "move" -> {
                ServerLevel to = a.length > 5 ? level(a[5]) : level;
                p.setPos(d(a[2]), d(a[3]), d(a[4]));
                if (to != level) {
                    level.removeEntity(p);
                    p.setServerLevel(to);
                    to.addEntity(p);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(p, level.dimension(), to.dimension()));
                }
            }
            case "break" -> {
                BlockPos pos = pos(a, 2);
                BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), p);
                if (!NeoForge.EVENT_BUS.post(event).isCanceled()) level.setBlock(pos, air(), Block.UPDATE_ALL);
            }
            case "place" -> {
                BlockPos pos = pos(a, 2);
                level.setBlock(pos, state(a[5]), Block.UPDATE_ALL);
                // The block is set before the event and stays even if a handler cancels it, while
                // the game undoes a cancelled placement.
                NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, level.getBlockState(pos), p));
            }
            case "use" -> NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos(a, 2)));
            case "open" -> {
                BlockPos pos = pos(a, 2);
                BlockEntity be = level.getBlockEntity(pos);
                String id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString();
                AbstractContainerMenu menu = switch (id) {
                    case "minecraft:chest" -> new ChestMenu(be, p.getInventory());
                    case "minecraft:furnace" -> new FurnaceMenu(be, p.getInventory());
                    case "minecraft:dispenser" -> new DispenserMenu(be, p.getInventory());
                    case "minecraft:hopper" -> new HopperMenu(be, p.getInventory());
                    case "minecraft:shulker_box" -> new ShulkerBoxMenu(be, p.getInventory());
                    default -> new GenericMenu(be, p.getInventory());
                };
                p.containerMenu = menu;
                NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(p, menu));
            }
            case "put" -> {
                BlockEntity be = level.getBlockEntity(pos(a, 2));
                if (be == null) {
                    say("No container there");
                    return;
                }
                for (int s = 0; s < be.getContainerSize(); s++) {
                    if (be.getItem(s).isEmpty()) {
                        be.setItem(s, stack(a[5], a.length > 6 ? i(a[6]) : 1));
                        return;
                    }
                }
                say("The container is full");
            }
            case "give" -> p.getInventory().add(stack(a[2], a.length > 3 ? i(a[3]) : 1));
            case "drop" -> {
                ItemStack stack = p.getInventory().removeItemNoUpdate(i(a[2]));
                if (stack.isEmpty()) return;
                ItemEntity item = new ItemEntity(level, p.getX(), p.getY(), p.getZ(), stack);
                item.setThrower(p);
                level.addFreshEntity(item);
            }
            case "pickup" -> {
                Entity e = nearest(p, "minecraft:item");
                // Any item aged 10 ticks or more is taken; the game waits on the item's own pickup
                // delay instead, which is 40 ticks for an item a player dropped.
                if (e instanceof ItemEntity item && item.getAge() >= 10) {
                    // The Pre event's result is never read, so handlers cannot stop the pickup as
                    // they can in NeoForge.
                    NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Pre(p, item));
                    ItemStack original = item.getItem().copy();
                    if (p.getInventory().add(item.getItem())) {
                        NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(p, item, original));
                        item.discard();
                    } else {
                        say(name + "'s inventory is full");
                    }
                } else {
                    say("Nothing to pick up");
                }
            }
            case "interact" -> {
                Entity e = nearest(p, a[2]);
                if (e != null) NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, e));
                else say("No " + a[2] + " here");
            }
            case "kill" -> {
                Entity e = nearest(p, a[2]);
                if (e == null) {
                    say("No " + a[2] + " here");
                    return;
                }
                // A cancelled death event does not save the entity here, unlike the game, where
                // cancelling LivingDeathEvent prevents the death.
                if (e instanceof LivingEntity living) NeoForge.EVENT_BUS.post(new LivingDeathEvent(living, new DamageSource("player", p)));
                e.discard();
            }
            case "die" -> {
                NeoForge.EVENT_BUS.post(new LivingDeathEvent(p, new DamageSource("generic", null)));
                // The inventory is deleted rather than dropped, and the same player object is
                // reused; the game drops items unless keepInventory is on and creates a new player
                // on respawn.
                p.getInventory().clearContent();
                p.setHealth(p.getMaxHealth());
                p.getFoodData().setFoodLevel(20);
                p.experienceLevel = 0;
                p.experienceProgress = 0;
                p.totalExperience = 0;
                level.removeEntity(p);
                p.setServerLevel(server.overworld());
                p.setPos(0.5, 64, 0.5);
                server.overworld().addEntity(p);
                NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(p));
            }
            case "gamemode" -> gameMode(p, a[2]);
            case "health" -> p.setHealth(Float.parseFloat(a[2]));
            case "xp" -> p.experienceLevel = i(a[2]);
            case "food" -> p.getFoodData().setFoodLevel(i(a[2]));
            case "inv" -> {
                StringBuilder sb = new StringBuilder(name + ":");
                for (int s = 0; s < p.getInventory().getContainerSize(); s++) {
                    ItemStack stack = p.getInventory().getItem(s);
                    if (!stack.isEmpty()) sb.append(" ").append(stack).append(" (slot ").append(s).append(")");
                }
                say(sb + "; health " + p.getHealth() + ", xp level " + p.experienceLevel + ", food " + p.getFoodData().getFoodLevel());
            }
            default -> {
                if (verb.startsWith("/")) server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), line.substring(line.indexOf('/')));
                else say("Unknown verb: " + verb);
            }
        }
    }

    /** PlayerChangeGameModeEvent, then the mode changes unless it was cancelled. */
    private int gameMode(Entity entity, String name) {
        GameType mode = GameType.byName(name, null);
        if (!(entity instanceof ServerPlayer p)) {
            say("No such player");
        } else if (mode == null) {
            say("Unknown game mode " + name);
        } else if (!NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangeGameModeEvent(p, p.gameMode(), mode)).isCanceled()) {
            p.setGameMode(mode);
            return 1;
        }
        return 0;
    }

    private Entity nearest(ServerPlayer p, String id) {
        List<Entity> found = new ArrayList<>();
        ResourceLocation key = ResourceLocation.parse(id);
        for (Entity e : p.level().getAllEntities()) {
            if (EntityType.getKey(e.getType()).equals(key)) found.add(e);
        }
        return found.stream().min(Comparator.comparingDouble(e -> Math.pow(e.getX() - p.getX(), 2)
                + Math.pow(e.getY() - p.getY(), 2) + Math.pow(e.getZ() - p.getZ(), 2))).orElse(null);
    }

    private static String items(BlockEntity be) {
        if (be == null) return "";
        StringBuilder sb = new StringBuilder(" holding:");
        for (int s = 0; s < be.getContainerSize(); s++) {
            if (!be.getItem(s).isEmpty()) sb.append(" ").append(be.getItem(s)).append(" (slot ").append(s).append(")");
        }
        return sb.toString();
    }

    private ServerLevel level(String id) {
        ServerLevel level = server.getLevel(ResourceKey.create(ResourceLocation.parse(id)));
        if (level == null) throw new IllegalArgumentException("no dimension " + id);
        return level;
    }

    private static BlockState state(String id) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id)).defaultBlockState();
    }

    private static BlockState air() {
        return state("minecraft:air");
    }

    private static ItemStack stack(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)), count);
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(i(a[from]), i(a[from + 1]), i(a[from + 2]));
    }

    private static int i(String s) {
        return Integer.parseInt(s);
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }
}
