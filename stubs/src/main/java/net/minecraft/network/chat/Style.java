// Stand-in for the Minecraft client: immutable text style (colour, decorations, events, insertion).
package net.minecraft.network.chat;

import java.util.Objects;

/**
 * Unlike the real Style, this stub has no font field, so applyTo, equals and hashCode cover only
 * these nine fields.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold, italic, underlined, strikethrough, obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final String insertion;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent, String insertion) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.insertion = insertion;
    }

    public TextColor getColor() { return color; }
    public ClickEvent getClickEvent() { return clickEvent; }
    public HoverEvent getHoverEvent() { return hoverEvent; }
    public String getInsertion() { return insertion; }

    /**
     * Each with method here always builds a new Style; the real ones return this when the value is
     * unchanged and EMPTY when the change leaves every field unset.
     */
    public Style withColor(TextColor c) { return new Style(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); }
    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }
    public Style withBold(Boolean b) { return new Style(color, b, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); }
    public Style withItalic(Boolean b) { return new Style(color, bold, b, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); }
    public Style withUnderlined(Boolean b) { return new Style(color, bold, italic, b, strikethrough, obfuscated, clickEvent, hoverEvent, insertion); }
    public Style withStrikethrough(Boolean b) { return new Style(color, bold, italic, underlined, b, obfuscated, clickEvent, hoverEvent, insertion); }
    public Style withObfuscated(Boolean b) { return new Style(color, bold, italic, underlined, strikethrough, b, clickEvent, hoverEvent, insertion); }
    public Style withClickEvent(ClickEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent, insertion); }
    public Style withHoverEvent(HoverEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e, insertion); }
    public Style withInsertion(String s) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, s); }

    /** This style with every unset field taken from the parent. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent,
                insertion != null ? insertion : parent.insertion);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Style s)) return false;
        return Objects.equals(color, s.color) && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic)
                && Objects.equals(underlined, s.underlined) && Objects.equals(strikethrough, s.strikethrough)
                && Objects.equals(obfuscated, s.obfuscated) && Objects.equals(clickEvent, s.clickEvent)
                && Objects.equals(hoverEvent, s.hoverEvent) && Objects.equals(insertion, s.insertion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion);
    }
}
