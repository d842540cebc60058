// Stand-in for Minecraft (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/** (stand-in) Keeps blocks, block entities and entities in memory; unset positions are air. */
public class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(ResourceLocation.parse("minecraft:overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(ResourceLocation.parse("minecraft:the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(ResourceLocation.parse("minecraft:the_end"));

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Set<ChunkPos> loadedChunks = ConcurrentHashMap.newKeySet();

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public MinecraftServer getServer() {
        return null;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    public int getMinBuildHeight() {
        return -64;
    }

    public int getMaxBuildHeight() {
        return 320;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** Sets the block; a container block gets a new empty block entity, any other block loses its one. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        BlockEntity old = blockEntities.get(pos);
        if (!state.hasBlockEntity()) {
            blockEntities.remove(pos);
        } else if (old == null || old.getBlockState() != state) {
            blockEntities.put(pos, new BlockEntity(pos, state));
        }
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        if (getBlockState(blockEntity.getBlockPos()) == blockEntity.getBlockState()) {
            blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        }
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return new LevelChunk(this, new ChunkPos(chunkX, chunkZ));
    }

    /** (stand-in) What LevelChunk shows of its block entities. */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> result = new ConcurrentHashMap<>();
        blockEntities.forEach((pos, be) -> {
            if (new ChunkPos(pos).equals(chunk)) result.put(pos, be);
        });
        return result;
    }

    /** A chunk is loaded once a player has been within 2 chunks of it. */
    public boolean hasChunk(int chunkX, int chunkZ) {
        return loadedChunks.contains(new ChunkPos(chunkX, chunkZ));
    }

    /** (stand-in) Marks the chunks within 2 of this one as loaded. */
    public void loadChunksAround(ChunkPos centre) {
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) loadedChunks.add(new ChunkPos(centre.x + x, centre.z + z));
        }
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> result = new ArrayList<>();
        for (Entity e : entities) {
            if (e != except && box.contains(e.getX(), e.getY(), e.getZ()) && predicate.test(e)) result.add(e);
        }
        return result;
    }

    public Iterable<Entity> getAllEntities() {
        return entities;
    }

    /** Adds the entity unless an EntityJoinLevelEvent listener cancels it. */
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.add(entity);
        return true;
    }

    /** (stand-in) Adds or removes an entity with no event, as the server does for players. */
    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }
}
