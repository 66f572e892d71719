// Stand-in for the Minecraft client: the local player and its connection to the server.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;

    public LocalPlayer(GameProfile profile, ClientPacketListener connection, double x, double y, double z) {
        super(profile, Component.literal(profile.name()), x, y, z);
        this.connection = connection;
    }
}
