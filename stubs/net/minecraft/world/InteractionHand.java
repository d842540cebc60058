// Stand-in for Minecraft (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
