/*
 * Builds a chat Component whose characters shade across a list of hex colors. applyGradient turns
 * each character's position into a progress from 0 to 1. interpolateColors picks the pair of
 * neighbouring colors for that progress, and interpolateRgb blends their channels linearly.
 * parseHexColor converts every color string on the way, and each character becomes its own styled
 * literal appended to an empty parent.
 */
package fenvera.pun.utils

import kotlin.ranges.coerceIn

import net.minecraft.network.chat.Component
import net.minecraft.network.chat.Style
import net.minecraft.network.chat.TextColor

object GradientUtils {
    fun applyGradient(text: String, colors: List<String>): Component {
        if (text.isEmpty()) return Component.empty()
        if (colors.isEmpty()) return Component.literal(text)
        if (colors.size == 1) {
            val color = parseHexColor(colors[0])
            return Component.literal(text).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(color)))
        }

        val result = Component.empty()
        val chars = text.toCharArray()
        val totalChars = chars.size

        for ((index, c) in chars.withIndex()) {
            // A one-character text gets progress 0, which avoids dividing by zero; with 5
            // characters, index 2 gives 2/4 = 0.5.
            val progress = if (totalChars > 1) index.toFloat() / (totalChars - 1) else 0f
            val color = interpolateColors(colors, progress)
            val charComponent = Component.literal(c.toString()).withStyle(Style.EMPTY.withColor(TextColor.fromRgb(color)))
            result.append(charComponent)
        }

        return result
    }

    private fun interpolateColors(colors: List<String>, progress: Float): Int {
        if (colors.size == 1) return parseHexColor(colors[0])

        val segments = colors.size - 1
        val scaledProgress = progress * segments
        // With 3 colors and progress 0.25, the scaled value is 0.5, so this is segment 0 and it is
        // half blended. At progress 1 the scaled value is 2, which is clamped to 1, so
        // segmentProgress is 1 and colors[2] is exactly reached.
        val segmentIndex = scaledProgress.toInt().coerceIn(0, segments - 1)
        val segmentProgress = scaledProgress - segmentIndex

        val startColor = parseHexColor(colors[segmentIndex])
        val endColor = parseHexColor(colors[segmentIndex + 1])

        return interpolateRgb(startColor, endColor, segmentProgress)
    }

    private fun interpolateRgb(startColor: Int, endColor: Int, progress: Float): Int {
        val startR = (startColor shr 16) and 0xFF
        val startG = (startColor shr 8) and 0xFF
        val startB = startColor and 0xFF

        val endR = (endColor shr 16) and 0xFF
        val endG = (endColor shr 8) and 0xFF
        val endB = endColor and 0xFF

        // toInt truncates, so blending 0 toward 255 at 0.5 gives 127.
        val r = (startR + (endR - startR) * progress).toInt().coerceIn(0, 255)
        val g = (startG + (endG - startG) * progress).toInt().coerceIn(0, 255)
        val b = (startB + (endB - startB) * progress).toInt().coerceIn(0, 255)

        return (r shl 16) or (g shl 8) or b
    }

    private fun parseHexColor(hex: String): Int {
        val cleaned = hex.removePrefix("#")
        // Any other length, including empty, gives white. Non-hex characters in a 3- or
        // 6-character string make parseInt throw NumberFormatException.
        return when (cleaned.length) {
            6 -> Integer.parseInt(cleaned, 16)
            // Each digit is doubled, so "#F0A" becomes "FF00AA".
            3 -> {
                val r = cleaned[0].toString().repeat(2)
                val g = cleaned[1].toString().repeat(2)
                val b = cleaned[2].toString().repeat(2)
                Integer.parseInt(r + g + b, 16)
            }
            else -> 0xFFFFFF
        }
    }
}
