/*
 * Handles Minecraft chat text in three ways: it finds a username as a whole word in formatted
 * strings, turns legacy § codes embedded in literal Component text into real styles, and strips
 * Hypixel-style rank prefixes such as [VIP] or [MVP++] before a player's name. The rank strippers
 * take a character offset from the flat string of the Component, find the username with
 * findUsernameIndex, and map that offset back onto the component tree. They do that through
 * flattenText and buildFromSegments, which cut styled slices out of the tree. Positions are
 * counted over plain-text contents only. The object holds no mutable state beyond its precompiled
 * regexes.
 */
package fenvera.pun.utils

import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.HoverEvent
import net.minecraft.network.chat.MutableComponent
import net.minecraft.network.chat.Style
import net.minecraft.network.chat.contents.PlainTextContents

object TextUtils {

    private val logger = PunLogger("PUN - TextUtils")

    /**
     * Username characters are ASCII letters, digits and underscore, so any other character counts
     * as a word boundary.
     */
    private fun isMinecraftUsernameChar(c: Char): Boolean =
        c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c == '_'

    @JvmStatic
    fun findUsernameIndex(text: String, username: String): Int {
        // The search ignores case: both strings are lowercased, but the boundary checks read the
        // original text.
        val lower = text.lowercase()
        val target = username.lowercase()
        var idx = 0
        // A hit counts only when no username character touches it on either side. A username
        // character just before the hit is allowed when it is the code letter of a § pair, so in
        // "§aSteve" the name is found at 2. For "xSteve Steve" and "steve", the hit at 1 fails on
        // 'x', and the hit at 7 is returned.
        while (idx < lower.length) {
            val pos = lower.indexOf(target, idx)
            if (pos < 0) return -1
            val prevChar = if (pos > 0) text[pos - 1] else null
            val nextChar = if (pos + username.length < text.length) text[pos + username.length] else null
            val isFormattedBefore = prevChar != null && pos >= 2 && text[pos - 2] == '§'
            val beforeOk = prevChar == null || !isMinecraftUsernameChar(prevChar) || isFormattedBefore
            val afterOk = nextChar == null || !isMinecraftUsernameChar(nextChar)
            if (beforeOk && afterOk) return pos
            // The next search starts one past the rejected hit, so overlapping candidates are
            // still tried.
            idx = pos + 1
        }
        return -1
    }

    /**
     * Each § is removed together with the character after it. A lone § at the very end stays,
     * because "§." needs a following character.
     */
    @JvmStatic
    fun stripFormattingCodes(input: String): String =
        input.replace(Regex("§."), "")

    /**
     * These codes are added onto the current style instead of replacing it. RESET is listed so
     * that it never counts as a colour.
     */
    private val NON_COLOR_FORMATTINGS = setOf(
        ChatFormatting.BOLD, ChatFormatting.ITALIC,
        ChatFormatting.UNDERLINE, ChatFormatting.STRIKETHROUGH,
        ChatFormatting.OBFUSCATED, ChatFormatting.RESET
    )

    /**
     * Matches an optional bracketed tag and then a colon followed by whitespace. For example, "
     * [MOD]: hi" matches from 0, and the lazy .*? stops at the first ']'.
     */
    private val GUILD_RANK_SUFFIX_REG = "(\\s*\\[.*?])?\\s*:\\s".toRegex()
  
    // --- Hypixel Rank Strip Constants ---
    private const val HYPIXEL_RANK_PATTERN = "(?:§.)*\\[(?:§.)*(?:VIP|MVP)(?:§.)*\\+{0,2}(?:§.)*](?:§.)* "
    /**
     * Matches a bracketed VIP or MVP with up to two '+' and a trailing space, with § pairs allowed
     * before, inside and after the brackets.
     */
    private val HYPIXEL_RANK_REGEX = HYPIXEL_RANK_PATTERN.toRegex()
    /**
     * The pattern is anchored to the end, so when it runs on the text before a username it only
     * finds a rank directly in front of that name.
     */
    private val HYPIXEL_RANK_TRAILING_REGEX = (HYPIXEL_RANK_PATTERN + "$").toRegex()
    private val IGNORED_COMMA_GUARD = listOf("Party Leader: ", "Party Members: ", "Party Moderators: ")
  
    /**
     * Converte códigos § embutidos no texto literal de um Component em
     * componentes com estilo equivalente (cores, RGB §x, formatações e §r),
     * processando também os siblings recursivamente.
     */
    @JvmStatic
    fun normalizeFormattingCodes(text: Component): Component {
        val content = text.content
        // Non-literal contents are kept as they are, and only their siblings are examined.
        if (content !is PlainTextContents) return rebuildWithNormalizedSiblings(text)

        val raw = content.text()
        if ('§' !in raw) return rebuildWithNormalizedSiblings(text)

        // The result keeps the node's own style, while each piece gets a style built from § codes
        // alone that starts empty. Those pieces therefore layer over the inherited style.
        val result = Component.empty().withStyle(text.style)
        var currentStyle = Style.EMPTY
        var i = 0
        val buf = StringBuilder()

        while (i < raw.length) {
            // A § at the very end is not treated as a code and is kept as text.
            if (raw[i] == '§' && i + 1 < raw.length) {
                val code = raw[i + 1]
                // Flush
                if (buf.isNotEmpty()) {
                    result.append(Component.literal(buf.toString()).withStyle(currentStyle))
                    buf.clear()
                }

                // All 14 characters must be present. The hex digits sit at i+3, i+5 … i+13, so
                // "§x§f§f§0§0§0§0" gives "ff0000", which is 0xFF0000. With a shorter tail, the
                // pair goes through the generic path below.
                if (code == 'x' && i + 13 < raw.length) {
                    // Hex RGB: §x followed by six §-prefixed hex digits (14 chars total)
                    val hexPairs = (1..6).mapNotNull { pair ->
                        val idx = i + 2 + pair * 2 - 1
                        if (idx < raw.length) raw[idx] else null
                    }
                    val hex = hexPairs.joinToString("")
                    val rgb = hex.toIntOrNull(16)
                    currentStyle = if (rgb != null) {
                        Style.EMPTY.withColor(net.minecraft.network.chat.TextColor.fromRgb(rgb))
                    } else currentStyle
                    // Bad hex digits keep the current style, but the whole sequence is still
                    // consumed.
                    i += 14 // skip the whole §x§R§R§G§G§B§B sequence
                    continue
                }

                // The reset code clears colour and formats alike, in either case.
                if (code.lowercaseChar() == 'r') {
                    currentStyle = Style.EMPTY
                    i += 2
                    continue
                }

                // Unknown codes are dropped without changing the style. A colour replaces the
                // whole style, so "§l§aX" is green but not bold, while "§a§lX" is green and bold.
                val f = ChatFormatting.getByCode(code)
                if (f != null) {
                    currentStyle = if (f in NON_COLOR_FORMATTINGS) {
                        currentStyle.applyFormat(f)
                    } else {
                        Style.EMPTY.withColor(net.minecraft.network.chat.TextColor.fromLegacyFormat(f))
                    }
                }
                i += 2
                continue
            }
            buf.append(raw[i])
            i++
        }
        if (buf.isNotEmpty()) {
            result.append(Component.literal(buf.toString()).withStyle(currentStyle))
        }

        // Siblings are normalized recursively and appended after the rebuilt pieces, keeping their
        // order.
        text.siblings.forEach { sibling ->
            result.append(normalizeFormattingCodes(sibling))
        }

        return result
    }

    /**
     * RESET falls to the else branch and leaves the style unchanged. The normalizer handles 'r'
     * before it would get here.
     */
    private fun Style.applyFormat(formatting: ChatFormatting): Style = when (formatting) {
        ChatFormatting.BOLD -> withBold(true)
        ChatFormatting.ITALIC -> withItalic(true)
        ChatFormatting.UNDERLINE -> withUnderlined(true)
        ChatFormatting.STRIKETHROUGH -> withStrikethrough(true)
        ChatFormatting.OBFUSCATED -> withObfuscated(true)
        else -> this
    }

    private fun rebuildWithNormalizedSiblings(text: Component): Component {
        // The original instance is returned when there is nothing to rewrite, which avoids a copy.
        if (text.siblings.isEmpty()) return text
        // Check if any sibling has embedded § codes
        val hasDirty = text.siblings.any { sib ->
            val c = sib.content
            c is PlainTextContents && '§' in c.text()
        }
        if (!hasDirty) return text

        // The copy keeps content and style. Its siblings are cleared so that the normalized ones
        // replace them rather than being added after them.
        val copy = text.copy()
        copy.siblings.clear()
        text.siblings.forEach { sibling ->
            copy.append(normalizeFormattingCodes(sibling))
        }
        return copy
    }
  
    /**
     * Verifica se o username aparece na mensagem seguido (opcionalmente após uma tag [..]) de ": ".
     */
    @JvmStatic
    fun isSenderInMessage(rawMessage: String, username: String): Boolean {
        val cleanMessage = stripFormattingCodes(rawMessage)
        // For "[MVP+] Steve: hi" the name is at 7, and the text after it, ": hi", matches at 0,
        // giving true. "Steve joined." has no match, giving false.
        val userPos = findUsernameIndex(cleanMessage, username).takeIf { it >= 0 } ?: return false
        val afterUsername = cleanMessage.substring(userPos + username.length)
        // The first match must begin right after the name. In " x: hi" the match starts at 2, so
        // the result is false.
        return GUILD_RANK_SUFFIX_REG.find(afterUsername, 0)?.range?.start == 0
    }

    // ========== Hypixel Rank Strip Functions ==========

    /** Extrai fatia [startChar, endChar) de um Component, preservando estilos */
    fun extractRange(text: Component, startChar: Int, endChar: Int): Component {
        // An empty or inverted range gives an empty component.
        if (startChar >= endChar) return Component.empty()
        val segments = mutableListOf<StyledSegment>()
        // The one-element array is a counter shared across the recursion, which gives each segment
        // its running offset.
        flattenText(text, segments, IntArray(1) { 0 })
        return buildFromSegments(segments, startChar, endChar)
    }

    private fun flattenText(
        text: Component,
        segments: MutableList<StyledSegment>,
        posRef: IntArray,
        parentStyle: Style = Style.EMPTY
    ) {
        // Each node's style is laid over its parent's, so a segment carries its full effective
        // style once it is cut out as a standalone literal.
        val style = text.style.applyTo(parentStyle)
        val textStr = getDirectContent(text)
        // Non-literal nodes add no characters, but their siblings are still walked.
        if (textStr.isNotEmpty()) {
            segments.add(StyledSegment(textStr, style, posRef[0], posRef[0] + textStr.length))
            posRef[0] += textStr.length
        }
        for (sibling in text.siblings) {
            flattenText(sibling, segments, posRef, style)
        }
    }

    private fun getDirectContent(text: Component): String {
        val content = text.content
        return if (content is PlainTextContents) content.text() else ""
    }

    private fun buildFromSegments(segments: List<StyledSegment>, startChar: Int, endChar: Int): Component {
        val result = Component.empty()
        for (seg in segments) {
            // Segments outside the range are skipped. For a segment "Steve" at [5,10) and a range
            // [7,20), from is 2 and to is 5, which gives "eve".
            if (seg.endPos <= startChar || seg.startPos >= endChar) continue
            val from = maxOf(seg.startPos, startChar) - seg.startPos
            val to = minOf(seg.endPos, endChar) - seg.startPos
            val slice = seg.text.substring(from, to)
            if (slice.isNotEmpty()) result.append(Component.literal(slice).withStyle(seg.style))
        }
        return result
    }

    /** Retorna o Style do texto na posição charPos */
    fun getStyleAtPosition(text: Component, charPos: Int): Style {
        val segments = mutableListOf<StyledSegment>()
        flattenText(text, segments, IntArray(1) { 0 })
        // A position outside every segment gives Style.EMPTY.
        return segments.firstOrNull { charPos in it.startPos until it.endPos }?.style ?: Style.EMPTY
    }

    /** Merge estilo preservando HoverEvent e ClickEvent originais */
    fun mergeStylePreservingEvents(newStyle: Style, parentStyle: Style, ourHover: HoverEvent?): Style {
        // The click event and insertion from newStyle win, and the parent's values only fill gaps.
        // The hover events are combined.
        var result = newStyle

        if (result.clickEvent == null && parentStyle.clickEvent != null) {
            result = result.withClickEvent(parentStyle.clickEvent)
        }

        combineHoverEvents(parentStyle.hoverEvent, ourHover)?.let {
            result = result.withHoverEvent(it)
        }

        if (result.insertion == null && parentStyle.insertion != null) {
            result = result.withInsertion(parentStyle.insertion)
        }

        return result
    }

    private fun combineHoverEvents(originalHover: HoverEvent?, ourHover: HoverEvent?): HoverEvent? {
        // When both events show text, the original comes first, then a blank line, then ours. For
        // any other pair of kinds the original is kept.
        if (originalHover == null) return ourHover
        if (ourHover == null) return originalHover
        if (originalHover is HoverEvent.ShowText && ourHover is HoverEvent.ShowText) {
            val combined = Component.empty()
            combined.append(originalHover.value())
            combined.append(Component.literal("\n\n"))
            combined.append(ourHover.value())
            return HoverEvent.ShowText(combined)
        }
        return originalHover
    }

    /** Verifica se há prefixo de rank Hypixel ANTES do username */
    @JvmStatic
    fun hasHypixelRankBefore(rawMessage: String, username: String): Boolean {
        // The check requires a position above 0, since a rank needs at least one character in
        // front of the name.
        val userPos = findUsernameIndex(rawMessage, username).takeIf { it > 0 } ?: return false
        val firstColon = rawMessage.indexOf(": ")
        // If ": " appears before the name, the name sits in a message body rather than the sender
        // part. For example, "Bob: [VIP] Steve" gives false.
        if (firstColon in 0 until userPos) return false
        return HYPIXEL_RANK_TRAILING_REGEX.containsMatchIn(rawMessage.substring(0, userPos))
    }

    /** Verifica se a mensagem deve ser ignorada (Party Leader/Members/Moderators) */
    @JvmStatic
    fun isCommaIgnored(rawMessage: String): Boolean = IGNORED_COMMA_GUARD.any { rawMessage.startsWith(it) }

    /**
     * detectedColor is the last colour code before the username, or null when there is no such
     * code or the name is not found.
     */
    data class StrippedRankResult(val text: Component, val detectedColor: ChatFormatting?)

    /**
     * Removes every rank match anywhere in the input, not only one before a name.
     */
    @JvmStatic
    fun stripHypixelRank(input: String): String =
        HYPIXEL_RANK_REGEX.replace(input, "")

    @JvmStatic
    fun extractLastFormattingColor(input: String): ChatFormatting? {
        var last: ChatFormatting? = null
        var i = 0
        /**
         * The scan moves by pairs and the last colour wins. For "§a[VIP§6+§a] §r", the result is
         * GREEN, because reset is not a colour.
         */
        while (i < input.length - 1) {
                if (input[i] == '§') {
                val f = ChatFormatting.getByCode(input[i + 1])
                if (f != null && f !in NON_COLOR_FORMATTINGS) last = f
                i += 2
            } else i++
        }
        return last
    }

    /**
     * Remove prefixo de rank Hypixel ANTES do username no texto.
     * Reconstrói um novo Component via extractRange(), preservando os estilos
     * fora da região do rank. Retorna o texto limpo + última cor de formatação
     * encontrada antes do username.
     */
    @JvmStatic
    fun stripHypixelRankAroundPlayer(
        text: Component,
        username: String
    ): StrippedRankResult {
        // text.string is used for offsets, which includes § codes that are embedded in literal
        // text.
        val raw = text.string
        val userPos = findUsernameIndex(raw, username).takeIf { it >= 0 }
            ?: return StrippedRankResult(text, null)
        val before = raw.substring(0, userPos)
        // The colour is reported even when no rank is found.
        val detectedColor = extractLastFormattingColor(before)

        val trailingMatch = HYPIXEL_RANK_TRAILING_REGEX.find(before, 0)
            ?: return StrippedRankResult(text, detectedColor)
        // For "[MVP+] Steve: hi", userPos is 7 and the match "[MVP+] " is 7 long, so removeStart
        // is 0 and only [7,end) is kept.
        val removeStart = userPos - trailingMatch.value.length

        val result = Component.empty()
        if (removeStart > 0) result.append(extractRange(text, 0, removeStart))
        result.append(extractRange(text, userPos, raw.length))
        return StrippedRankResult(result, detectedColor)
    }

    // ========== Tooltip Rank Strip ==========

    private const val TOOLTIP_RANK_PATTERN = "\\[(?:VIP|MVP)\\+{0,2}] "
    /**
     * Brackets and a trailing space with no § codes allowed, for text that is already plain, as in
     * tooltips.
     */
    private val TOOLTIP_RANK_REGEX = TOOLTIP_RANK_PATTERN.toRegex()
    private val TOOLTIP_RANK_TRAILING_REGEX = (TOOLTIP_RANK_PATTERN + "$").toRegex()

    /**
     * Retorna true se há prefixo de rank limpo ([VIP], [VIP+], [MVP], [MVP+], [MVP++]) sem códigos § antes do username.
     */
    @JvmStatic
    fun hasTooltipRankBefore(rawStr: String, username: String): Boolean {
        val userPos = findUsernameIndex(rawStr, username).takeIf { it > 0 } ?: return false
        return TOOLTIP_RANK_TRAILING_REGEX.containsMatchIn(rawStr.substring(0, userPos))
    }

    /**
     * Remove prefixo de rank limpo antes do username no texto.
     * Retorna o Component reconstruído preservando os estilos.
     * Não faz detecção de cor.
     */
    @JvmStatic
    fun stripTooltipRankAroundPlayer(text: Component, username: String): StrippedRankResult {
        val raw = text.string
        val userPos = findUsernameIndex(raw, username).takeIf { it >= 0 }
            ?: return StrippedRankResult(text, null)

        val before = raw.substring(0, userPos)
        // For "[VIP] Steve", the match "[VIP] " removes [0,6).
        val trailingMatch = TOOLTIP_RANK_TRAILING_REGEX.find(before, 0)
            ?: return StrippedRankResult(text, null)
        val removeStart = userPos - trailingMatch.value.length

        val result = Component.empty()
        if (removeStart > 0) result.append(extractRange(text, 0, removeStart))
        result.append(extractRange(text, userPos, raw.length))
        return StrippedRankResult(result, null)
    }

    // ========== Replace Username ==========

    /**
     * Substitui username por um nó criado pelo caller, preservando o resto do componente.
     * Se o texto não contém o username, retorna uma cópia do componente com os siblings processados.
     */
    @JvmStatic
    fun replaceUsername(src: Component, name: String, replacement: Component): MutableComponent {
        val content = src.content
        if (content is PlainTextContents) {
            val plain = content.text()
            // The search is case-sensitive with no word boundaries, unlike findUsernameIndex, and
            // only the first occurrence in each node is replaced.
            val idx = plain.indexOf(name)
            if (idx == -1) {
                 val copy = src.copy()
                 copy.siblings.clear()
                 src.siblings.forEach { copy.append(replaceUsername(it, name, replacement)) }
                 return copy
            }

            val result = Component.empty()
            // The text before and after the name gets src.style explicitly, because result itself
            // has no style.
            if (idx > 0) result.append(Component.literal(plain.substring(0, idx)).withStyle(src.style))
            result.append(replacement)

            val afterIdx = idx + name.length
            if (afterIdx < plain.length) {
                result.append(Component.literal(plain.substring(afterIdx)).withStyle(src.style))
            }

            // Siblings are processed too, so every node containing the name gets the same
            // replacement instance. Each one takes src.style under its own, as it inherited it
            // before, since result itself carries no style.
            src.siblings.forEach { sibling ->
                 result.append(replaceUsername(sibling, name, replacement).withStyle { it.applyTo(src.style) })
            }
            return result
        }

        // Non-literal nodes are copied with their siblings rebuilt recursively.
        val copy = src.copy()
        copy.siblings.clear()
        src.siblings.forEach { copy.append(replaceUsername(it, name, replacement)) }
        return copy
    }

    /**
     * startPos is inclusive and endPos is exclusive, both in flattened text coordinates.
     */
    private data class StyledSegment(val text: String, val style: Style, val startPos: Int, val endPos: Int)
}
