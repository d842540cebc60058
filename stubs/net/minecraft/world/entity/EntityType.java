// Stand-in for Minecraft (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/** (stand-in) minecraft:item makes item entities, minecraft:player none, any other id a plain living mob. */
public class EntityType<T extends Entity> {
    public static final EntityType<ServerPlayer> PLAYER = byId("minecraft:player");
    public static final EntityType<ItemEntity> ITEM = byId("minecraft:item");

    private final ResourceLocation id;
    private final BiFunction<EntityType<T>, Level, T> factory;

    private EntityType(ResourceLocation id, BiFunction<EntityType<T>, Level, T> factory) {
        this.id = id;
        this.factory = factory;
    }

    /** (stand-in) The registry's factory. */
    public static EntityType<?> forId(ResourceLocation id) {
        return switch (id.toString()) {
            case "minecraft:item" -> new EntityType<ItemEntity>(id, ItemEntity::new);
            case "minecraft:player" -> new EntityType<ServerPlayer>(id, null);
            default -> new EntityType<LivingEntity>(id, LivingEntity::new);
        };
    }

    /** (stand-in) The type registered under an id. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> EntityType<T> byId(String id) {
        return (EntityType<T>) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id));
    }

    public static ResourceLocation getKey(EntityType<?> type) {
        return type.id;
    }

    /** Null for a type that cannot be made from a tag, such as the player. */
    public T create(Level level) {
        return factory == null ? null : factory.apply(this, level);
    }

    public boolean canSerialize() {
        return factory != null;
    }

    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> onLoaded) {
        Entity entity = byId(tag.getString("id")).create(level);
        if (entity == null) return null;
        entity.load(tag);
        return onLoaded.apply(entity);
    }

    /** The English name, e.g. "Zombie". */
    public Component getDescription() {
        return Component.literal(Block.englishName(id));
    }

    public String getDescriptionId() {
        return "entity." + id.getNamespace() + "." + id.getPath();
    }

    @Override
    public String toString() {
        return getDescriptionId();
    }
}
