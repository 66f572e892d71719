package fenvera.pun.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.minecraft.client.Minecraft

/**
 * Tracks recent outgoing commands so that after a server throttle notice the unanswered ones can
 * be sent again.
 */
object ThrottleHandler {
    private val logger = PunLogger("PUN - ThrottleHandler")
    private val client get() = Minecraft.getInstance()

    private data class PendingAction(
        val command: String,
        val description: String,
        val timestamp: Long,
        var retryCount: Int = 0,
        var succeeded: Boolean = false
    )

    /**
     * SupervisorJob keeps one failed retry coroutine from cancelling the scope for later throttle
     * events.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pendingActions = mutableListOf<PendingAction>()
    private const val RETRY_DELAY = 1000L
    private const val MAX_RETRIES = 3

    fun registerCommand(command: String, description: String) {
        val action = PendingAction(command, description, System.currentTimeMillis())
        synchronized(pendingActions) {
            // When we register a new action, mark previous action (if stale) as succeeded
            // If more than 100ms have passed since last action, assume it's no longer awaiting a response
            if (pendingActions.isNotEmpty()) {
                val lastAction = pendingActions.last()
                val timeSinceLastAction = System.currentTimeMillis() - lastAction.timestamp
                // A newer command more than 100 ms after the previous one is taken as proof that
                // every earlier unanswered command went through.
                if (timeSinceLastAction > 100) { // If another action came > 100ms later, assume success
                    pendingActions.filter { !it.succeeded }.forEach {
                        it.succeeded = true
                        logger.infoIf("Marked as succeeded: ${it.description}")
                    }
                }
            }
            
            pendingActions.add(action)
            // Keep queue size manageable
            if (pendingActions.size > 5) {
                pendingActions.removeAt(0)
            }
        }
        logger.infoIf("Registered command: $command ($description)")
    }

    fun onThrottleDetected() {
        logger.warn("§e§l/§4§l!§e§l\\ Hypixel throttle detected! Scheduling retry...")
        
        // Mark all previous actions (except the last one) as succeeded
        // The last action is the one that triggered the throttle
        synchronized(pendingActions) {
            // Mark all but the last action as succeeded
            if (pendingActions.size > 1) {
                // Every entry before the last is treated as delivered, leaving only the newest one
                // eligible for retry.
                for (i in 0 until pendingActions.size - 1) {
                    if (!pendingActions[i].succeeded) {
                        pendingActions[i].succeeded = true
                        logger.infoIf("Marked as succeeded (before throttle): ${pendingActions[i].description}")
                    }
                }
            }
            
            // The last action triggered the throttle - don't mark it as succeeded
            if (pendingActions.isNotEmpty()) {
                val lastAction = pendingActions.last()
                logger.warn("Action that triggered throttle: ${lastAction.description}")
            }
        }
        
        // Retries run one second later off the caller's thread, so the throttle handler returns at
        // once.
        scope.launch {
            delay(RETRY_DELAY)
            retryPendingActions()
        }
    }

    private suspend fun retryPendingActions() {
        // Only entries under five seconds old, still unanswered and below MAX_RETRIES are taken;
        // the copy lets sending happen outside the lock.
        val actionsToRetry = synchronized(pendingActions) {
            val now = System.currentTimeMillis()
            pendingActions
                .filter { now - it.timestamp < 5000 && !it.succeeded && it.retryCount < MAX_RETRIES }
        }
        
        if (actionsToRetry.isEmpty()) {
            logger.warn("No failed actions to retry (all commands succeeded before throttle)")
            return
        }
        
        logger.info("Retrying ${actionsToRetry.size} throttled action(s)...")
        
        for (action in actionsToRetry) {
            // Counts the attempt before sending, so the third retry reaches MAX_RETRIES and the
            // entry is purged below.
            action.retryCount++
            logger.infoIf("Retrying: ${action.description} (attempt ${action.retryCount}/$MAX_RETRIES)")
            
            // Send the command directly through the connection instead of ChatUtils
            client.execute {
                // Strips a leading slash so commands registered with or without one are sent in
                // the same form.
                val cleanCmd = action.command.removePrefix("/")
                client.player?.connection?.sendCommand(cleanCmd)
            }
            delay(500) // Small delay between retries
        }
        
        // Remove actions that have exceeded retry count or succeeded
        synchronized(pendingActions) {
            // Entries still below the retry limit and not succeeded stay for the next throttle
            // event.
            pendingActions.removeAll { it.retryCount >= MAX_RETRIES || it.succeeded }
        }
    }

    fun clearPendingActions() {
        synchronized(pendingActions) {
            pendingActions.clear()
        }
    }

    /**
     * After cancel the scope is no longer usable, so later throttle retries will not run.
     */
    fun cleanup() {
        scope.cancel()
        synchronized(pendingActions) {
            pendingActions.clear()
        }
        logger.infoIf("ThrottleHandler cleaned up")
    }
}
