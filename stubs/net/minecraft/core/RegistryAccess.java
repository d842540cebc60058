// Stand-in for Minecraft (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    /** (stand-in) The stand-in's registries are global, so one access serves every level. */
    RegistryAccess EMPTY = new RegistryAccess() { };
}
