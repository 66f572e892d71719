/*
 * Pins down TextUtils on plain and §-coded chat lines; getStyleAtPosition checks the styles that
 * normalizeFormattingCodes and replaceUsername build.
 */
package fenvera.pun.utils

import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.Style
import net.minecraft.network.chat.TextColor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The text rules the rank mixins rest on: where a name is, whether a rank precedes it, styles. */
class TextUtilsTest {
    @Test
    fun `names are found as whole words, ignoring case and glued colour codes`() {
        assertEquals(-1, TextUtils.findUsernameIndex("Bobby: hi", "Bob"))
        // "Bobby" fails because a letter follows the name; the match is the lowercase "bob" after
        // the seven characters of "Bobby, ".
        assertEquals(7, TextUtils.findUsernameIndex("Bobby, bob: hi", "Bob"))
        // The two-character code §a glued before the name still leaves it a whole word at index 2,
        // but an underscore does not.
        assertEquals(2, TextUtils.findUsernameIndex("§aBob joined", "Bob"))
        assertEquals(-1, TextUtils.findUsernameIndex("x_Bob", "Bob"))
    }

    @Test
    fun `a server rank counts only in the sender part of the line`() {
        assertTrue(TextUtils.hasHypixelRankBefore("[MVP+] Bob: hi", "Bob"))
        assertTrue(TextUtils.hasHypixelRankBefore("§b[MVP§c+§b] Bob§f: hi", "Bob"))
        // A rank after another sender's colon, or after Bob's own colon, is message text and does
        // not count.
        assertFalse(TextUtils.hasHypixelRankBefore("Carol: hey [MVP+] Bob", "Bob"))
        assertFalse(TextUtils.hasHypixelRankBefore("Bob: [MVP+] hi", "Bob"))
        assertTrue(TextUtils.isSenderInMessage("Bob [Officer]: hi", "Bob"))
        assertFalse(TextUtils.isSenderInMessage("Carol: hi Bob", "Bob"))
    }

    @Test
    fun `legacy codes become styles, colours reset decorations and r resets all`() {
        // Traced: §l makes A bold, §a sets green and drops bold for B, §l adds bold back for C,
        // and §r clears everything for D.
        val text = TextUtils.normalizeFormattingCodes(Component.literal("§lA§aB§lC§rD"))
        assertEquals("ABCD", text.string)
        val green = Style.EMPTY.withColor(TextColor.fromLegacyFormat(ChatFormatting.GREEN))
        assertEquals(Style.EMPTY.withBold(true), TextUtils.getStyleAtPosition(text, 0))
        assertEquals(green, TextUtils.getStyleAtPosition(text, 1))
        assertEquals(green.withBold(true), TextUtils.getStyleAtPosition(text, 2))
        assertEquals(Style.EMPTY, TextUtils.getStyleAtPosition(text, 3))
    }

    @Test
    fun `stripping a rank keeps the rest of the line and reports the name's colour`() {
        val line = Component.literal("§7Party > §b[MVP§c+§b] Bob§f: hi")
        val stripped = TextUtils.stripHypixelRankAroundPlayer(line, "Bob")
        // The whole §b[MVP§c+§b] run and its space go, the other § codes stay as text, and AQUA is
        // the §b in force at the name.
        assertEquals("§7Party > Bob§f: hi", stripped.text.string)
        assertEquals(ChatFormatting.AQUA, stripped.detectedColor)
        val plain = TextUtils.stripHypixelRankAroundPlayer(Component.literal("Bob: hi"), "Bob")
        assertEquals("Bob: hi", plain.text.string)
    }

    @Test
    fun `the name is replaced in every node and the rest keeps its style`() {
        val red = Style.EMPTY.withColor(TextColor.fromLegacyFormat(ChatFormatting.RED))
        val line = Component.literal("to Bob").withStyle(red).append(Component.literal(" and Bob!"))
        val replaced = TextUtils.replaceUsername(line, "Bob", Component.literal("[PUN] Bob"))
        assertEquals("to [PUN] Bob and [PUN] Bob!", replaced.string)
        // Index 12 is the space after "to [PUN] Bob", inside the appended sibling, which has no
        // style of its own and so shows the parent's red.
        assertEquals(red, TextUtils.getStyleAtPosition(replaced, 0))
        assertEquals(red, TextUtils.getStyleAtPosition(replaced, 12))
    }
}
