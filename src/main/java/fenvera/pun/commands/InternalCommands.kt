/*
 * Registers a hidden command root that players are not meant to type; it serves the mod's own
 * workings and debugging. The "action" branch runs a handler that ActionHandler has stored under
 * an id. It reports failure when that id can no longer be executed. The "admin" branch and its
 * subcommands pass Brigadier's requires check only while TelemetryManager.isAdmin() is true. Those
 * subcommands preview an update notification with made-up data, refresh ranks, force
 * re-authentication or list online users. The slower ones run in GlobalScope coroutines, so the
 * command returns before their work finishes.
 */
package fenvera.pun.commands

import com.mojang.brigadier.Command
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.StringArgumentType
import fenvera.pun.i18n.TranslationManager
import fenvera.pun.auth.AuthManager
import fenvera.pun.ranks.RanksManager
import fenvera.pun.telemetry.TelemetryClient
import fenvera.pun.telemetry.TelemetryManager
import fenvera.pun.updater.UpdateInfo
import fenvera.pun.updater.UpdateNotifier
import fenvera.pun.utils.ActionHandler
import fenvera.pun.utils.MessageUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.fabricmc.fabric.api.client.command.v2.ClientCommands.argument
import net.fabricmc.fabric.api.client.command.v2.ClientCommands.literal
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource

/**
 * InternalCommands registers all internal Pun commands.
 * Includes /internalcommandsforpun admin and other debug commands.
 */
object InternalCommands {
    /**
     * Root literal for the hidden tree; commandPrefix prepends the slash.
     */
    private const val COMMAND_PREFIX = "internalcommandsforpun"

    val commandPrefix: String get() = "/$COMMAND_PREFIX"

    /**
     * The admin node's requires predicate is evaluated by Brigadier against the source. When it is
     * false, the whole admin subtree is treated as unavailable, not just its first executes.
     */
    fun register(dispatcher: CommandDispatcher<FabricClientCommandSource>) {
        dispatcher.register(
            literal(COMMAND_PREFIX) // /internalcommandsforpun
                .then(literal("whatIsThisCommand")
                    .executes {
                        MessageUtils.sendInfo("This is some hidden commands for the mod to work properly. It is not meant to be used by players.")
                        Command.SINGLE_SUCCESS
                    })
                .then(literal("action")
                    .then(argument("id", StringArgumentType.word()) // /internalcommandsforpun action <id>
                        .executes { ctx ->
                            val id = ctx.getArgument("id", String::class.java)
                            // The id is one space-free token. A true result maps to
                            // SINGLE_SUCCESS. A false result sends the localized "action expired"
                            // error and returns 0, which Brigadier counts as zero successes.
                            if (ActionHandler.execute(id)) {
                                Command.SINGLE_SUCCESS
                            } else {
                                MessageUtils.sendError(TranslationManager.tr("chat.internal.action_expired"))
                                0
                            }
                        }
                    )
                )
                .then(literal("admin")
                    .requires { TelemetryManager.isAdmin() }
                    .executes { MessageUtils.sendSuccess("Zumba Cafew Cafew Carnaval"); Command.SINGLE_SUCCESS }
                    .then(literal("showUpdateNotification")
                        .executes {
                            // Made-up update data lets the notification be shown without a real
                            // release check. The chatChangelog entries carry § colour codes, which
                            // the chat lines display as-is.
                            val dummyUpdate = UpdateInfo(
                                currentVersion = "0.4.0",
                                latestVersion = "9.9.9",
                                downloadUrl = "https://modrinth.com/mod/partyunnoobifier",
                                pageUrl = "https://modrinth.com/mod/partyunnoobifier",
                                changelog = "This is a test changelog\n- Added cool feature\n- Fixed bugs",
                                chatChangelog = listOf(
                                    "§a- Added cool feature",
                                    "§c- Fixed bugs"
                                )
                            )
                            // Only the notification display is exercised here; nothing is fetched.
                            UpdateNotifier.debugShowNotification(dummyUpdate)
                            Command.SINGLE_SUCCESS
                        }
                    )
                    .then(literal("refreshRanks") // /internalcommandsforpun admin refreshRanks
                        .executes {
                            // launch returns at once, so the info message appears before the
                            // refresh completes. Any failure inside the coroutine is not reported
                            // back through this command.
                            GlobalScope.launch { RanksManager.refresh() }
                            MessageUtils.sendInfo("Refreshing ranks...")
                            Command.SINGLE_SUCCESS
                        }
                    )
                    .then(literal("forceReAuth")
                        .executes {
                            // As with refreshRanks, re-authentication runs asynchronously; the
                            // message only confirms it was started.
                            GlobalScope.launch { AuthManager.forceReAuth() }
                            MessageUtils.sendInfo("Forcing reauth...")
                            Command.SINGLE_SUCCESS
                        }
                    )
                    .then(literal("online")
                        .executes {
                            // The network fetch runs off the command thread, and all resulting
                            // chat messages are sent from inside the coroutine.
                            GlobalScope.launch {
                                val count = TelemetryClient.fetchOnlineUsers()
                                // A null result is treated as a failed request. A zero count gets
                                // its own message rather than an empty list under a header.
                                if (count == null) {
                                    MessageUtils.sendError("Failed to fetch online users")
                                } else if (count.count == 0) {
                                    MessageUtils.sendInfo("No PUN users online")
                                } else {
                                    // Header line first, then one line per user. For example, a
                                    // count of 2 gives the header followed by two entry lines.
                                    MessageUtils.sendSuccess("§b${count.count}§a PUN user(s) online:")
                                    for (entry in count.users) {
                                        // Each entry shows the username followed by the mod
                                        // version in grey with a "v" prefix.
                                        MessageUtils.sendInfo(" §f${entry.username} §7(v${entry.modVersion})")
                                    }
                                }
                            }
                            // Returned before the fetch completes, so success here does not mean
                            // the online list was retrieved.
                            Command.SINGLE_SUCCESS
                        }
                    )
                )
        )
    }
}
