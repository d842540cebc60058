// Stand-in for Minecraft (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** (stand-in) Every block entity here is a container of items. */
public class BlockEntity implements Container {
    private final BlockEntityType<?> type;
    private final BlockPos pos;
    private final BlockState state;
    private final NonNullList<ItemStack> items;

    /**
     * The game's BlockEntity is abstract and only container subclasses hold items, but here every
     * one does, sized by its block, so a non-container block gets an empty list.
     */
    public BlockEntity(BlockPos pos, BlockState state) {
        this.type = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
        this.pos = pos;
        this.state = state;
        this.items = NonNullList.withSize(state.getBlock().containerSize(), ItemStack.EMPTY);
    }

    public BlockEntityType<?> getType() { return type; }
    public BlockPos getBlockPos() { return pos; }
    public BlockState getBlockState() { return state; }

    @Override public int getContainerSize() { return items.size(); }
    @Override public ItemStack getItem(int slot) { return items.get(slot); }
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }

    public CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BlockEntityType.getKey(type).toString());
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) continue;
            CompoundTag item = (CompoundTag) items.get(i).saveOptional(registries);
            // The game's containers write Slot as a byte, while this stub writes an int.
            item.putInt("Slot", i);
            list.add(item);
        }
        tag.put("Items", list);
        return tag;
    }

    public static BlockPos getPosFromTag(CompoundTag tag) {
        return new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
    }

    /** Null when the tag's id is not the block entity type of this state's block. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        if (!state.hasBlockEntity()
                || !ResourceLocation.parse(tag.getString("id")).equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()))) {
            return null;
        }
        BlockEntity entity = new BlockEntity(pos, state);
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag item = list.getCompound(i);
            int slot = item.getInt("Slot");
            if (slot >= 0 && slot < entity.items.size()) {
                entity.items.set(slot, ItemStack.parseOptional(registries, item));
            }
        }
        return entity;
    }
}
