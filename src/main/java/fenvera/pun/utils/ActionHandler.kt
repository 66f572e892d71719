/*
 * Stores callbacks under short random ids so they can be run later by id. One-shot entries are
 * removed on their first run, while retryable ones stay until they pass the five-minute timeout.
 * Expired entries are purged on every registration, or when execute finds one.
 */
package fenvera.pun.utils

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object ActionHandler {
    private data class PendingAction(
        val action: () -> Unit,
        val retryable: Boolean = false,
        val createdAt: Long = System.currentTimeMillis()
    )

    private val pendingActions = ConcurrentHashMap<String, PendingAction>()

    private const val ACTION_TIMEOUT_MS = 300_000L

    fun register(action: () -> Unit): String {
        cleanup()
        val id = UUID.randomUUID().toString().take(8)
        pendingActions[id] = PendingAction(action, retryable = false)
        return id
    }

    fun registerRetryable(action: () -> Unit): String {
        cleanup()
        val id = UUID.randomUUID().toString().take(8)
        pendingActions[id] = PendingAction(action, retryable = true)
        return id
    }

    fun execute(id: String): Boolean {
        // Retryable actions are read without removal, so the same id can run again. One-shot
        // actions are removed before they run, so a second call with that id returns false.
        val pending = if (pendingActions[id]?.retryable == true) {
            pendingActions[id]
        } else {
            pendingActions.remove(id)
        }

        pending ?: return false

        // An expired entry is dropped and not run, even when it is retryable.
        if (System.currentTimeMillis() - pending.createdAt > ACTION_TIMEOUT_MS) {
            pendingActions.remove(id)
            return false
        }

        pending.action()
        return true
    }

    private fun cleanup() {
        val now = System.currentTimeMillis()
        pendingActions.entries.removeIf { now - it.value.createdAt > ACTION_TIMEOUT_MS }
    }

    fun clear() {
        pendingActions.clear()
    }
}
