// Stand-in for the Minecraft client: a player as the client sees it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class AbstractClientPlayer extends Player {
    public AbstractClientPlayer(GameProfile profile, Component displayName, double x, double y, double z) {
        super(profile, displayName, x, y, z);
    }
}
