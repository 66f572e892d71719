/*
 * Holds one shared authentication token for the current Minecraft player and keeps it fresh in the
 * background. initialize starts a loop that calls checkAndRevalidate every 10 seconds. That check
 * authenticates when the token is empty, the player UUID has changed or a valid token nears
 * expiry, and it retries a failed token only after the backoff time set by scheduleRetry.
 * authenticate runs the handshake in a fixed order: challenge and JWT, server hash and shared
 * secret, session joinServer, the hasJoined check, then verifyAuth for the final token. Callers
 * read the token through getToken or getValidJwt, or suspend in awaitAuthentication.
 */
package fenvera.pun.auth

import fenvera.pun.utils.PunLogger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import net.minecraft.client.Minecraft

object AuthManager {

    private val logger =  PunLogger("PUN - AuthManager")
    /**
     * Starts as NullToken, so the first loop tick authenticates, and readers on any thread see the
     * latest token without locking.
     */
    private val currentToken = AtomicReference<AuthToken>(AuthToken.NullToken)
    private val scope = CoroutineScope(Dispatchers.IO)

    @Volatile
    private var authReady = CompletableDeferred<Boolean>()
    /**
     * Compared on each tick to detect an account switch, and null only before the first tick.
     */
    @Volatile
    private var lastPlayerUuid: String? = null
    private val authMutex = Mutex()

    /**
     * Failures since the last success, used as the backoff exponent.
     */
    @Volatile
    private var consecutiveFailures = 0
    /**
     * Epoch milliseconds before which the loop will not retry a FailedToken; 0 means retry on the
     * next tick.
     */
    @Volatile
    private var nextRetryTime = 0L

    private const val REAUTH_INTERVAL_MS = 10_000L
    private const val MIN_RETRY_DELAY_MS = 30_000L
    private const val MAX_RETRY_DELAY_MS = 300_000L

    fun initialize() {
        logger.info("Initializing AuthManager...")
        schedulePeriodicRevalidation()
    }

    fun getToken(): AuthToken = currentToken.get()

    fun getValidJwt(): String? {
        val token = currentToken.get()
        // Pending, failed and expired tokens all yield null.
        return if (token is AuthToken.ValidToken && !token.isExpired) {
            token.jwt
        } else {
            null
        }
    }

    suspend fun awaitAuthentication(): Boolean {
        return authReady.await()
    }

    /**
     * If an attempt already holds the mutex, the launched call returns without doing anything.
     */
    fun forceReAuth() {
        scope.launch {
            authenticate()
        }
    }

    private fun schedulePeriodicRevalidation() {
        scope.launch {
            while (true) {
                // The delay comes first, so the first check runs 10 seconds after initialize.
                delay(REAUTH_INTERVAL_MS)
                checkAndRevalidate()
            }
        }
    }

    private suspend fun checkAndRevalidate() {
        val client = Minecraft.getInstance()
        val session = client.user
        val currentUuid = session.profileId.toString()

        if (lastPlayerUuid != null && lastPlayerUuid != currentUuid) {
            logger.info("Player UUID changed, forcing reauth")
            // Clearing the token lets the NullToken branch below authenticate the new account on
            // this same tick.
            currentToken.set(AuthToken.NullToken)
        }
        lastPlayerUuid = currentUuid

        val token = currentToken.get()

        if (token is AuthToken.NullToken) {
            authenticate()
            return
        }

        if (token is AuthToken.ValidToken && token.isExpiringSoon) {
            logger.info("Token expiring soon, refreshing...")
            authenticate()
            return
        }

        // A PendingToken matches no branch, so an attempt in progress is left alone.
        if (token is AuthToken.FailedToken) {
            val now = System.currentTimeMillis()
            if (now >= nextRetryTime) {
                logger.debugIf("Retrying failed auth...")
                authenticate()
            }
        }
    }

    private suspend fun authenticate() {
        // tryLock rather than lock makes a second caller skip instead of queue, so the loop and
        // forceReAuth never run two handshakes at once.
        if (!authMutex.tryLock()) {
            logger.debugIf("Authentication already in progress, skipping")
            return
        }

        // Set before any network work, so the loop sees PendingToken and not a stale token.
        currentToken.set(AuthToken.PendingToken)

        try {
            val client = Minecraft.getInstance()
            val session = client.user

            val uuid = session.profileId.toString()?.replace("-", "")
            val username = session.name

            if (uuid == null) {
                logger.warn("Cannot authenticate: no player UUID available")
                currentToken.set(AuthToken.FailedToken("No player UUID"))
                return
            }

            logger.info("Starting authentication")

            val authRequest = AuthClient.requestAuth(uuid, username)
            if (authRequest == null) {
                logger.warn("Failed to get auth challenge from server")
                currentToken.set(AuthToken.FailedToken("Failed to get auth challenge"))
                scheduleRetry()
                return
            }

            val secretData = AuthClient.generateServerHash(authRequest.publicKeyB64)
            if (secretData == null) {
                logger.warn("Failed to generate server hash")
                currentToken.set(AuthToken.FailedToken("Failed to generate server hash"))
                scheduleRetry()
                return
            }

            val sessionService = client.services().sessionService()
            try {
                sessionService.joinServer(
                    session.profileId,
                    session.accessToken,
                    secretData.serverHash
                )
                logger.debugIf("Successfully joined Mojang session server")
            } catch (e: Exception) {
                logger.error("Failed to register with Mojang session service", e)
                currentToken.set(AuthToken.FailedToken("Mojang session registration failed: ${e.message}", e))
                scheduleRetry()
                return
            }

            val mojangResponse = AuthClient.callMojangHasJoined(
                session.name,
                secretData.serverHash
            )
            if (mojangResponse == null) {
                logger.warn("Failed to verify with Mojang hasJoined")
                currentToken.set(AuthToken.FailedToken("Mojang hasJoined verification failed"))
                scheduleRetry()
                return
            }

            val token = AuthClient.verifyAuth(authRequest.jwt, secretData.sharedSecret, mojangResponse)
            currentToken.set(token)

            if (token is AuthToken.ValidToken) {
                consecutiveFailures = 0
                nextRetryTime = 0L
                logger.info("Authentication completed successfully!")
                // complete returns false when an earlier failure already settled the deferred; a
                // fresh completed one then serves later callers.
                if (!authReady.complete(true)) authReady = CompletableDeferred(true)
            } else {
                // A non-valid result from verifyAuth counts toward the backoff like any other
                // failure.
                scheduleRetry()
            }

        } catch (e: Exception) {
            logger.error("Unexpected error during authentication", e)
            currentToken.set(AuthToken.FailedToken("Unexpected error: ${e.message}", e))
            scheduleRetry()
        } finally {
            // Runs on every exit, but complete() is a no-op once the deferred is done, so after a
            // success this leaves true; the first attempt that fails settles awaiters with false,
            // until a later success replaces the deferred with a true one.
            authReady.complete(false)
            authMutex.unlock()
        }
    }

    private fun scheduleRetry() {
        // After the increment the count is at least 1, so delays run 30, 60, 120 and 240 seconds,
        // then 480 capped to 300; the exponent stops at 4, so every later failure also waits 300
        // seconds.
        consecutiveFailures++

        val delayMs = (MIN_RETRY_DELAY_MS * (1 shl minOf(consecutiveFailures - 1, 4)))
            .coerceAtMost(MAX_RETRY_DELAY_MS)

        // Only the FailedToken branch of checkAndRevalidate reads this; forceReAuth ignores it.
        nextRetryTime = System.currentTimeMillis() + delayMs

        logger.info("Next retry in ${delayMs / 1000}s (attempt #$consecutiveFailures)")
    }
}
