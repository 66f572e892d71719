// Stand-in for the Minecraft client: the text font; every character is 6 pixels wide, lines 9 high.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        // Every character counts 6 pixels here, unlike the game's font, where widths differ per
        // glyph.
        return text.replaceAll("§.", "").length() * 6;
    }

    public int width(Component text) {
        return width(text.getString());
    }
}
