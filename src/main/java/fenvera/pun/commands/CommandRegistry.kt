/*
 * Builds the user-facing client command tree under one root literal and registers it with the
 * Brigadier dispatcher. Each branch hands its parsed context to a MainCommands handler, whose
 * return value becomes the command result. The internal command tree is registered into the same
 * dispatcher just before this one. Optional arguments are modelled by making the parent node
 * executable as well: "add" without a reason falls back to the configured default kick reason, and
 * "list" without a page uses page 1.
 */
package fenvera.pun.commands

import com.mojang.brigadier.Command
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.arguments.StringArgumentType
import fenvera.pun.config.ConfigManager
import fenvera.pun.updater.UpdateNotifier
import net.fabricmc.fabric.api.client.command.v2.ClientCommands.argument
import net.fabricmc.fabric.api.client.command.v2.ClientCommands.literal
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource

object CommandRegistry {
    /**
     * Bare root literal with no slash; Brigadier matches it against input after the leading slash
     * is stripped.
     */
    private const val COMMAND_PREFIX = "pun"

    /**
     * Recomputed from the constant on each read, so it always matches the registered root; "pun"
     * yields "/pun".
     */
    val commandPrefix: String
        get() = "/$COMMAND_PREFIX"

    /**
     * Adds two separate roots to the same dispatcher: the internal tree first, then this one.
     */
    fun register(dispatcher: CommandDispatcher<FabricClientCommandSource>) {
        InternalCommands.register(dispatcher)
        // word() takes a single token with no spaces, while greedyString() consumes the rest of
        // the input. That is why the reason and the import file name sit at the end of their
        // chains and may contain spaces. integer(1) makes Brigadier reject page numbers below 1
        // before any handler runs. Each "username" argument is declared separately under its own
        // literal, so the branches do not share a node.
        dispatcher.register(
            literal(COMMAND_PREFIX) // /pun
                .executes { MainCommands.openConfig() }
                .then(literal("help") // /pun help
                    .executes { MainCommands.showHelp() })
                .then(literal("add") // /pun add <username> [reason]
                    .then(argument(
                        "username",
                        StringArgumentType.word()
                    )
                        .executes { ctx ->
                            MainCommands.addBlacklist(
                                ctx,
                                ConfigManager.config.defaultKickReason
                            )
                        }
                        .then(argument("reason", StringArgumentType.greedyString()) // /pun add <username> <reason>
                            .executes { ctx -> MainCommands.addBlacklistWithReason(ctx) })
                    ))
                .then(literal("remove") // /pun remove <username>
                    .then(argument(
                        "username",
                        StringArgumentType.word()
                    )
                        .executes { ctx -> MainCommands.removeBlacklist(ctx) })
                )
                .then(literal("list") // /pun list [page]
                    .executes { ctx -> MainCommands.listBlacklists(ctx, 1) }
                    .then(argument("page", IntegerArgumentType.integer(1))
                        .executes { ctx -> MainCommands.listBlacklistsWithPage(ctx) }
                    ))
                .then(literal("check") // /pun check <username>
                    .then(argument(
                        "username",
                        StringArgumentType.word()
                    )
                        .executes { ctx -> MainCommands.checkBlacklist(ctx) })
                )

                .then(literal("scan") // /pun scan
                    .executes { MainCommands.scanBlacklists() })

                .then(literal("import") // /pun import <filename>
                    .then(
                        argument("file", StringArgumentType.greedyString())
                            .executes { ctx -> MainCommands.importBlacklists(ctx) }
                    )
                )

                .then(literal("debug") // /pun debug
                    .executes { MainCommands.showDebugInfo() })

                .then(literal("requeue") // /pun requeue
                    .executes { MainCommands.toggleRequeue() }
                    .then(literal("cancelDT") // /pun requeue cancelDT
                        .executes { MainCommands.cancelRequeueDowntime() }
                    )
                    .then(literal("status") // /pun requeue status
                        .executes { MainCommands.showRequeueStatus() }
                    )
                    .then(literal("force") // /pun requeue force
                        .executes { MainCommands.forceRequeue() }
                    )
                )

                .then(literal("checkupdate") // /pun checkupdate
                    .executes {
                        // The result of forceCheck is not used, so this branch reports
                        // SINGLE_SUCCESS whatever that call does.
                        UpdateNotifier.forceCheck(); Command.SINGLE_SUCCESS
                    })
        )
    }
}
