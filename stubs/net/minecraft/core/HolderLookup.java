// Stand-in for Minecraft (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.core;

public interface HolderLookup<T> extends HolderGetter<T> {
    interface Provider {
    }

    interface RegistryLookup<T> extends HolderLookup<T> {
    }
}
