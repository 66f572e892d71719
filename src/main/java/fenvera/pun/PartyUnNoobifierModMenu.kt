/*
 * Gives Mod Menu a factory that builds the mod's settings screen on demand. Each time the screen
 * opens, a new ConfigScreen is filled from the stored config and turned into Lattice elements from
 * its annotations. Those elements are wrapped in a screen whose save callback writes the values
 * back.
 */
package fenvera.pun

import com.moulberry.lattice.Lattice
import com.moulberry.lattice.element.LatticeElements
import com.terraformersmc.modmenu.api.ConfigScreenFactory
import com.terraformersmc.modmenu.api.ModMenuApi

import fenvera.pun.config.ConfigScreen
import fenvera.pun.i18n.TranslationManager
import fenvera.pun.utils.PunLogger

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class PartyUnNoobifierModMenu : ModMenuApi {
    private val logger = PunLogger("PUN - ModMenuAPI")

    override fun getModConfigScreenFactory(): ConfigScreenFactory<Screen> {
        return ConfigScreenFactory { parent ->
            try {
                TranslationManager.injectIntoMinecraftLanguage()

                val configScreenInstance = ConfigScreen()
                configScreenInstance.loadFromConfig()

                val elements = LatticeElements.fromAnnotations(
                    Component.literal("PartyUnNoobifier Config"),
                    configScreenInstance
                )

                Lattice.createConfigScreen(
                    elements,
                    { configScreenInstance.saveToConfig() },
                    parent
                )
            } catch (e: Exception) {
                logger.error("Failed to create config screen", e)
                // Any exception is logged and null is returned instead of a screen, so the failure
                // is not passed on to Mod Menu.
                null
            }
        }
    }
}
