/*
 * Answers commands that other players send by private message. Each command first checks its own
 * config toggle, then replies by issuing a "/msg" chat command; invites also issue a party invite
 * command. handleCommand routes every alias to its branch, and the help text is built from the
 * same alias groups. Stats lookups run on a background coroutine and hand their replies to
 * client.execute, so those chat commands are sent on the client thread. requiresLeader lets the
 * caller refuse invite aliases before dispatch.
 */
package fenvera.pun.message

import fenvera.pun.config.ConfigManager
import fenvera.pun.party.PartyListener
import fenvera.pun.utils.ChatUtils
import fenvera.pun.utils.PlayerStatsResolver
import fenvera.pun.utils.PunLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import net.minecraft.client.Minecraft

object MessageCommands {

    private val logger: PunLogger = PunLogger("PUN - MessageCommands")
    private val client get() = Minecraft.getInstance()
    /**
     * The IO dispatcher plus a SupervisorJob means one failing child coroutine does not cancel the
     * scope, so later lookups and delayed replies still launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Groups of equivalent commands (aliases of each other)
    private val COMMAND_GROUPS: List<Set<String>> = listOf(
        setOf("inv", "invite"),
        setOf("invme", "pme", "partyme"),
        setOf("loc", "coords"),
        setOf("stats", "dks"),
        setOf("help")
    )
    /**
     * This depends on list order: indexes 0 and 1 are the two invite groups, so reordering
     * COMMAND_GROUPS changes which commands need leadership.
     */
    private val LEADER_COMMANDS: Set<String> = COMMAND_GROUPS[0] + COMMAND_GROUPS[1]

    // Minecraft usernames: 1-16 letters, digits or underscores
    private val USERNAME_PATTERN = Regex("""\w{1,16}""")

    /**
     * Returns true if executing [command] requires PUN to be party leader.
     */
    fun requiresLeader(command: String): Boolean = command in LEADER_COMMANDS

    /**
     * Dispatches a DM command from [sender] with argument string [args].
     */
    fun handleCommand(command: String, args: String, sender: String) {
        val config = ConfigManager.config
        // The listener lowercases the command before it arrives here. These aliases must stay in
        // step with COMMAND_GROUPS, or help and the leader check will disagree with dispatch.
        when (command) {
            "coords", "loc" -> {
                if (!config.isDMCmdCoordsEnabled) return
                val player = client.player ?: return
                val pos = player.blockPosition()
                privateMSGReply(sender, "x: ${pos.x}, y: ${pos.y}, z: ${pos.z}")
            }

            "invite", "partyme", "inv", "pme", "invme" -> {
                if (!config.isDMCmdInviteEnabled) return
                // A blank argument makes senders invite themselves: "!inv" from Steve invites
                // Steve, while "!inv Alex" invites Alex.
                val inviteTarget = args.trim().ifBlank { sender }
                // matches requires the whole trimmed string to be 1–16 word characters. Inputs
                // such as "Alex Bob" or a 17-character name are rejected before they can reach the
                // "p invite" command line.
                if (!USERNAME_PATTERN.matches(inviteTarget)) {
                    privateMSGReply(sender, "PUN > Invalid player name")
                    return
                }
                val invMsg: Set<String> = setOf(
                    "Invited you into the party...",
                    "Doing my best to get you an invite :D",
                    "Give me exactly 0.020 seconds so i can invite you",
                    "I will invite you in a nano second"
                )
                // The comparison is case-sensitive, so "!inv steve" sent by Steve gets the
                // "Invited steve" wording rather than a random self-invite line.
                if (inviteTarget == sender) privateMSGReply(sender, "PUN > ${invMsg.random()}")
                else privateMSGReply(sender, "PUN > Invited $inviteTarget into the party...")
                // The reply goes out before the invite command is issued, and it does not depend
                // on the invite succeeding.
                ChatUtils.command("p invite $inviteTarget", "MessageCommands - inv")
            }

            "dks", "stats" -> {
                if (!config.isDMCmdStatsEnabled) return
                cmdStats(args, sender)
            }

            "help" -> handleHelp(args, sender)

            else -> logger.debugIf("Unknown DM command: !$command from $sender")
        }
    }

    /**
     * Returns a " | Aliases: ..." suffix string for the given command's alias group,
     * or an empty string if it has no aliases.
     */
    private fun aliasesSuffix(cmd: String): String {
        // For example, "pme" finds {invme, pme, partyme} and yields " | Aliases: !invme,
        // !partyme". "help" sits in a single-member group and so yields "".
        val group = COMMAND_GROUPS.firstOrNull { cmd in it } ?: return ""
        val others = group.filter { it != cmd }
        if (others.isEmpty()) return ""
        val label = if (others.size == 1) "Alias" else "Aliases"
        return " | $label: ${others.joinToString(", ") { "!$it" }}"
    }

    // Handles !help and !help <command>
    private fun handleHelp(args: String, sender: String) {
        val config = ConfigManager.config
        if (!config.isDMCmdHelpEnabled) return
        // Lowercasing and removing one leading "!" make "!help !LOC" and "!help loc" resolve the
        // same way.
        val cmd = args.lowercase().removePrefix("!")

        if (cmd.isBlank()) {
            // Only list the main command for each enabled group; aliases are shown in per-command help
            val enabled = buildList {
                if (config.isDMCmdInviteEnabled) add("!pme / !inv [player]")
                if (config.isDMCmdCoordsEnabled) add("!loc")
                if (config.isDMCmdStatsEnabled) add("!stats [player]")
            }
            privateMSGReply(sender, "PUN > ${enabled.joinToString(", ")}")
            // The hint is sent 600 ms after the list, from the background scope.
            scope.launch { delay(600); privateMSGReply(sender, "PUN > Type !help [command] for details") }
        } else {
            val base = when (cmd) {
                "coords", "loc" -> if (config.isDMCmdCoordsEnabled) "!loc - Shares your X Y Z coordinates" else null
                "invite", "inv"  -> if (config.isDMCmdInviteEnabled) "!inv [player] - Invites you (or a player) into the party" else null
                "partyme", "pme", "invme" -> if (config.isDMCmdInviteEnabled) "!pme - Invites you into the party" else null
                "stats", "dks"   -> if (config.isDMCmdStatsEnabled) "!stats [player] - Shows player stats" else null
                "help" -> "!help [command] - Lists the enabled commands or explains one"
                else -> null
            }
            // base is null both for unknown names and for known but disabled commands, so isKnown
            // is needed to tell the two replies apart.
            val isKnown = COMMAND_GROUPS.any { cmd in it }
            val response = when {
                !isKnown -> "Unknown command: !$cmd"
                base == null -> "Command disabled"
                else -> base + aliasesSuffix(cmd)
            }
            privateMSGReply(sender, "PUN > $response")
        }
    }

    private fun cmdStats(args: String, sender: String) {
        // This uses the same default and validation as invite: no argument looks up the sender's
        // own stats.
        val rawInput = args.trim().ifBlank { sender }
        if (!USERNAME_PATTERN.matches(rawInput)) {
            privateMSGReply(sender, "PUN > Invalid player name")
            return
        }
        scope.launch {
            try {
                // Failures carry information only through the exception message. It is either
                // compared with "Not authenticated" or parsed as an HTTP status code, and any
                // other text becomes code -1.
                val firstResult = PlayerStatsResolver.fetchStatsByName(rawInput)
                if (firstResult.isSuccess) {
                    val json = firstResult.getOrThrow()
                    val displayName = json["username"]?.jsonPrimitive?.contentOrNull ?: rawInput
                    client.execute { privateMSGReply(sender, "PUN > ${PlayerStatsResolver.formatStatsSummary(displayName, json)}") }
                    return@launch
                }

                val errorMessage = firstResult.exceptionOrNull()?.message ?: ""
                // For example, message "503" gives 503 and the "API error" reply, while "timeout"
                // gives -1 and "Failed to fetch stats (ERROR -1)".
                val responseCode = errorMessage.toIntOrNull() ?: -1

                if (errorMessage == "Not authenticated") {
                    client.execute { privateMSGReply(sender, "PUN > Not authenticated, please reconnect") }
                    return@launch
                }

                if (responseCode == 404) {
                    // On a 404, the typed name is matched against the current party members. The
                    // retry runs only if the match differs from the input ignoring case, so the
                    // same name is never fetched twice.
                    val partyMatch = PlayerStatsResolver.findStrictMatch(rawInput.lowercase(), PartyListener.members)
                    if (partyMatch != null && !partyMatch.equals(rawInput, ignoreCase = true)) {
                        logger.infoIf("DM Stats: '$rawInput' not found, retrying with party match '$partyMatch'")
                        val retryResult = PlayerStatsResolver.fetchStatsByName(partyMatch)
                        if (retryResult.isSuccess) {
                            val retryJson = retryResult.getOrThrow()
                            val displayName = retryJson["username"]?.jsonPrimitive?.contentOrNull ?: partyMatch
                            client.execute { privateMSGReply(sender, "PUN > ${PlayerStatsResolver.formatStatsSummary(displayName, retryJson)}") }
                            return@launch
                        }
                    }
                    // This is reached when no differing party match exists or the retry also
                    // failed, and the reply names the original input.
                    client.execute { privateMSGReply(sender, "PUN > Player not found: $rawInput") }
                } else {
                    val msg = when {
                        responseCode in 500..599 -> "API error ($responseCode), try again later"
                        else -> "Failed to fetch stats (ERROR $responseCode)"
                    }
                    client.execute { privateMSGReply(sender, "PUN > $msg") }
                }
            } catch (e: Exception) {
                logger.error("Failed to fetch DM stats for $rawInput: ${e.message}", e)
                client.execute { privateMSGReply(sender, "PUN > Failed to fetch stats for $rawInput") }
            }
        }
    }

    /**
     * This is public so the listener can send replies through it too. The text is appended
     * directly after the sender name, forming a single chat command line.
     */
    fun privateMSGReply(sender: String, text: String) {
        ChatUtils.command("msg $sender $text", "MessageCommands - privateMSGReply")
    }
}
