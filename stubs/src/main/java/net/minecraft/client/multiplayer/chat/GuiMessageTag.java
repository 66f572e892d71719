// Stand-in for the Minecraft client: the coloured marker beside a chat line.
package net.minecraft.client.multiplayer.chat;

import net.minecraft.network.chat.Component;

public record GuiMessageTag(int indicatorColor, Object icon, Component text, String logTag) {}
