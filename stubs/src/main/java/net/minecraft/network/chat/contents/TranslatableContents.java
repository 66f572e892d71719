// Stand-in for the Minecraft client: a translation key resolved through the game's Language table.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public record TranslatableContents(String key, Object[] args) implements ComponentContents {
    @Override
    public String text() {
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
        }
        String template = Language.getInstance().getOrDefault(key, key);
        try {
            // String.format takes any specifier; the real class accepts only %s, %n$s and %%.
            return String.format(template, shown);
        } catch (java.util.IllegalFormatException e) {
            return template;
        }
    }
}
