/*
 * Watches incoming chat for Party Finder join announcements and screens each joining player away
 * from the chat call. onChatMessage strips formatting codes, passes rate-limit warnings to
 * ThrottleHandler, and routes dungeon or Kuudra join lines to handlers that parse them with the
 * regexes below. Those handlers launch processPlayer on the shared listenerScope. processPlayer
 * resolves the UUID, applies the friend and guild bypasses, then runs blacklist, class and stat
 * checks, and stops at the first kick. cleanup cancels that scope, after which new launches on it
 * do not run.
 */
package fenvera.pun.partyfinder

import fenvera.pun.config.ConfigManager
import fenvera.pun.event.ChatEventListener
import fenvera.pun.friends.FriendsData
import fenvera.pun.kicker.AutoKicker
import fenvera.pun.kicker.StatsKicker
import fenvera.pun.manager.BlacklistManager
import fenvera.pun.utils.GuildResolver
import fenvera.pun.utils.PunLogger
import fenvera.pun.utils.ThrottleHandler
import fenvera.pun.utils.UuidResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

object PartyFinderListener : ChatEventListener {

    /**
     * Looked up through Minecraft.getInstance() on every access instead of being stored once when
     * the object is created.
     */
    private val client: Minecraft get() = Minecraft.getInstance()
    private val logger = PunLogger("PUN - PartyFinderListener")
    /**
     * SupervisorJob keeps one failing player check from cancelling the other checks, and the IO
     * dispatcher keeps the suspending lookups off the caller's thread.
     */
    private val listenerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override val priority: Int = 30

    // Dungeon format: "Party Finder > USERNAME joined the dungeon group! (CLASS Level XX)"
    private val DUNGEON_JOIN = "Party Finder > (.+) joined the dungeon group! \\((.+) Level (\\d+)\\)".toRegex()

    // Kuudra format: "Party Finder > USERNAME joined the group! (Combat Level XX)"
    private val KUUDRA_JOIN = "Party Finder > (.+) joined the group! \\(Combat Level (\\d+)\\)".toRegex()

    /**
     * Returns true on every path, including both disabled-config exits and lines that match
     * nothing.
     */
    override fun onChatMessage(message: Component): Boolean {
        if (!ConfigManager.config.isEnabled) {
            logger.debugIf("Mod disabled, ignoring message")
            return true
        }

        if (!ConfigManager.config.isAutoKickEnabled) {
            logger.debugIf("Auto-kick disabled, ignoring message")
            return true
        }

        val messageText = message.string
        // Removes "§" plus one code character, so "§aParty Finder > §7Bob" becomes "Party Finder >
        // Bob" before any matching.
        val cleanMessage = messageText.replace("§[0-9a-fk-or]".toRegex(), "")

        // Any of these phrases counts as a throttle notice, and the message is not checked for
        // joins.
        if (cleanMessage.contains("Woah slow down, you're doing that too fast!") ||
            cleanMessage.contains("Woah slow down") ||
            cleanMessage.contains("doing that too fast")) {
            ThrottleHandler.onThrottleDetected()
            return true
        }

        if (cleanMessage.contains("Party Finder >")) {
            logger.infoIf("[DEBUG] Party Finder message: $cleanMessage")
        }

        when {
            // The two substrings cannot both appear in one join line, so at most one handler runs.
            // A line that passes the substring test but fails its regex is dropped without a log.
            cleanMessage.contains("joined the dungeon group!") -> {
                handleDungeonJoin(cleanMessage)
            }
            cleanMessage.contains("joined the group!") && cleanMessage.contains("Combat Level") -> {
                handleKuudraJoin(cleanMessage)
            }
        }

        return true
    }

    private fun handleDungeonJoin(message: String) {
        // Example: "Party Finder > Bob joined the dungeon group! (Mage Level 42)" gives username
        // "Bob", class "Mage" and level 42.
        val dungeonMatch = DUNGEON_JOIN.find(message)
        if (dungeonMatch != null) {
            val username = dungeonMatch.groupValues[1].trim()
            val playerClass = dungeonMatch.groupValues[2].trim()
            // The level is only logged. A digit run too large for Int makes toIntOrNull return
            // null, so the level becomes 0.
            val level = dungeonMatch.groupValues[3].trim().toIntOrNull() ?: 0
            
            logger.infoIf("Detected dungeon join: $username ($playerClass Level $level)")
            // launch returns at once, so checks for several quick joins can overlap and finish in
            // any order.
            listenerScope.launch {
                processPlayer(username, playerClass, isDungeon = true)
            }
        }
    }

    private fun handleKuudraJoin(message: String) {
        val kuudraMatch = KUUDRA_JOIN.find(message)
        if (kuudraMatch != null) {
            val username = kuudraMatch.groupValues[1].trim()
            val combatLevel = kuudraMatch.groupValues[2].trim().toIntOrNull() ?: 0
            
            logger.infoIf("Detected kuudra join: $username (Combat Level $combatLevel)")
            listenerScope.launch {
                // A null class makes processPlayer skip the class check, and isDungeon = false
                // selects the Kuudra runs check.
                processPlayer(username, null, isDungeon = false)
            }
        }
    }

    /**
     * Ordre de traitement d'un joueur :
     * 0. Bypass si ami ou membre de la guilde (selon la config)
     * 1. Vérifier si le joueur est dans la blacklist
     * 2. Vérifier la classe autorisée (si dungeon)
     * 3. Vérifier le nombre de secrets (si dungeon)
     * 4. Vérifier le nombre de runs Kuudra (si kuudra)
     */
    suspend fun processPlayer(username: String, playerClass: String?, isDungeon: Boolean) {
        logger.infoIf("[DEBUG] Processing player: $username, class: ${playerClass ?: "N/A"}, type: ${if (isDungeon) "Dungeon" else "Kuudra"}")

        // When no local player exists, currentPlayer is null and never equals a parsed name, so
        // processing continues.
        val currentPlayer = client.player?.name?.string
        if (username == currentPlayer) {
            logger.debugIf("Ignoring self: $username")
            return
        }

        logger.infoIf("[DEBUG] Resolving UUID for $username...")
        // The UUID is resolved before the bypasses, so friends and guild members still cause a
        // lookup. A null result ends processing with no kick.
        val uuid = UuidResolver.resolveUsername(username)
        if (uuid == null) {
            logger.warn("Failed to resolve UUID for $username")
            return
        }
        logger.infoIf("[DEBUG] Resolved $username -> UUID: $uuid")

        // Vérifier l'ami/guilde (bypass de TOUT)
        if (ConfigManager.config.friendBypassEnabled && FriendsData.isFriend(username)) {
            logger.infoIf("$username is a friend - bypassing all checks")
            return
        }
        if (ConfigManager.config.guildBypassEnabled && GuildResolver.isGuildMemberByName(username)) {
            logger.infoIf("$username is a guild member - bypassing all checks")
            return
        }

        // 1. Vérifier la blacklist
        val isBlacklisted = BlacklistManager.isBlacklisted(uuid)
        logger.infoIf("[DEBUG] Is $username ($uuid) blacklisted? $isBlacklisted")
        logger.infoIf("[DEBUG] Blacklist contains ${BlacklistManager.getBlacklistCount()} entries")

        if (isBlacklisted) {
            val reason = BlacklistManager.getBlacklistReason(uuid)
            logger.info("BLACKLISTED PLAYER DETECTED: $username (UUID: $uuid) - Reason: ${reason ?: "No reason"}")
            AutoKicker.kickBlacklist(username, reason)
            return
        }
        logger.infoIf("[DEBUG] $username is NOT in blacklist")

        // 2. Vérifier la classe autorisée (seulement pour les dungeons)
        if (playerClass != null && !isClassAllowed(playerClass)) {
            logger.info("Disallowed class detected: $username ($playerClass)")
            AutoKicker.kickByClass(username, playerClass)
            return
        }

        // 3. Vérifier le nombre de secrets (dungeon)
        if (isDungeon) {
            logger.infoIf("[DEBUG] Checking Dungeons secrets for $username...")
            // StatsKicker performs any kick itself; true only signals that a kick happened.
            val kicked = StatsKicker.checkDungeonsSecrets(username, uuid, playerClass)
            if (kicked) {
                logger.infoIf("[DEBUG] $username kicked for insufficient secrets")
                return
            }
        } else {
            // 4. Vérifier le nombre de runs Kuudra (kuudra)
            logger.infoIf("[DEBUG] Checking Kuudra runs for $username...")
            val kicked = StatsKicker.checkKuudraRuns(username, uuid)
            if (kicked) {
                logger.infoIf("[DEBUG] $username kicked for insufficient Kuudra runs")
                return
            }
        }

        logger.infoIf("[DEBUG] $username passed all checks - allowed to join")
    }

    private fun isClassAllowed(playerClass: String): Boolean {
        val config = ConfigManager.config
        // Matching ignores case, so "Berserk" maps to berserkerAllowed. Any other spelling, such
        // as "Berserker", falls to the default and is allowed.
        return when (playerClass.lowercase()) {
            "archer" -> config.archerAllowed
            "healer" -> config.healerAllowed
            "berserk" -> config.berserkerAllowed
            "mage" -> config.mageAllowed
            "tank" -> config.tankAllowed
            else -> {
                logger.warn("Unknown class: $playerClass, allowing by default")
                true
            }
        }
    }

    /**
     * Cancel all coroutines and cleanup resources
     */
    fun cleanup() {
        // Running checks are cancelled at their next suspension point, and launches made after
        // this call do not run.
        listenerScope.cancel()
        ThrottleHandler.cleanup()
        logger.infoIf("PartyFinderListener coroutine scope cancelled")
    }
}
