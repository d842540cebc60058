// Stand-in for Minecraft (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.nbt;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class NbtUtils {
    /** {Name: "minecraft:stone"}: the stand-in's blocks have no properties. */
    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        return tag;
    }

    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        if (!tag.contains("Name")) return Blocks.AIR.defaultBlockState();
        return blocks.getValue(ResourceLocation.parse(tag.getString("Name")))
                .orElse(Blocks.AIR).defaultBlockState();
    }
}
