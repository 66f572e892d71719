/*
 * Scans incoming chat for private messages shaped like "From [rank] Name: text" and turns those
 * starting with "!" into a command name and an argument string for MessageCommands. Nothing is
 * handled while the mod or DM commands are disabled. Blacklisted senders are dropped with a local
 * notice, and leader-only commands are refused with a reply when in a party without being leader.
 * Every path returns true.
 */
package fenvera.pun.message

import fenvera.pun.config.ConfigManager
import fenvera.pun.event.ChatEventListener
import fenvera.pun.manager.BlacklistManager
import fenvera.pun.party.PartyListener
import fenvera.pun.utils.MessageUtils
import fenvera.pun.utils.PunLogger
import net.minecraft.network.chat.Component

object MessageListener : ChatEventListener {

    private val logger: PunLogger = PunLogger("PUN - MessageListener")
    // Matches: "From Player: msg", "From [VIP] Player: msg", "From [MVP+] Player: msg"
    private val DM_PATTERN = Regex("""^From (?:\[.+?] )?(\w{1,16}): (.+)""")

    override val priority = 60

    override fun onChatMessage(message: Component): Boolean {
        val config = ConfigManager.config
        if (!config.isEnabled || !config.isDMCommandsEnabled) return true

        // Removes § colour and format codes before matching, so coloured rank prefixes do not
        // break the pattern.
        val raw = message.string.replace(Regex("§[0-9a-fk-or]"), "")

        val match = DM_PATTERN.find(raw) ?: return true
        val sender = match.groupValues[1]
        val content = match.groupValues[2].trim()

        if (!content.startsWith("!")) return true

        val withoutBang = content.substring(1)
        // limit = 2 keeps everything after the first space together: "!inv Alex Bob" gives command
        // "inv" and args "Alex Bob", which the invite check then rejects.
        val parts = withoutBang.split(" ", limit = 2)
        val command = parts[0].lowercase()
        val args = if (parts.size > 1) parts[1] else ""

        logger.infoIf("DM command: !$command from $sender")

        if (BlacklistManager.isBlacklistedByName(sender)) {
            logger.debugIf("$sender is blacklisted, ignoring DM command")
            MessageUtils.sendInfo("$sender is blacklisted, ignoring !command")
            return true
        }

        // The refusal applies only while in a party, so invites outside a party go ahead.
        if (MessageCommands.requiresLeader(command) && PartyListener.isInParty && !PartyListener.isPartyLeader) {
            logger.debugIf("!$command requires leader, ignoring DM from $sender")
            MessageCommands.privateMSGReply(sender, "PUN > I am not Party Leader i can't do that.")
            return true
        }

        MessageCommands.handleCommand(command, args, sender)
        return true
    }
}
