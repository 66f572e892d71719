/*
 * Keeps the guild roster in GuildData current from chat lines and runs a sync that sends "g list",
 * parses the reply into member names and stores them. onChatMessage is the single entry point: it
 * applies join, leave, kick and online notices at once, and while a sync is active it collects the
 * guild name, total count and dotted member names, returning false for the lines it handles.
 * requestGuildListSync arms the parse flags, and sendGuildCommandWithRetry sends the command and
 * retries on timeout. finalizeGuildListSync either stores the roster and completes the shared
 * Deferred, or, when fewer names than the total were listed, turns onlinemode off, lists again and
 * turns it back on. All of this shares the object-level flags below, which are written both from
 * the chat callback and from coroutines on the IO dispatcher.
 */
package fenvera.pun.guild

import fenvera.pun.event.ChatEventListener
import fenvera.pun.utils.ChatUtils
import fenvera.pun.utils.PunLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

object GuildListener : ChatEventListener {
    private val logger = PunLogger("PUN - GuildListener")
    private val client: Minecraft get() = Minecraft.getInstance()
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others; cleanup cancels the
     * whole scope, and jobs launched on it after that do not run.
     */
    private val listenerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override val priority: Int
        get() = 20

    /**
     * Each sent list gets 10 s to finish before a retry; with 2 retries the command is sent at
     * most 3 times.
     */
    private const val SYNC_TIMEOUT_MS = 10_000L
    private const val MAX_SYNC_RETRIES = 2
    /**
     * The player wait lasts at most 6 × 500 ms = 3000 ms per send.
     */
    private const val PLAYER_WAIT_INTERVAL_MS = 500L
    private const val MAX_PLAYER_WAIT_ATTEMPTS = 6

    // Anchored at a line start (MULTILINE, for framed multi-line notices), so a player's chat line
    // that quotes these phrases does not change the roster.
    private val MEMBER_JOINED = Regex("^(?:\\[.+?] )?([a-zA-Z0-9_]+) joined the guild!", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))
    private val MEMBER_LEFT = Regex("^(?:\\[.+?] )?([a-zA-Z0-9_]+) left the guild!", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))
    private val MEMBER_KICKED = Regex("^(?:\\[.+?] )?([a-zA-Z0-9_]+) was kicked from the guild", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))
    /**
     * Matches the short online notice, e.g. "Guild > Steve joined.", which counts as proof of
     * membership.
     */
    private val GUILD_ONLINE = Regex("^Guild > ([a-zA-Z0-9_]+) (joined|left)\\.", RegexOption.IGNORE_CASE)
    private val GUILD_NAME = Regex("Guild Name: (.+)", RegexOption.IGNORE_CASE)
    private val TOTAL_MEMBERS = Regex("Total Members: (\\d+)", RegexOption.IGNORE_CASE)
    private val ONLINE_OFFLINE_MEMBERS = Regex("(Online|Offline) Members: \\d+", RegexOption.IGNORE_CASE)
    /**
     * Matches rank headers such as "-- Officer --" after trimming.
     */
    private val RANK_HEADER = Regex("^\\s*--\\s+.+\\s+--\\s*$")
    /**
     * One list line can hold several entries like "[VIP] Alex ● Steve ●", so callers use findAll.
     */
    private val MEMBER_WITH_DOT = Regex("(?:\\[.+?]\\s+)?([a-zA-Z0-9_]+)\\s+●")
    private val ONLINEMODE_TOGGLED = Regex("Online Mode", RegexOption.IGNORE_CASE)

    /**
     * isParsingGuildList and isAutoSync must both be true for list lines to be parsed and hidden.
     */
    private var isParsingGuildList = false
    private var isAutoSync = false
    private var parsedGuildName: String? = null
    private var parsedTotalMembers = 0
    private val foundMembers = mutableSetOf<String>()

    private var initialSyncDone = false
    private var expectingGuildData = false
    /**
     * Set once "Total Members" is seen; the next separator line then closes the list.
     */
    private var awaitingFooterSeparator = false
    /**
     * True only during the second listing that runs with onlinemode turned off; it stops finalize
     * from starting another bypass.
     */
    private var isOnlineModeBypass = false
    /**
     * Set before an onlinemode command is sent, so that the server's reply is hidden;
     * resetListParsing leaves it alone.
     */
    private var isTogglingOnlineMode = false
    private var isHidingOnlinemodeResponse = false
    private var onlinemodeResponseSeparatorCount = 0
    /**
     * Shared by every caller of the current sync and replaced only after it has completed.
     */
    private var syncCompletion: CompletableDeferred<Unit> = CompletableDeferred()
    private var syncRetryCount = 0

    override fun onChatMessage(message: Component): Boolean {
        // Formatting codes are stripped so the patterns match plain text.
        val raw = message.string.replace(Regex("§[0-9a-fk-or]"), "")

        // Hide the server's reply to our own onlinemode toggle
        if (isTogglingOnlineMode) {
            // While the toggle reply is pending, only separators and the "Online Mode" line are
            // hidden; other lines fall through.
            if (raw.isPureSeparatorLine()) return false
            if (ONLINEMODE_TOGGLED.containsMatchIn(raw)) {
                isTogglingOnlineMode = false
                isHidingOnlinemodeResponse = true
                onlinemodeResponseSeparatorCount = 0
                return false
            }
        }

        // The first separator after the toggle line ends the hiding.
        if (isHidingOnlinemodeResponse) {
            if (raw.isPureSeparatorLine()) {
                onlinemodeResponseSeparatorCount++
                if (onlinemodeResponseSeparatorCount >= 1) {
                    isHidingOnlinemodeResponse = false
                }
                return false
            }
            if (onlinemodeResponseSeparatorCount == 1) return false
        }

        // Roster changes are checked before list parsing and are always shown.
        if (handleGuildMemberChange(raw)) return true

        // Checked before the parsing block, so the closing separator finalizes the sync instead of
        // just being hidden.
        if (awaitingFooterSeparator && isAutoSync) {
            if (raw.isBlank()) return false
            if (ONLINE_OFFLINE_MEMBERS.containsMatchIn(raw)) return false
            if (raw.isPureSeparatorLine()) {
                finalizeGuildListSync()
                return false
            }
        }

        // Recognised list lines are hidden; a line that matches none of them falls through and is
        // shown.
        if (isParsingGuildList && isAutoSync) {
            if (raw.isBlank()) {
                return false
            } else if (raw.isPureSeparatorLine()) return false

            GUILD_NAME.find(raw)?.let {
                parsedGuildName = it.groupValues[1]
                logger.debugIf("Parsed guild name: $parsedGuildName")
                return false
            }

            TOTAL_MEMBERS.find(raw)?.let {
                // A count that cannot be read becomes 0, and finalize then skips the onlinemode
                // check.
                parsedTotalMembers = it.groupValues[1].toIntOrNull() ?: 0
                awaitingFooterSeparator = true
                return false
            }

            if (ONLINE_OFFLINE_MEMBERS.containsMatchIn(raw)) return false

            if (RANK_HEADER.matches(raw.trim())) return false

            if (raw.contains("●")) {
                MEMBER_WITH_DOT.findAll(raw).forEach { match ->
                    val name = match.groupValues[1]
                    // Names shorter than 3 characters are dropped.
                    if (name.length >= 3) {
                        foundMembers.add(name)
                        logger.debugIf("Parsed guild member: $name")
                    }
                }
                return false
            }
        }

        if ((expectingGuildData || raw.contains("Guild Name:")) && !isParsingGuildList && isAutoSync) {
            isParsingGuildList = true
        }

        return true
    }

    private fun String.isPureSeparatorLine(): Boolean {
        // "  -----  " matches, while "-- Officer --" does not.
        return trim().matches(Regex("^-+$"))
    }

    /**
     * An online notice adds the member whether they joined or left; the checks run in this order,
     * and the first match wins.
     */
    private fun handleGuildMemberChange(message: String): Boolean {
        GUILD_ONLINE.find(message)?.let {
            val player = it.groupValues[1]
            GuildData.addMemberIfAbsent(player)
            logger.debugIf("Guild member detected from online/offline: $player")
            return true
        }

        MEMBER_JOINED.find(message)?.let {
            val player = it.groupValues[1]
            GuildData.addMember(player)
            logger.infoIf("Guild member joined: $player")
            return true
        }

        MEMBER_LEFT.find(message)?.let {
            val player = it.groupValues[1]
            GuildData.removeMember(player)
            logger.infoIf("Guild member left: $player")
            return true
        }

        MEMBER_KICKED.find(message)?.let {
            val player = it.groupValues[1]
            GuildData.removeMember(player)
            logger.infoIf("Guild member kicked: $player")
            return true
        }

        return false
    }

    /**
     * Returns a Deferred that completes when the sync stores its data or gives up; once a sync has
     * finished, it returns an already completed one.
     */
    fun requestGuildListSync(): Deferred<Unit> {
        if (initialSyncDone) {
            logger.debugIf("Guild list sync already done, skipping")
            return CompletableDeferred(Unit)
        }

        // A new Deferred is created once the earlier one is done; callers of a sync still running
        // share its Deferred, which completes with the newer sync.
        if (syncCompletion.isCompleted) syncCompletion = CompletableDeferred()
        logger.infoIf("Starting guild list sync...")
        isParsingGuildList = true
        isAutoSync = true
        expectingGuildData = true
        parsedGuildName = null
        foundMembers.clear()
        syncRetryCount = 0

        sendGuildCommandWithRetry("g list", "Guild list sync")
        return syncCompletion
    }

    /**
     * Each call launches its own coroutine: it waits for the player, sends the command on the
     * client thread, then checks after SYNC_TIMEOUT_MS whether parsing is still open. If finalize
     * has already run, isParsingGuildList is false and nothing more happens. A retry calls this
     * method again, so the player wait repeats.
     */
    private fun sendGuildCommandWithRetry(cmd: String, description: String) {
        listenerScope.launch {
            var waitAttempts = 0
            while (client.player == null && waitAttempts < MAX_PLAYER_WAIT_ATTEMPTS) {
                delay(PLAYER_WAIT_INTERVAL_MS)
                waitAttempts++
            }

            if (client.player == null) {
                logger.warn("Player still null after ${MAX_PLAYER_WAIT_ATTEMPTS * PLAYER_WAIT_INTERVAL_MS}ms, aborting guild sync")
                completeSyncDeferred()
                resetListParsing()
                return@launch
            }

            client.execute { ChatUtils.command(cmd, description) }

            delay(SYNC_TIMEOUT_MS)

            if (isParsingGuildList) {
                // Names that arrived without a footer are stored rather than discarded.
                if (foundMembers.isNotEmpty()) {
                    logger.warn("Guild sync timed out with partial data, finalizing")
                    finalizeGuildListSync()
                } else {
                    syncRetryCount++
                    if (syncRetryCount <= MAX_SYNC_RETRIES) {
                        logger.warn("Guild sync timed out, retrying (attempt $syncRetryCount/$MAX_SYNC_RETRIES)")
                        sendGuildCommandWithRetry(cmd, description)
                    } else {
                        logger.warn("Guild sync failed after $MAX_SYNC_RETRIES retries, giving up")
                        completeSyncDeferred()
                        resetListParsing()
                    }
                }
            }
        }
    }

    /**
     * With 12 of 30 members listed and no bypass yet, this starts the bypass and stores nothing.
     * In the second pass isOnlineModeBypass is true, so whatever was found is stored, even if it
     * is short.
     */
    private fun finalizeGuildListSync() {
        logger.infoIf("Guild list sync complete: ${foundMembers.size}/${parsedTotalMembers} members found")

        if (!isOnlineModeBypass && parsedTotalMembers > 0 && foundMembers.size < parsedTotalMembers) {
            logger.infoIf("Onlinemode detected (${foundMembers.size}/${parsedTotalMembers} online), starting full member re-sync...")
            startOnlineModeBypass()
            return
        }

        // The name falls back from the parsed value to the stored one, then to "Unknown".
        val guildName = parsedGuildName ?: GuildData.getGuildName() ?: "Unknown"
        val members = foundMembers.map { GuildMember(it) }
        GuildData.setMembers(guildName, members)

        // The Deferred completes about 800 ms after onlinemode is re-enabled; the reset below runs
        // at once and clears isOnlineModeBypass.
        if (isOnlineModeBypass) {
            logger.infoIf("Re-enabling onlinemode after full sync")
            isTogglingOnlineMode = true
            listenerScope.launch {
                delay(500)
                client.execute { ChatUtils.command("g onlinemode", "Re-enabling onlinemode") }
                delay(300)
                completeSyncDeferred()
            }
        } else {
            completeSyncDeferred()
        }

        resetListParsing()
        initialSyncDone = true
    }

    private fun startOnlineModeBypass() {
        // The name is saved because resetListParsing clears it.
        val savedGuildName = parsedGuildName
        resetListParsing()
        isOnlineModeBypass = true
        // Set before the command so that the toggle reply is hidden.
        isTogglingOnlineMode = true
        syncRetryCount = 0
        listenerScope.launch {
            client.execute { ChatUtils.command("guild onlinemode", "Disabling onlinemode for sync") }
            // After the 1 s pause the parse state is rearmed, and parsedTotalMembers is reset so
            // the second listing supplies its own total.
            delay(1000)
            isParsingGuildList = true
            isAutoSync = true
            expectingGuildData = true
            parsedGuildName = savedGuildName
            foundMembers.clear()
            parsedTotalMembers = 0
            sendGuildCommandWithRetry("g list", "Guild list sync (onlinemode bypass)")
        }
    }

    /**
     * initialSyncDone, isTogglingOnlineMode and syncCompletion are not touched here.
     */
    private fun resetListParsing() {
        isParsingGuildList = false
        isAutoSync = false
        expectingGuildData = false
        parsedGuildName = null
        parsedTotalMembers = 0
        awaitingFooterSeparator = false
        isOnlineModeBypass = false
        isHidingOnlinemodeResponse = false
        onlinemodeResponseSeparatorCount = 0
        syncRetryCount = 0
        foundMembers.clear()
    }

    /**
     * The guard makes repeated calls from the timeout, abort and finalize paths harmless.
     */
    private fun completeSyncDeferred() {
        if (!syncCompletion.isCompleted) {
            syncCompletion.complete(Unit)
        }
    }

    /**
     * Clearing initialSyncDone first is what lets requestGuildListSync run instead of returning
     * early.
     */
    fun forceResync() {
        initialSyncDone = false
        GuildData.clear()
        requestGuildListSync()
    }

    /**
     * The scope cannot be restarted, so syncs requested after this do not send any command.
     */
    fun cleanup() {
        listenerScope.cancel()
        resetListParsing()
        logger.infoIf("GuildListener cleanup complete")
    }
}
