/*
 * Keeps a cached map from player names to rank definitions, fetched from a remote endpoint with a
 * bearer token, and turns a player's rank into chat components with gradients and hover text.
 * fetchRanks is the only writer of ranksData, lastFetch and the failure counters; the lookup and
 * rendering methods read ranksData and return null or empty results until a fetch has succeeded.
 * initialize and refresh fetch directly, while startPeriodicRefresh fetches at random intervals on
 * its own scope until stopPeriodicRefresh cancels it. Rendering is gated on two config switches,
 * so turning either off hides ranks without dropping the cache.
 */
package fenvera.pun.ranks

import fenvera.pun.config.ConfigManager
import fenvera.pun.utils.GradientUtils
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import net.minecraft.ChatFormatting
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.HoverEvent
import net.minecraft.network.chat.MutableComponent
import net.minecraft.network.chat.TextColor
import net.minecraft.network.chat.contents.PlainTextContents

object RanksManager {
    private val logger = fenvera.pun.utils.PunLogger("PUN - RanksManager")
    private val httpClient = HttpClient.newHttpClient()

    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Null until the first successful decode; failed fetches leave the previous data in place, so
     * earlier ranks keep rendering.
     */
    private var ranksData: RanksData? = null

    private var lastFetch: Long = 0L
    private var lastFailedFetch: Long = 0L
    /**
     * Reset to zero only after a successful decode; read by the backoff checks in fetchRanks and
     * onFetchFailed.
     */
    private var consecutiveFailures: Int = 0

    /**
     * Five minutes during which a successful fetch is reused without a network call.
     */
    private const val CACHE_DURATION_MS = 300_000
    /**
     * The backoff starts at 30 s and doubles per failure up to four times (30, 60, 120, 240, 480
     * s) before MAX_BACKOFF_MS caps it at 300 s.
     */
    private const val BASE_BACKOFF_MS = 30_000L
    private const val MAX_BACKOFF_MS = 300_000L
    private const val DEFAULT_HOVER_TEXT = "§7✹ PUNCosmetic"
    /**
     * The periodic refresh waits a random 15 to 30 minutes between fetches.
     */
    private const val REFRESH_MIN_MS = 900_000L
    private const val REFRESH_MAX_MS = 1_800_000L

    /**
     * Held so that a second start, or a stop, can cancel the running refresh loop.
     */
    private var refreshScope: CoroutineScope? = null

    /**
     * players maps a username to a rank id, and ranks maps that id to its definition; the defaults
     * let a response missing either key decode as empty.
     */
    @Serializable
    data class RanksData(
        val ranks: Map<String, RankDefinition> = emptyMap(),
        val players: Map<String, String> = emptyMap()
    )

    /**
     * type picks the branch in getPlayerComponent; any value other than the three handled there
     * renders as a plain rank prefix.
     */
    @Serializable
    data class RankDefinition(
        val display: String? = null,
        val colors: List<String> = emptyList(),
        val hasBrackets: Boolean = true,
        val type: String = "rank",
        val nameColors: List<String>? = null,
        val hoverText: String? = null,
        val isColoredBrackets: Boolean = true
    )

    suspend fun initialize() {
        logger.infoIf("Initializing RanksManager...")
        fetchRanks()
    }

    /**
     * Returns true when usable rank data exists after the call, not only when this call reached
     * the server. It runs on the IO dispatcher because httpClient.send blocks.
     */
    suspend fun fetchRanks(): Boolean = withContext(Dispatchers.IO) {
        try {
            // The cache check comes before the backoff check, so fresh data is returned without
            // touching the network or the failure state.
            if (ranksData != null && System.currentTimeMillis() - lastFetch < CACHE_DURATION_MS) {
                return@withContext true
            }

            // Exponential backoff after failures, capped at MAX_BACKOFF_MS
            if (consecutiveFailures > 0) {
                // With three failures the shift is 2 and the wait is 30_000 * 4 = 120_000 ms; from
                // five failures on, the shift stays at 4 and 480_000 is cut to 300_000.
                val backoff = (BASE_BACKOFF_MS * (1 shl (consecutiveFailures - 1).coerceAtMost(4))).coerceAtMost(MAX_BACKOFF_MS)
                if (System.currentTimeMillis() - lastFailedFetch < backoff) {
                    return@withContext ranksData != null
                }
            }

            val jwt = fenvera.pun.auth.AuthManager.getValidJwt()
            // A missing token is not counted as a failure, so it does not lengthen the backoff.
            if (jwt == null) {
                logger.debugIf("No valid auth token available, skipping ranks fetch")
                return@withContext ranksData != null
            }

            val request =
                HttpRequest
                    .newBuilder()
                    .uri(URI.create("https://api.example/ranks"))
                    .GET()
                    .header("User-Agent", fenvera.pun.utils.APIData.USER_AGENT)
                    .header("Authorization", "Bearer $jwt")
                    .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())

            // Any status other than 200 counts as a failure, including other 2xx codes.
            if (response.statusCode() != 200) {
                logger.warn("Failed to fetch ranks: HTTP ${response.statusCode()}")

                onFetchFailed()
                return@withContext ranksData != null
            }

            val body = response.body()

            // A malformed body throws here and reaches the catch block, so ranksData is replaced
            // only after the whole body decodes.
            val data = json.decodeFromString<RanksData>(body)
            ranksData = data
            lastFetch = System.currentTimeMillis()
            consecutiveFailures = 0
            val size = data.players.size
            logger.infoIf("Fetched $size player ranks")
            return@withContext true
        } catch (e: Exception) {
            logger.error("Error fetching ranks", e)

            onFetchFailed()

            return@withContext ranksData != null
        }
    }

    /**
     * Uses the same formula as fetchRanks, after the increment, so the logged wait matches what
     * the next call will enforce.
     */
    private fun onFetchFailed() {
        consecutiveFailures++
        lastFailedFetch = System.currentTimeMillis()
        // Divided by 1000 to log seconds; after the first failure this reads 30.
        val nextRetry = (BASE_BACKOFF_MS * (1 shl (consecutiveFailures - 1).coerceAtMost(4))).coerceAtMost(MAX_BACKOFF_MS) / 1000
        logger.warn("Fetch failed (attempt $consecutiveFailures), next retry in ${nextRetry}s")
    }

    /**
     * Tries an exact match first, then a linear case-insensitive scan; if several keys differ only
     * by case, the first in map iteration order wins.
     */
    fun getRankId(username: String): String? {
        val data = ranksData ?: return null
        return data.players[username] ?: data.players.entries
            .find { it.key.equals(username, ignoreCase = true) }
            ?.value
    }

    /**
     * Null both when the player has no rank id and when that id has no definition.
     */
    fun getRankDefinition(username: String): RankDefinition? {
        val rankId = getRankId(username) ?: return null
        return ranksData?.ranks?.get(rankId)
    }

    fun getPlayerComponent(username: String): PlayerComponent? {
        if (!ConfigManager.config.isCustomRanksEnabled || !ConfigManager.config.isEnabled) return null

        val rank = getRankDefinition(username) ?: return null

        return when (rank.type) {
            "colored_name" -> {
                // An empty color list or a gradient that is not a MutableComponent makes the whole
                // method return null.
                val colors = rank.colors.takeIf { it.isNotEmpty() } ?: return null
                val coloredName = GradientUtils.applyGradient(username, colors) as? MutableComponent ?: return null
                PlayerComponent(
                    type = ComponentType.COLORED_NAME,
                    rankPrefix = null,
                    coloredName = applyHoverEvent(coloredName, rank.hoverText, colors),
                    originalUsername = username
                )
            }
            "rank_and_colored_name" -> {
                val displayText = if (rank.hasBrackets) "[${rank.display}] " else "${rank.display} "
                val colors = rank.colors.takeIf { it.isNotEmpty() } ?: return null
                val rankComponent = GradientUtils.applyGradient(displayText, colors) as? MutableComponent ?: return null
                // Brackets are grayed only when the rank shows brackets and asks for them
                // uncolored.
                val processedRankComponent = if (!rank.isColoredBrackets && rank.hasBrackets) {
                    neutralizeBrackets(rankComponent)
                } else rankComponent
                // Name colors fall back to the rank colors when they are null or empty.
                val nameColors = rank.nameColors?.takeIf { it.isNotEmpty() } ?: rank.colors
                val coloredName = GradientUtils.applyGradient(username, nameColors) as? MutableComponent ?: return null
                PlayerComponent(
                    type = ComponentType.RANK_AND_COLORED_NAME,
                    rankPrefix = applyHoverEvent(processedRankComponent, rank.hoverText, colors),
                    coloredName = applyHoverEvent(coloredName, rank.hoverText, nameColors),
                    originalUsername = username
                )
            }
            "full_gradient" -> {
                // The prefix and name form one string, so a single gradient runs across both.
                val fullText = if (rank.hasBrackets) "[${rank.display}] $username" else "${rank.display} $username"
                val colors = rank.colors.takeIf { it.isNotEmpty() } ?: return null
                val component = GradientUtils.applyGradient(fullText, colors) as? MutableComponent ?: return null
                val processedComponent = if (!rank.isColoredBrackets && rank.hasBrackets) {
                    neutralizeBrackets(component)
                } else component
                PlayerComponent(
                    type = ComponentType.FULL_GRADIENT,
                    rankPrefix = null,
                    coloredName = applyHoverEvent(processedComponent, rank.hoverText, colors),
                    originalUsername = username
                )
            }
            else -> {
                val displayText = if (rank.hasBrackets) "[${rank.display}] " else "${rank.display} "
                // This branch accepts an empty color list by using plain text; if the gradient is
                // not mutable, the prefix stays null and a component with no text parts is still
                // returned.
                var rankPrefix = if (rank.colors.isNotEmpty()) {
                    GradientUtils.applyGradient(displayText, rank.colors) as? MutableComponent
                } else {
                    Component.literal(displayText)
                }
                if (rankPrefix != null && !rank.isColoredBrackets && rank.hasBrackets) {
                    rankPrefix = neutralizeBrackets(rankPrefix)
                }
                PlayerComponent(
                    type = ComponentType.RANK_PREFIX,
                    rankPrefix = rankPrefix?.let { applyHoverEvent(it, rank.hoverText, rank.colors) },
                    coloredName = null,
                    originalUsername = username
                )
            }
        }
    }

    private fun applyHoverEvent(text: MutableComponent, customHoverText: String?, colors: List<String>): MutableComponent {
        // The custom hover is used only when both hover text and colors are present; otherwise the
        // fixed default text is shown.
        val hoverContent = if (customHoverText != null && colors.isNotEmpty()) {
            Component.literal("§7✹ PUNCosmetic §7[").apply {
                append(GradientUtils.applyGradient(customHoverText, colors))
                append(Component.literal("§7]"))
            }
        } else {
            Component.literal(DEFAULT_HOVER_TEXT)
        }
        val hoverEvent = HoverEvent.ShowText(hoverContent)
        return text.withStyle(text.style.withHoverEvent(hoverEvent))
    }

    // Recolors single-character bracket/space siblings gray
    private fun neutralizeBrackets(text: MutableComponent): MutableComponent {
        val grayColor = TextColor.fromLegacyFormat(ChatFormatting.GRAY)
        val bracketChars = setOf('[', ']', ' ')
        // Siblings are restyled in place, so the caller's component is changed and returned as the
        // same object.
        for (sibling in text.siblings) {
            val contents = sibling.contents
            if (contents is PlainTextContents && contents.text().length == 1 && contents.text()[0] in bracketChars) {
                (sibling as? MutableComponent)?.withStyle(sibling.style.withColor(grayColor))
            }
        }
        return text
    }

    /**
     * Mentions use the colored-name form whatever the rank's type, and return null when the rank
     * has no colors.
     */
    fun getMentionComponent(username: String): PlayerComponent? {
        if (!ConfigManager.config.isCustomRanksEnabled || !ConfigManager.config.isEnabled) return null

        val rank = getRankDefinition(username) ?: return null
        val colors = rank.colors.takeIf { it.isNotEmpty() } ?: return null
        val coloredName = GradientUtils.applyGradient(username, colors) as? MutableComponent ?: return null
        return PlayerComponent(
            type = ComponentType.COLORED_NAME,
            rankPrefix = null,
            coloredName = applyHoverEvent(coloredName, rank.hoverText, colors),
            originalUsername = username
        )
    }

    /**
     * True for any player with a rank id, even when that id has no definition and
     * getPlayerComponent would return null.
     */
    fun hasRank(username: String): Boolean =
        ConfigManager.config.isCustomRanksEnabled &&
        ConfigManager.config.isEnabled &&
        getRankId(username) != null

    /**
     * Empty until a fetch has succeeded.
     */
    fun getAllPlayerNames(): Set<String> = ranksData?.players?.keys ?: emptySet()

    suspend fun refresh() {
        // Clearing lastFetch bypasses the cache window, but an active backoff can still skip the
        // request.
        lastFetch = 0L
        fetchRanks()
    }

    fun startPeriodicRefresh() {
        stopPeriodicRefresh()

        // A new scope is made on each start; SupervisorJob keeps the scope from being cancelled
        // when its child coroutine fails.
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        refreshScope = scope
        scope.launch {
            while (true) {
                // Picks a random Long from the inclusive range, spreading refreshes out in time.
                delay((REFRESH_MIN_MS..REFRESH_MAX_MS).random())
                logger.infoIf("Refreshing ranks...")
                fetchRanks()
            }
        }
    }

    fun stopPeriodicRefresh() {
        refreshScope?.cancel()
        refreshScope = null
    }

    fun findRankedPlayerInMessage(message: String): String? {
        val data = ranksData ?: return null
        // Returns the first matching key in map iteration order, which need not be the name that
        // appears earliest in the message.
        return data.players.keys.firstOrNull { username ->
            fenvera.pun.utils.TextUtils.findUsernameIndex(message, username) >= 0
        }
    }

    fun findAllRankedPlayersInMessage(message: String): List<FoundPlayer> {
        val data = ranksData ?: return emptyList()
        val found = mutableListOf<FoundPlayer>()

        for (username in data.players.keys) {
            val pos = fenvera.pun.utils.TextUtils.findUsernameIndex(message, username)
            // Each name is reported once, at the index findUsernameIndex returns, and results are
            // sorted by that index.
            if (pos >= 0) {
                found.add(FoundPlayer(username, pos))
            }
        }

        return found.sortedBy { it.position }
    }

    data class FoundPlayer(val username: String, val position: Int)

    enum class ComponentType {
        RANK_PREFIX,
        COLORED_NAME,
        RANK_AND_COLORED_NAME,
        FULL_GRADIENT
    }

    /**
     * RANK_PREFIX fills only rankPrefix; COLORED_NAME and FULL_GRADIENT fill only coloredName;
     * RANK_AND_COLORED_NAME fills both.
     */
    data class PlayerComponent(val type: ComponentType, val rankPrefix: Component?, val coloredName: Component?, val originalUsername: String)
}
