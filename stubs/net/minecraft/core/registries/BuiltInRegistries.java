// Stand-in for Minecraft (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BuiltInRegistries {
    /**
     * Plain Registry here; the game declares BLOCK, ITEM and ENTITY_TYPE as DefaultedRegistry.
     */
    public static final Registry<Block> BLOCK = new MappedRegistry<>(Block::new);
    public static final Registry<Item> ITEM = new MappedRegistry<>(Item::new);
    public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(EntityType::forId);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>(id -> new BlockEntityType<>());
}
