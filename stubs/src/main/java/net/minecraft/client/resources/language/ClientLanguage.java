// Stand-in for the Minecraft client: the client's translation table, one map of keys to texts.
package net.minecraft.client.resources.language;

import java.util.Map;
import net.minecraft.locale.Language;

public class ClientLanguage extends Language {
    private final Map<String, String> storage;

    public ClientLanguage(Map<String, String> storage) {
        this.storage = storage;
    }

    @Override
    public String getOrDefault(String key, String fallback) {
        return storage.getOrDefault(key, fallback);
    }
}
