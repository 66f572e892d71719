/*
 * Runs a repeating heartbeat loop and a one-time admin lookup on coroutine scopes stored in this
 * object. start creates the heartbeat scope only once, and only when telemetry is enabled in
 * config. stop cancels both scopes and clears them, so start can launch a fresh loop later. The
 * admin flag is written from an IO-dispatcher coroutine and read through isAdmin from other
 * threads.
 */
package fenvera.pun.telemetry

import fenvera.pun.auth.AuthManager
import fenvera.pun.config.ConfigManager
import fenvera.pun.utils.APIData
import fenvera.pun.utils.HypixelDetector
import fenvera.pun.utils.PunLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object TelemetryManager {
    private val logger = PunLogger("PUN - TelemetryManager")
    /**
     * 15 × 60 × 1000 = 900000 ms.
     */
    private const val HEARTBEAT_INTERVAL_MS = 15 * 60 * 1000L // 15 minutes

    /**
     * A non-null value marks the loop as running and makes repeated start calls return early.
     */
    private var heartbeatScope: CoroutineScope? = null

    @Volatile private var adminStatus = false
    private var adminScope: CoroutineScope? = null

    fun isAdmin(): Boolean = adminStatus

    fun start() {
        if (heartbeatScope != null) {
            logger.debugIf("Heartbeat already running, skipping start")
            return
        }
        if (!ConfigManager.config.isTelemetryEnabled) {
            logger.debugIf("Telemetry disabled by user, skipping")
            return
        }

        // Start the 15-minute heartbeat loop
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        heartbeatScope = scope

        // The first check runs right away and each later one runs after the delay. The loop ends
        // only when stop cancels the scope, since delay is where cancellation takes effect.
        scope.launch {
            while (true) {
                if (!HypixelDetector.isOnHypixel) {
                    logger.debugIf("Not on Hypixel, skipping heartbeat")
                } else if (AuthManager.getValidJwt() == null) {
                    logger.debugIf("No valid JWT, skipping heartbeat")
                } else {
                    // The result is ignored, so a failed heartbeat is not retried until the next
                    // interval.
                    TelemetryClient.sendHeartbeat(APIData.MOD_VERSION)
                }
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }

        logger.info("Telemetry heartbeat started (v${APIData.MOD_VERSION})")
    }

    fun stop() {
        heartbeatScope?.cancel()
        heartbeatScope = null
        adminScope?.cancel()
        adminScope = null
        // isAdmin reports false after stop until fetchAdminStatus resolves again.
        adminStatus = false
        logger.debugIf("Telemetry heartbeat stopped")
    }

    /** Starts a one-time coroutine that waits for auth, then fetches admin status. */
    fun fetchAdminStatus() {
        val scope = CoroutineScope(Dispatchers.IO)
        adminScope = scope
        scope.launch {
            // If stop cancels adminScope while this is still waiting, the status is never written.
            AuthManager.awaitAuthentication()
            adminStatus = TelemetryClient.checkAdminStatus()
            logger.debugIf("Admin status resolved: ${isAdmin()}")
        }
    }
}
