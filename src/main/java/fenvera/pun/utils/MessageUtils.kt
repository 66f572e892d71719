package fenvera.pun.utils

import fenvera.pun.commands.InternalCommands
import fenvera.pun.config.ConfigManager
import fenvera.pun.mixin.client.accessor.ChatComponentAccessor
import java.net.URI
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.chat.GuiMessageSource
import net.minecraft.client.multiplayer.chat.GuiMessageTag
import net.minecraft.network.chat.ClickEvent
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.HoverEvent
import net.minecraft.network.chat.MutableComponent
import net.minecraft.network.chat.Style

object MessageUtils {
    private val client: Minecraft
        get() = Minecraft.getInstance()

    /**
     * URI(url) throws on a malformed url, so bad links fail here rather than on click.
     */
    fun createOpenUrlText(label: String, url: String, hoverText: String): Component {
        return Component.literal(label).withStyle(
            Style.EMPTY
        .withClickEvent(ClickEvent.OpenUrl(URI(url)))
        .withHoverEvent(HoverEvent.ShowText(Component.literal(hoverText)))
        )
    }

    val prefix: Component
        get() = Component.literal(ConfigManager.config.prefix)

    fun getPrefixWithIndicatorColor(indicator: GuiMessageTag): Component {
        val color = getHexColorFromIndicator(indicator)

        // Only apply indicator color to the arrow part (» or similar)
        val originalPrefix = ConfigManager.config.prefix

        // Try to find the arrow character and preceding parts
        val arrowChars = listOf("»", "→", "➤", "➜", "▶", "►", ">")
        // The first symbol in this list order that the prefix contains is the one colored, not the
        // leftmost in the prefix; ">" comes last so the fancier arrows win.
        for (arrowChar in arrowChars) {
            if (originalPrefix.contains(arrowChar)) {
                // Only the first occurrence of the arrow is split out; any later copies stay in
                // afterArrow uncolored.
                val beforeArrow = originalPrefix.substringBefore(arrowChar)
                val afterArrow = originalPrefix.substringAfter(arrowChar)

                return Component.literal(beforeArrow)  // Default color for parts before arrow
                    .append(Component.literal(arrowChar).withColor(color))  // Indicator color for arrow
                    .append(Component.literal(afterArrow))  // Default color for parts after arrow
            }
        }

        // Fallback: if no arrow found, just use default color
        return Component.literal(originalPrefix)
    }

    private fun addRawMessage(message: Component, tag: GuiMessageTag? = null) {
        // The accessor gives access to the chat component's message insert, letting a tag be
        // attached and the source marked as client-side system output.
        val chatComponent = client.gui.hud.chat as ChatComponentAccessor
        chatComponent.invokeAddMessage(message, null, GuiMessageSource.SYSTEM_CLIENT, tag)
    }

    fun sendMessageWithPrefix(msg: String) {
        // Chat is only touched on the client thread, so callers on other threads may use these
        // methods; the message shows up on a later tick.
        client.execute {
            // The shared prefix is copied before append so the cached component is not mutated.
            val full: Component = prefix.copy().append(Component.literal(msg))
            addRawMessage(full)
        }
    }

    fun sendUnPrefixedMessageWithoutIndicator(msg: String) {
        client.execute{
            addRawMessage(Component.literal(msg))
        }
    }

    fun sendUnPrefixedMessageWithIndicator(msg: String, indicator: GuiMessageTag = Indicators.PUN) {
        client.execute{
            addRawMessage(Component.literal(msg), indicator)
        }
    }

    fun sendComponentWithIndicator (text: Component, indicator: GuiMessageTag = Indicators.PUN) {
        client.execute{
            addRawMessage(text, indicator)
        }
    }

    fun sendComponentWithoutIndicator (text: Component) {
        client.execute{
            addRawMessage(text)
        }
    }

    fun sendError(msg: String, prefix: Boolean = true) {
        sendMessageWithIndicator("§4$msg", Indicators.ERROR, prefix)
    }

    fun sendSuccess(msg: String, prefix: Boolean = true) {
        sendMessageWithIndicator("§a$msg", Indicators.SUCCESS, prefix)
    }

    fun sendWarning(msg: String, prefix: Boolean = true) {
        sendMessageWithIndicator("§c$msg", Indicators.WARNING, prefix)
    }

    fun sendInfo(msg: String, prefix: Boolean = true) {
        sendMessageWithIndicator("§e$msg", Indicators.INFO, prefix)
    }

    fun sendMessageWithIndicator(message: String, indicator: GuiMessageTag, withPrefix: Boolean = true) {
        // A message that already holds a § code keeps its own formatting instead of the indicator
        // color, so the § codes prefixed by sendError and its siblings always win.
        val messageText = if (message.contains("§")) {
            Component.literal(message)
        } else {
            val color = getHexColorFromIndicator(indicator)
            Component.literal(message).withColor(color)
        }
        // The prefix is built here on the calling thread, while only the chat insert is deferred
        // to the client thread.
        val fullMessage = if (withPrefix) getPrefixWithIndicatorColor(indicator).copy().append(messageText) else messageText

        client.execute {
            addRawMessage(fullMessage, indicator)
        }
    }

    private fun getHexColorFromIndicator(indicator: GuiMessageTag): Int {
        return when (indicator) {
            // Colors are 0xRRGGBB; tags not listed here fall back to gray.
            Indicators.SUCCESS, Indicators.PUN -> 0x55FF55
            Indicators.PUNRED, Indicators.ERROR -> 0xFF5555
            Indicators.WARNING -> 0xFFAA00
            Indicators.INFO -> 0x5555FF
            Indicators.UPDATE -> 0xFFEE00
            Indicators.DEBUG -> 0x55FFFF
            else -> 0xAAAAAA
        }
    }

    /**
     * The color code is folded into the literal text, so it colors the label while the click and
     * hover come from the style.
     */
    fun createButton(label: String, color: String, hover: String, cmd: String): Component = Component.literal(color + label).withStyle(
        Style.EMPTY
        .withClickEvent(ClickEvent.RunCommand(cmd))
        .withHoverEvent(HoverEvent.ShowText(Component.literal(hover)))
    )

    fun createCopyButton(label: String, color: String, hover: String, text: String): Component =  Component.literal(color + "[$label]").withStyle(
        Style.EMPTY
        .withClickEvent(ClickEvent.CopyToClipboard(text))
        .withHoverEvent(HoverEvent.ShowText(Component.literal(hover)))
    )

    fun createSuggestButton(label: String, color: String, hover: String, cmd: String): Component =  Component.literal(color + "[$label]").withStyle(
        Style.EMPTY
        .withClickEvent(ClickEvent.SuggestCommand(cmd))
        .withHoverEvent(HoverEvent.ShowText(Component.literal(hover)))
    )

    /**
     * Creates an actionable button that executes a Kotlin lambda when clicked.
     * @param label The text to display on the button
     * @param color The color code (e.g., "§a")
     * @param hover The hover text
     * @param action The action to execute when clicked
     * @return A Component that can be sent in a chat message
     */
    fun createActionButton(label: String, color: String, hover: String, action: () -> Unit): Component =  Component.literal(color + "[$label]").withStyle(
        Style.EMPTY
            .withClickEvent(ClickEvent.RunCommand("${InternalCommands.commandPrefix} action ${ActionHandler.register(action)}"))
            .withHoverEvent(HoverEvent.ShowText(Component.literal(hover)))
    )

    /**
     * Creates a reusable actionable button that can be clicked multiple times.
     * @see ActionHandler.registerRetryable
     */
    fun createRetryableActionButton(label: String, color: String, hover: String, action: () -> Unit): Component =  Component.literal(color + "[$label]").withStyle(
        Style.EMPTY
            .withClickEvent(ClickEvent.RunCommand("${InternalCommands.commandPrefix} action ${ActionHandler.registerRetryable(action)}"))
            .withHoverEvent(HoverEvent.ShowText(Component.literal(hover)))
    )

    /**
     * Linearly interpolates between two values.
     */
    private fun lerp(a: Int, b: Int, t: Float): Int {
        // t is clamped to 0..1 so the result stays between a and b; toInt truncates, so lerp(0,
        // 255, 0.5) gives 127.
        return (a + (b - a) * t.coerceIn(0f, 1f)).toInt()
    }

    /**
     * Interpolates between two RGB colors.
     */
    private fun interpolateColor(startColor: Int, endColor: Int, t: Float): Int {
        // Each RGB channel is interpolated on its own; any bits above the low 24 are dropped, so
        // alpha is never carried over.
        val r = lerp((startColor shr 16) and 0xFF, (endColor shr 16) and 0xFF, t)
        val g = lerp((startColor shr 8) and 0xFF, (endColor shr 8) and 0xFF, t)
        val b = lerp(startColor and 0xFF, endColor and 0xFF, t)
        return (r shl 16) or (g shl 8) or b
    }

    /**
     * Creates a gradient colored text component.
     * Applies a smooth color transition from start to end color across the text.
     *
     * @param text The text to apply the gradient to.
     * @param startColor The starting color (RGB integer, e.g., 0xFF0000 for red).
     * @param endColor The ending color (RGB integer, e.g., 0x0000FF for blue).
     * @return A Component with the gradient applied.
     */
    fun createGradientText(text: String, startColor: Int, endColor: Int): Component {
        val root = Component.empty()
        text.indices.forEach { i ->
            val t = if (text.length == 1) 0f else i.toFloat() / (text.length - 1)
            // Each character is its own literal so each can carry a distinct color; an empty
            // string yields an empty component.
            root.append(Component.literal(text[i].toString()).withColor(interpolateColor(startColor, endColor, t)))
        }
        return root
    }

    /**
     * Creates a header line with a gradient colored strikethrough line, with a title in the middle.
     *
     * @param title The title text to display in the middle.
     * @param lineLength The length of each side line.
     * @param startColor The starting color of the gradient (RGB integer).
     * @param endColor The ending color of the gradient (RGB integer).
     * @param side Specifies which side(s) to display lines on. Default is BOTH.
     * @return A Component with the gradient line and title.
     */
    fun createGradientHeaderLine(title: String, lineLength: Int, startColor: Int, endColor: Int, side: LineSide = LineSide.BOTH): Component {
        val root = Component.empty()

        // Build the full text for gradient calculation based on which side(s) to show
        val titleWithSpaces = " $title "
        val lineChar = " "
        val fullText = when (side) {
            LineSide.BOTH -> "${lineChar.repeat(lineLength)}$titleWithSpaces${lineChar.repeat(lineLength)}"
            LineSide.LEFT -> "${lineChar.repeat(lineLength)} $title"
            LineSide.RIGHT -> "$title ${lineChar.repeat(lineLength)}"
        }

        // Calculate where the line segments start and end
        val leftLineEnd = when (side) {
            LineSide.BOTH -> lineLength
            LineSide.LEFT -> lineLength
            LineSide.RIGHT -> 0
        }
        val rightLineStart = when (side) {
            // For BOTH with lineLength 3 and title "Hi", the text is 3 spaces + " Hi " + 3 spaces,
            // 10 chars in all, so the right line starts at index 7.
            LineSide.BOTH -> lineLength + titleWithSpaces.length
            // For LEFT no index reaches fullText.length, so nothing counts as right line;
            // isRightLine is also forced false below.
            LineSide.LEFT -> fullText.length
            // For RIGHT the text is title + one space + line, so the line starts after
            // title.length + 1 characters.
            LineSide.RIGHT -> title.length + 1
        }

        // Apply gradient to each character
        fullText.indices.forEach { i ->
            // Determine if this character is part of a line segment based on which side(s) we're showing
            val isLeftLine = when (side) {
                LineSide.BOTH, LineSide.LEFT -> i < leftLineEnd
                LineSide.RIGHT -> false
            }
            val isRightLine = when (side) {
                LineSide.BOTH, LineSide.RIGHT -> i >= rightLineStart
                LineSide.LEFT -> false
            }
            val isLineSegment = isLeftLine || isRightLine
            
            // Calculate gradient position based on position in the full text
            val t = if (fullText.length <= 1) 0f else i.toFloat() / (fullText.length - 1)
            
            val char = Component.literal(fullText[i].toString()).withColor(interpolateColor(startColor, endColor, t))
            
            // Apply strikethrough only to line segments
            if (isLineSegment) {
                // Strikethrough on spaces is what draws the visible line; the title and its
                // padding spaces stay unstruck.
                char.style = char.style.withStrikethrough(true)
            }
            root.append(char)
        }
        return root
    }

    /**
     * Creates a gradient colored strikethrough line.
     *
     * @param length The length of the line.
     * @param startColor The starting color of the gradient (RGB integer).
     * @param endColor The ending color of the gradient (RGB integer).
     * @return A Component with the gradient strikethrough line.
     */
    fun createGradientStrikethroughLine(length: Int, startColor: Int, endColor: Int): Component {
        val root = Component.empty()
        repeat(length) { i ->
            val t = if (length == 1) 0f else i.toFloat() / (length - 1)
            val char = Component.literal(" ").withColor(interpolateColor(startColor, endColor, t))
            char.style = char.style.withStrikethrough(true)
            root.append(char)
        }
        return root
    }
}
