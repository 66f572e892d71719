/*
 * Loads flat key-to-text JSON tables from the mod's resources and answers lookups, with the en_UK
 * table kept underneath the active locale as a fallback. init loads the fallback table first and
 * then calls setLocale. setLocale loads the chosen table, copies its config. keys into Minecraft's
 * client language map by reflection, and rebuilds an open Lattice config screen on the same
 * category. tr looks in the active table, then the fallback table, then returns the key itself.
 * activeLocale and both maps are shared state, and each locale switch replaces them whole.
 */
package fenvera.pun.i18n

import com.moulberry.lattice.Lattice
import com.moulberry.lattice.element.LatticeElements
import fenvera.pun.config.ConfigScreen
import fenvera.pun.utils.PunLogger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.resources.language.ClientLanguage
import net.minecraft.locale.Language
import net.minecraft.network.chat.Component
import java.lang.reflect.Field

object TranslationManager {
    private val logger = PunLogger("PUN - TranslationManager")
    private const val LANG_RESOURCE_PATH = "/assets/partyunnoobifier/lang"
    private const val DEFAULT_LOCALE = "en_UK"

    private val json = Json { ignoreUnknownKeys = true }

    var activeLocale: String = DEFAULT_LOCALE
        private set

    private var translations: Map<String, String> = emptyMap()
    /**
     * Holds the en_UK table. It is filled only by init, so setLocale(DEFAULT_LOCALE) before init
     * leaves both tables empty.
     */
    private var fallbackTranslations: Map<String, String> = emptyMap()

    enum class SupportedLocale(val code: String, val displayName: String, val credit: String) {
        ENGLISH("en_UK", "English", ""),
        FRENCH("fr_FR", "Français", ""),
        GERMAN("de_DE", "Deutsch", "von §9§lExampleTranslator");

        override fun toString() = displayName

        companion object {
            /**
             * Any unknown code maps to ENGLISH, so "xx_XX" is logged as English even though
             * activeLocale stays "xx_XX".
             */
            fun fromCode(code: String): SupportedLocale =
                entries.find { it.code == code } ?: ENGLISH
        }
    }

    private val SUPPORTED_LOCALES = SupportedLocale.entries

    val availableLocales: List<String> get() = SUPPORTED_LOCALES.map { it.code }

    fun init(locale: String) {
        fallbackTranslations = loadLocale(DEFAULT_LOCALE)
        setLocale(locale)
        logger.infoIf("Translation system initialized (locale=$activeLocale, ${translations.size} keys)")
    }

    /**
     * Guards against re-entry: a setLocale call made while a switch is still running returns at
     * once and changes nothing.
     */
    private var isChangingLocale = false

    fun setLocale(locale: String) {
        if (isChangingLocale) return
        isChangingLocale = true
        try {
            activeLocale = locale
            // The default locale reuses the fallback map instead of reading the file again. An
            // unknown code loads an empty map, so every lookup falls through to the en_UK text.
            translations = if (locale == DEFAULT_LOCALE) fallbackTranslations else loadLocale(locale)
            injectIntoMinecraftLanguage()
            refreshConfigScreen()
            logger.infoIf("Language set to ${SupportedLocale.fromCode(activeLocale).displayName} (${translations.size} keys loaded)")
        } finally {
            isChangingLocale = false
        }
    }

    fun injectIntoMinecraftLanguage() {
        try {
            val language = Language.getInstance()
            if (language !is ClientLanguage) return

            // Only keys starting with "config." are pushed into Minecraft's language table, with
            // the default locale's text for keys the active locale lacks. If there are none, the
            // vanilla table is left untouched.
            val configTranslations = (fallbackTranslations + translations).filterKeys { it.startsWith("config.") }
            if (configTranslations.isEmpty()) return

            // Find the Map field in ClientLanguage
            val mapField = ClientLanguage::class.java
                .declaredFields.find { Map::class.java.isAssignableFrom(it.type) }
            if (mapField == null) {
                logger.warn("Could not find Map field in ClientLanguage")
                return
            }
            mapField.isAccessible = true

            // Read current map
            @Suppress("UNCHECKED_CAST")
            val currentMap = mapField.get(language) as Map<String, String>

            // Create merged map
            val mergedMap = HashMap(currentMap)
            // Entries from configTranslations overwrite same-named keys already in the game's map.
            // Keys that are not config. keys keep their existing text.
            mergedMap.putAll(configTranslations)

            // Replace the map
            try {
                // Try regular set first
                mapField.set(language, mergedMap)
            } catch (e: Exception) {
                // If set() fails, write the field through Unsafe
                logger.warn("field.set() failed on ClientLanguage, trying Unsafe: ${e.message}")
                // This runs when the reflective set is refused. It looks up the field's memory
                // offset and writes mergedMap into the language object at that offset.
                val unsafeClass = Class.forName("sun.misc.Unsafe")
                val unsafeField = unsafeClass.getDeclaredField("theUnsafe")
                unsafeField.isAccessible = true
                val unsafe = unsafeField.get(null)
                val objectFieldOffset = unsafeClass.getMethod("objectFieldOffset", Field::class.java)
                val offset = objectFieldOffset.invoke(unsafe, mapField)
                val putObject = unsafeClass.getMethod("putObject", Any::class.java, Long::class.javaPrimitiveType, Any::class.java)
                putObject.invoke(unsafe, language, offset, mergedMap)
            }

        } catch (e: Exception) {
            // Any failure leaves the game's language map as it was. tr still works, because it
            // reads this object's own maps.
            logger.warn("Could not inject translations into Minecraft Language: ${e::class.java.simpleName} - ${e.message}")
        }
    }

    private fun refreshConfigScreen() {
        try {
            val mc = Minecraft.getInstance()
            val currentScreen = mc.gui.screen() ?: return
            val currentClass = currentScreen.javaClass.name
            // Only a screen whose class name contains "LatticeConfigScreen" is rebuilt. Any other
            // screen, or having no screen open, is left alone.
            if (!currentClass.contains("LatticeConfigScreen")) return

            // The tab index is captured before the old screen is replaced, so the new screen can
            // reopen on the same tab.
            val categoryIndex = getActiveCategoryIndex(currentScreen)
            // A fresh ConfigScreen is filled from the stored config, and the whole element tree is
            // built again after the language change.
            val newConfig = ConfigScreen()
            newConfig.loadFromConfig()
            val rootCategory = LatticeElements.fromAnnotations(
                Component.literal("PartyUnNoobifier Config"),
                newConfig
            )

            val newScreen = Lattice.createConfigScreen(rootCategory, { newConfig.saveToConfig() }, null)
            setActiveCategoryByIndex(newScreen, categoryIndex)
            mc.setScreenAndShow(newScreen)

        } catch (e: Throwable) {
            // Silent
        }
    }

    /**
     * Returns -1 when the root itself is active, when the active category is not a direct
     * subcategory, or when the fields cannot be read.
     */
    private fun getActiveCategoryIndex(screen: Any): Int =
        try {
            val root = screen.javaClass.getDeclaredField("rootCategory")
            val active = screen.javaClass.getDeclaredField("activeCategory")
            root.isAccessible = true
            active.isAccessible = true
            val rootElements = root.get(screen) as LatticeElements
            val activeElements = active.get(screen) as LatticeElements
            if (rootElements === activeElements) -1 else rootElements.subcategories.indexOf(activeElements)
        } catch (e: Throwable) { -1 }

    private fun setActiveCategoryByIndex(screen: Any, index: Int) {
        if (index < 0) return
        try {
            val root = screen.javaClass.getDeclaredField("rootCategory")
            val active = screen.javaClass.getDeclaredField("activeCategory")
            root.isAccessible = true
            active.isAccessible = true
            val rootElements = root.get(screen) as LatticeElements
            // An index past the end of the new screen's subcategory list leaves the default
            // category selected.
            if (index < rootElements.subcategories.size)
                active.set(screen, rootElements.subcategories[index])
        } catch (e: Throwable) {
            // Silent
        }
    }

    fun tr(key: String, vararg args: Pair<String, Any>): String {
        val template = translations[key] ?: fallbackTranslations[key] ?: run {
            logger.warn("Missing translation key: $key")
            return key
        }
        var result = template
        // Each pair replaces every "{name}" placeholder. For example, "Hi {p}" with "p" to 3
        // becomes "Hi 3". Placeholders with no matching pair stay in the text.
        args.forEach { (name, value) -> result = result.replace("{$name}", value.toString()) }
        return result
    }

    /**
     * The warning is attached only to the fallback lookup, so it is logged only when both tables
     * lack the key.
     */
    fun tr(key: String): String = translations[key] ?: fallbackTranslations[key].also {
        if (it == null) logger.warn("Missing translation key: $key")
    } ?: key

    private fun loadLocale(locale: String): Map<String, String> {
        // For example, "de_DE" resolves to "/assets/partyunnoobifier/lang/de_DE.json" on the
        // classpath.
        val path = "$LANG_RESOURCE_PATH/$locale.json"
        return try {
            val stream = TranslationManager::class.java.getResourceAsStream(path) ?: run {
                logger.warn("Locale file not found: $path")
                return emptyMap()
            }
            val content = stream.bufferedReader().use { it.readText() }
            val jsonObject = json.decodeFromString<JsonObject>(content)
            // Every value must be a JSON primitive, and its raw content is stored without quotes.
            // A nested object or array throws, and the catch below then drops the whole locale.
            jsonObject.mapValues { it.value.jsonPrimitive.content }
        } catch (e: Exception) {
            logger.error("Failed to load locale $locale from $path", e)
            emptyMap()
        }
    }
}
