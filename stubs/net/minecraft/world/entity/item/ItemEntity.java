// Stand-in for Minecraft (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() { return item; }
    public int getAge() { return age; }

    public void setThrower(Entity thrower) {
        this.thrower = thrower.getUUID();
    }

    /** The entity that threw it, while it is in the same level. */
    public Entity getOwner() {
        if (thrower == null) return null;
        for (Entity e : level.getAllEntities()) {
            if (e.getUUID().equals(thrower)) return e;
        }
        return null;
    }

    @Override
    public void tick() {
        // Only the age advances here, while the game's item also moves, merges with nearby stacks
        // and despawns with age.
        age++;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("Item", item.saveOptional(registryAccess()));
        tag.putInt("Age", age);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        item = ItemStack.parseOptional(registryAccess(), tag.getCompound("Item"));
        age = tag.getInt("Age");
    }
}
