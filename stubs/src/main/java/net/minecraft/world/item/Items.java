// Stand-in for the Minecraft client: the item types the mod names.
package net.minecraft.world.item;

public class Items {
    public static final Item AIR = new Item("minecraft:air");
    public static final Item ENDER_PEARL = new Item("minecraft:ender_pearl");

    public static Item byId(String id) {
        if (id.equals(ENDER_PEARL.getId()) || id.equals("ender_pearl")) return ENDER_PEARL;
        if (id.equals(AIR.getId()) || id.equals("air")) return AIR;
        return new Item(id);
    }
}
