// Stand-in for Minecraft (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.world.level.block;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/** (stand-in) A block is known by its id alone; it has one state and, if a container, a block entity. */
public class Block {
    /** setBlock flags: update neighbours and send the change to clients. */
    public static final int UPDATE_ALL = 3;

    private final ResourceLocation id;
    private final BlockState defaultState = new BlockState(this);

    public Block(ResourceLocation id) {
        this.id = id;
    }

    /** The English name from the id, e.g. "Oak Log" for minecraft:oak_log. */
    public MutableComponent getName() {
        return Component.literal(englishName(id));
    }

    /** (stand-in) The words of an id's path, capitalized. */
    public static String englishName(ResourceLocation id) {
        StringBuilder sb = new StringBuilder();
        for (String word : id.getPath().split("_")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** (stand-in) The number of item slots of this block's block entity, 0 when it has none. */
    public int containerSize() {
        return switch (id.toString()) {
            case "minecraft:chest", "minecraft:trapped_chest", "minecraft:barrel", "minecraft:shulker_box" -> 27;
            case "minecraft:dispenser", "minecraft:dropper" -> 9;
            case "minecraft:hopper" -> 5;
            case "minecraft:furnace" -> 3;
            default -> 0;
        };
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
