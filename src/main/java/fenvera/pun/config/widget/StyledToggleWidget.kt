/*
 * A row for the config screen that hands its drawing and clicks to an inner vanilla Button. The
 * button's text is the label followed by a colored ON or OFF, read fresh from the supplier each
 * time the text is built. A click flips the current value, writes it through the consumer and
 * rebuilds the text. The position and width setters copy each change onto the inner button so it
 * follows the layout. The companion's create supplies a WidgetFunction that builds the row at the
 * origin with the width it is given.
 */
package fenvera.pun.config.widget

import com.moulberry.lattice.WidgetFunction
import java.util.function.Consumer
import java.util.function.Supplier
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.narration.NarrationElementOutput
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.network.chat.Component

/**
 * Toggle widget that wraps a Minecraft button showing the label with an ON/OFF status.
 */
class StyledToggleWidget(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    private val font: Font,
    private val label: String,
    private val valueSupplier: Supplier<Boolean>,
    private val valueConsumer: Consumer<Boolean>
) : AbstractWidget(x, y, width, height, Component.literal(label)) {
    
    /**
     * Inner button that does all the drawing and click handling; it is assigned in init, and
     * toggle and the setters all act on it.
     */
    private lateinit var button: Button
    
    init {
        // Create an inner button widget with the proper message
        this.button = Button.builder(buildMessage()) { toggle() }
            .bounds(x, y, width, BUTTON_HEIGHT)
            .build()
    }
    
    /**
     * Uses the standard section-sign formatting codes, bold green for ON and bold red for OFF; for
     * example, label "Requeue" with a true value gives "Requeue: §a§lON".
     */
    private fun buildMessage(): Component {
        val isEnabled = valueSupplier.get()
        val status = if (isEnabled) "§a§lON" else "§c§lOFF"
        return Component.literal("$label: $status")
    }
    
    /**
     * Reads the stored value instead of caching it, so a change made elsewhere is still flipped
     * correctly, and the text is rebuilt only after the consumer has been called.
     */
    private fun toggle() {
        val newValue = !valueSupplier.get()
        valueConsumer.accept(newValue)
        button.message = buildMessage()
    }
    
    override fun setX(x: Int) {
        super.setX(x)
        button.x = x
    }
    
    override fun setY(y: Int) {
        super.setY(y)
        button.y = y
    }
    
    override fun setWidth(width: Int) {
        super.setWidth(width)
        button.width = width
    }
    
    override fun extractWidgetRenderState(context: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        button.extractRenderState(context, mouseX, mouseY, delta)
    }
    
    /**
     * The click is forwarded only when the pointer lies inside the inner button, which is
     * BUTTON_HEIGHT tall whatever height this widget has; otherwise the click is reported as
     * unhandled.
     */
    override fun mouseClicked(event: MouseButtonEvent, doubleClick: Boolean): Boolean {
        return if (button.isMouseOver(event.x(), event.y())) {
            button.mouseClicked(event, doubleClick)
        } else {
            false
        }
    }
    
    override fun updateWidgetNarration(builder: NarrationElementOutput) {
        this.defaultButtonNarrationText(builder)
    }
    
    companion object {
        /**
         * Fixed height shared by the inner button and by the widgets that create builds.
         */
        private const val BUTTON_HEIGHT = 20
        
        /**
         * The title and description that Lattice passes are ignored, and a null font throws a
         * NullPointerException through the non-null assertion.
         */
        fun create(
            label: String,
            valueSupplier: Supplier<Boolean>,
            valueConsumer: Consumer<Boolean>
        ): WidgetFunction = WidgetFunction { font, title, description, width ->
            StyledToggleWidget(0, 0, width, BUTTON_HEIGHT, font!!, label, valueSupplier, valueConsumer)
        }
    }
}
