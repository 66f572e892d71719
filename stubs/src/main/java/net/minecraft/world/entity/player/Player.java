// Stand-in for the Minecraft client: a player entity with its profile and inventory.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class Player extends Entity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();

    public Player(GameProfile gameProfile, Component displayName, double x, double y, double z) {
        super(displayName, x, y, z);
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() { return gameProfile; }

    public Inventory getInventory() { return inventory; }

    public void closeContainer() {
        // Only prints here; the real method switches the open menu back to the inventory.
        System.out.println("[screen] container closed");
    }
}
