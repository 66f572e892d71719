// Stand-in for the Minecraft client: an entity in the world, with a name and a position.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class Entity {
    private final Component name;
    private double x, y, z;

    public Entity(Component name, double x, double y, double z) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Component getName() { return name; }
    /**
     * Returns the bare name, unlike Minecraft, which adds team styling and a hover event.
     */
    public Component getDisplayName() { return name; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
}
