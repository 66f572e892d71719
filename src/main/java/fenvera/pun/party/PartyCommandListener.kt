package fenvera.pun.party

import fenvera.pun.config.ConfigManager
import fenvera.pun.event.ChatEventListener
import fenvera.pun.friends.FriendsData
import fenvera.pun.utils.PunLogger
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

/**
 * Listens for party chat commands and executes them.
 *
 * Single commands (e.g. !wt c bob):
 *   - Executes immediately upon receiving.
 *   - Commands that require leader status are ignored if the player is not party leader.
 *   - Double-trigger protection: while registered help messages are still pending,
 *     further commands are ignored. A 5-second safety timeout prevents permanent
 *     blocking if some messages were not intercepted.
 *
 * Command chains (e.g. !wt c * && 5 && !kick * && 1 && !wt c *):
 *   - Separators: "&&" or "then" (case-insensitive)
 *   - The trimmed, non-empty segments are handed to PartyCommands.handleCommandChain.
 *
 * Common rules for single commands and chains:
 *   - The calling player must match the configurable party command filter:
 *       * Blacklist (always active): players in the blacklist are always ignored
 *       * Whitelist-only mode: if enabled, only players in the whitelist (or friends) can execute
 *   - Only party chat messages of the form "Party > [RANK] Name: message" are processed.
 */
object PartyCommandListener : ChatEventListener {

    override val priority: Int = 50

    private val logger = PunLogger("PUN - PartyCommandListener")
    private val client: Minecraft get() = Minecraft.getInstance()

    /**
     * Group 1 is the sender (1 to 16 word characters), group 2 is the message. An optional
     * bracketed rank is skipped lazily, so "Party > [MVP+] Bob: !wt" yields "Bob". The line must
     * start with "Party > ", so the same text inside another chat line does not match.
     */
    private val PARTY_CHAT = Regex("""^Party > (?:\[.+?\] )?(\w{1,16}): (.+)""")

    /**
     * Pending help messages from commands.
     * When a party message containing one of them is received, it is removed from the list.
     */
    private val pendingHelpMessages = mutableListOf<String>()
    /**
     * Absolute epoch millis after which pending help messages are discarded. It is meaningful only
     * while the list is non-empty.
     */
    private var debounceExpireTime = 0L
    private const val DEBOUNCE_TIMEOUT_MS = 5000L // Safety: auto-release after 5s

    /**
     * Registers a pending help message that should be ignored.
     * Called by commands that know their expected response text.
     */
    fun registerPendingHelpMessage(message: String) {
        pendingHelpMessages.add(message)
        // Each registration pushes the deadline out again, so several messages registered in a row
        // share one 5s window counted from the last one.
        debounceExpireTime = System.currentTimeMillis() + DEBOUNCE_TIMEOUT_MS
    }

    /**
     * Checks if debounce is currently active.
     * Debounce blocks command execution while waiting for pending help messages.
     */
    private fun isDebounceActive(): Boolean {
        if (pendingHelpMessages.isEmpty()) return false
        // Once expired, the whole list is dropped, not just the oldest entry, so any late-arriving
        // help text is later treated as a normal message.
        if (System.currentTimeMillis() > debounceExpireTime) {
            // Safety timeout reached - clear everything
            pendingHelpMessages.clear()
            return false
        }
        return true
    }

    override fun onChatMessage(message: Component): Boolean {
        if (!ConfigManager.config.isEnabled) return true
        if (!ConfigManager.config.isPartyCommandsEnabled) return true

        // Strips colour and format codes so the regex sees plain "Party > ..." text.
        val raw = message.string.replace(Regex("§[0-9a-fk-or]"), "")
        val match = PARTY_CHAT.find(raw) ?: return true

        val senderName = match.groupValues[1]
        val content = match.groupValues[2].trim()

        // Check if this is a pending help message
        val pendingMatch = pendingHelpMessages.find { content.contains(it, ignoreCase = true) }
        // Pending replies are checked before the debounce so that our own help messages still get
        // consumed and release the block; otherwise the block would hold until the timeout.
        if (pendingMatch != null) {
            pendingHelpMessages.remove(pendingMatch)
            logger.debugIf("Received pending help message, ${pendingHelpMessages.size} remaining")
            return true // Don't process as command
        }

        // Check debounce - if active, ignore ALL commands
        if (isDebounceActive()) {
            logger.debugIf("Ignoring command due to debounce (waiting for ${pendingHelpMessages.size} messages)")
            return true
        }

        // Only messages starting with "!" are commands. A chain must therefore also begin with
        // "!".
        if (!content.startsWith("!")) return true

        if (!canExecuteCommand(senderName)) {
            logger.debugIf("$senderName is not allowed to execute party commands")
            return true
        }

        // \b keeps "then" inside words such as "athens" from splitting. Surrounding whitespace is
        // consumed, so "a&&b" and "a then b" both split.
        val commandSeparator = Regex("""\s*(?:&&|\bthen\b)\s*""", RegexOption.IGNORE_CASE)
        if (commandSeparator.containsMatchIn(content)) {
            val segments = content.split(commandSeparator)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
            logger.infoIf("Command chain detected from $senderName: ${segments.size} segments")
            PartyCommands.handleCommandChain(segments, senderName)
            return true
        }

        val stripped = content.removePrefix("!")
        // A limit of 2 keeps the remaining arguments intact: "wt c bob" gives command "wt" and
        // args "c bob".
        val parts = stripped.split(" ", limit = 2)
        val command = parts[0].lowercase()
        val args = if (parts.size > 1) parts[1] else ""

        logger.infoIf("Party command detected: !$command from $senderName (args: $args)")

        // The leader check applies only here; chain segments skip this gate before being handed
        // off.
        if (PartyCommands.requiresLeader(command) && !PartyListener.isPartyLeader) {
            logger.debugIf("Command !$command requires leader status, ignoring")
            return true
        }

        PartyCommands.handleCommand(command, args, senderName)
        return true
    }

    private fun canExecuteCommand(senderName: String): Boolean {
        val config = ConfigManager.config
        val blacklist = config.partyCommandBlacklist
        // Names are lowercased before lookup, so list entries must be stored in lowercase to
        // match.
        if (senderName.lowercase() in blacklist) return false
        if (config.partyCommandWhitelistOnly) {
            val whitelist = config.partyCommandWhitelist
            // In whitelist-only mode, friends are admitted even when absent from the whitelist,
            // but a blacklisted friend was already rejected above.
            return senderName.lowercase() in whitelist || FriendsData.isFriend(senderName)
        }
        return true
    }
}
