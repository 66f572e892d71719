// Stand-in for the Minecraft client: one slot of a container menu.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public class Slot {
    public final int containerSlot;
    private final ItemStack item;

    public Slot(int containerSlot, ItemStack item) {
        this.containerSlot = containerSlot;
        this.item = item;
    }

    public ItemStack getItem() { return item; }
}
