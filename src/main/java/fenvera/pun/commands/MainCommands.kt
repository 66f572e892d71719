/*
 * Client-side handlers for the mod's chat commands: the config screen, help, blacklist add,
 * remove, list, check, scan and import, debug output and the auto-requeue controls. Each handler
 * reads its Brigadier arguments, calls BlacklistManager, BlacklistFileManager, DataImporter,
 * ConfigManager, PartyListener or AutoRequeueManager, and reports to chat through MessageUtils
 * with translated text from tr. Adding, scanning and the scan after an import run as coroutines on
 * commandScope, and every chat message from them is posted back through client.execute. Those
 * handlers return before the work finishes, so their return value never reflects the outcome.
 * Handlers return Command.SINGLE_SUCCESS, or 0 when remove, check or scan has nothing to act on.
 */
package fenvera.pun.commands

import com.mojang.brigadier.Command
import com.mojang.brigadier.context.CommandContext
import com.moulberry.lattice.Lattice
import com.moulberry.lattice.element.LatticeElements
import fenvera.pun.config.BlacklistFileManager
import fenvera.pun.config.ConfigManager
import fenvera.pun.config.ConfigScreen
import fenvera.pun.i18n.TranslationManager
import fenvera.pun.i18n.TranslationManager.tr
import fenvera.pun.manager.AddResult
import fenvera.pun.manager.BlacklistManager
import fenvera.pun.manager.DataImporter
import fenvera.pun.manager.ImportResult
import fenvera.pun.party.PartyListener
import fenvera.pun.requeue.AutoRequeueManager
import fenvera.pun.utils.Indicators
import fenvera.pun.utils.LineSide
import fenvera.pun.utils.MessageUtils
import fenvera.pun.utils.PunLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import kotlin.math.min

object MainCommands {
    private val logger = PunLogger("PUN - MainCommands")
    /**
     * SupervisorJob keeps one failed add or scan coroutine from cancelling the scope and its other
     * running jobs, and Dispatchers.IO keeps the blocking work off the client thread.
     */
    private val commandScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A getter rather than a stored value, so each access asks Minecraft.getInstance() again
     * instead of capturing the client when the object is first initialised.
     */
    private val client: Minecraft get() = Minecraft.getInstance()

    /**
     * The screen is built inside client.execute, so this returns success straight away; any
     * exception raised while building it is caught there and reported in chat, never to Brigadier.
     */
    fun openConfig(): Int {
        client.execute {
            try {
                // Runs on every open, before the config object is built and its annotations are
                // read into elements.
                TranslationManager.injectIntoMinecraftLanguage()

                val config = ConfigScreen()
                // Copies the stored config into the ConfigScreen fields first, so the annotated
                // elements collected below start from the saved values.
                config.loadFromConfig()

                val collectedElements = LatticeElements.fromAnnotations(
                    Component.literal("PartyUnNoobifier Config"),
                    config
                )

                // The lambda is the save callback: when the screen saves, saveToConfig writes the
                // edited fields back. The third argument is passed as null.
                val configScreen = Lattice.createConfigScreen(
                    collectedElements,
                    { config.saveToConfig() },
                    null
                )

                client.setScreenAndShow(configScreen)
                logger.infoIf("Config GUI opened")
            } catch (e: Exception) {
                // A missing exception message becomes "unknown", so the translated text always
                // gets a value for its error placeholder.
                MessageUtils.sendError(tr("chat.config.open_failed", "error" to (e.message ?: "unknown")))
                logger.error("Failed to open config", e)
            }
        }
        return Command.SINGLE_SUCCESS
    }

    /**
     * Prints a gradient header, then one translated line per subcommand with the current command
     * prefix filled in, framed by blank lines and a closing strikethrough line. Adding a command
     * means adding its tr line here.
     */
    fun showHelp(): Int {
        val header = MessageUtils.createGradientHeaderLine("PartyUnNoobifier Help", 15, 0x55FF55, 0x005700)
        val end = MessageUtils.createGradientStrikethroughLine( 92,0x55FF55, 0x005700)

        MessageUtils.sendComponentWithoutIndicator(header)
        MessageUtils.sendUnPrefixedMessageWithIndicator("")
        MessageUtils.sendUnPrefixedMessageWithIndicator(tr("chat.help.config", "prefix" to CommandRegistry.commandPrefix))
        MessageUtils.sendUnPrefixedMessageWithIndicator(tr("chat.help.add", "prefix" to CommandRegistry.commandPrefix))
        MessageUtils.sendUnPrefixedMessageWithIndicator(tr("chat.help.remove", "prefix" to CommandRegistry.commandPrefix))
        MessageUtils.sendUnPrefixedMessageWithIndicator(tr("chat.help.list", "prefix" to CommandRegistry.commandPrefix))
        MessageUtils.sendUnPrefixedMessageWithIndicator(tr("chat.help.check", "prefix" to CommandRegistry.commandPrefix))
        MessageUtils.sendUnPrefixedMessageWithIndicator(tr("chat.help.scan", "prefix" to CommandRegistry.commandPrefix))
        MessageUtils.sendUnPrefixedMessageWithIndicator(tr("chat.help.import", "prefix" to CommandRegistry.commandPrefix))
        MessageUtils.sendUnPrefixedMessageWithIndicator(tr("chat.help.requeue", "prefix" to CommandRegistry.commandPrefix))
        MessageUtils.sendUnPrefixedMessageWithIndicator(tr("chat.help.checkupdate", "prefix" to CommandRegistry.commandPrefix))
        MessageUtils.sendUnPrefixedMessageWithIndicator("")
        MessageUtils.sendComponentWithoutIndicator(end)
        return Command.SINGLE_SUCCESS
    }

    fun addBlacklistWithReason(context: CommandContext<*>): Int {
        // Reads the "reason" argument and hands it on. addBlacklist takes the reason as a
        // parameter so a caller can also pass it without that argument.
        val reason = context.getArgument("reason", String::class.java)
        return addBlacklist(context, reason)
    }

    fun addBlacklist(context: CommandContext<*>, reason: String): Int {
        val username = context.getArgument("username", String::class.java)
        // Sent before the lookup starts, because the result only arrives later from the coroutine
        // below.
        MessageUtils.sendInfo(tr("chat.blacklist.fetching"))
        commandScope.launch {
            // Runs on an IO thread. Every branch below posts its message through client.execute,
            // and the messages use result.name, which can differ from the typed username.
            val result = BlacklistManager.addBlacklist(username, reason)
            when (result) {
                is AddResult.Added -> {
                    client.execute {
                        MessageUtils.sendSuccess(tr("chat.blacklist.added", "name" to result.name, "reason" to reason))
                        logger.infoIf("Added to blacklist: ${result.name} with reason: $reason")
                    }
                }
                is AddResult.Updated -> {
                    client.execute {
                        MessageUtils.sendInfo(tr("chat.blacklist.updated", "name" to result.name, "reason" to reason))
                        logger.infoIf("Updated blacklist reason: ${result.name} -> $reason")
                    }
                }
                is AddResult.Error -> {
                    client.execute {
                        MessageUtils.sendError(result.message)
                        logger.warn("Failed to add to blacklist: ${result.message}")
                    }
                }
            }
        }
        return Command.SINGLE_SUCCESS
    }

    /**
     * Removal runs synchronously on the calling thread. Returns 0 when nothing was removed, so
     * Brigadier sees a failure in that case.
     */
    fun removeBlacklist(context: CommandContext<*>): Int {
        val username = context.getArgument("username", String::class.java)

        // The stored spelling is looked up before removing, since the key is gone afterwards.
        // Example: typing "steve" while "Steve" is stored gives the message "Steve". With no
        // case-insensitive match the typed name is used.
        val exactName = BlacklistFileManager.playersInfo.keys.firstOrNull { it.equals(username, ignoreCase = true) } ?: username
        val removed = BlacklistManager.removeBlacklist(username)

        return if (removed) {
            MessageUtils.sendSuccess(tr("chat.blacklist.removed", "name" to exactName))
            logger.infoIf("Removed from blacklist: $exactName")
            Command.SINGLE_SUCCESS
        } else {
            MessageUtils.sendError(tr("chat.blacklist.not_found", "name" to username))
            logger.infoIf("Attempted to remove non-existent player: $username")
            0
        }
    }

    fun listBlacklistsWithPage(context: CommandContext<*>): Int {
        // The page is read as the boxed Integer type, because that is how Brigadier stores int
        // arguments.
        val page = context.getArgument("page", Int::class.javaObjectType)
        return listBlacklists(context, page)
    }

    fun listBlacklists(context: CommandContext<*>, defaultPage: Int = 1): Int {
        // getArgument throws when the command has no "page" argument, and the catch falls back to
        // defaultPage, so both command forms can share this method.
        val requestedPage = try {
            context.getArgument("page", Int::class.javaObjectType)
        } catch (e: Exception) {
            defaultPage
        }
        val pageData = BlacklistManager.listBlacklists(requestedPage)
        // From here on the page number comes from pageData, not the request, so the buttons, the
        // scan row and the range all match the entries that were returned.
        val page = pageData.currentPage

        // With no entries at all, only a hint is shown, and the navigation header and footer are
        // skipped.
        if (pageData.totalCount == 0) {
            MessageUtils.sendInfo(tr("chat.blacklist.empty_hint", "prefix" to CommandRegistry.commandPrefix))
            return Command.SINGLE_SUCCESS
        }

        // Header
        val headerLine = MessageUtils.createGradientStrikethroughLine(10, 0x55FF55, 0x005700)

        val headerWithNav = Component.empty()
        headerWithNav.append(headerLine)
        headerWithNav.append(Component.literal(" "))

        // Previous button
        if (page > 1) {
            // The previous button runs the list command for page - 1; on page 1 a grey,
            // non-clickable arrow takes its place.
            headerWithNav.append(MessageUtils.createButton(
                "«", "§b§l", tr("chat.list.previous_page.hover"),
                "${CommandRegistry.commandPrefix} list ${page - 1}"
            ))
        } else {
            headerWithNav.append(Component.literal("§7§l«"))
        }

        // Page info
        headerWithNav.append(Component.literal(" ${tr("chat.list.page_info", "current" to page, "total" to pageData.totalPages)}"))

        // Next button
        if (page < pageData.totalPages) {
            // The next button is only clickable while the page is below totalPages; otherwise the
            // arrow is grey and plain.
            headerWithNav.append(MessageUtils.createButton(
                "»", "§b§l", tr("chat.list.next_page.hover"),
                "${CommandRegistry.commandPrefix} list ${page + 1}"
            ))
        } else {
            headerWithNav.append(Component.literal("§7§l»"))
        }

        MessageUtils.sendComponentWithoutIndicator(headerWithNav)
        MessageUtils.sendUnPrefixedMessageWithIndicator("")

        // Entry list
        for (entry in pageData.entries) {
            // Each row has a remove button that runs the remove command for that entry, and an
            // info button whose hover shows name and reason and whose click command is "/pc name |
            // reason".
            val line = Component.literal("§a§l─ ")
                .append(
                    MessageUtils.createButton(
                        "[✖]",
                        "§c",
                        tr("chat.list.remove_hover", "name" to entry.name),
                        "${CommandRegistry.commandPrefix} remove ${entry.name}"
                    )
                )
                .append(Component.literal(" "))
                .append(
                    MessageUtils.createButton(
                        "[ℹ]",
                        "§8",
                        "§b➜ Name:\n§f${entry.name}\n\n§b➜ Reason:\n§b${entry.reason}",
                        "/pc ${entry.name} | ${entry.reason}"
                    )
                )
                .append(Component.literal(" "))
                .append(
                    Component.literal(" §b${entry.name}")
                )

            MessageUtils.sendComponentWithIndicator(line)
        }

        MessageUtils.sendUnPrefixedMessageWithIndicator("")
        // The scan button appears only on the first page, below the entries.
        if (page == 1) {
            val line = Component.literal("§a§l─§f           §a")
                .append(MessageUtils.createButton(
                    tr("chat.list.scan_button"), "§a",
                    tr("chat.list.scan_button.hover"),
                    "${CommandRegistry.commandPrefix} scan"
                ))
            MessageUtils.sendComponentWithIndicator(line)
        }
        // Assumes ten entries per page. Example: page 3 starts at (3 - 1) * 10 + 1 = 21.
        val startEntry = (page - 1) * 10 + 1
        // Clamped to totalCount so the last page shows the real end. Example: 23 entries on page 3
        // give 3 entries, so the range is 21 to 23.
        val endEntry = min(startEntry + pageData.entries.size - 1, pageData.totalCount)

        // Footer
        val footerStart = MessageUtils.createGradientStrikethroughLine(15, 0x55FF55, 0x2AAB2A)
        val footerEnd = MessageUtils.createGradientStrikethroughLine(15, 0x2AAB2A, 0x005700)

        val footer = Component.empty()
        footer.append(footerStart)
        footer.append(Component.literal(tr("chat.list.showing", "from" to startEntry, "to" to endEntry, "total" to pageData.totalCount)))
        footer.append(footerEnd)

        MessageUtils.sendComponentWithoutIndicator(footer)
        return Command.SINGLE_SUCCESS
    }

    fun checkBlacklist(context: CommandContext<*>): Int {
        val username = context.getArgument("username", String::class.java)

        val exactName = BlacklistFileManager.playersInfo.keys.firstOrNull { it.equals(username, ignoreCase = true) } ?: username
        val reason = BlacklistManager.getBlacklistReasonByName(username)

        return if (reason != null) {
            MessageUtils.sendMessageWithIndicator(tr("chat.blacklist.found", "name" to exactName, "reason" to reason), Indicators.PUN)
            logger.infoIf("Checked blacklist: $exactName - Found with reason: $reason")
            Command.SINGLE_SUCCESS
        } else {
            MessageUtils.sendMessageWithIndicator(tr("chat.blacklist.not_on_list", "name" to username), Indicators.PUN)
            logger.infoIf("Checked blacklist: $username - Not found")
            0
        }
    }

    fun scanBlacklists(): Int {
        // Reads the stored entries directly. An empty list aborts with 0 before any coroutine
        // starts.
        val players = BlacklistFileManager.playersInfo

        if (players.isEmpty()) {
            MessageUtils.sendError(tr("chat.blacklist.empty"))
            logger.infoIf("Scan aborted: No entries")
            return 0
        }

        // The estimate assumes 1.2 seconds per entry and truncates. Example: 100 entries give 120
        // seconds, shown as "2min"; 7 entries give 8.4, shown as "8s".
        val rateLimitDelay = 1.2
        val estimatedTimeSeconds = (players.size * rateLimitDelay).toInt()
        val estimatedTime = formatDuration(estimatedTimeSeconds)

        // The plural suffix is "s" only when there is more than one entry.
        MessageUtils.sendInfo(tr("chat.scan.starting", "count" to players.size, "plural" to if (players.size > 1) "s" else "", "time" to estimatedTime))
        logger.infoIf("Starting scan: ${players.size} entries, estimated $estimatedTime")

        commandScope.launch {
            // scanAll calls this callback with its progress, and each update is posted to the
            // client thread as a progress-bar line.
            val result = BlacklistManager.scanAll { current, total ->
                client.execute {
                    val progressBar = createProgressBar(current, total)
                    MessageUtils.sendInfo(progressBar)
                    logger.infoIf("Scan progress: $current/$total")
                }
            }

            client.execute {
                // When names changed, the count is followed by one old → new line per recorded
                // change; otherwise a single no-changes message is sent.
                if (result.updated > 0) {
                    MessageUtils.sendSuccess(tr("chat.scan.complete_updated", "count" to result.updated))
                    result.nameChanges.forEach { (oldName, newName) ->
                        MessageUtils.sendSuccess("  §a- §7$oldName §e→ §b$newName", false)
                    }
                    logger.infoIf("Scan complete: ${result.updated} names updated")
                } else {
                    MessageUtils.sendSuccess(tr("chat.scan.complete_none"))
                    logger.infoIf("Scan complete: No changes")
                }
            }
        }
        return Command.SINGLE_SUCCESS
    }

    /**
     * Both the percentage and the number of filled cells are truncated. Example: 7 of 20 gives 35%
     * and 7 of 20 cells filled; 1 of 3 gives 33% and 6 filled cells.
     */
    private fun createProgressBar(current: Int, total: Int): String {
        val percentage = ((current.toFloat() / total) * 100).toInt()
        val barLength = 20
        val filledLength = ((current.toFloat() / total) * barLength).toInt()

        return buildString {
            append("§b[")
            append("§a")
            repeat(filledLength) { append("■") }
            append("§7")
            repeat(barLength - filledLength) { append("□") }
            append("§b] §e$percentage% §7($current/$total)")
        }
    }

    /**
     * Picks the largest fitting unit and drops zero parts. Examples: 45 gives "45s", 150 gives
     * "2min 30s", 120 gives "2min", 3700 gives "1h 1min". In the hour case, leftover seconds are
     * not shown.
     */
    private fun formatDuration(seconds: Int): String {
        return when {
            seconds < 60 -> "${seconds}s"
            seconds < 3600 -> {
                val mins = seconds / 60
                val secs = seconds % 60
                if (secs == 0) "${mins}min" else "${mins}min ${secs}s"
            }
            else -> {
                val hours = seconds / 3600
                val mins = (seconds % 3600) / 60
                if (mins == 0) "${hours}h" else "${hours}h ${mins}min"
            }
        }
    }

    fun importBlacklists(context: CommandContext<*>): Int {
        val filePath = context.getArgument("file", String::class.java)

        MessageUtils.sendInfo(tr("chat.import.starting", "file" to filePath))

        // Unlike add and scan, the import itself runs synchronously on the calling thread; only
        // the scan that follows it is launched on commandScope.
        val result = DataImporter.importFromJson(filePath)

        when (result) {
            is ImportResult.Success -> {
                MessageUtils.sendSuccess(tr("chat.import.success", "added" to result.added, "skipped" to result.skipped))

                if (result.added > 0) {
                    MessageUtils.sendSuccess(tr("chat.import.added_list"))
                    // Lists at most ten of the imported names. Example: 13 names show ten, then a
                    // line saying 3 more.
                    result.names.take(10).forEach { name ->
                        MessageUtils.sendUnPrefixedMessageWithIndicator("  §b$name")
                    }
                    if (result.names.size > 10) {
                        MessageUtils.sendUnPrefixedMessageWithIndicator(tr("chat.scan.more", "count" to result.names.size - 10))
                    }
                    MessageUtils.sendInfo(tr("chat.scan.auto_starting"))
                    logger.infoIf("Starting auto-scan after import")

                    // The automatic scan starts only when at least one entry was added. Its
                    // progress and summary reach chat the same way as in scanBlacklists.
                    commandScope.launch {
                        val scanResult = BlacklistManager.scanAll { current, total ->
                            client.execute {
                                val progressBar = createProgressBar(current, total)
                                MessageUtils.sendInfo(progressBar)
                                logger.infoIf("Auto-Scan progress: $current/$total")
                            }
                        }

                        client.execute {
                            if (scanResult.updated > 0) {
                                MessageUtils.sendSuccess(tr("chat.scan.auto_complete_updated", "count" to scanResult.updated, "plural" to if (scanResult.updated > 1) "s" else ""))
                                // At most five name changes are printed, followed by a count of
                                // the rest when there are more.
                                scanResult.nameChanges.take(5).forEach { (oldName, newName) ->
                                    MessageUtils.sendSuccess("  §7$oldName §e→ §b$newName", false)
                                }
                                if (scanResult.nameChanges.size > 5) {
                                    MessageUtils.sendSuccess(tr("chat.scan.more", "count" to scanResult.nameChanges.size - 5), false)
                                }
                                logger.infoIf("Auto-scan complete: ${scanResult.updated} names fixed")
                            } else {
                                MessageUtils.sendSuccess(tr("chat.scan.auto_complete_none"))
                                logger.infoIf("Auto-scan complete: No changes needed")
                            }
                        }
                    }
                }
                logger.infoIf("Import complete: ${result.added} added, ${result.skipped} skipped")
            }
            is ImportResult.Error -> {
                // A failed import is reported in chat, but the method still returns
                // Command.SINGLE_SUCCESS.
                MessageUtils.sendError(tr("chat.import.failed", "error" to result.message))
                logger.error("Import failed ${result.message}")
            }
        }
        return Command.SINGLE_SUCCESS
    }

    fun showDebugInfo(): Int {
        // With no player loaded the name shows as "Unknown"; with no party leader, the leader
        // shows as "None".
        val playerName = client.player?.name?.string ?: "Unknown"
        val leader = PartyListener.leader ?: "None"
        val members = PartyListener.members
        val isLeader = PartyListener.isPartyLeader
        val blacklistCount = BlacklistManager.getBlacklistCount()
        val config = ConfigManager.config

        val headerDebug = MessageUtils.createGradientHeaderLine("Debug Info", 12, 0x55FFFF, 0x0055AA, LineSide.LEFT)
        val endDebug = MessageUtils.createGradientStrikethroughLine(52, 0x55FFFF, 0x0055AA)

        MessageUtils.sendComponentWithoutIndicator(headerDebug)
        MessageUtils.sendUnPrefixedMessageWithIndicator(tr("chat.debug.player", "name" to playerName), Indicators.DEBUG)
        MessageUtils.sendUnPrefixedMessageWithIndicator(tr("chat.debug.leader", "name" to leader), Indicators.DEBUG)
        MessageUtils.sendUnPrefixedMessageWithIndicator(
            if(isLeader) tr("chat.debug.is_leader.yes") else tr("chat.debug.is_leader.no"),
            Indicators.DEBUG
        )
        MessageUtils.sendUnPrefixedMessageWithIndicator(tr("chat.debug.members", "count" to members.size, "list" to members.joinToString(", ")), Indicators.DEBUG)
        MessageUtils.sendUnPrefixedMessageWithIndicator(tr("chat.debug.blacklists", "count" to blacklistCount), Indicators.DEBUG)
        MessageUtils.sendUnPrefixedMessageWithIndicator(
            if(ConfigManager.config.isAutoKickEnabled) tr("chat.debug.auto_kick.enabled") else tr("chat.debug.auto_kick.disabled"),
            Indicators.DEBUG
        )
        MessageUtils.sendComponentWithIndicator(MessageUtils.createGradientHeaderLine("AutoRequeue", 15, 0x55FFFF, 0x0055AA, LineSide.LEFT), Indicators.DEBUG)
        // Chooses the key from two flags: both isEnabled and isAutoRequeueEnabled true gives
        // "enabled"; requeue on with the master switch off gives "master.disabled"; requeue off
        // gives "disabled".
        MessageUtils.sendUnPrefixedMessageWithIndicator(
            tr(
                if(config.isEnabled && config.isAutoRequeueEnabled) "chat.debug.requeue.enabled"
                else if(config.isAutoRequeueEnabled) "chat.debug.requeue.master.disabled"
                else "chat.debug.requeue.disabled"
            ),
            Indicators.DEBUG
        )
        MessageUtils.sendUnPrefixedMessageWithIndicator(tr("chat.debug.requeue.state", "state" to AutoRequeueManager.getCurrentState()), Indicators.DEBUG)
        MessageUtils.sendUnPrefixedMessageWithIndicator(
            if(AutoRequeueManager.isInInstance) tr("chat.debug.requeue.in_instance.yes") else tr("chat.debug.requeue.in_instance.no"),
            Indicators.DEBUG
        )
        MessageUtils.sendUnPrefixedMessageWithIndicator(tr("chat.debug.requeue.last_instance", "info" to AutoRequeueManager.getLastInstanceInfo()), Indicators.DEBUG)
        val playersInDowntime = AutoRequeueManager.getPlayersInDowntime()
        // The downtime line is printed only when at least one player is in downtime.
        if (playersInDowntime.isNotEmpty()) {
            MessageUtils.sendUnPrefixedMessageWithIndicator(
                tr("chat.debug.requeue.downtime", "players" to playersInDowntime),
                Indicators.DEBUG
            )
        }
        MessageUtils.sendComponentWithoutIndicator(endDebug)
        logger.infoIf("Debug info displayed - Leader: $leader, IsLeader: $isLeader, Members: $members")
        return Command.SINGLE_SUCCESS
    }

    fun toggleRequeue(): Int {
        val config = ConfigManager.config
        // The flipped value is saved at once, so the toggle persists before the confirmation is
        // shown.
        config.isAutoRequeueEnabled = !config.isAutoRequeueEnabled
        ConfigManager.saveConfig()

        val status = if (config.isAutoRequeueEnabled) "§aEnabled" else "§cDisabled"
        MessageUtils.sendMessageWithIndicator(tr("chat.requeue.toggled", "status" to status), Indicators.PUNRED)
        logger.infoIf("Auto-Requeue toggled: ${config.isAutoRequeueEnabled}")
        return Command.SINGLE_SUCCESS
    }

    fun showRequeueStatus(): Int {
        // The status text is split on line breaks so that each part gets its own prefixed chat
        // line and indicator.
        val statusLines = AutoRequeueManager.getStatus().split("\n")

        MessageUtils.sendUnPrefixedMessageWithIndicator(tr("chat.requeue.status_header"))
        statusLines.forEach { line ->
            MessageUtils.sendUnPrefixedMessageWithIndicator("§b§l─ $line", Indicators.PUNCYAN)
        }
        MessageUtils.sendUnPrefixedMessageWithIndicator("§b§l───────────────────────────")
        return Command.SINGLE_SUCCESS
    }

    fun cancelRequeueDowntime(): Int {
        // Success is reported without checking whether any downtime was active.
        AutoRequeueManager.cancelDowntime()
        MessageUtils.sendSuccess(tr("chat.requeue.downtime_cancelled"))
        return Command.SINGLE_SUCCESS
    }

    fun forceRequeue(): Int {
        // No chat message is sent here; only AutoRequeueManager.forceRequeue is called.
        AutoRequeueManager.forceRequeue()
        return Command.SINGLE_SUCCESS
    }
}
