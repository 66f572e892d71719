/*
 * Edits two boolean settings with two buttons on one row: a wide main button showing the
 * translated allow-mage label with ON or OFF, and a BYPASS_WIDTH button labelled BP with a
 * translated tooltip. A press negates the value read from its supplier, passes the result to its
 * consumer, then rebuilds that button's label from the supplier. The main button fills the width
 * left after BYPASS_WIDTH and GAP, and the bypass button sits GAP pixels after it, so setX and
 * setWidth must move the bypass button whenever either value changes.
 */
package fenvera.pun.config.widget

import fenvera.pun.i18n.TranslationManager

import java.util.function.Consumer
import java.util.function.Supplier

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.Tooltip
import net.minecraft.client.gui.narration.NarrationElementOutput
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.network.chat.Component

class MageSettingsWidget(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    private val font: Font,
    private val allowMageSupplier: Supplier<Boolean>,
    private val allowMageConsumer: Consumer<Boolean>,
    private val bypassSupplier: Supplier<Boolean>,
    private val bypassConsumer: Consumer<Boolean>
) : AbstractWidget(x, y, width, height, Component.literal("Allow Mage")) {

    companion object {
        private const val BUTTON_HEIGHT = 20
        private const val GAP = 4
        private const val BYPASS_WIDTH = 28
    }

    /**
     * width is already set by the superclass constructor at this point. With a width of 200, the
     * main button is 168 wide and the bypass button starts at x + 172.
     */
    private var mainButton: Button = Button.builder(getMainMessage()) {
        toggleAllowMage()
    }.bounds(x, y, getMainWidth(), BUTTON_HEIGHT).build()

    private var bypassButton: Button = Button.builder(getBypassMessage()) {
        toggleBypass()
    }.bounds(x + getMainWidth() + GAP, y, BYPASS_WIDTH, BUTTON_HEIGHT)
     .tooltip(Tooltip.create(Component.literal(TranslationManager.tr("config.filters.mage_bypass_tooltip"))))
     .build()

    private fun getMainWidth(): Int = width - BYPASS_WIDTH - GAP

    private fun getMainMessage(): Component {
        // §a, §c and §7 are Minecraft legacy colour codes for green, red and grey, and §l makes
        // the text bold.
        val status = if (allowMageSupplier.get()) "§a§lON" else "§c§lOFF"
        return Component.literal("${TranslationManager.tr("config.filters.allow_mage")}: $status")
    }

    private fun getBypassMessage(): Component {
        return if (bypassSupplier.get()) {
            Component.literal("§a§lBP")
        } else {
            Component.literal("§7BP")
        }
    }

    private fun toggleAllowMage() {
        val newValue = !allowMageSupplier.get()
        allowMageConsumer.accept(newValue)
        mainButton.setMessage(getMainMessage())
    }

    private fun toggleBypass() {
        val newValue = !bypassSupplier.get()
        bypassConsumer.accept(newValue)
        bypassButton.setMessage(getBypassMessage())
    }

    override fun setX(x: Int) {
        super.setX(x)
        mainButton.x = x
        bypassButton.x = x + getMainWidth() + GAP
    }

    override fun setY(y: Int) {
        super.setY(y)
        mainButton.y = y
        bypassButton.y = y
    }

    /**
     * Only the bypass button's x changes here. Its width stays BYPASS_WIDTH, so all added width
     * goes to the main button.
     */
    override fun setWidth(width: Int) {
        super.setWidth(width)
        val newMainWidth = width - BYPASS_WIDTH - GAP
        mainButton.setWidth(newMainWidth)
        bypassButton.x = x + newMainWidth + GAP
    }

    override fun extractWidgetRenderState(context: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        mainButton.extractRenderState(context, mouseX, mouseY, delta)
        bypassButton.extractRenderState(context, mouseX, mouseY, delta)
    }

    override fun mouseClicked(event: MouseButtonEvent, doubleClick: Boolean): Boolean {
        val mx = event.x()
        val my = event.y()

        // Each click goes to the button's own mouseClicked, which decides whether its press action
        // fires. The main button is tested first, and GAP keeps the two buttons from overlapping.
        if (mainButton.isMouseOver(mx, my)) {
            return mainButton.mouseClicked(event, doubleClick)
        }

        if (bypassButton.isMouseOver(mx, my)) {
            return bypassButton.mouseClicked(event, doubleClick)
        }

        return false
    }

    override fun updateWidgetNarration(builder: NarrationElementOutput) {
        defaultButtonNarrationText(builder)
    }
}
