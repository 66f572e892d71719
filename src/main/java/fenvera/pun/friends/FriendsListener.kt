/*
 * Keeps a local friend list in step with chat: it reacts to add, remove, best-friend and
 * join/leave notices, and can run a one-time sync that pages through the "f list" command's
 * output. A sync requests page 1. Each header whose page follows the last accepted one either
 * requests the next page or, after the final page, prunes stored friends that were not seen. Each
 * request first waits for a player, then schedules a timeout check that resends the page. Sync
 * state is plain mutable fields shared by the chat handler and the timeout check, and callers
 * await the returned Deferred, which completes on success, abort or give-up.
 */
package fenvera.pun.friends

import fenvera.pun.event.ChatEventListener
import fenvera.pun.utils.ChatUtils
import fenvera.pun.utils.PunLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

object FriendsListener : ChatEventListener {

    private val logger = PunLogger("PUN - FriendsListener")
    private val client get() = Minecraft.getInstance()

    override val priority: Int
        get() = 25

    /**
     * After the scope is cancelled, later page requests launch nothing, so cleanup ends syncing
     * for this object.
     */
    fun cleanup() {
        listenerScope.cancel()
        resetListParsing()
        logger.infoIf("FriendsListener cleanup complete")
    }

    /**
     * SupervisorJob keeps one failed page task from cancelling the others in the scope.
     */
    private val listenerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private const val PAGE_TIMEOUT_MS = 8000L
    private const val MAX_SYNC_RETRIES = 2
    /**
     * The wait for a player lasts at most 6 × 550 = 3300 ms before the sync is abandoned.
     */
    private const val PLAYER_WAIT_INTERVAL_MS = 550L
    private const val MAX_PLAYER_WAIT_ATTEMPTS = 6

    private val FRIEND_ADDED = Regex("You are now friends with (?:\\[.+] )?([a-zA-Z0-9_]+)")
    private val FRIEND_REMOVED = Regex("You removed (?:\\[.+] )?([a-zA-Z0-9_]+) from your friends list!")
    private val BEST_FRIEND_ADDED = Regex("(?:\\[.+] )?([a-zA-Z0-9_]+) is now a best friend!")
    private val BEST_FRIEND_REMOVED = Regex("(?:\\[.+] )?([a-zA-Z0-9_]+) is no longer a best friend!")
    private val FRIEND_JOIN_LEAVE = Regex("Friend > (\\S+) (joined|left)")
    /**
     * For "<< Friends (Page 2 of 5)", group 1 is 2 and group 2 is 5.
     */
    private val FRIENDS_LIST_HEADER = Regex("\\s*(?:<<)? Friends \\(Page (\\d+) of (\\d+)\\)")
    /**
     * MULTILINE lets "^" match at every line start, so a single multi-line page message yields all
     * of its entries. An optional bracketed rank before the name is skipped.
     */
    private val FRIENDS_LIST_ENTRY = Regex("^(?:\\[.+?] )?([a-zA-Z0-9_]+) (?:is in |is currently offline)", RegexOption.MULTILINE)

    /**
     * isParsingFriendsList and isAutoSync are always set and cleared together; currentPage is the
     * last accepted header page, and maxPage is fixed by the first header of a sync.
     */
    private var isParsingFriendsList = false
    private var isAutoSync = false
    private var isSyncing = false
    private var currentPage = 0
    private var maxPage = 0
    private val foundFriends = mutableSetOf<String>()
    private var initialSyncDone = false
    /**
     * Replaced at the start of each sync and handed to every caller that asks while that sync
     * runs.
     */
    private var syncCompletion = CompletableDeferred<Unit>()
    private var syncRetryCount = 0
    private var lastCommandSentAt = 0L
    private var pendingPage = 0

    override fun onChatMessage(message: Component): Boolean {
        // Strips legacy formatting codes so the patterns match plain text.
        val rawMessage = message.string.replace(Regex("§[0-9a-fk-or]"), "")

        if (isParsingFriendsList && isAutoSync) {
            val matches = FRIENDS_LIST_ENTRY.findAll(rawMessage).toList()
            if (matches.isNotEmpty()) {
                for (match in matches) {
                    val username = match.groupValues[1]
                    FriendsData.updateFriend(username)
                    foundFriends.add(username)
                    logger.debugIf("Parsed friend from list: $username")
                }
                // The header is handled first, before the condition short-circuits. Any message
                // containing entries then returns false and never reaches handleFriendMessage.
                if (handleFriendsListHeader(rawMessage) || matches.isNotEmpty()) return false
            } else {
                if (handleFriendsListHeader(rawMessage)) return false
            }
        } else {
            // Outside a sync the header is only logged, because handleFriendsListHeader returns
            // false when isAutoSync is off.
            handleFriendsListHeader(rawMessage)
        }

        handleFriendMessage(rawMessage)
        return true
    }

    /**
     * Returns an already completed Deferred once a sync has succeeded. A call made during a sync
     * gets that sync's Deferred, so only one sync runs at a time.
     */
    fun requestFriendListSync(): Deferred<Unit> {
        if (initialSyncDone) {
            logger.debugIf("Friend list sync already done, skipping")
            return CompletableDeferred(Unit)
        }
        if (isSyncing) {
            logger.debugIf("Friend list sync already in progress, skipping")
            return syncCompletion
        }

        syncCompletion = CompletableDeferred()
        logger.infoIf("Starting friend list sync...")
        isSyncing = true
        isParsingFriendsList = true
        isAutoSync = true
        currentPage = 0
        maxPage = 0
        foundFriends.clear()
        syncRetryCount = 0
        pendingPage = 1
        sendPageWithTimeout(1)

        return syncCompletion
    }

    private fun sendPageWithTimeout(page: Int) {
        pendingPage = page
        listenerScope.launch {
            var waitAttempts = 0
            while (client.player == null && waitAttempts < MAX_PLAYER_WAIT_ATTEMPTS) {
                delay(PLAYER_WAIT_INTERVAL_MS)
                waitAttempts++
            }
            if (client.player == null) {
                logger.warn("Player still null after ${PLAYER_WAIT_INTERVAL_MS * MAX_PLAYER_WAIT_ATTEMPTS}ms, aborting friend sync")
                completeSyncDeferred()
                resetListParsing()
                return@launch
            }

            lastCommandSentAt = System.currentTimeMillis()
            client.execute { ChatUtils.command("f list $page", "Friend list sync page $page") }

            delay(PAGE_TIMEOUT_MS)
            // Checked on the client thread, where the chat handler changes the same sync state.
            client.execute { checkPageTimeout(page) }
        }
    }

    /**
     * A page counts as arrived once currentPage has reached it. For example, page 2 still missing
     * after 8 s raises the count to 1 and resends; the third timeout makes it 3 > 2 and gives up.
     * The count resets on every accepted header, so the limit applies per page.
     */
    private fun checkPageTimeout(expectedPage: Int) {
        if (!isSyncing) return
        if (currentPage >= expectedPage) return

        syncRetryCount++
        if (syncRetryCount <= MAX_SYNC_RETRIES) {
            logger.warn("Friend list page $expectedPage timed out, retrying (attempt $syncRetryCount/$MAX_SYNC_RETRIES)")
            sendPageWithTimeout(expectedPage)
        } else {
            logger.warn("Friend list sync failed after $MAX_SYNC_RETRIES retries, giving up")
            completeSyncDeferred()
            resetListParsing()
        }
    }

    /**
     * Returns true only during an auto sync. Pages must arrive strictly in sequence: with
     * currentPage 1, a header for page 3, or a repeat of page 1, aborts the whole sync.
     */
    private fun handleFriendsListHeader(message: String): Boolean {
        val headerMatch = FRIENDS_LIST_HEADER.find(message) ?: return false
        val page = headerMatch.groupValues[1].toIntOrNull() ?: return false
        val totalPages = headerMatch.groupValues[2].toIntOrNull() ?: return false
        logger.debugIf("Friends list page $page of $totalPages")
        if (!isAutoSync) return false

        if (maxPage == 0) maxPage = totalPages

        if (page != currentPage + 1) {
            logger.warn("Friend list sync out of order >:(")
            completeSyncDeferred()
            resetListParsing()
            return true
        }

        currentPage = page
        syncRetryCount = 0
        if (currentPage < maxPage) {
            sendPageWithTimeout(currentPage + 1)
        } else {
            finalizeFriendListSync()
        }
        return true
    }

    /**
     * The first pattern that matches wins. A join/leave notice only adds a name that is absent and
     * never changes an existing entry.
     */
    private fun handleFriendMessage(message: String) {
        FRIEND_JOIN_LEAVE.find(message)?.let { match ->
            val username = match.groupValues[1]
            FriendsData.addIfAbsent(username)
            logger.debugIf("Friend detected from join/leave: $username")
            return
        }

        FRIEND_ADDED.find(message)?.let { match ->
            val username = match.groupValues[1]
            FriendsData.addFriend(username)
            return
        }

        FRIEND_REMOVED.find(message)?.let { match ->
            val username = match.groupValues[1]
            FriendsData.removeFriend(username)
            return
        }

        BEST_FRIEND_ADDED.find(message)?.let { match ->
            val username = match.groupValues[1]
            FriendsData.updateFriend(username, true)
            return
        }

        BEST_FRIEND_REMOVED.find(message)?.let { match ->
            val username = match.groupValues[1]
            FriendsData.updateFriend(username, false)
            return
        }

        // Handles a single entry line when the message did not match any of the notices above.
        if (isParsingFriendsList && isAutoSync) {
            FRIENDS_LIST_ENTRY.find(message)?.let { match ->
                val username = match.groupValues[1]
                FriendsData.updateFriend(username)
                foundFriends.add(username)
                logger.debugIf("Parsed friend from list: $username")
            }
        }
    }

    /**
     * Names are compared case-insensitively, so a stored "Alex" survives a listed "alex". Any
     * stored friend missing from every page is removed.
     */
    private fun finalizeFriendListSync() {
        logger.infoIf("Friend list sync complete: ${foundFriends.size} friends found")
        val foundLower = foundFriends.map { it.lowercase() }.toSet()
        FriendsData.removeFriends { friend -> friend.nickname.lowercase() !in foundLower }
        resetListParsing()
        // This is set before completion so awaiting code that calls again gets the completed fast
        // path.
        initialSyncDone = true
        completeSyncDeferred()
    }

    /**
     * Leaves initialSyncDone and syncCompletion untouched, so an abort still allows a later sync
     * and must complete the Deferred itself.
     */
    private fun resetListParsing() {
        isParsingFriendsList = false
        isAutoSync = false
        isSyncing = false
        currentPage = 0
        maxPage = 0
        pendingPage = 0
        foundFriends.clear()
    }

    private fun completeSyncDeferred() {
        // The guard lets the several abort and finish paths call this without completing the
        // Deferred twice.
        if (!syncCompletion.isCompleted) syncCompletion.complete(Unit)
    }
}
