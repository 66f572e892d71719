// Stand-in for the Minecraft client: what a component node holds.
package net.minecraft.network.chat;

public interface ComponentContents {
    String text();
}
