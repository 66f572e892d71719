/*
 * Edits a RequiredKuudraRuns setting with a single button labelled with the current value's
 * displayName, stepping through the enum's entries in declaration order and wrapping at both ends.
 * Each step reads the value through runsSupplier, writes the new one through runsConsumer, then
 * rebuilds the label from the supplier, so the widget stores no value of its own. A left click or
 * a positive scroll steps forward, a right click or other scroll steps back, and every handled
 * input plays the UI click sound.
 */
package fenvera.pun.config.widget

import fenvera.pun.utils.RequiredKuudraRuns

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

class KuudraRunsWidget(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    private val font: Font,
    private val title: Component,
    private val runsSupplier: Supplier<RequiredKuudraRuns>,
    private val runsConsumer: Consumer<RequiredKuudraRuns>
) : AbstractWidget(x, y, width, height, title) {

    companion object {
        private const val BUTTON_HEIGHT = 20
    }

    /**
     * The button spans the full width but only BUTTON_HEIGHT pixels, whatever height was passed
     * in. mouseClicked below handles clicks over it itself and never passes them to the button.
     */
    private var selectorButton: Button = Button.builder(getSelectorMessage()) {
        cycleValue(true)
    }.bounds(x, y, width, BUTTON_HEIGHT).build()

    private fun getSelectorMessage(): Component = Component.literal(runsSupplier.get().displayName)

    private fun cycleValue(forward: Boolean) {
        val values = RequiredKuudraRuns.entries
        val current = runsSupplier.get()
        val currentIndex = values.indexOf(current)
        // Adding values.size before the modulo keeps the backward case non-negative: with 4
        // entries, back from index 0 gives (0 - 1 + 4) % 4 = 3, and forward from 3 gives 0.
        val nextIndex = if (forward) (currentIndex + 1) % values.size else (currentIndex - 1 + values.size) % values.size
        runsConsumer.accept(values[nextIndex])
        selectorButton.setMessage(getSelectorMessage())
    }

    override fun setX(x: Int) {
        super.setX(x)
        selectorButton.x = x
    }

    override fun setY(y: Int) {
        super.setY(y)
        selectorButton.y = y
    }

    override fun setWidth(width: Int) {
        super.setWidth(width)
        selectorButton.setWidth(width)
    }

    override fun extractWidgetRenderState(context: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        selectorButton.extractRenderState(context, mouseX, mouseY, delta)
    }

    override fun mouseClicked(event: MouseButtonEvent, doubleClick: Boolean): Boolean {
        if (selectorButton.isMouseOver(event.x(), event.y())) {
            // Any other mouse button is still consumed and plays the sound, but leaves the value
            // unchanged.
            when (event.buttonInfo().button()) {
                0 -> cycleValue(true)
                1 -> cycleValue(false)
            }
            playButtonSound()
            return true
        }
        return false
    }

    private fun playButtonSound() {
        Minecraft.getInstance().soundManager
            .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F))
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, horizontalAmount: Double, verticalAmount: Double): Boolean {
        if (selectorButton.isMouseOver(mouseX, mouseY)) {
            // A vertical amount of zero or below steps backward, and the horizontal amount is
            // ignored.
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
