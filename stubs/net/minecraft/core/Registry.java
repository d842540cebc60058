// Stand-in for Minecraft (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    ResourceLocation getKey(T value);

    T get(ResourceLocation id);

    HolderLookup.RegistryLookup<T> asLookup();
}
