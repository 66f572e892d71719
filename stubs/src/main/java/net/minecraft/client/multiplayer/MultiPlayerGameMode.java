// Stand-in for the Minecraft client: sends container clicks to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;

public class MultiPlayerGameMode {
    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        System.out.println("[server] click container " + containerId + " slot " + slot + " button " + button + " " + input);
    }
}
