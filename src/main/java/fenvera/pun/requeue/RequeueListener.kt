package fenvera.pun.requeue

import fenvera.pun.config.ConfigManager
import fenvera.pun.event.ChatEventListener
import fenvera.pun.party.PartyListener
import fenvera.pun.qol.PearlRefill
import fenvera.pun.utils.ChatUtils
import fenvera.pun.utils.PunLogger
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

/**
 * Listens at priority 40 and always returns true from onChatMessage, on every path.
 */
object RequeueListener : ChatEventListener {

    // =========================================================================
    // Patterns
    // =========================================================================

    // Completion patterns
    private val DUNGEON_COMPLETE = Regex("☠ Defeated .+ in \\d{1,2}m \\d{1,2}s")
    /**
     * Completion is matched on rawOriginal, which still holds the ☠ that DUNGEON_COMPLETE
     * requires; raw has it stripped.
     */
    private val KUUDRA_COMPLETE  = Regex("KUUDRA DOWN!")

    // Dungeon entry detection
    // Mort's map dialogue on dungeon start
    private val DUNGEON_ENTRY = Regex("\\[NPC] Mort: Here, I found this map")
    // Floor from the tab list header
    private val FLOOR_PATTERN = Regex("The Catacombs \\(F(\\d)\\)")
    /**
     * A single digit is captured, so the tab-header floor is always 0–9.
     */
    private val MASTER_FLOOR_PATTERN = Regex("Master Mode Catacombs \\(M(\\d)\\)")
    // Chat entry messages, e.g. "entered The Catacombs, Floor I!"
    private val DUNGEON_ENTER_PATTERN = Regex("entered The Catacombs, Floor (I{1,3}|IV|V|VI{0,2}|VII)!")
    /**
     * The alternation accepts VII through VI{0,2}, and romanToInt maps it to 7.
     */
    private val MM_ENTER_PATTERN      = Regex("entered MM The Catacombs, Floor (I{1,3}|IV|V|VI{0,2}|VII)!")
    // Alternative entry message formats - "Entering The Catacombs"
    private val ENTERING_DUNGEON      = Regex("Entering The Catacombs, Floor (I{1,3}|IV|V|VI{0,2})")
    /**
     * Declared but not referenced in onChatMessage.
     */
    private val ENTERING_MASTER       = Regex("Entering Master Mode, The Catacombs, Floor (I{1,3}|IV|V|VI{0,2})")

    /** Roman numeral → Int conversion for floor parsing */
    private fun romanToInt(roman: String): Int = when (roman) {
        "I" -> 1
        "II" -> 2
        "III" -> 3
        "IV" -> 4
        "V" -> 5
        "VI" -> 6
        "VII" -> 7
        else -> 7
    }

    // Kuudra entry detection
    // Elle's dialogue on Kuudra start
    private val KUUDRA_ENTRY    = Regex("\\[NPC] Elle: Okay adventurers")
    /**
     * Read from raw, so colour codes are already gone before the tier group is captured.
     */
    private val KUUDRA_TIER_PATTERN  = Regex("Kuudra's Hollow \\((.+)\\)")
    // Chat entry message
    private val KUUDRA_ENTER_PATTERN = Regex("entered Kuudra's Hollow, (\\w+) Tier!")

    // Instance leave / profile change (player left the island)
    private val INSTANCE_LEAVE = listOf(
        "Warping...",
        "Your profile was changed to",
        "Warping you to your SkyBlock island..."
    )

    // Command throttle
    private val COMMAND_THROTTLE = Regex("Command Failed: This command is on cooldown")

    // Party disconnect / rejoin
    // Hypixel sends these with an optional rank prefix
    private val DISCONNECT_PATTERN =
        Regex("^(?:\\[.+?] )?\\s*(.+?) has disconnected, they have 5 minutes to rejoin before they are removed from the party")
    /**
     * The trailing period is optional, so "X has rejoined" matches with or without it.
     */
    private val REJOIN_PATTERN =
        Regex("^(?:\\[.+?] )?\\s*(.+?) has rejoined\\.?")

    // Party chat messages
    private val PARTY_CHAT = Regex("^Party > (?:\\[.+?] )?(.+?): (.+)")

    // Player chat prefixes to ignore
    private val PLAYER_CHAT_PREFIXES = listOf(
        "Guild >",
        "Party >",
        "Officer >",
        "Co-op >",
        "From ",
        "To "
    )

    // All chat messages start with [XX] level number
    private val ALL_CHAT_PATTERN = Regex("^\\[\\d+\\]")

    // Incorrect !ready commands detection
    private val INCORRECT_READY_KEYWORDS = listOf(
        "^r$",       // Single letter "r"
        "^!f[1-7]$", // Floor commands: !f1, !f2, etc.
        "^!t[1-5]$", // Tier commands: !t1, !t2, etc.
        "^!m[1-7]$"  // Master floor commands: !m1, !m2, etc.
    ).map { Regex(it) }

    // =========================================================================
    // Entry point
    // =========================================================================

    private val logger = PunLogger("PUN - RequeueListener")

    /**
     * Only the value is set here; how it orders listeners is not decided in this file.
     */
    override val priority = 40

    override fun onChatMessage(message: Component): Boolean {
        // Returning true while disabled keeps the same return value as every handled path below.
        if (!ConfigManager.config.isEnabled || !ConfigManager.config.isAutoRequeueEnabled) return true

        // raw drops colour codes and ☠ and is trimmed. Prefix and party-chat checks run on raw.
        val raw = message.string.replace(Regex("§[0-9a-fk-or]|[☠]"), "").trim()
        // rawOriginal keeps ☠ and surrounding whitespace, and most system patterns below match on
        // it.
        val rawOriginal = message.string.replace(Regex("§[0-9a-fk-or]"), "") // Keep ☠ for logging but strip colors

        // Any message that starts with "[digits]" is treated as player chat, so system handling
        // skips it.
        val isPlayerMessage = PLAYER_CHAT_PREFIXES.any { raw.startsWith(it) } ||
                ALL_CHAT_PATTERN.containsMatchIn(raw)

        // ================================================================
        // SYSTEM MESSAGES - Only process if NOT a player chat message
        // ================================================================
        if (!isPlayerMessage) {
            // Debug: Log potential completion messages for troubleshooting
            if (rawOriginal.contains("Defeated") || rawOriginal.contains("KUUDRA") || rawOriginal.contains("DOWN")) {
                // These three debug lines fire on any non-player message that contains the
                // keywords, even when neither pattern matches.
                logger.infoIf("[DEBUG] Potential completion message: '$rawOriginal'")
                logger.infoIf("[DEBUG] Checking DUNGEON pattern match: ${DUNGEON_COMPLETE.containsMatchIn(rawOriginal)}")
                logger.infoIf("[DEBUG] Checking KUUDRA pattern match: ${KUUDRA_COMPLETE.containsMatchIn(rawOriginal)}")
            }

            // Debug: Log entry messages
            if (rawOriginal.contains("entered") && (rawOriginal.contains("Catacombs") || rawOriginal.contains("Kuudra"))) {
                logger.infoIf("[DEBUG] Entry message detected: '$rawOriginal'")
            }

            // Command throttled — retry
            if (COMMAND_THROTTLE.containsMatchIn(rawOriginal)) {
                // Returns early, so a throttle message is never also treated as entry or
                // completion.
                logger.infoIf("Command throttled, will retry")
                AutoRequeueManager.onCommandThrottled()
                return true
            }

            // Party member disconnected
            DISCONNECT_PATTERN.find(rawOriginal)?.let { match ->
                val disconnectedPlayer = match.groupValues[1].trim()
                // Disconnect and rejoin do not return, so the same message still goes through the
                // checks below.
                logger.infoIf("Party member disconnect : $disconnectedPlayer")
                AutoRequeueManager.handlePlayerServerDisconnect(disconnectedPlayer)
            }

            // Party member rejoined
            REJOIN_PATTERN.find(rawOriginal)?.let { match ->
                val rejoinedPlayer = match.groupValues[1].trim()
                logger.infoIf("Party member rejoin : $rejoinedPlayer")
                AutoRequeueManager.handlePlayerServerRejoin(rejoinedPlayer)
            }

            // Spectator mode — retry
            if (rawOriginal.contains("You are not allowed to use that command as a spectator")) {
                logger.infoIf("Command blocked by spectator mode, will retry")
                // Returns early, like the throttle branch.
                AutoRequeueManager.onSpectatorCommandBlocked()
                return true
            }

            // Instance leave
            if (INSTANCE_LEAVE.any { rawOriginal.contains(it) }) {
                // The leave is forwarded only while in an instance, so repeated warp messages do
                // not fire it twice.
                if (AutoRequeueManager.isInInstance) {
                    AutoRequeueManager.onInstanceLeave()
                }
            }

            // Dungeon entry
            // Method 1: Chat message
            DUNGEON_ENTER_PATTERN.find(rawOriginal)?.let { match ->
                val floor = romanToInt(match.groupValues[1])
                logger.infoIf("[DEBUG] Detected dungeon entry: Floor $floor (Normal)")
                AutoRequeueManager.onDungeonEnter(floor, false)
                // Pearl refill fires only on the chat entry messages, never on the tab-header
                // fallbacks.
                PearlRefill.onInstanceEntry(PearlRefill.InstanceType.DUNGEON)
            }
            MM_ENTER_PATTERN.find(rawOriginal)?.let { match ->
                val floor = romanToInt(match.groupValues[1])
                logger.infoIf("[DEBUG] Detected MM dungeon entry: Floor $floor (Master)")
                AutoRequeueManager.onDungeonEnter(floor, true)
                PearlRefill.onInstanceEntry(PearlRefill.InstanceType.DUNGEON)
            }

            // Method 2: Tab header "The Catacombs (F7)" - backup if chat pattern fails
            // This is only used if we haven't detected via chat yet (lastDungeonFloor is null)
            FLOOR_PATTERN.find(rawOriginal)?.let { match ->
                if (AutoRequeueManager.lastDungeonFloor == null) {
                    // The capture is always a digit, so the fallback of 7 cannot be reached.
                    val floor = match.groupValues[1].toIntOrNull() ?: 7
                    logger.infoIf("[DEBUG] Tab header floor detected: F$floor")
                    AutoRequeueManager.onDungeonEnter(floor, false)
                }
            }
            MASTER_FLOOR_PATTERN.find(rawOriginal)?.let { match ->
                if (AutoRequeueManager.lastDungeonFloor == null) {
                    val floor = match.groupValues[1].toIntOrNull() ?: 7
                    logger.infoIf("[DEBUG] Tab header floor detected: M$floor")
                    AutoRequeueManager.onDungeonEnter(floor, true)
                }
            }

            // Kuudra entry
            // Method 1: Chat message
            KUUDRA_ENTER_PATTERN.find(raw)?.let { match ->
                val tierRaw = match.groupValues[1].uppercase()
                // Unknown tier names default to INFERNAL.
                val tier = when (tierRaw) {
                    "BASIC"    -> "NORMAL"
                    "HOT"      -> "HOT"
                    "FIERY"    -> "FIERY"
                    "BURNING"  -> "BURNING"
                    "INFERNAL" -> "INFERNAL"
                    else       -> "INFERNAL"
                }
                AutoRequeueManager.onKuudraEnter(tier)
                PearlRefill.onInstanceEntry(PearlRefill.InstanceType.KUUDRA)
            }

            // Method 2: Elle dialogue
            if (KUUDRA_ENTRY.containsMatchIn(raw) && !AutoRequeueManager.isInInstance) {
                // Elle's dialogue gives no tier, so INFERNAL is assumed, and only when no instance
                // is active yet.
                AutoRequeueManager.onKuudraEnter("INFERNAL")
            }

            // Method 3: Tab list header — backup tier read
            KUUDRA_TIER_PATTERN.find(raw)?.let { match ->
                val tierRaw = match.groupValues[1].uppercase()
                // Order matters: the first matching keyword wins when a header contains more than
                // one tier name.
                val tier = when {
                    tierRaw.contains("BASIC") || tierRaw.contains("NORMAL") -> "NORMAL"
                    tierRaw.contains("HOT")                                  -> "HOT"
                    tierRaw.contains("BURNING")                              -> "BURNING"
                    tierRaw.contains("FIERY")                                -> "FIERY"
                    tierRaw.contains("INFERNAL")                             -> "INFERNAL"
                    else -> "INFERNAL"
                }
                AutoRequeueManager.onKuudraEnter(tier)
            }

            // Dungeon completion
            if (DUNGEON_COMPLETE.containsMatchIn(rawOriginal)) {
                logger.infoIf("Detected dungeon completion")
                AutoRequeueManager.onGameCompleted(AutoRequeueManager.GameType.DUNGEON)
                // Completion returns early, but entry handlers above may already have run for the
                // same message.
                return true
            }

            // Kuudra completion
            if (KUUDRA_COMPLETE.containsMatchIn(rawOriginal)) {
                logger.infoIf("Detected Kuudra completion")
                AutoRequeueManager.onGameCompleted(AutoRequeueManager.GameType.KUUDRA)
                return true
            }
        }

        // PLAYER MESSAGES

        if (!PartyListener.isPartyLeader) return true

        // Only leaders reach here, and only "Party >" lines are parsed; everything else is
        // ignored.
        val partyMatch = PARTY_CHAT.find(raw) ?: return true
        val sender  = partyMatch.groupValues[1].trim()
        val partyMsg = partyMatch.groupValues[2].trim()

        when {
            partyMsg.lowercase().startsWith("!dt") -> {
                // After lowercasing, "!dt" matches any casing, and its three characters are dropped
                // whatever their case. An empty reason becomes null.
                val reason = partyMsg.drop(3).trim().ifEmpty { null }
                AutoRequeueManager.addDowntime(sender, reason)
            }
            // Exact match only, so "!r now" is not taken as ready.
            partyMsg.lowercase() == "!r" || partyMsg.lowercase() == "!ready" -> {
                AutoRequeueManager.markReady(sender)
            }
            // Reached only for messages that are not !dt or ready commands, and only while a ready
            // wait is active.
            AutoRequeueManager.isWaitingForReady() -> {
                checkIncorrectReadyCommand(sender, partyMsg.lowercase())
            }
        }

        return true
    }

    // =========================================================================
    // Incorrect command warning
    // =========================================================================

    /**
     * Checks if a message is an incorrect !ready command and warns the player in party chat.
     * Only triggers if:
     * - We're waiting for ready (autorequeue active)
     * - Player is in downtime status (hasn't typed !r yet)
     * - Message matches incorrect command pattern
     */
    private fun checkIncorrectReadyCommand(player: String, message: String) {
        // Only warn if player is in downtime (hasn't typed !r yet)
        if (!AutoRequeueManager.isPlayerInDowntime(player)) return

        // Check if message matches any incorrect command pattern
        val isIncorrectCommand = INCORRECT_READY_KEYWORDS.any { it.matches(message) }
        // The message is already lowercased, so the patterns match regardless of the case the
        // player typed.
        if (!isIncorrectCommand) return

        val warningMessage = "pc [Jarvis] $player, I clearly stated that you must use the !r command so I can reactivate auto-requeue, so why did you type \"$message\" ?? Do you want me to use BIG WORDS ?! I am very angry right now !"

        // Send warning in party chat
        Minecraft.getInstance().execute {
            // Sent on the client thread through Minecraft.execute rather than from the chat
            // callback directly.
            ChatUtils.command(warningMessage)
        }
    }
}
