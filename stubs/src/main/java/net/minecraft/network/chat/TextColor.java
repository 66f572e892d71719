// Stand-in for the Minecraft client: an RGB text colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record TextColor(int value) {
    public static TextColor fromRgb(int rgb) { return new TextColor(rgb & 0xFFFFFF); }

    public static TextColor fromLegacyFormat(ChatFormatting f) {
        return f.getColor() == null ? null : new TextColor(f.getColor());
    }

    /**
     * Always gives hex, unlike Minecraft, which gives a named colour by its name.
     */
    public String serialize() { return String.format("#%06X", value); }
}
