// Stand-in for Minecraft (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** 36 main slots (0-8 the hotbar), then 4 armour slots and the off hand. */
public class Inventory implements Container {
    private final NonNullList<ItemStack> items = NonNullList.withSize(41, ItemStack.EMPTY);

    @Override public int getContainerSize() { return items.size(); }
    @Override public ItemStack getItem(int slot) { return items.get(slot); }
    @Override public void setItem(int slot, ItemStack stack) { items.set(slot, stack); }

    public void clearContent() {
        items.replaceAll(s -> ItemStack.EMPTY);
    }

    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    /** Into a stack of the same item (up to 64), else the first empty main slot; the given stack is emptied. */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < 36; i++) {
            ItemStack s = items.get(i);
            if (!s.isEmpty() && s.getItem() == stack.getItem() && s.getCount() + stack.getCount() <= 64) {
                s.setCount(s.getCount() + stack.getCount());
                stack.setCount(0);
                return true;
            }
        }
        for (int i = 0; i < 36; i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack.copy());
                stack.setCount(0);
                return true;
            }
        }
        return false;
    }
}
