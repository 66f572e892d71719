// Stand-in for the Minecraft client: a stack of items with a name and lore lines.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0, Component.empty(), List.of());

    private final Item item;
    private final int count;
    private final Component itemName;
    private final List<Component> lore;

    public ItemStack(Item item, int count, Component itemName, List<Component> lore) {
        this.item = item;
        this.count = count;
        this.itemName = itemName;
        this.lore = lore;
    }

    public Item getItem() { return item; }
    public int getCount() { return count; }
    /** The shown name; the stand-in's stacks carry no separate custom name. */
    public Component getHoverName() { return itemName; }

    /** The name line, then the lore lines; the list is mutable. */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        // The flag is ignored here, unlike Minecraft, where ADVANCED adds an item id line.
        List<Component> lines = new ArrayList<>();
        lines.add(itemName);
        lines.addAll(lore);
        return lines;
    }
}
