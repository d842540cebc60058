// Stand-in for Minecraft (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** (stand-in) The server: its levels, players, commands, and the thread that runs tasks and ticks. */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile Thread serverThread;

    public MinecraftServer() {
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
    }

    /** Runs the task now when called on the server thread, else on the server thread's next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) task.run();
        else tasks.add(task);
    }

    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, "Server", 4);
    }

    /** (stand-in) Makes the calling thread the server thread. */
    public void setServerThread() {
        serverThread = Thread.currentThread();
    }

    /** (stand-in) One tick: the queued tasks, then each player's tick and the other entities'. */
    public void tickServer() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        for (ServerPlayer player : playerList.getPlayers()) {
            player.level().loadChunksAround(player.chunkPosition());
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
        for (ServerLevel level : levels.values()) {
            for (Entity e : level.getAllEntities()) {
                if (!(e instanceof ServerPlayer)) e.tick();
            }
        }
    }

    /** (stand-in) Prints a message sent to a player or the console: "[Name] text". */
    public void print(String name, Component message) {
        synchronized (System.out) {
            System.out.println("[" + name + "] " + render(message));
            System.out.flush();
        }
    }

    /** (stand-in) The text without § codes, with each click command in braces after its text. */
    public static String render(Component message) {
        StringBuilder sb = new StringBuilder();
        String text = message instanceof MutableComponent m ? m.getText() : message.getString();
        sb.append(text.replaceAll("§.", ""));
        ClickEvent click = message.getStyle().getClickEvent();
        if (click != null) sb.append(" {").append(click.getValue()).append("}");
        for (Component sibling : message.getSiblings()) sb.append(render(sibling));
        return sb.toString();
    }
}
