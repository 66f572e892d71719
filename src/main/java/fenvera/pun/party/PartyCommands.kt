/*
 * Turns party-chat commands such as !warp, !kick or !f3 into party-chat replies and game commands,
 * and also runs chains of such commands with sleeps between them. handleCommand and
 * handleCommandChain both share one cooldown timestamp, and both check whether a command is
 * enabled in ConfigManager.config before anything runs. Single commands go through the commands
 * map to a private handler, and most handlers call announceAndExecute: it posts a notice, then
 * sends the real command 250 ms later on a coroutine scope. Chains are parsed into segments,
 * validated as a whole, and only then handed to runCommandChain, while chainLastResolvedPlayer
 * carries the last matched player name so a later "same" argument can reuse it.
 */
package fenvera.pun.party

import fenvera.pun.config.ConfigManager
import fenvera.pun.utils.ChatUtils
import fenvera.pun.utils.PunLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft

object PartyCommands {
    internal val logger = PunLogger("PUN - PartyCommands")

    /**
     * Pairs a handler, which receives (args, sender), with whether the command is flagged as
     * needing party leadership.
     */
    internal data class CommandInfo(
        val handler: (String, String) -> Unit,
        val requiresLeader: Boolean = false,
    )

    /**
     * Each set holds one command and its aliases. aliasesSuffix uses it to list alternatives, and
     * cmdHelp uses it to decide whether a name is known. Floor and tier commands are not listed
     * here; cmdHelp recognises them by regex instead.
     */
    private val COMMAND_GROUPS: List<Set<String>> = listOf(
        setOf("warp", "w"),
        setOf("ptme"),
        setOf("pt"),
        setOf("allinv", "allinvite"),
        setOf("kick"),
        setOf("inv", "invite"),
        setOf("loc", "coords"),
        setOf("stats", "dks"),
        setOf("koff", "kickoffline"),
        setOf("help"),
    )

    /**
     * Finds the group containing cmd and lists its other members. For example, "inv" gives " |
     * Alias: !invite", while "kick" or an ungrouped name gives "".
     */
    private fun aliasesSuffix(cmd: String): String {
        val group = COMMAND_GROUPS.firstOrNull { cmd in it } ?: return ""
        val aliases = group.filter { it != cmd }
        if (aliases.isEmpty()) return ""
        return " | ${if (aliases.size == 1) "Alias" else "Aliases"}: ${aliases.joinToString(", ") { "!$it" }}"
    }

    /**
     * Alias names point to the same handler reference. The floor, tier and kick-offline entries
     * use lambdas that ignore both args and sender, so anything typed after those commands is
     * dropped.
     */
    internal val commands: Map<String, CommandInfo> = mapOf(
        "warp" to CommandInfo(::cmdWarp, requiresLeader = true),
        "w" to CommandInfo(::cmdWarp, requiresLeader = true),
        "ptme" to CommandInfo(::cmdTransferMe, requiresLeader = true),
        "pt" to CommandInfo(::cmdTransferTo, requiresLeader = true),
        "allinv" to CommandInfo(::cmdAllInvite, requiresLeader = true),
        "allinvite" to CommandInfo(::cmdAllInvite, requiresLeader = true),
        "kick" to CommandInfo(::cmdKick, requiresLeader = true),
        "inv" to CommandInfo(::cmdInvite, requiresLeader = true),
        "invite" to CommandInfo(::cmdInvite, requiresLeader = true),
        "loc" to CommandInfo(::cmdCoords),
        "coords" to CommandInfo(::cmdCoords),
        "f1" to CommandInfo({ _, _ -> cmdJoinFloor("f", 1) }, requiresLeader = true),
        "f2" to CommandInfo({ _, _ -> cmdJoinFloor("f", 2) }, requiresLeader = true),
        "f3" to CommandInfo({ _, _ -> cmdJoinFloor("f", 3) }, requiresLeader = true),
        "f4" to CommandInfo({ _, _ -> cmdJoinFloor("f", 4) }, requiresLeader = true),
        "f5" to CommandInfo({ _, _ -> cmdJoinFloor("f", 5) }, requiresLeader = true),
        "f6" to CommandInfo({ _, _ -> cmdJoinFloor("f", 6) }, requiresLeader = true),
        "f7" to CommandInfo({ _, _ -> cmdJoinFloor("f", 7) }, requiresLeader = true),
        "m1" to CommandInfo({ _, _ -> cmdJoinFloor("m", 1) }, requiresLeader = true),
        "m2" to CommandInfo({ _, _ -> cmdJoinFloor("m", 2) }, requiresLeader = true),
        "m3" to CommandInfo({ _, _ -> cmdJoinFloor("m", 3) }, requiresLeader = true),
        "m4" to CommandInfo({ _, _ -> cmdJoinFloor("m", 4) }, requiresLeader = true),
        "m5" to CommandInfo({ _, _ -> cmdJoinFloor("m", 5) }, requiresLeader = true),
        "m6" to CommandInfo({ _, _ -> cmdJoinFloor("m", 6) }, requiresLeader = true),
        "m7" to CommandInfo({ _, _ -> cmdJoinFloor("m", 7) }, requiresLeader = true),
        "t1" to CommandInfo({ _, _ -> cmdJoinKuudra(1) }, requiresLeader = true),
        "t2" to CommandInfo({ _, _ -> cmdJoinKuudra(2) }, requiresLeader = true),
        "t3" to CommandInfo({ _, _ -> cmdJoinKuudra(3) }, requiresLeader = true),
        "t4" to CommandInfo({ _, _ -> cmdJoinKuudra(4) }, requiresLeader = true),
        "t5" to CommandInfo({ _, _ -> cmdJoinKuudra(5) }, requiresLeader = true),
        "help" to CommandInfo(::cmdHelp),
        "stats" to CommandInfo(::cmdStats),
        "dks" to CommandInfo(::cmdStats),
        "koff" to CommandInfo({ _, _ -> cmdKickOffline() }, requiresLeader = true),
        "kickoffline" to CommandInfo({ _, _ -> cmdKickOffline() }, requiresLeader = true),
    )

    /**
     * Returns false for names that are not in the map, so unknown commands never count as needing
     * leadership.
     */
    fun requiresLeader(command: String): Boolean = commands[command]?.requiresLeader ?: false

    internal val client: Minecraft get() = Minecraft.getInstance()
    /**
     * Milliseconds of the last accepted single command or chain. It is shared by both entry
     * points, so a chain also blocks single commands for the cooldown period, and the reverse.
     */
    private var lastCommandTime = 0L

    /**
     * The SupervisorJob keeps one failed delayed send from cancelling the other pending ones. The
     * scope is a var so it can be replaced after cancellation.
     */
    private var scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Once cancelled, coroutines launched on this scope no longer run, so reLaunchScope must be
     * called before commands that delay or chain are used again.
     */
    fun cleanupScope(){ scope.cancel() }
    fun reLaunchScope(){ scope = CoroutineScope(Dispatchers.IO + SupervisorJob()) }

    private fun getPartyChatPrefix(): String {
        val config = ConfigManager.config
        // Strips every section-sign formatting code (the sign plus the following character) from
        // the configured prefix. For example, "§aParty§r" becomes "Party".
        return Regex("\u00a7.").replace(config.prefix, "").trim()
    }

    internal fun sendPartyChat(msg: String) {
        ChatUtils.command("pc ${getPartyChatPrefix()} $msg", "PartyCommands - sendPartyChat")
    }

    /**
     * Sends text without adding the prefix, for callers that have already built the prefixed text
     * themselves.
     */
    internal fun sendPartyChatRaw(msg: String) {
        ChatUtils.command("pc $msg", "PartyCommands - sendPartyChat")
    }

    /**
     * The order of checks matters. The cooldown is checked first, then whether the command is
     * enabled, and only then is the timestamp updated. Leadership is not checked here.
     */
    fun handleCommand(command: String, args: String, sender: String) {
        val config = ConfigManager.config
        val now = System.currentTimeMillis()

        // Example: with a cooldown of 1000 ms, a command 600 ms after the last accepted one is
        // dropped without any reply.
        if (now - lastCommandTime < config.partyCommandCooldownMs) {
            logger.infoIf("Command ignored due to cooldown")
            return
        }

        // A disabled command returns before lastCommandTime is set, so it does not start a new
        // cooldown.
        if (!isCommandEnabled(command)) {
            logger.infoIf("Command !$command is disabled")
            return
        }

        // This is also reached for names missing from the map, because isCommandEnabled returns
        // true for them. Even an unknown command therefore restarts the cooldown.
        lastCommandTime = now

        val cmdInfo = commands[command]
        if (cmdInfo != null) {
            cmdInfo.handler(args, sender)
        } else {
            logger.infoIf("Unknown party command: !$command")
        }
    }

    private fun isCommandEnabled(command: String): Boolean {
        val config = ConfigManager.config
        // Maps each name and its aliases to one config flag. All fourteen floor commands share the
        // same flag. Unlisted names fall to the else branch and count as enabled.
        return when (command) {
            "warp", "w" -> config.isPartyCmdWarpEnabled
            "ptme", "pt" -> config.isPartyCmdTransferEnabled
            "allinv", "allinvite" -> config.isPartyCmdAllInviteEnabled
            "inv", "invite" -> config.isPartyCmdInviteEnabled
            "loc", "coords" -> config.isPartyCmdCoordsEnabled
            "f1", "f2", "f3", "f4", "f5", "f6", "f7" -> config.isPartyCmdJoinFloorEnabled
            "m1", "m2", "m3", "m4", "m5", "m6", "m7" -> config.isPartyCmdJoinFloorEnabled
            "t1", "t2", "t3", "t4", "t5" -> config.isPartyCmdJoinKuudraEnabled
            "stats", "dks" -> config.isPartyCmdStatsEnabled
            "koff", "kickoffline" -> config.isPartyCmdKickOfflineEnabled
            "kick" -> config.isPartyCmdKickEnabled
            "help" -> config.isPartyCmdHelpEnabled
            else -> true
        }
    }

    private fun cmdWarp(args: String, sender: String) {
        announceAndExecute("Warping party!", "p warp", "PartyCommands - Warp")
    }

    /**
     * Refuses when the local player is the sender, since a transfer to oneself is pointless.
     * Otherwise it announces and transfers leadership to the sender.
     */
    private fun cmdTransferMe(args: String, sender: String) {
        if (sender == client.player?.name?.string) {
            sendPartyChat("Nuh uh let's not be dumb !")
            return
        }
        announceAndExecute("Transferring to $sender", "p transfer $sender", "PartyCommands - TransferMe")
    }

    private fun cmdTransferTo(args: String, sender: String) {
        val input = args.trim()
        // With no argument, !pt behaves like !ptme but does not check whether the sender is the
        // local player.
        if (input.isBlank()) {
            announceAndExecute("Transferring to $sender", "p transfer $sender", "PartyCommands - TransferTo (self)")
            return
        }
        // Resolves a partial name against the current party members. A successful match is stored
        // in chainLastResolvedPlayer so a later "same" in a chain can refer to it.
        val bestMatch = findBestMatch(input, PartyListener.members)
        if (bestMatch != null && bestMatch != client.player?.name?.string) {
            chainLastResolvedPlayer = bestMatch
            announceAndExecute("Transferring to $bestMatch", "p transfer $bestMatch", "PartyCommands - TransferTo")
        } else if(bestMatch == client.player?.name?.string) {
            sendPartyChat("Nuh uh let's not be dumb !")
        } else {
            sendPartyChat("No matching player found for: $input")
        }
    }

    private fun cmdAllInvite(args: String, sender: String) {
        announceAndExecute("Toggling All Invite", "p settings allinvite", "PartyCommands - AllInvite")
    }

    private fun cmdKick(args: String, sender: String) {
        if (args.isBlank()) {
            sendPartyChat("Usage: !kick [player]")
            return
        }
        // findBestMatch lowercases the input again, so lowercasing here only changes how the name
        // appears in the log line.
        val targetInput = args.trim().lowercase()
        val partyMembers = PartyListener.members
        val bestMatch = findBestMatch(targetInput, partyMembers)

        if (bestMatch != null) {
            chainLastResolvedPlayer = bestMatch
            logger.infoIf("Smart kick: '$targetInput' matched to '$bestMatch'")
            announceAndExecute("Kicking $bestMatch", "p kick $bestMatch", "PartyCommands - Kick $bestMatch")
        } else {
            sendPartyChat("No matching player found for: $args")
        }
    }

    /**
     * Tries the matching tiers in order and stops at the first hit: exact match ignoring case,
     * then prefix, then substring, then the nearest edit distance. Within a tier, the first
     * candidate in the set's iteration order wins. Returns null when there are no candidates or
     * nothing passes the distance limit.
     */
    private fun findBestMatch(input: String, candidates: Set<String>): String? {
        if (candidates.isEmpty()) return null

        val lowerInput = input.lowercase()

        candidates.firstOrNull { it.lowercase() == lowerInput }?.let { return it }

        // Example: input "10year" with members {"10YearCookieBuff", "Alex"} has no exact match,
        // but "10yearcookiebuff" starts with "10year", so "10YearCookieBuff" is returned.
        candidates.firstOrNull { it.lowercase().startsWith(lowerInput) }?.let { return it }

        candidates.firstOrNull { it.lowercase().contains(lowerInput) }?.let { return it }

        val closest = candidates
            .map { candidate -> candidate to levenshteinDistance(lowerInput, candidate.lowercase()) }
            .minByOrNull { it.second }

        // The allowed distance grows with the input length. Example: "alx" (length 3) allows 3/2+2
        // = 3 edits, so "Alex" at distance 1 is accepted.
        if (closest != null && closest.second <= input.length / 2 + 2) {
            return closest.first
        }

        return null
    }

    /**
     * Computes the standard edit distance, where inserting, deleting or substituting one character
     * each cost 1. Example: "kitten" to "sitting" is 3.
     */
    private fun levenshteinDistance(s1: String, s2: String): Int {
        val m = s1.length
        val n = s2.length
        // dp[i][j] holds the distance between the first i characters of s1 and the first j
        // characters of s2. Row 0 and column 0 hold distances to the empty prefix.
        val dp = Array(m + 1) { IntArray(n + 1) }

        for (i in 0..m) dp[i][0] = i
        for (j in 0..n) dp[0][j] = j

        for (i in 1..m) {
            for (j in 1..n) {
                // Matching characters carry the diagonal value over unchanged. A mismatch adds one
                // substitution.
                val cost = if (s1[i - 1] == s2[j - 1]) 0 else 1
                dp[i][j] = minOf(
                    dp[i - 1][j] + 1,
                    dp[i][j - 1] + 1,
                    dp[i - 1][j - 1] + cost
                )
            }
        }

        return dp[m][n]
    }

    /**
     * Unlike !kick, the name is not matched against party members, because the target is usually
     * not in the party yet. It is sent exactly as typed.
     */
    private fun cmdInvite(args: String, sender: String) {
        if (args.isBlank()) {
            sendPartyChat("Usage: !inv [player]")
            return
        }
        val target = args.trim()
        announceAndExecute("Inviting $target", "p invite $target", "PartyCommands - Invite")
    }

    private fun cmdCoords(args: String, sender: String) {
        // Returns without any reply when no local player exists. The coordinates are integer block
        // positions, not exact positions.
        val player = client.player ?: return
        val x = player.blockPosition().x
        val y = player.blockPosition().y
        val z = player.blockPosition().z

        sendPartyChat("x: $x, y: $y, z: $z")
    }

    /**
     * Example: ("m", 3) announces "Joining M3!" and sends "joindungeon MASTER_CATACOMBS 3".
     */
    private fun cmdJoinFloor(type: String, floor: Int) {
        val floorLabel = "${type.uppercase()}$floor"
        val floorName = if (type == "m") "MASTER_CATACOMBS" else "CATACOMBS"
        announceAndExecute("Joining $floorLabel!", "joindungeon $floorName $floor", "PartyCommands - Join Floor")
    }

    /**
     * Example: tier 4 announces "Joining Kuudra T4!" and sends "joininstance kuudra_fiery".
     */
    private fun cmdJoinKuudra(tier: Int) {
        val tierNames = mapOf(1 to "normal", 2 to "hot", 3 to "burning", 4 to "fiery", 5 to "infernal")
        val name = tierNames[tier]
        announceAndExecute("Joining Kuudra T$tier!", "joininstance kuudra_$name", "PartyCommands - Join Kuudra")
    }

    /**
     * With no argument, it lists the enabled commands in two messages. With an argument, it
     * explains that one command, says it is disabled or unknown, or for floor and tier commands
     * returns a random quip.
     */
    private fun cmdHelp(args: String, sender: String) {
        val config = ConfigManager.config

        if (args.isBlank()) {
            val enabledCommands = mutableListOf<String>()
            if (config.isPartyCmdWarpEnabled) enabledCommands += "!warp"
            if (config.isPartyCmdTransferEnabled) { enabledCommands += "!ptme"; enabledCommands += "!pt" }
            if (config.isPartyCmdAllInviteEnabled) enabledCommands += "!allinv"
            if (config.isPartyCmdKickEnabled) enabledCommands += "!kick"
            if (config.isPartyCmdInviteEnabled) enabledCommands += "!inv"
            if (config.isPartyCmdCoordsEnabled) enabledCommands += "!loc"
            if (config.isPartyCmdJoinFloorEnabled) enabledCommands += "!f1-7, !m1-7"
            if (config.isPartyCmdJoinKuudraEnabled) enabledCommands += "!t1-5"
            if (config.isPartyCmdStatsEnabled) enabledCommands += "!stats"
            if (config.isPartyCmdKickOfflineEnabled) enabledCommands += "!kickoffline"

            val commandsLine = "${getPartyChatPrefix()} ${enabledCommands.joinToString(", ")}"
            val detailsLine = "Type !help [cmd] for details"
            // Each line is registered with PartyCommandListener before it is sent. The raw sender
            // is used so the text sent is exactly the text that was registered.
            PartyCommandListener.registerPendingHelpMessage(commandsLine)
            PartyCommandListener.registerPendingHelpMessage(detailsLine)
            sendPartyChatRaw(commandsLine)
            // second line goes out after a short pause so both messages get through
            scope.launch {
                delay(INTER_COMMAND_DELAY_MS)
                sendPartyChatRaw(detailsLine)
            }
        } else {
            // Example: "!INV" becomes "inv". args keeps its original case for the "Unknown
            // command" reply.
            val cmd = args.lowercase().removePrefix("!")
            val obviousHelpReplies = listOf(
                "Are we deadass ??",
                "Dawg come on",
                "Mehhh i will just ignore you",
                "Bro really typed !help for that",
                "You need help help at this point",
                "Its literally in the command name",
                "Im not even gonna answer that",
                "Google it idk",
                "Bro discovered numbers",
                "Average party finder player",
            )
            // A name counts as known if it is in any alias group or matches f1–f7, m1–m7 or t1–t5.
            // Otherwise, for example, "f8" would be reported as disabled rather than unknown.
            val isKnown = cmd in COMMAND_GROUPS.flatMap { it } || cmd.matches(Regex("[fm][1-7]")) || cmd.matches(Regex("t[1-5]"))
            // Aliases resolve to the same text, and null means the feature is disabled. "help" is
            // always described, because reaching this point already required help to be enabled.
            val base = when (cmd) {
                "warp", "w" -> if (config.isPartyCmdWarpEnabled) "!warp - Warps the entire party to your server" else null
                "ptme" -> if (config.isPartyCmdTransferEnabled) "!ptme - Transfers party leader to you" else null
                "pt" -> if (config.isPartyCmdTransferEnabled) "!pt [player] - Transfers party leader to you or a player (smart match)" else null
                "allinv", "allinvite" -> if (config.isPartyCmdAllInviteEnabled) "!allinv - Toggles the all-invite party setting" else null
                "inv", "invite" -> if (config.isPartyCmdInviteEnabled) "!inv [player] - Sends a party invite to the specified player" else null
                "kick" -> if (config.isPartyCmdKickEnabled) "!kick [name] - Kicks a player (smart match: !kick 10year -> 10YearCookieBuff)" else null
                "loc", "coords" -> if (config.isPartyCmdCoordsEnabled) "!loc - Shares your current X Y Z coordinates in party chat" else null
                "f1", "f2", "f3", "f4", "f5", "f6", "f7",
                "m1", "m2", "m3", "m4", "m5", "m6", "m7" -> if (config.isPartyCmdJoinFloorEnabled) obviousHelpReplies.random() else null
                "t1", "t2", "t3", "t4", "t5" -> if (config.isPartyCmdJoinKuudraEnabled) obviousHelpReplies.random() else null
                "stats", "dks" -> if (config.isPartyCmdStatsEnabled) "!stats [player] - Displays player stats summary. Tries to smart match usernames" else null
                "koff", "kickoffline" -> if (config.isPartyCmdKickOfflineEnabled) "!kickoffline - Kicks all offline party members" else null
                "help" -> "!help [cmd] - Lists the enabled commands or explains one"
                else -> null
            }
            // Unknown names are reported first. So "!help xyz" says "Unknown command: xyz" even
            // when everything is disabled.
            val rawHelp = if (!isKnown) {
                "Unknown command: $args"
            } else if (base == null) {
                "Command disabled"
            } else {
                // Example: "!help inv" produces "!inv [player] - Sends a party invite... | Alias:
                // !invite".
                val aliases = aliasesSuffix(cmd)
                base + aliases
            }
            val help = "${getPartyChatPrefix()} $rawHelp"
            PartyCommandListener.registerPendingHelpMessage(help)
            sendPartyChatRaw(help)
        }
    }

    private fun cmdStats(args: String, sender: String) {
        val rawInput = args.trim()
        if (rawInput.isBlank()) {
            sendPartyChat("Usage: !stats [player]")
            return
        }
        scope.launch {
            // Runs on the IO scope. Unlike !kick, when no party member matches, the raw input is
            // still used, so players outside the party can be looked up.
            val target = findBestMatch(rawInput, PartyListener.members) ?: rawInput
            chainLastResolvedPlayer = target
            logger.infoIf("Stats lookup for '$target'")
            runStatsCommand(target)
        }
    }

    private fun cmdKickOffline() {
        announceAndExecute("Kicking offline members", "p kickoffline", "PartyCommands - Kick Offline")
    }

    /**
     * Announces immediately. The command itself waits ANNOUNCE_TO_COMMAND_DELAY_MS on the scope,
     * so the caller does not block and the announcement goes out first.
     */
    private fun announceAndExecute(announcement: String, command: String, commandDescription: String) {
        sendPartyChat(announcement)
        scope.launch {
            delay(ANNOUNCE_TO_COMMAND_DELAY_MS)
            ChatUtils.command(command, commandDescription)
        }
    }

    /**
     * One parsed chain step: either a command name with its untouched argument text, or a pause in
     * milliseconds.
     */
    sealed class ChainSegment {
        data class Command(val name: String, val args: String) : ChainSegment()
        data class Sleep(val durationMs: Long) : ChainSegment()
    }

    /**
     * Only Command segments count toward this limit. Sleeps are not capped in number, only in
     * length per sleep.
     */
    private const val MAX_CHAIN_COMMANDS = 5
    private const val MAX_SLEEP_MS = 60000L
    private const val MIN_SLEEP_MS = 500L
    internal const val INTER_COMMAND_DELAY_MS = 500L
    private const val ANNOUNCE_TO_COMMAND_DELAY_MS = 250L

    /**
     * Parses raw segments in order. Empty ones are skipped. On the first malformed segment it
     * posts an error to party chat and returns null, so no partial chain ever runs.
     */
    private fun parseSegments(segments: List<String>): List<ChainSegment>? {
        val parsed = mutableListOf<ChainSegment>()
        for (segment in segments) {
            val trimmed = segment.trim()
            if (trimmed.isEmpty()) continue

            when {
                trimmed.startsWith("sleep ", ignoreCase = true) || trimmed.startsWith("wait ", ignoreCase = true) -> {
                    // Takes everything after the first space. For example, "wait   2s" yields "2s"
                    // after trimming.
                    val durationStr = trimmed.substringAfter(" ").trim()
                    val durationMs = parseSleepDuration(durationStr)
                    if (durationMs == null) {
                        sendPartyChat("Chain failed: invalid sleep format '$trimmed' (use: sleep 4s, sleep 500ms)")
                        return null
                    }
                    parsed += ChainSegment.Sleep(durationMs)
                }

                trimmed.startsWith("!") -> {
                    val commandPart = trimmed.substring(1)

                    // Example: "!Kick Alex" becomes name "kick" and args "Alex". Only the name is
                    // lowercased, and with no space the args are "".
                    val spaceIndex = commandPart.indexOf(' ')
                    val commandName =
                        if (spaceIndex == -1) commandPart.lowercase() else commandPart.substring(0, spaceIndex).lowercase()
                    val commandArgs = if (spaceIndex == -1) "" else commandPart.substring(spaceIndex + 1)

                    parsed += ChainSegment.Command(commandName, commandArgs)
                }

                else -> {
                    sendPartyChat("Chain failed: unknown segment '$trimmed' (commands must start with !)")
                    return null
                }
            }
        }
        return parsed
    }

    /**
     * The result of validating a chain. Only ExplicitError produces a message in party chat.
     */
    sealed class ChainValidation {
        object Ok : ChainValidation()
        data class SilentReject(val reason: String) : ChainValidation() // only logged, nothing sent to party chat
        data class ExplicitError(val message: String) : ChainValidation() // sent to party chat
    }

    /**
     * Checks the command count first, then each command in order: whether it is known, then
     * enabled, then allowed without leadership. The first failure is returned. The index in
     * messages counts commands only, so in "!warp, sleep 1s, !foo" the failure is at "command
     * 2/2".
     */
    private fun validateChain(segments: List<ChainSegment>): ChainValidation {
        val commandCount = segments.count { it is ChainSegment.Command }

        if (commandCount == 0) return ChainValidation.ExplicitError("Chain failed: no commands found")
        if (commandCount > MAX_CHAIN_COMMANDS) {
            return ChainValidation.ExplicitError("Chain failed: max $MAX_CHAIN_COMMANDS commands per chain ($commandCount given)")
        }

        var commandIndex = 0
        for (segment in segments) {
            if (segment is ChainSegment.Command) {
                commandIndex++
                val name = segment.name

                if (commands[name] == null) {
                    return ChainValidation.ExplicitError("Chain failed at command $commandIndex/$commandCount: !$name is unknown")
                }

                if (!isCommandEnabled(name)) {
                    return ChainValidation.ExplicitError("Chain failed at command $commandIndex/$commandCount: !$name is disabled")
                }

                // Only a leader-only command is rejected when the local player is not leader. That
                // chain is dropped silently, with only a log line.
                if (requiresLeader(name) &&  !PartyListener.isPartyLeader) {
                    return ChainValidation.SilentReject("!$name requires leader, not my problem anymore")
                }
            }
        }

        return ChainValidation.Ok
    }

    /**
     * Unlike handleCommand, the cooldown timestamp is set before parsing and validation. A
     * malformed or rejected chain therefore still uses up the cooldown.
     */
    fun handleCommandChain(segments: List<String>, sender: String) {
        val config = ConfigManager.config
        val now = System.currentTimeMillis()

        if (now - lastCommandTime < config.partyCommandCooldownMs) {
            logger.infoIf("Command chain ignored due to cooldown")
            return
        }

        lastCommandTime = now

        // parseSegments has already posted its own error when it returns null, so this path just
        // stops.
        val parsedSegments = parseSegments(segments) ?: return

        when (val validation = validateChain(parsedSegments)) {
            is ChainValidation.SilentReject -> {
                logger.infoIf("Chain silently rejected: ${validation.reason}")
                return
            }

            is ChainValidation.ExplicitError -> {
                sendPartyChat(validation.message)
                return
            }

            ChainValidation.Ok -> {}
        }

        logger.infoIf("Executing command chain (${parsedSegments.size} segments) from $sender")

        // Cleared before the chain starts, so "same" inside this chain can only refer to a player
        // resolved during it.
        chainLastResolvedPlayer = null

        // The whole chain, including its sleeps, runs on the IO scope so this call returns
        // immediately.
        scope.launch { runCommandChain(parsedSegments, sender) }
    }

    /**
     * Reads a duration: "500ms" gives 500, "4s" gives 4000, and a bare "2" counts as seconds,
     * giving 2000. Text that does not parse gives null.
     */
    private fun parseSleepDuration(input: String): Long? {
        val cleaned = input.trim().lowercase()

        val ms = when {
            // The "ms" check must come before "s". Otherwise "500ms" would lose only the "s" and
            // "500m" would fail to parse.
            cleaned.endsWith("ms") -> cleaned.removeSuffix("ms").toDoubleOrNull()
            cleaned.endsWith("s") -> cleaned.removeSuffix("s").toDoubleOrNull()?.times(1000)
            else -> cleaned.toDoubleOrNull()?.times(1000)
        }

        // Fractions are cut off and the result is clamped. For example, "100ms" becomes 500, "90s"
        // becomes 60000, and "-1s" becomes 500.
        return ms?.toLong()?.coerceIn(MIN_SLEEP_MS, MAX_SLEEP_MS)
    }

    /**
     * The last player matched by !pt, !kick or !stats. It is set only on a successful match, or
     * with the raw input in the case of !stats.
     */
    private var chainLastResolvedPlayer: String? = null

    /**
     * Arguments other than "same" (case and surrounding spaces ignored) are returned unchanged.
     * "same" returns the remembered player, or null if none has been resolved yet.
     */
    internal fun resolveSameKeyword(args: String): String? {
        if (!args.trim().equals("same", ignoreCase = true)) return args

        val resolved = chainLastResolvedPlayer
        if (resolved == null) {
            return null
        }
        logger.infoIf("Resolved 'same' keyword to '$resolved'")
        return resolved
    }
}
