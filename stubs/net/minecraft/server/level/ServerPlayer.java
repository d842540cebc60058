// Stand-in for Minecraft (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer server;
    private GameType gameMode = GameType.SURVIVAL;

    /** (stand-in) An offline-mode player: its UUID comes from its name. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
        setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public void setServerLevel(ServerLevel level) {
        this.level = level;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public void sendSystemMessage(Component message) {
        // Prints the message to standard output through the server, while the game sends it to the
        // player's client instead.
        server.print(getName().getString(), message);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, getName().getString(), 4);
    }

    public GameType gameMode() {
        return gameMode;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }
}
