// Stand-in for Minecraft (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity;
    private final String textName;
    private final int permission;

    /** (stand-in) entity is null for the console. */
    public CommandSourceStack(MinecraftServer server, Entity entity, String textName, int permission) {
        this.server = server;
        this.entity = entity;
        this.textName = textName;
        this.permission = permission;
    }

    public Entity getEntity() { return entity; }
    public MinecraftServer getServer() { return server; }
    public String getTextName() { return textName; }

    public boolean hasPermission(int level) {
        return permission >= level;
    }

    /** Sends to this source; the stand-in has no other operators' chat to broadcast to. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        send(message.get());
    }

    public void sendFailure(Component message) {
        send(Component.literal("§c").append(message));
    }

    private void send(Component message) {
        if (entity instanceof ServerPlayer player) player.sendSystemMessage(message);
        else server.print(textName, message);
    }
}
