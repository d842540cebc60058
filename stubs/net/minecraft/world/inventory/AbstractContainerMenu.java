// Stand-in for Minecraft (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();

    /** (stand-in) The container's slots, then the player's 36 main slots, as the game's menus lay them out. */
    protected AbstractContainerMenu(Container container, Inventory playerInventory) {
        if (container != null) {
            for (int i = 0; i < container.getContainerSize(); i++) addSlot(new Slot(container, i, 0, 0));
        }
        for (int i = 0; i < 36; i++) addSlot(new Slot(playerInventory, i, 0, 0));
    }

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    /** Sends changed slots to the client; the stand-in has no client. */
    public void broadcastChanges() {
    }
}
