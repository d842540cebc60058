// Stand-in for Minecraft (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

/** (stand-in) Any id is valid: its entry is made by the factory the first time it is asked for. */
public class MappedRegistry<T> implements Registry<T> {
    private final Map<ResourceLocation, T> byId = new ConcurrentHashMap<>();
    private final Map<T, ResourceLocation> byValue = new ConcurrentHashMap<>();
    private final Function<ResourceLocation, T> factory;

    public MappedRegistry(Function<ResourceLocation, T> factory) {
        this.factory = factory;
    }

    @Override
    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    @Override
    public synchronized T get(ResourceLocation id) {
        T value = byId.get(id);
        if (value == null) {
            value = factory.apply(id);
            byId.put(id, value);
            byValue.put(value, id);
        }
        return value;
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        return id -> Optional.of(get(id));
    }
}
