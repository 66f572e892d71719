// Stand-in for the Minecraft client: the game's current translation table.
package net.minecraft.locale;

public abstract class Language {
    private static Language instance;

    public static Language getInstance() { return instance; }

    public static void inject(Language language) { instance = language; }

    public abstract String getOrDefault(String key, String fallback);

    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public boolean has(String key) { return !getOrDefault(key, "\0").equals("\0"); }
}
