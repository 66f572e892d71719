/*
 * Kicks a player from the party when they are on the blacklist or joined with a disallowed class,
 * but only if the local player leads the party. Both kick methods share one flow. A non-leader
 * gets a warning with a button and nothing more. A leader sees a chat indicator and a log line,
 * then a coroutine on the shared IO scope optionally posts a reason in party chat and finally
 * sends the kick command. cleanup cancels that scope.
 */
package fenvera.pun.kicker

import fenvera.pun.config.ConfigManager
import fenvera.pun.i18n.TranslationManager
import fenvera.pun.party.PartyListener
import fenvera.pun.utils.ChatUtils
import fenvera.pun.utils.Indicators
import fenvera.pun.utils.MessageUtils
import fenvera.pun.utils.PunLogger
import fenvera.pun.utils.WarnHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft

object AutoKicker {
    private val logger = PunLogger("PUN - AutoKicker")

    // Used internally only
    private val client: Minecraft
        get() = Minecraft.getInstance()
    /**
     * SupervisorJob stops one failed kick coroutine from cancelling the others. Dispatchers.IO
     * keeps the delays off the game thread.
     */
    private val kickerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Core function that kicks blacklist
    suspend fun kickBlacklist(username: String, reason: String?) {
        // Non-leaders cannot kick, so they only get a warning whose button carries warnMessage,
        // and the method returns before anything is scheduled.
        if (!PartyListener.isPartyLeader) {
            val reasonText = reason ?: "No reason"
            val warnMessage =
                "[PUN Manual Alert] $username is on my blacklist (Reason: $reasonText). Please review and kick if needed."

            WarnHelper.sendNotLeaderWithWarnButton(
                TranslationManager.tr(
                    "chat.kick.not_leader_blacklist",
                    "user" to username
                ),
                username,
                warnMessage
            )
            logger.infoIf("Would have kicked $username but not party leader (Leader: ${PartyListener.leader})")
            return
        }

        // Show chat indicator
        MessageUtils.sendMessageWithIndicator(
            TranslationManager.tr(
                "chat.kick.kicking_blacklist",
                "user" to username,
                "reason" to (reason ?: "No reason")
            ),
            Indicators.SUCCESS,
            true
        )

        logger.infoIf("Kicking blacklisted: $username (Reason: ${reason ?: "No reason"})")

        // The method returns right after launching, so callers do not wait for the kick to be
        // sent.
        kickerScope.launch {
            // Send reason to party chat if notification is enabled
            if (ConfigManager.config.sendKickReason) {
                // Timing: with sendKickReason on, the reason goes out about 150 ms after launch
                // and the kick about 750 ms after. With it off, the kick goes out at about 600 ms.
                delay(150)
                // The template is read at send time. {user} and {reason} are replaced literally,
                // and a null reason becomes "No reason".
                val kickMessage = ConfigManager.config.blacklistedLosersKickMessage
                    .replace("{user}", username)
                    .replace("{reason}", reason ?: "No reason")

                // Commands are handed to client.execute so they run on the client thread, not on
                // the IO worker that ran the delay.
                client.execute {
                    ChatUtils.command("pc $kickMessage", "Kick reason for $username")
                }
            }

            delay(600)
            client.execute {
                ChatUtils.command("p kick $username", "Kick blacklisted $username")
                logger.infoIf("Executed kick command for $username")
            }
        }
    }

    /**
     * Works like kickBlacklist but fills classKickMessage, replacing {user} and {class}, and uses
     * different translation keys and log text.
     */
    suspend fun kickByClass(username: String, playerClass: String) {
        if (!PartyListener.isPartyLeader) {
            val warnMessage =
                "[PUN Manual Alert] $username joined with a disallowed class: $playerClass. Please review and kick if needed."

            WarnHelper.sendNotLeaderWithWarnButton(
                TranslationManager.tr(
                    "chat.kick.not_leader_class",
                    "user" to username,
                    "class" to playerClass
                ),
                username,
                warnMessage
            )
            logger.infoIf("Would have kicked $username (class: $playerClass) but not party leader (Leader: ${PartyListener.leader})")
            return
        }

        // Show chat indicator
        MessageUtils.sendMessageWithIndicator(
            TranslationManager.tr(
                "chat.kick.kicking_class",
                "user" to username,
                "class" to playerClass
            ),
            Indicators.SUCCESS,
            true
        )

        logger.infoIf("Kicking player: $username (Disallowed class: $playerClass)")

        kickerScope.launch {
            // Send reason to party chat if notification is enabled
            if (ConfigManager.config.sendKickReason) {
                delay(150)
                val kickMessage = ConfigManager.config.classKickMessage
                    .replace("{user}", username)
                    .replace("{class}", playerClass)

                client.execute {
                    ChatUtils.command("pc $kickMessage", "Kick reason for $username (class filter)")
                }
            }

            delay(600)
            client.execute {
                ChatUtils.command("p kick $username", "Kick $username (class: $playerClass)")
                logger.infoIf("Executed kick command for $username (class filter)")
            }
        }
    }

    /**
     * Cancelling the scope drops any kick still waiting in its delay. Launches made after this on
     * the cancelled scope do not run.
     */
    fun cleanup() {
        kickerScope.cancel()
        logger.infoIf("AutoKicker coroutine scope cancelled")
    }
}
