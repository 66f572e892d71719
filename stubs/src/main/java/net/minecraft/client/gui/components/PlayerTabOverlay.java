// Stand-in for the Minecraft client: the tab list.
package net.minecraft.client.gui.components;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

public class PlayerTabOverlay {
    public Component getNameForDisplay(PlayerInfo info) {
        Component shown = info.getTabListDisplayName();
        // Team formatting and spectator styling are left out here, unlike the game.
        return shown != null ? shown : Component.literal(info.getProfile().name());
    }
}
