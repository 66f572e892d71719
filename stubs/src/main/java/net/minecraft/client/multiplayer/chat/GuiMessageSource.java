// Stand-in for the Minecraft client: where a chat line came from.
package net.minecraft.client.multiplayer.chat;

public enum GuiMessageSource { PLAYER, SYSTEM_SERVER, SYSTEM_CLIENT }
