// Stand-in for the Minecraft client: a text component tree that really holds text, style and siblings.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component {
    ComponentContents getContent();

    default ComponentContents getContents() { return getContent(); }

    Style getStyle();

    List<Component> getSiblings();

    /** The contents of the whole tree joined; legacy § codes stay in the text. */
    default String getString() {
        StringBuilder sb = new StringBuilder();
        appendTo(sb);
        return sb.toString();
    }

    private void appendTo(StringBuilder sb) {
        sb.append(getContent().text());
        for (Component sibling : getSiblings()) sibling.appendTo(sb);
    }

    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContent(), getStyle());
        copy.getSiblings().addAll(getSiblings());
        return copy;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text), Style.EMPTY);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args), Style.EMPTY);
    }
}
