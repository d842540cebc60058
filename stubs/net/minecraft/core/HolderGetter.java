// Stand-in for Minecraft (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface HolderGetter<T> {
    /** (stand-in) The entry under an id. */
    Optional<T> getValue(ResourceLocation id);
}
