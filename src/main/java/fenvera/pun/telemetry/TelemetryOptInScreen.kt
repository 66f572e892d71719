/*
 * Shows a one-time modal asking the player to allow telemetry. init places an Accept and a Decline
 * button at the foot of a centred panel, and extractRenderState paints that panel, a title, a
 * separator and the description text each frame. Both buttons mark the prompt as shown in
 * ConfigManager's config and save it before closing. Only Accept also enables telemetry and starts
 * TelemetryManager. Escape is disabled, so the player has to press one of the two buttons to
 * leave.
 */
package fenvera.pun.telemetry

import fenvera.pun.config.ConfigManager
import fenvera.pun.utils.PunLogger
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class TelemetryOptInScreen : Screen(Component.literal("PUN Telemetry")) {

    private val logger = PunLogger("PUN - TelemetryOptInScreen")

    override fun init() {
        super.init()

        val centerX = this.width / 2
        val centerY = this.height / 2
        // The panel geometry here must match extractRenderState, which recomputes the same centre
        // and top from the same constants every frame.
        val panelTop = centerY - PANEL_HEIGHT / 2
        // Buttons sit 12 px above the panel's bottom edge.
        val buttonsY = panelTop + PANEL_HEIGHT - BUTTON_HEIGHT - 12
        // Centres the pair of buttons: with the constants below the row is 100 + 10 + 100 = 210 px
        // wide, so Accept starts at centerX - 105 and Decline at centerX + 5.
        val startX = centerX - (BUTTON_WIDTH * 2 + BUTTON_SPACING) / 2

        // accept
        addRenderableWidget(
            Button.builder(
                Component.literal("§a✔ Accept")
            ) {
                // Both flags are saved before TelemetryManager.start() runs, so the choice is
                // already persisted when telemetry begins.
                ConfigManager.config.isTelemetryEnabled = true
                ConfigManager.config.telemetryPromptShown = true
                ConfigManager.saveConfig()
                logger.info("Telemetry opt-in accepted by the player")
                TelemetryManager.start()
                this.onClose()
            }
                .bounds(startX, buttonsY, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build()
        )

        // decline
        addRenderableWidget(
            Button.builder(
                Component.literal("§c✘ Decline")
            ) {
                // Decline leaves isTelemetryEnabled as it is and only records that the prompt was
                // answered.
                ConfigManager.config.telemetryPromptShown = true
                ConfigManager.saveConfig()
                logger.info("Telemetry opt-in declined by the player")
                this.onClose()
            }
                .bounds(startX + BUTTON_WIDTH + BUTTON_SPACING, buttonsY, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build()
        )
    }

    override fun extractRenderState(context: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        val centerX = this.width / 2
        val centerY = this.height / 2

        val panelLeft = centerX - PANEL_WIDTH / 2
        val panelTop  = centerY - PANEL_HEIGHT / 2

        // ombre derrière 
        context.fill(panelLeft - 2, panelTop - 2,
            panelLeft + PANEL_WIDTH + 2, panelTop + PANEL_HEIGHT + 2,
            0xFF1A1A2E.toInt())

        context.fill(panelLeft, panelTop, panelLeft + PANEL_WIDTH, panelTop + PANEL_HEIGHT, 0xFF16213E.toInt())

        val font: Font = this.font
        // Text starts 14 px below the panel top; the title (+20), separator (+10) and six 11 px
        // lines end at panelTop + 110, above the buttons at panelTop + 128.
        var curY = panelTop + 14

        // title
        val title = "§6§l✦ Permission request §6§l✦"
        context.text(font, Component.literal(title), centerX, curY, 0xFFFFAA00.toInt(), true)
        curY += 20

        // more deco
        context.fill(panelLeft + 20, curY, panelLeft + PANEL_WIDTH - 20, curY + 1, 0x40FFFFFF)
        curY += 10

        // desc
        val description = listOf(
            "§7Would you allow us to use §ftelemetry§7?",
            "",
            "§7This only sends your §busername§7 and",
            "§bmod version§7 for developement usage",
            "§7and future update.",
            "§8No sensitive/additional data is collected."
        )
        for (line in description) {
            context.text(font, Component.literal(line), centerX, curY, 0xFFFFFFFF.toInt(), true)
            curY += 11
        }
        // Called last, so the buttons added in init are drawn after, and therefore over, the panel
        // fills.
        super.extractRenderState(context, mouseX, mouseY, delta)
    }

    companion object {
        private const val PANEL_WIDTH = 260
        private const val PANEL_HEIGHT = 160
        private const val BUTTON_WIDTH = 100
        private const val BUTTON_HEIGHT = 20
        private const val BUTTON_SPACING = 10
    }


    /**
     * Returning false stops Escape from dismissing the prompt without an answer.
     */
    override fun shouldCloseOnEsc(): Boolean = false
    override fun isPauseScreen(): Boolean = false
}
