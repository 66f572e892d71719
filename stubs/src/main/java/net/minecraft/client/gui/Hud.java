// Stand-in for the Minecraft client: the HUD, holding the chat component.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

public class Hud {
    public final ChatComponent chat = new ChatComponent();
}
