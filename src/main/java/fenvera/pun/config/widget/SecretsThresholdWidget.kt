/*
 * Edits a secrets threshold that has two modes held in a boolean setting. A selector button shows
 * and cycles a RequiredSecrets value or, in per-run mode, a RequiredSecretsPerRun value. A
 * TOGGLE_WIDTH button labelled S or S/R flips the mode. Every read goes back to the suppliers, so
 * the widget keeps only button labels. Left or right clicks and scrolling over the selector are
 * handled here with a click sound, while toggle clicks are passed to the toggle button.
 */
package fenvera.pun.config.widget

import fenvera.pun.utils.RequiredSecrets
import fenvera.pun.utils.RequiredSecretsPerRun

import java.util.function.Consumer
import java.util.function.Supplier

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.narration.NarrationElementOutput
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundEvents

class SecretsThresholdWidget(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    private val font: Font,
    private val title: Component,
    private val secretsSupplier: Supplier<RequiredSecrets>,
    private val secretsConsumer: Consumer<RequiredSecrets>,
    private val secretsPerRunSupplier: Supplier<RequiredSecretsPerRun>,
    private val secretsPerRunConsumer: Consumer<RequiredSecretsPerRun>,
    private val modeSupplier: Supplier<Boolean>,
    private val modeConsumer: Consumer<Boolean>
) : AbstractWidget(x, y, width, height, title) {

    companion object {
        private const val BUTTON_HEIGHT = 20
        private const val GAP = 4
        private const val TOGGLE_WIDTH = 32
    }

    /**
     * mouseClicked below handles clicks over this button itself rather than passing them on. With
     * a width of 200, it is 164 wide and the toggle starts at x + 168.
     */
    private var selectorButton: Button = Button.builder(getSelectorMessage()) {
        cycleValue(true)
    }.bounds(x, y, getDropdownWidth(), BUTTON_HEIGHT).build()

    private var toggleButton: Button = Button.builder(getToggleMessage()) {
        toggleMode()
    }.bounds(x + getDropdownWidth() + GAP, y, TOGGLE_WIDTH, BUTTON_HEIGHT).build()

    private fun getDropdownWidth(): Int = width - TOGGLE_WIDTH - GAP

    private fun isSecretsPerRunMode(): Boolean = modeSupplier.get()

    private fun getSelectorMessage(): Component {
        val value = if (isSecretsPerRunMode()) {
            secretsPerRunSupplier.get().displayName
        } else {
            secretsSupplier.get().displayName
        }
        return Component.literal(value)
    }

    private fun getToggleMessage(): Component {
        return if (isSecretsPerRunMode()) {
            Component.literal("S/R")
        } else {
            Component.literal("S")
        }
    }

    private fun cycleValue(forward: Boolean) {
        // Only the active mode's enum is written. The other mode's value stays as stored and
        // reappears when the mode is toggled back.
        if (isSecretsPerRunMode()) {
            val values = RequiredSecretsPerRun.entries
            val current = secretsPerRunSupplier.get()
            val currentIndex = values.indexOf(current)
            // With 5 entries, back from index 0 gives (0 - 1 + 5) % 5 = 4, and forward from 4
            // gives 0.
            val nextIndex = if (forward) (currentIndex + 1) % values.size else (currentIndex - 1 + values.size) % values.size
            secretsPerRunConsumer.accept(values[nextIndex])
        } else {
            val values = RequiredSecrets.entries
            val current = secretsSupplier.get()
            val currentIndex = values.indexOf(current)
            val nextIndex = if (forward) (currentIndex + 1) % values.size else (currentIndex - 1 + values.size) % values.size
            secretsConsumer.accept(values[nextIndex])
        }
        selectorButton.setMessage(getSelectorMessage())
    }

    private fun toggleMode() {
        // The mode is written before either label is rebuilt, because both messages read it
        // through modeSupplier. Relabelling first would show the old mode.
        val newMode = !isSecretsPerRunMode()
        modeConsumer.accept(newMode)
        toggleButton.setMessage(getToggleMessage())
        selectorButton.setMessage(getSelectorMessage())
    }

    override fun setX(x: Int) {
        super.setX(x)
        selectorButton.x = x
        toggleButton.x = x + getDropdownWidth() + GAP
    }

    override fun setY(y: Int) {
        super.setY(y)
        selectorButton.y = y
        toggleButton.y = y
    }

    /**
     * The toggle keeps TOGGLE_WIDTH and only moves, so all added width goes to the selector.
     */
    override fun setWidth(width: Int) {
        super.setWidth(width)
        val newDropdownWidth = width - TOGGLE_WIDTH - GAP
        selectorButton.setWidth(newDropdownWidth)
        toggleButton.x = x + newDropdownWidth + GAP
    }

    override fun extractWidgetRenderState(context: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        selectorButton.extractRenderState(context, mouseX, mouseY, delta)
        toggleButton.extractRenderState(context, mouseX, mouseY, delta)
    }

    override fun mouseClicked(event: MouseButtonEvent, doubleClick: Boolean): Boolean {
        val mx = event.x()
        val my = event.y()

        // Mouse buttons other than 0 and 1 are still consumed with a sound but change nothing.
        if (selectorButton.isMouseOver(mx, my)) {
            val button = event.buttonInfo().button()
            when (button) {
                0 -> cycleValue(true)
                1 -> cycleValue(false)
            }
            playButtonSound()
            return true
        }

        if (toggleButton.isMouseOver(mx, my)) {
            return toggleButton.mouseClicked(event, doubleClick)
        }

        return false
    }

    private fun playButtonSound() {
        Minecraft.getInstance().soundManager
            .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F))
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        // Scrolling cycles only over the selector, forward for a positive vertical amount and
        // backward for zero or less. Scrolling over the toggle returns false.
        if (selectorButton.isMouseOver(mouseX, mouseY)) {
            cycleValue(verticalAmount > 0)
            playButtonSound()
            return true
        }
        return false
    }

    override fun updateWidgetNarration(builder: NarrationElementOutput) {
        defaultButtonNarrationText(builder)
    }
}
