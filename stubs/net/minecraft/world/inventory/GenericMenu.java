// Stand-in for Minecraft (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

/** (stand-in) The menu the stand-in opens for a block that has none of the game's own. */
public class GenericMenu extends AbstractContainerMenu {
    public GenericMenu(Container container, Inventory playerInventory) {
        super(container, playerInventory);
    }
}
