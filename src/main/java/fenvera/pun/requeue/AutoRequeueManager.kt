package fenvera.pun.requeue

import fenvera.pun.config.ConfigManager
import fenvera.pun.i18n.TranslationManager
import fenvera.pun.party.PartyListener
import fenvera.pun.utils.ChatUtils
import fenvera.pun.utils.MessageUtils
import fenvera.pun.utils.PunLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.network.chat.Component
import net.minecraft.world.inventory.ContainerInput

object AutoRequeueManager {
    private val logger = PunLogger("PUN - AutoRequeue")
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of the scope. State
     * is mutated from IO threads, so every Minecraft or chat call below is posted to the client
     * thread with client.execute.
     */
    private val requeueScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var currentState: RequeueState = RequeueState.IDLE

    /**
     * Keyed by rank-stripped name. The value is the optional reason, so a player is in downtime
     * when the key is present, even if the reason is null.
     */
    private val playersInDowntime = mutableMapOf<String, String?>()

    private val disconnectedPlayers = mutableSetOf<String>()
    private var reminderJob: Job? = null
    private var requeueJob: Job? = null

    @Volatile
    private var pendingGameType: GameType? = null

    private var reminderAnnouncementCount: Int = 0

    private var remindersMuted: Boolean = false

    // Game types
    enum class GameType {
        DUNGEON,
        KUUDRA
    }

    // States for the requeue flow
    enum class RequeueState {
        IDLE,
        WAITING_FOR_READY,
        REQUEUING,
        WAITING_FOR_RECONNECT
    }

    // Last known instance info
    var lastDungeonFloor: Int? = null
    var lastMasterMode: Boolean = false
    var lastKuudraTier: String? = null
    var isInInstance: Boolean = false
        private set

    // Force requeue state, user can request force requeue when party is incomplete
    private var forceRequeueMode: Boolean = false
    private var pendingForceRequeue: Boolean = false
    private var pendingGameTypeForForce: GameType? = null

    // Debounce for game completion
    private var lastGameCompletionTime: Long = 0
    private const val GAME_COMPLETION_DEBOUNCE_MS = 5000L // 5 seconds

    private var spectatorRetryCount: Int = 0
    private const val MAX_SPECTATOR_RETRIES = 7
    private const val SPECTATOR_RETRY_DELAY_MS = 4000L
    private var lastRequeueGameType: GameType? = null

    private val client: Minecraft get() = Minecraft.getInstance()

    /**
     * Called when a game completes (dungeon finishes, Kuudra finishes)
     */
    fun onGameCompleted(gameType: GameType) {
        val config = ConfigManager.config

        // Debounce: ignore duplicate calls within 5 seconds (but allow first completion)
        val now = System.currentTimeMillis()
        // lastGameCompletionTime starts at 0, so the first completion always passes. Example: a
        // completion at t=10000 ms followed by one at t=13000 ms gives a gap of 3000 < 5000, so
        // the second is ignored.
        if (now - lastGameCompletionTime < GAME_COMPLETION_DEBOUNCE_MS) {
            logger.debugIf("Ignoring duplicate game completion (debounce)")
            return
        }
        // The timestamp is recorded before the enabled and leader checks, so a call rejected below
        // still opens a 5 s debounce window.
        lastGameCompletionTime = now

        if (!config.isAutoRequeueEnabled) {
            logger.debugIf("Auto-requeue disabled, ignoring game completion")
            return
        }

        // Check specific game type setting
        val typeEnabled = when (gameType) {
            GameType.DUNGEON -> config.isAutoRequeueDungeonsEnabled
            GameType.KUUDRA -> config.isAutoRequeueKuudraEnabled
        }

        if (!typeEnabled) {
            logger.debugIf("Auto-requeue for ${gameType.name} is disabled")
            return
        }

        // Player must be party leader or solo
        val isLeader = PartyListener.isPartyLeader
        val isSolo = isSoloPlayer()
        if (!isLeader && !isSolo) {
            logger.debugIf("Not party leader and not solo, skipping auto-requeue")
            return
        }

        pendingGameType = gameType
        logger.infoIf("Game completed: ${gameType.name}, checking for downtime requests")

        // Small delay to allow !dt messages to arrive
        requeueScope.launch {
            // Gives !dt messages that arrive with the completion 100 ms to reach addDowntime
            // before the list is checked.
            delay(100)

            // Back on the client thread, where chat adds and removes downtime entries.
            client.execute {
                if (playersInDowntime.isEmpty()) {
                    // No one in !dt state, start requeue immediately
                    executeRequeue()
                } else {
                    // Players are in !dt, wait for them
                    currentState = RequeueState.WAITING_FOR_READY
                    announceDowntimeRequested()
                    startReminderLoop()
                }
            }
        }
    }

    /**
     * Called when a player sends !dt
     */
    fun addDowntime(player: String, reason: String? = null) {
        if (!ConfigManager.config.isAutoRequeueEnabled) return

        val displayPlayer = stripRank(player)
        // A repeated !dt from the same player is ignored, and the first reason stays.
        if (displayPlayer !in playersInDowntime) {
            playersInDowntime[displayPlayer] = reason
            val reasonInfo = if (reason != null) ": $reason" else ""
            logger.infoIf("Player $displayPlayer requested downtime$reasonInfo")

            // If already requeuing, just log
            if (currentState == RequeueState.REQUEUING) {
                logger.debugIf("Requeue already in progress, ignoring late !dt from $displayPlayer")
            }
        }
    }

    /**
     * Called when a player with !dt leaves the party
     */
    fun removeDowntime(player: String) {
        val displayPlayer = stripRank(player)
        // Checked by key, since a player who gave no reason is stored with a null value.
        if (displayPlayer in playersInDowntime) {
            playersInDowntime.remove(displayPlayer)
            logger.infoIf("Player $displayPlayer left party, removed from downtime list")

            // If no more players to wait for, proceed with requeue
            if (playersInDowntime.isEmpty() && currentState == RequeueState.WAITING_FOR_READY) {
                stopReminderLoop()
                executeRequeue()
            }
        }
    }

    /**
     * Marks a player in downtime as ready
     */
    fun markReady(player: String) {
        if (!ConfigManager.config.isAutoRequeueEnabled) return

        val displayPlayer = stripRank(player)
        if (displayPlayer in playersInDowntime) {
            playersInDowntime.remove(displayPlayer)
            logger.infoIf("Player $displayPlayer is now ready")

            if (playersInDowntime.isEmpty() && currentState == RequeueState.WAITING_FOR_READY) {
                // All players are now ready, stop reminders and proceed
                stopReminderLoop()
                announceAllReady()
                executeRequeue()
            } else if (playersInDowntime.isNotEmpty()) {
                // Still waiting for others
                announceWaiting()
            }
        }
    }

    /**
     * Cancels all downtime requests
     */
    fun cancelDowntime() {
        // Captured before the state is cleared below, because the branch depends on whether a
        // requeue was pending.
        val wasWaiting = currentState == RequeueState.WAITING_FOR_READY && pendingGameType != null

        stopReminderLoop()
        playersInDowntime.clear()
        resetReminderState()

        // If we were waiting for players and have a pending game, proceed with requeue
        if (wasWaiting) {
            logger.infoIf("Downtime cancelled, triggering requeue (was waiting for players)")
            executeRequeue()
        } else {
            currentState = RequeueState.IDLE
            pendingGameType = null
            logger.infoIf("Downtime cancelled (no pending requeue)")
        }
    }

    /**
     * Mutes future reminder messages until the reminder state is reset.
     */
    fun muteReminders() {
        remindersMuted = true
        logger.infoIf("Reminders muted by user")
        client.execute {
            MessageUtils.sendSuccess(TranslationManager.tr("chat.requeue.muted"))
        }
    }

    /**
     * Resets the state used by the reminder-mute flow.
     */
    private fun resetReminderState() {
        reminderAnnouncementCount = 0
        remindersMuted = false
    }

    /**
     * Get current status for display
     */
    fun getStatus(): String {
        val sb = StringBuilder()
        sb.append("§bAuto-Requeue: ")
        sb.append(if (ConfigManager.config.isAutoRequeueEnabled) "§aEnabled" else "§cDisabled")
        sb.append("\n§bState: §e${currentState.name}")

        if (playersInDowntime.isNotEmpty()) {
            sb.append("\n§bWaiting for: §e${formatPlayerList(playersInDowntime.keys)}")
        }

        if (disconnectedPlayers.isNotEmpty()) {
            sb.append("\n§bWaiting §e${formatPlayerList(disconnectedPlayers)}")
        }

        return sb.toString()
    }

    /**
     * Check if currently waiting for players
     */
    fun isWaitingForReady(): Boolean = currentState == RequeueState.WAITING_FOR_READY

    /**
     * Get current state name
     */
    fun getCurrentState(): String = currentState.name

    /**
     * Get last known instance info as string
     */
    fun getLastInstanceInfo(): String {
        return when {
            lastDungeonFloor != null -> {
                val prefix = if (lastMasterMode) "M" else "F"
                "$prefix$lastDungeonFloor"
            }
            lastKuudraTier != null -> "Kuudra $lastKuudraTier"
            else -> "None"
        }
    }

    /**
     * Get players in downtime as string (comma separated)
     */
    fun getPlayersInDowntime(): String {
        if (playersInDowntime.isEmpty()) return ""
        return playersInDowntime.entries.joinToString(", ") { (player, reason) ->
            if (reason != null) "$player ($reason)" else player
        }
    }

    private fun formatPlayerList(players: Set<String>): String {
        val list = players.toList()
        return when (list.size) {
            0 -> ""
            1 -> list[0]
            2 -> "${list[0]} and ${list[1]}"
            else -> list.dropLast(1).joinToString(", ") + " and ${list.last()}"
        }
    }

    private fun isCustomMessageDisabled(message: String): Boolean {
        // A configured message starting with "//" (leading whitespace ignored) turns that
        // party-chat message off. Local notifications are still sent.
        return message.trimStart().startsWith("//")
    }

    /**
     * Check if a player is in the downtime list
     */
    fun isPlayerInDowntime(player: String): Boolean {
        val displayPlayer = stripRank(player)
        return displayPlayer in playersInDowntime
    }

    /**
     * Strip rank prefix from player name
     * Example: "[VIP+] PlayerName" -> "PlayerName"
     */
    private fun stripRank(name: String): String {
        // Remove common rank prefixes like [MVP+], [VIP], [MVP++], etc.
        return name.replace("""\[.+?\]\s*""".toRegex(), "").trim()
    }

    /**
     * Check if the local player is solo (not in a party or alone in party)
     */
    private fun isSoloPlayer(): Boolean {
        val partySize = PartyListener.members.size
        // Solo: no party, or party with only the local player
        return partySize == 0 || (partySize == 1 && PartyListener.members.firstOrNull() == client.player?.gameProfile?.name())
    }

    /**
     * Called when the requeue command is blocked while spectating.
     * Retries the requeue command after a delay, up to a maximum number of attempts.
     */
    fun onSpectatorCommandBlocked() {
        // Allow retry if we're requeuing or idle (spectator message might come after state reset)
        if (currentState != RequeueState.REQUEUING && currentState != RequeueState.IDLE) return

        val gameType = lastRequeueGameType ?: pendingGameType
        if (gameType == null) return

        // The counter is incremented before the check, so attempts 1 to 7 retry and the 8th gives
        // up. That is at most 7 × 4000 ms = 28 s of retrying.
        spectatorRetryCount++

        if (spectatorRetryCount > MAX_SPECTATOR_RETRIES) {
            logger.warn("Max spectator retries reached ($MAX_SPECTATOR_RETRIES), user most likely in dungeons, giving up because i can't fix stupidity (from hypixel dev team :/).")
            client.execute {
                MessageUtils.sendWarning(TranslationManager.tr("chat.requeue.spectator_timeout"))
            }
            spectatorRetryCount = 0
            lastRequeueGameType = null
            currentState = RequeueState.IDLE
            return
        }

        // The user is told once per retry sequence, not on every attempt.
        if (spectatorRetryCount == 1) {
            client.execute {
                MessageUtils.sendInfo(TranslationManager.tr("chat.requeue.spectator_waiting"))
            }
        }

        logger.infoIf("Spectator command blocked, retrying in ${SPECTATOR_RETRY_DELAY_MS}ms (attempt $spectatorRetryCount/$MAX_SPECTATOR_RETRIES)")
        // Switching to REQUEUING keeps later blocked messages eligible for retry while this delay
        // runs.
        currentState = RequeueState.REQUEUING

        requeueJob = requeueScope.launch {
            delay(SPECTATOR_RETRY_DELAY_MS)

            client.execute {
                val command = getRequeueCommand(gameType)
                executeRequeueCommand(command)
            }

            currentState = RequeueState.IDLE
            pendingGameType = null
        }
    }

    /**
     * Execute the requeue command
     */
    private fun executeRequeueCommand(command: String) {
        ChatUtils.command(command, "Requeue")

        // After a short delay, check if the "Undersized party" screen opened
        // If it did, click the item to force start
        requeueScope.launch {
            // 500 ms is given for the server's container screen to open. Any container screen
            // without the "Undersized party!" title is closed, as is the case with no container
            // screen at all.
            delay(500) // Wait for GUI to open
            client.execute {
                val screen = client.gui.screen()
                if (screen is AbstractContainerScreen<*>) {
                    val title = screen.title.string
                    if (title.contains("Undersized party!")) {
                        val handler = screen.menu
                        // Find the item with "Undersized party!" display name
                        val targetSlot = handler.slots.firstOrNull { slot ->
                            val stack = slot.item
                            stack.hoverName.string.contains("Undersized party!", ignoreCase = true)
                        }

                        if (targetSlot != null) {
                            // Clone-click the slot to force play
                            client.player?.let { player ->
                                client.gameMode?.handleContainerInput(
                                    handler.containerId,
                                    targetSlot.containerSlot,
                                    2,
                                    ContainerInput.CLONE,
                                    player
                                )
                            }
                            logger.infoIf("Force started undersized party")
                        } else {
                            // Fallback: close the screen
                            client.player?.closeContainer()
                            logger.warn("Undersized party screen detected but couldn't find the play anyway slot")
                        }
                    } else {
                        client.player?.closeContainer()
                    }
                } else {
                    client.player?.closeContainer()
                }
            }
        }
    }

    /**
     * Announce that downtime was requested
     */
    private fun announceDowntimeRequested() {
        val baseMessage = ConfigManager.config.downtimeRequestedMessage
        client.execute {
            if (!isCustomMessageDisabled(baseMessage)) {
                val playerList = formatPlayerList(playersInDowntime.keys)
                // {reason} is filled only when exactly one player is waiting. With several players
                // it becomes an empty string.
                val reason = if (playersInDowntime.size == 1) {
                    playersInDowntime.values.firstOrNull() ?: ""
                } else ""

                val message = baseMessage
                    .replace("{players}", playerList)
                    .replace("{reason}", reason)

                ChatUtils.command("pc $message")
            }

            MessageUtils.sendInfo(TranslationManager.tr("chat.requeue.downtime_waiting"))
        }
    }

    /**
     * Announce waiting status (reminder)
     */
    private fun announceWaiting() {
        if (remindersMuted) {
            logger.debugIf("Reminder skipped (muted by user)")
            return
        }

        val baseMessage = ConfigManager.config.downtimeReminderMessage
        if (!isCustomMessageDisabled(baseMessage)) {
            val playerList = formatPlayerList(playersInDowntime.keys)
            val reason = if (playersInDowntime.size == 1) {
                playersInDowntime.values.firstOrNull() ?: ""
            } else ""

            val message = baseMessage
                .replace("{players}", playerList)
                .replace("{reason}", reason)

            client.execute { ChatUtils.command("pc $message") }
        }

        // The counter keeps running while muted is false. It resets only through
        // resetReminderState.
        reminderAnnouncementCount++

        // On the fourth reminder, offer mute button (once)
        if (reminderAnnouncementCount == 4 && !remindersMuted) {
            client.execute {
                val muteMessage = MessageUtils.prefix.copy()
                    .append(Component.literal(TranslationManager.tr("chat.requeue.mute_prompt", "count" to reminderAnnouncementCount)))
                    .append(MessageUtils.createActionButton(
                        label = TranslationManager.tr("chat.requeue.mute_button"),
                        color = "§c§l",
                        hover = TranslationManager.tr("chat.requeue.mute_button.hover")
                    ) { muteReminders() })
                MessageUtils.sendComponentWithIndicator(muteMessage, fenvera.pun.utils.Indicators.INFO)
            }
        }
    }

    /**
     * Announce all players are ready
     */
    private fun announceAllReady() {
        val message = ConfigManager.config.allReadyMessage
        client.execute {
            if (!isCustomMessageDisabled(message)) {
                ChatUtils.command("pc $message")
            }
            MessageUtils.sendSuccess(TranslationManager.tr("chat.requeue.all_ready"))
        }
    }

    /**
     * Start the reminder loop
     * As long as there is at least one player in the downtime list
     */
    private fun startReminderLoop() {
        // Cancels any earlier loop first, so two loops never post reminders at the same time.
        stopReminderLoop()

        val intervalMs = ConfigManager.config.downtimeReminderIntervalMs

        reminderJob = requeueScope.launch {
            // The condition is checked again after the delay because readiness or cancellation may
            // have changed state during the wait.
            while (currentState == RequeueState.WAITING_FOR_READY && playersInDowntime.isNotEmpty()) {
                delay(intervalMs.toLong())
                if (currentState == RequeueState.WAITING_FOR_READY && playersInDowntime.isNotEmpty()) {
                    client.execute { announceWaiting() }
                }
            }
        }
    }

    /**
     * Stop the reminder loop
     */
    private fun stopReminderLoop() {
        reminderJob?.cancel()
        reminderJob = null
    }

    /**
     * Cancel the pending requeue job
     */
    private fun cancelRequeueJob() {
        requeueJob?.cancel()
        requeueJob = null
    }

    /**
     * Execute the actual requeue command
     */
    private fun executeRequeue() {
        // With no pending game type there is nothing to requeue, so the call does nothing.
        val gameType = pendingGameType ?: return

        // Don't requeue if anyone disconnected
        if (disconnectedPlayers.isNotEmpty()) {
            currentState = RequeueState.WAITING_FOR_RECONNECT
            logger.infoIf("Requeue paused: waiting for ${disconnectedPlayers.joinToString(", ")} to reconnect")
            return
        }

        // Check party size before requeueing
        val currentSize = PartyListener.members.size
        // Dungeon needs 5 members and Kuudra needs 4. A smaller party goes to the force-requeue
        // prompt instead of requeuing.
        val requiredSize = when (gameType) {
            GameType.DUNGEON -> 5
            GameType.KUUDRA -> 4
        }

        // Skip party size check if in force requeue mode
        if (forceRequeueMode) {
            logger.infoIf("Force requeue mode active, skipping party size check ($currentSize/$requiredSize)")
        } else {
            // Check if player is solo (no party = can't requeue)
            if (isSoloPlayer()) {
                logger.infoIf("Player is solo (not in party), enabling force requeue option")

                // Enable force requeue mode
                pendingForceRequeue = true
                pendingGameTypeForForce = gameType

                // Show message with Rq? button
                client.execute {
                    val message = MessageUtils.prefix.copy()
                        .append(Component.literal(TranslationManager.tr("chat.requeue.solo_cancelled")))
                        .append(MessageUtils.createActionButton(
                            label = TranslationManager.tr("chat.requeue.force_button"),
                            color = "§a§l",
                            hover = TranslationManager.tr("chat.requeue.force_button.hover")
                        ) { forceRequeue() })
                    MessageUtils.sendComponentWithIndicator(message, fenvera.pun.utils.Indicators.INFO)
                }

                currentState = RequeueState.IDLE
                pendingGameType = null
                stopReminderLoop()
                playersInDowntime.clear()
                return
            }

            if (currentSize < requiredSize) {
                // While someone is still in downtime, this returns without changing state, so the
                // wait continues.
                if (playersInDowntime.isNotEmpty()) {
                    logger.infoIf("Party incomplete ($currentSize/$requiredSize) but players still in downtime")
                    return
                }

                logger.infoIf("Party incomplete ($currentSize/$requiredSize), all players ready - enabling force requeue option")

                // Enable force requeue mode
                pendingForceRequeue = true
                pendingGameTypeForForce = gameType

                // Show message with Rq? button
                client.execute {
                    val message = MessageUtils.prefix.copy()
                    message.append(Component.literal(TranslationManager.tr("chat.requeue.party_incomplete", "current" to currentSize.toString(), "required" to requiredSize.toString())))
                        .append(MessageUtils.createActionButton(
                            label = TranslationManager.tr("chat.requeue.force_button"),
                            color = "§a§l",
                            hover = TranslationManager.tr("chat.requeue.force_button.hover")
                        ) { forceRequeue() })
                    MessageUtils.sendComponentWithIndicator(message, fenvera.pun.utils.Indicators.INFO)
                }

                currentState = RequeueState.IDLE
                pendingGameType = null
                stopReminderLoop()
                return
            }
        }

        currentState = RequeueState.REQUEUING
        // Each fresh requeue restarts the spectator retry budget.
        spectatorRetryCount = 0
        // Kept separately from pendingGameType, which is cleared after the command is posted, so
        // spectator retries still know the game type.
        lastRequeueGameType = gameType // Store for retry on spectator error

        // Wait for configured delay before requeueing
        requeueJob = requeueScope.launch {
            delay(ConfigManager.config.requeueDelayMs.toLong())

            // Switch to main thread for Minecraft API calls
            client.execute {
                // Use /instancerequeue if we're in an instance, otherwise use /joininstance
                val command = getRequeueCommand(gameType)
                executeRequeueCommand(command)
                logger.infoIf("Executed /$command")
            }

            // Reset state
            currentState = RequeueState.IDLE
            pendingGameType = null
        }
    }

    /**
     * Get the requeue command based on game type
     */
    private fun getRequeueCommand(gameType: GameType): String {
        // If we know we're in an instance, use /instancerequeue
        if (isInInstance) {
            return "instancerequeue"
        }

        // Otherwise use /joininstance with the last known floor
        return when (gameType) {
            GameType.DUNGEON -> {
                // Without a known floor, floor 7 is used. getFloorName also maps any value outside
                // 1 to 7, such as 0 or 8, to "SEVEN".
                val floor = lastDungeonFloor ?: 7
                val floorName = getFloorName(floor)
                if (lastMasterMode) {
                    "joininstance MASTER_CATACOMBS_FLOOR_$floorName"
                } else {
                    "joininstance CATACOMBS_FLOOR_$floorName"
                }
            }
            GameType.KUUDRA -> {
                // Without a known tier, "INFERNAL" is used.
                val tier = lastKuudraTier ?: "INFERNAL"
                "joininstance KUUDRA_$tier"
            }
        }
    }

    /**
     * Convert floor number to CatacombsFloor enum name
     */
    private fun getFloorName(floor: Int): String = when (floor) {
        1 -> "ONE"
        2 -> "TWO"
        3 -> "THREE"
        4 -> "FOUR"
        5 -> "FIVE"
        6 -> "SIX"
        7 -> "SEVEN"
        else -> "SEVEN"
    }

    /**
     * Called when entering a dungeon (to track instance)
     */
    fun onDungeonEnter(floor: Int, masterMode: Boolean) {
        // Mode counts as part of the floor, so F7 and then M7 is a change that clears force mode.
        val floorChanged = lastDungeonFloor != floor || lastMasterMode != masterMode

        lastDungeonFloor = floor
        lastMasterMode = masterMode
        isInInstance = true

        // clear force requeue when entering a NEW floor
        if (floorChanged) {
            clearPendingForceRequeue("Entered different floor")
        } else {
            logger.infoIf("Re-entered same floor, keeping force requeue mode")
        }

        logger.infoIf("Entered dungeon: Floor $floor, Master Mode: $masterMode")
    }

    /**
     * Called when entering Kuudra (to track instance)
     */
    fun onKuudraEnter(tier: String) {
        val tierChanged = lastKuudraTier != tier

        lastKuudraTier = tier
        isInInstance = true

        // clear force requeue when entering a NEW tier
        if (tierChanged) {
            clearPendingForceRequeue("Entered different Kuudra tier")
        } else {
            logger.infoIf("Re-entered same Kuudra tier, keeping force requeue mode")
        }

        logger.infoIf("Entered Kuudra: $tier")
    }

    /**
     * Called when leaving an instance (to reset instance flag)
     */
    fun onInstanceLeave() {
        isInInstance = false

        // clear force requeue when leaving the instance
        // BUT keep it if waiting for players to come back
        if (currentState != RequeueState.WAITING_FOR_READY) {
            clearPendingForceRequeue("Left instance")
        } else {
            logger.infoIf("Left instance but keeping force requeue (waiting for players)")
        }

        logger.infoIf("Left instance")
    }

    /**
     * Called when user clicks Rq? button
     * CAPTURE LE FLAG IMMÉDIATEMENT AU DÉBUT (avant delay)
     */
    fun forceRequeue() {
        // vérifier qu'on a un pending force requeue
        if (!pendingForceRequeue) {
            client.execute {
                MessageUtils.sendWarning(TranslationManager.tr("chat.requeue.force_unavailable"))
            }
            logger.infoIf("Force requeue rejected - no pending state")
            return
        }

        // When there is no captured game type, dungeon info takes precedence over Kuudra if both
        // are known.
        val gameType = pendingGameTypeForForce
            ?: if (lastDungeonFloor != null) GameType.DUNGEON
            else if (lastKuudraTier != null) GameType.KUUDRA
            else {
                logger.infoIf("No instance info available for force requeue")
                client.execute {
                    MessageUtils.sendError(TranslationManager.tr("chat.requeue.force_no_instance"))
                }
                return
            }

        logger.infoIf("Force requeue triggered for $gameType - enabling force mode")

        // CAPTURE LE FLAG IMMÉDIATEMENT, avant le delay
        forceRequeueMode = true
        pendingForceRequeue = false
        pendingGameTypeForForce = null

        client.execute {
            MessageUtils.sendSuccess(TranslationManager.tr("chat.requeue.force_activated"))
        }

        currentState = RequeueState.REQUEUING
        spectatorRetryCount = 0
        lastRequeueGameType = gameType // Store for retry on spectator error

        // Wait for configured delay before requeueing
        requeueJob = requeueScope.launch {
            delay(ConfigManager.config.requeueDelayMs.toLong())

            client.execute {
                val command = getRequeueCommand(gameType)
                executeRequeueCommand(command)
            }

            // Reset state (mais preserve forceRequeueMode)
            currentState = RequeueState.IDLE
            pendingGameType = null
            // NE PAS CLEAR forceRequeueMode ici - il sera cleared quand on change d'instance
        }
    }

    /**
     * When a player's in-game name disconnects from the server (not party leave).
     */
    fun handlePlayerServerDisconnect(player: String) {
        if (!ConfigManager.config.isAutoRequeueEnabled) return

        val cleanName = stripRank(player)
        disconnectedPlayers.add(cleanName)
        logger.infoIf("$cleanName disconnected from the server, pausing requeue if needed")

        // requeue in progress
        if (currentState == RequeueState.REQUEUING) {
            cancelRequeueJob()
            currentState = RequeueState.WAITING_FOR_RECONNECT
        }
        // Idle or waiting for ready with a pending game type, requeue will wait for reconnection
        else if ((currentState == RequeueState.IDLE || currentState == RequeueState.WAITING_FOR_READY) && pendingGameType != null) {
            currentState = RequeueState.WAITING_FOR_RECONNECT
        }

        val baseMessage = ConfigManager.config.playerDisconnectedMessage
        val message = baseMessage.replace("{player}", cleanName)
        client.execute {
            MessageUtils.sendInfo(message)
        }
    }

    /**
     * Called when a player reconnects to the server.
     */
    fun handlePlayerServerRejoin(player: String) {
        if (!ConfigManager.config.isAutoRequeueEnabled) return

        val cleanName = stripRank(player)
        disconnectedPlayers.remove(cleanName)
        logger.infoIf("$cleanName reconnected, checking if requeue can resume")

        // Still others disconnected
        if (disconnectedPlayers.isNotEmpty()) return

        // The state must be WAITING_FOR_RECONNECT, so a rejoin never starts a requeue that was not
        // paused.
        if (currentState != RequeueState.WAITING_FOR_RECONNECT) return

        // Resume downtime wait if there are unacknowledged downtime requests
        if (playersInDowntime.isNotEmpty()) {
            currentState = RequeueState.WAITING_FOR_READY
            startReminderLoop()
        }
        // Otherwise resume the requeue
        else if (pendingGameType != null) {
            // The state is set to IDLE before executeRequeue, which then sets REQUEUING,
            // WAITING_FOR_RECONNECT or IDLE on its own.
            currentState = RequeueState.IDLE
            executeRequeue()
        }
    }

    /**
     * Clear pending and active force requeue state
     */
    fun clearPendingForceRequeue(reason: String) {
        // Captured before the flags are cleared, so the log line reflects what was active.
        val hadForceState = pendingForceRequeue || forceRequeueMode

        if (pendingForceRequeue) {
            pendingForceRequeue = false
            pendingGameTypeForForce = null
        }

        if (forceRequeueMode) {
            forceRequeueMode = false
            // Notify user that force mode was deactivated
            client.execute {
                MessageUtils.sendMessageWithIndicator(
                    TranslationManager.tr("chat.requeue.force_deactivated", "reason" to reason),
                    fenvera.pun.utils.Indicators.PUNRED
                )
            }
        }

        if (hadForceState) {
            logger.infoIf("Force requeue state cleared: $reason")
        }
    }

    /**
     * Mark that we're in an instance (after successful requeue)
     * This is called when floor/tier doesn't change
     */
    fun markInInstance() {
        isInInstance = true
        logger.infoIf("Marked as in instance (floor unchanged)")
    }

    /**
     * Called when a command is throttled; retries the requeue command after a delay.
     */
    fun onCommandThrottled() {
        // Idle is allowed too, and the game type falls back as for spectator retries, because the
        // requeue coroutine resets the state and pendingGameType right after sending the command.
        if (currentState != RequeueState.REQUEUING && currentState != RequeueState.IDLE) return
        val gameType = lastRequeueGameType ?: pendingGameType ?: return

        logger.infoIf("Command throttled, retrying in 1.5s...")
        requeueScope.launch {
            delay(1500L)
            client.execute {
                val command = getRequeueCommand(gameType)
                executeRequeueCommand(command)
                logger.infoIf("Retried /$command after throttle")
            }
            currentState = RequeueState.IDLE
            pendingGameType = null
        }
    }

    /**
     * Clear all last known instance info (floor, tier, instance flag).
     */
    fun forgetLastKnownInstance() {
        lastDungeonFloor = null
        lastMasterMode = false
        lastKuudraTier = null
        isInInstance = false
        logger.infoIf("Cleared last known instance info")
    }

    /**
     * Handle party disband, (we don't care if we were the leader or not)
     */
    fun onPartyDisbanded() {
        // Captured before the reset so the log is written only when something was actually active.
        val hadState = forceRequeueMode || pendingForceRequeue || currentState != RequeueState.IDLE

        stopReminderLoop()
        cancelRequeueJob()
        playersInDowntime.clear()
        disconnectedPlayers.clear()
        resetReminderState()
        forceRequeueMode = false
        pendingForceRequeue = false
        pendingGameTypeForForce = null
        currentState = RequeueState.IDLE
        pendingGameType = null

        if (hadState) {
            logger.infoIf("Requeue state fully reset due to party disband")
        }
    }

    /**
     * Clear all players in downtime
     */
    fun clearPlayersInDowntime() {
        stopReminderLoop()
        playersInDowntime.clear()
        resetReminderState()
    }

    /**
     * Cleanup
     */
    fun cleanup() {
        stopReminderLoop()
        cancelRequeueJob()
        // Cancelling the scope is permanent. Any later launch on requeueScope will not run.
        requeueScope.cancel()
        logger.infoIf("AutoRequeueManager cleaned up")
    }
}
