/*
 * Provides a labeled dropdown for picking one value from a fixed array, which create wraps as a
 * lattice WidgetFunction. The outer widget draws a button showing the title, the current label and
 * an arrow, with an optional description line and a clickable link below it. A click on the button
 * flips expanded. While expanded, getPopup returns the inner DropdownPopup, which draws the item
 * list under the button and handles clicks on it. Picking an item stores it, calls onValueChanged
 * and collapses the list. A click outside the list only collapses it, and suppressNextToggle stops
 * that same click from reopening it through the button.
 */
package fenvera.pun.config.widget

import com.moulberry.lattice.WidgetFunction
import com.moulberry.lattice.widget.WidgetExtraFunctionality
import java.net.URI
import java.util.function.Consumer
import java.util.function.Supplier
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.AbstractWidget
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.components.events.GuiEventListener
import net.minecraft.client.gui.narration.NarrationElementOutput
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundEvents
import net.minecraft.util.Util

class CustomDropdownWidget<T>(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    private val font: Font,
    private val title: Component,
    private val values: Array<T>,
    initialValue: T,
    private val onValueChanged: Consumer<T>,
    private val labelProvider: ((T) -> String)? = null,
    private val descriptionText: String? = null,
    private val linkText: String? = null,
    private val linkUrl: String? = null
) : AbstractWidget(x, y, width, height, Component.literal("")), WidgetExtraFunctionality {

    /**
     * Drives the button label and the checkmark in the list; after construction only selectValue
     * changes it.
     */
    private var currentValue: T = initialValue
    /**
     * Sets the arrow direction in buildMessage and whether getPopup offers the popup; both popup
     * handlers return early while it is false.
     */
    private var expanded: Boolean = false
    // Swallows the toggle that follows a click on the button which has just closed the popup
    private var suppressNextToggle: Boolean = false

    /**
     * The press callback also toggles, but mouseClicked calls toggleDropdown itself on a hit
     * instead of passing the click to the button.
     */
    private var button: Button = Button.builder(buildMessage()) { toggleDropdown() }
        .bounds(x, y, width, BUTTON_HEIGHT)
        .build()

    private val dropdownPopup: DropdownPopup

    init {
        // Each row is the font line height plus 4; with a line height of 9, three values give rows
        // of 13 and a popup of 3 * 13 + 4 = 43, leaving two pixels above the first row (rows start
        // at y + 2) and two below the last.
        val itemHeight: Int = font.lineHeight + ITEM_PADDING
        val popupHeight: Int = values.size * itemHeight + 4
        // The popup's y is taken from button.y again on every render and click, so setY does not
        // have to move it.
        this.dropdownPopup = DropdownPopup(x, y + BUTTON_HEIGHT, width, popupHeight, itemHeight)
    }

    private fun getLabel(value: T): String {
        // Falls back to toString() when no labelProvider was given.
        return labelProvider?.invoke(value) ?: value.toString()
    }

    private fun buildMessage(): Component {
        // §r resets formatting so styling inside the label does not carry over to the arrow.
        val arrow: String = if (expanded) " §r▲" else " §r▼"
        return Component.translatable(
            "options.generic_value",
            title, Component.literal(getLabel(currentValue) + arrow)
        )
    }

    private fun toggleDropdown() {
        // This flag is set when a click on the button has already closed the popup, so toggling
        // here would reopen it at once; it is consumed after one use.
        if (suppressNextToggle) {
            suppressNextToggle = false
            return
        }
        expanded = !expanded
        button.message = buildMessage()
    }

    private fun selectValue(value: T) {
        currentValue = value
        // The callback runs after currentValue is updated and before the popup collapses.
        onValueChanged.accept(value)
        closePopup()
    }

    private fun closePopup() {
        expanded = false
        button.message = buildMessage()
    }

    /**
     * The popup follows x and width here, while its y follows the button when it is drawn.
     */
    override fun setX(x: Int) {
        super.setX(x)
        button.x = x
        dropdownPopup.x = x
    }

    override fun setY(y: Int) {
        super.setY(y)
        button.y = y
    }

    override fun setWidth(width: Int) {
        super.setWidth(width)
        button.setWidth(width)
        dropdownPopup.setWidth(width)
    }

    override fun extractWidgetRenderState(context: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
        button.extractRenderState(context, mouseX, mouseY, delta)
        // Rows below the button are stacked: with button.y 0 and a line height of 9, the
        // description sits at y 22 and the link at 22 + 9 + 2 = 33.
        val belowButtonY: Int = button.y + BUTTON_HEIGHT + LINK_TOP_MARGIN
        var linkY: Int = belowButtonY
        if (descriptionText != null) {
            context.text(font, descriptionText, button.x + LINK_TOP_MARGIN, linkY, COLOR_DESCRIPTION, false)
            linkY += font.lineHeight + LINK_TOP_MARGIN
        }
        if (linkText != null) {
            val linkX: Int = button.x + LINK_TOP_MARGIN
            // Half-open ranges match the hit test in mouseClicked, so the highlighted area is
            // exactly the clickable area.
            val isHovered: Boolean = mouseX in linkX..<(linkX + font.width(linkText)) && mouseY in linkY..<(linkY + font.lineHeight)
            val color: Int = if (isHovered) COLOR_LINK_HOVERED else COLOR_LINK
            // §n underlines the link text.
            context.text(font, "§n" + linkText, linkX, linkY, color, false)
        }
    }

    override fun mouseClicked(event: MouseButtonEvent, doubleClick: Boolean): Boolean {
        val mx: Double = event.x()
        val my: Double = event.y()

        // Recomputes the same link position as rendering. It reacts only when both text and URL
        // are set; a link without a URL is drawn but clicks fall through.
        if (linkText != null && linkUrl != null) {
            var linkY: Int = button.y + BUTTON_HEIGHT + LINK_TOP_MARGIN
            if (descriptionText != null) {
                linkY += font.lineHeight + LINK_TOP_MARGIN
            }
            val linkX: Int = button.x + LINK_TOP_MARGIN
            if (mx >= linkX && mx < linkX + font.width(linkText) && my >= linkY && my < linkY + font.lineHeight) {
                // URI(linkUrl) throws URISyntaxException for a malformed string, and nothing here
                // catches it.
                Util.getPlatform().openUri(URI(linkUrl))
                playClickSound()
                return true
            }
        }

        if (button.isMouseOver(mx, my)) {
            toggleDropdown()
            playClickSound()
            return true
        }

        // Returning false lets clicks elsewhere reach other listeners.
        return false
    }

    private fun playClickSound() {
        Minecraft.getInstance().soundManager.play(
            SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f)
        )
    }

    /**
     * Returns null while collapsed, so no popup is offered then.
     */
    override fun getPopup(): GuiEventListener? {
        return if (expanded) dropdownPopup else null
    }

    override fun updateWidgetNarration(builder: NarrationElementOutput) {
        defaultButtonNarrationText(builder)
    }

    /**
     * An inner class, so it reads the outer expanded, currentValue, button and font directly and
     * calls selectValue and closePopup.
     */
    inner class DropdownPopup(x: Int, y: Int, width: Int, height: Int, private val itemHeight: Int) :
        AbstractWidget(x, y, width, height, Component.literal("")) {
        private fun isInsideItemArea(mouseX: Int, mouseY: Int, itemY: Int): Boolean {
            // The item area leaves out the one-pixel border column on each side.
            return mouseX >= x + 1 && mouseX < x + width - 1 && mouseY >= itemY && mouseY < itemY + itemHeight
        }

        private fun isInsidePopupBounds(mouseX: Int, mouseY: Int): Boolean {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height
        }

        override fun extractWidgetRenderState(context: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, delta: Float) {
            if (!expanded) return
            // Anchors the popup under the button's current position before drawing.
            this.y = button.y + BUTTON_HEIGHT

            context.fill(x, y, x + width, y + height, COLOR_BORDER)
            context.fill(x + 1, y + 1, x + width - 1, y + height - 1, COLOR_BACKGROUND)
            // Fills the one-pixel row just inside the top border with the separator colour.
            context.fill(x + 1, y + 1, x + width - 1, y + 1 + 1, COLOR_SEPARATOR)
            var currentY: Int = y + 2
            for (value: T in values) {
                val isHovered: Boolean = isInsideItemArea(mouseX, mouseY, currentY)
                // Matched with ==, so every entry equal to currentValue is drawn as selected.
                val isSelected: Boolean = (value == currentValue)

                // Hover takes priority over the selected fill.
                if (isHovered) {
                    context.fill(x + 1, currentY, x + width - 1, currentY + itemHeight, COLOR_HOVER)
                    context.fill(x + 1, currentY, x + width - 1, currentY + 1, COLOR_HOVER_HIGHLIGHT)
                } else if (isSelected) {
                    context.fill(x + 1, currentY, x + width - 1, currentY + itemHeight, COLOR_SELECTED)
                }

                // Leaves out the divider under any entry equal to the last value.
                if (value != values.last()) {
                    context.fill(x + SEPARATOR_INSET, currentY + itemHeight - 1, x + width - SEPARATOR_INSET, currentY + itemHeight, COLOR_SEPARATOR)
                }

                // Centers text vertically in the row: (13 - 9) / 2 = 2 pixels down for a line
                // height of 9.
                val textY: Int = currentY + (itemHeight - font.lineHeight) / 2
                if (isSelected) {
                    context.text(font, "✔", x + 4, textY, COLOR_CHECKMARK, false)
                }
                // Selected text moves right so it does not overlap the checkmark drawn at x + 4.
                val textX: Int = x + (if (isSelected) SELECTED_TEXT_OFFSET else NORMAL_TEXT_OFFSET)
                val textColor: Int = when {
                    isHovered -> COLOR_TEXT_HOVERED
                    isSelected -> COLOR_TEXT_SELECTED
                    else -> COLOR_TEXT_DEFAULT
                }
                context.text(font, getLabel(value), textX, textY, textColor, false)
                currentY += itemHeight
            }
        }

        override fun mouseClicked(event: MouseButtonEvent, doubleClick: Boolean): Boolean {
            if (!expanded) return false
            this.y = button.y + BUTTON_HEIGHT
            val mX: Int = event.x().toInt()
            val mY: Int = event.y().toInt()

            // Any click outside the list closes it and is consumed. If that click is on the
            // button, the flag makes the button's following toggle a no-op.
            if (!isInsidePopupBounds(mX, mY)) {
                if (button.isMouseOver(event.x(), event.y())) suppressNextToggle = true
                closePopup()
                return true
            }

            // Walks the rows with the same layout as rendering, starting at y + 2, so the hit rows
            // match the drawn rows.
            var currentY: Int = y + 2
            for (value: T in values) {
                if (isInsideItemArea(mX, mY, currentY)) {
                    selectValue(value)
                    playClickSound()
                    return true
                }
                currentY += itemHeight
            }

            // A click inside the bounds but on no row (the top or bottom margin) just closes the
            // list.
            closePopup()
            return true
        }

        override fun updateWidgetNarration(builder: NarrationElementOutput) {
            defaultButtonNarrationText(builder)
        }
    }

    companion object {
        private const val BUTTON_HEIGHT: Int = 20
        private const val ITEM_PADDING: Int = 4
        private const val SEPARATOR_INSET: Int = 4
        private const val SELECTED_TEXT_OFFSET: Int = 16
        private const val NORMAL_TEXT_OFFSET: Int = 6

        private const val COLOR_BORDER: Int = -0x1000000
        private const val COLOR_BACKGROUND: Int = -0xd2d2d0
        private const val COLOR_SEPARATOR: Int = -0xc1c1be
        private const val COLOR_HOVER: Int = -0xc3a567
        private const val COLOR_HOVER_HIGHLIGHT: Int = -0xb5924b
        private const val COLOR_SELECTED: Int = -0xc5c5c2
        private const val COLOR_CHECKMARK: Int = -0xaa00ab
        private const val COLOR_TEXT_HOVERED: Int = -0x1
        private const val COLOR_TEXT_SELECTED: Int = -0x5f0f60
        private const val COLOR_TEXT_DEFAULT: Int = -0x2f2f30
        private const val COLOR_LINK: Int = -0xaa5501
        private const val COLOR_LINK_HOVERED: Int = -0x773301
        private const val COLOR_DESCRIPTION: Int = -0x1
        private const val LINK_PADDING: Int = 4
        private const val LINK_TOP_MARGIN: Int = 2

        fun <T> create(
            title: String, values: Array<T>,
            valueSupplier: Supplier<T>, valueConsumer: Consumer<T>,
            labelProvider: ((T) -> String)? = null,
            descriptionText: String? = null,
            linkText: String? = null,
            linkUrl: String? = null
        ): WidgetFunction {
            // The starting value is read from valueSupplier each time the host builds the widget.
            // The widget is created at 0,0 with the host's width.
            return WidgetFunction { font, widgetTitle, _, width ->
                val descHeight: Int = if (descriptionText != null) font.lineHeight + LINK_TOP_MARGIN else 0
                val linkHeight: Int = if (linkText != null) font.lineHeight + LINK_PADDING else 0
                CustomDropdownWidget(
                    x = 0,
                    y = 0,
                    width = width,
                    height = BUTTON_HEIGHT + LINK_TOP_MARGIN + descHeight + linkHeight,
                    font = font,
                    title = widgetTitle,
                    values = values,
                    initialValue = valueSupplier.get(),
                    onValueChanged = valueConsumer,
                    labelProvider = labelProvider,
                    descriptionText = descriptionText,
                    linkText = linkText,
                    linkUrl = linkUrl
                )
            }
        }
    }
}
