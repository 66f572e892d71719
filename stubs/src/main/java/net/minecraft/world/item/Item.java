// Stand-in for the Minecraft client: an item type.
package net.minecraft.world.item;

public class Item {
    private final String id;

    public Item(String id) { this.id = id; }

    public String getId() { return id; }

    @Override
    public String toString() { return id; }

    /** What a tooltip is built in. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }
}
