// Stand-in for Minecraft (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSource {
    private final String msgId;
    private final Entity entity;

    /** (stand-in) msgId as the game's damage types name it ("player", "mob", "generic"); entity may be null. */
    public DamageSource(String msgId, Entity entity) {
        this.msgId = msgId;
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }
    public String getMsgId() { return msgId; }

    public Component getLocalizedDeathMessage(LivingEntity killed) {
        return entity == null
                ? Component.literal(killed.getName().getString() + " died")
                : Component.literal(killed.getName().getString() + " was slain by " + entity.getName().getString());
    }
}
