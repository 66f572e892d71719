// Stand-in for the Minecraft client: the game's current translation table.
package net.minecraft.locale;

public abstract class Language {
    private static Language instance;

    /**
     * Null until inject is called, unlike Minecraft, which starts with a default table.
     */
    public static Language getInstance() { return instance; }

    public static void inject(Language language) { instance = language; }

    public abstract String getOrDefault(String key, String fallback);
}
