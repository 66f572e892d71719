/*
 * Adds a warn button to an error chat line, and clicking it privately messages the party leader
 * about a flagged user. The button's action reads the leader from PartyListener and sends the
 * message at once if one is set. Otherwise it announces the lookup, sends the "pl" command, waits
 * 1.5 seconds on an IO coroutine, then reads the leader again on the client thread and either
 * sends the warning or reports failure.
 */
package fenvera.pun.utils

import fenvera.pun.i18n.TranslationManager
import fenvera.pun.party.PartyListener

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

object WarnHelper {
    private val client
        get() = Minecraft.getInstance()

    /**
     * Builds the error prefix, the message, a space and a retryable button whose action passes
     * this flaggedUser and warnMessage to executeWarnAction.
     */
    fun sendNotLeaderWithWarnButton(
        errorMessage: String,
        flaggedUser: String,
        warnMessage: String
    ) {
        val messageText =
            MessageUtils.getPrefixWithIndicatorColor(Indicators.ERROR)
                .copy()
                .append(Component.literal(errorMessage))
                .append(Component.literal(" "))
                .append(
                    MessageUtils.createRetryableActionButton(
                        TranslationManager.tr("chat.kick.warn_button"),
                        "§6§l",
                        TranslationManager.tr("chat.kick.warn_button.hover"),
                        action = {
                            executeWarnAction(flaggedUser, warnMessage)
                        }
                    )
                )
        MessageUtils.sendComponentWithIndicator(messageText, Indicators.ERROR)
    }

    private val warnButtonScope = CoroutineScope(Dispatchers.IO)

    private fun executeWarnAction(flaggedUser: String, warnMessage: String) {
        val leader = PartyListener.leader
        if (leader != null) {
            sendWarnToLeader(leader, flaggedUser, warnMessage)
            return
        }

        MessageUtils.sendInfo(TranslationManager.tr("chat.kick.warn_unknown_leader"))
        ChatUtils.command("pl", "WarnHelper - Party Leader parser")

        // The wait runs off the client thread, and client.execute brings the leader read and chat
        // sends back onto it.
        warnButtonScope.launch {
            // If the leader is still unknown after 1500 ms, an error is shown and no further
            // attempt is made.
            delay(1500)
            client.execute {
                val resolvedLeader = PartyListener.leader
                if (resolvedLeader != null) {
                    sendWarnToLeader(
                        resolvedLeader,
                        flaggedUser,
                        warnMessage
                    )
                } else {
                    MessageUtils.sendError(
                        TranslationManager.tr("chat.kick.warn_retry_failed")
                    )
                }
            }
        }
    }

    private fun sendWarnToLeader(
        leader: String,
        flaggedUser: String,
        warnMessage: String
    ) {
        // warnMessage goes into the command unchanged, after "msg" and the leader name.
        ChatUtils.command("msg $leader $warnMessage", "Warn leader about $flaggedUser")
        MessageUtils.sendMessageWithIndicator(
            TranslationManager.tr(
                "chat.kick.warn_sent",
                "leader" to leader,
                "user" to flaggedUser
            ),
            Indicators.SUCCESS,
            withPrefix = true
        )
    }
}
