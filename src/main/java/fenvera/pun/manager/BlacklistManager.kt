/*
 * Keeps a blacklist of players in the shared map on BlacklistFileManager, keyed by player name,
 * with each value holding a UUID and a kick reason, and each change to the map is followed by
 * save(). Name lookups match keys ignoring case, while UUID lookups compare both sides after
 * stripping dashes and lowercasing. addBlacklist and scanAll suspend because they call
 * UuidResolver, to turn a name into a UUID or a UUID back into a name.
 */
package fenvera.pun.manager

import fenvera.pun.config.BlacklistFileManager
import fenvera.pun.config.PlayerInfo
import fenvera.pun.utils.PunLogger
import fenvera.pun.utils.UuidResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object BlacklistManager {
    private val logger = PunLogger("PUN - BlacklistManager")

    /**
     * Returns Error without touching the map when the name can't be resolved. If a key already
     * matches ignoring case, that key keeps its stored spelling and only its UUID and reason are
     * replaced, so this path never adds a second case variant. For example, with "steve" stored
     * and "Steve" resolved, the result is Updated("steve", reason).
     */
    suspend fun addBlacklist(
        username: String,
        reason: String = "No reason specified",
    ): AddResult {
        val uuidResult =
            UuidResolver.resolveUsernameWithFormat(username)
                ?: return AddResult.Error("Failed to resolve username : $username")

        val (uuid, formattedUsername) = uuidResult

        val existingEntry =
            BlacklistFileManager.playersInfo.keys.firstOrNull {
                it.equals(formattedUsername, ignoreCase = true)
            }

        return if (existingEntry != null) {
            BlacklistFileManager.playersInfo[existingEntry] = PlayerInfo(uuid, reason)
            BlacklistFileManager.save()
            logger.infoIf("Updated blacklist: $existingEntry with reason: $reason")
            AddResult.Updated(existingEntry, reason)
        } else {
            BlacklistFileManager.playersInfo[formattedUsername] = PlayerInfo(uuid, reason)
            BlacklistFileManager.save()
            logger.infoIf("Added to blacklist: $formattedUsername with reason: $reason")
            AddResult.Added(formattedUsername, reason)
        }
    }

    /**
     * When no key matches, returns false and skips save(), so a failed removal never rewrites the
     * file.
     */
    fun removeBlacklist(username: String): Boolean {
        // Find the actual key in the map (case-insensitive)
        val actualKey =
            BlacklistFileManager.playersInfo.keys.firstOrNull {
                it.equals(username, ignoreCase = true)
            }

        return if (actualKey != null) {
            BlacklistFileManager.playersInfo.remove(actualKey)
            BlacklistFileManager.save()
            logger.infoIf("Removed from blacklist: $actualKey")
            true
        } else {
            logger.infoIf("Attempted to remove non-existent player: $username")
            false
        }
    }

    /**
     * Both the argument and each stored UUID are normalized, so "AB-CD" and "abcd" compare equal
     * whichever form the file holds.
     */
    fun isBlacklisted(uuid: String): Boolean {
        val cleanUuid = uuid.replace("-", "").lowercase()
        val result = BlacklistFileManager.playersInfo.values.any { it.uuid.replace("-", "").lowercase() == cleanUuid }
        logger.infoIf("[DEBUG] isBlacklisted check: UUID=$uuid -> clean=$cleanUuid -> result=$result")
        return result
    }

    /**
     * Checks stored names only and does no lookup, so a blacklisted player who has since renamed
     * is not found here until scanAll updates the key.
     */
    fun isBlacklistedByName(username: String): Boolean {
        val result =
            BlacklistFileManager.playersInfo.keys.any {
                it.equals(username, ignoreCase = true)
            }
        logger.infoIf("[DEBUG] isBlacklistedByName check: name=$username -> result=$result")
        return result
    }

    fun getBlacklistReason(uuid: String): String? {
        val cleanUuid = uuid.replace("-", "").lowercase()
        return BlacklistFileManager.playersInfo.values
            .firstOrNull { it.uuid.replace("-", "").lowercase() == cleanUuid }
            ?.kickReason
    }

    /**
     * If several keys differ only by case, the first one in the map's iteration order supplies the
     * reason.
     */
    fun getBlacklistReasonByName(username: String): String? {
        val actualKey =
            BlacklistFileManager.playersInfo.keys.firstOrNull {
                it.equals(username, ignoreCase = true)
            }
        return if (actualKey != null) {
            BlacklistFileManager.playersInfo[actualKey]?.kickReason
        } else {
            null
        }
    }

    fun listBlacklists(
        page: Int,
        perPage: Int = 10,
    ): BlacklistPage {
        val allEntries =
            BlacklistFileManager.playersInfo.map { (username, info) ->
                BlacklistEntry(info.uuid, username, info.kickReason)
            }

        val total = allEntries.size
        // Ceiling division with a floor of one page. With 23 entries and 10 per page there are 3
        // pages, and page 5 is clamped to 3, giving entries 20 to 22. An empty blacklist yields
        // page 1 of 1 with an empty list.
        val pages = maxOf(1, (total + perPage - 1) / perPage)
        val safePage = page.coerceIn(1, pages)

        val start = (safePage - 1) * perPage
        val end = minOf(start + perPage, total)

        val entries = allEntries.subList(start, end)

        return BlacklistPage(entries, safePage, pages, total)
    }

    /**
     * Resolves every stored UUID to its current name, one at a time, and waits 1200 ms before each
     * lookup after the first. A failed lookup is logged and that entry is left unchanged. Renames
     * are collected during the loop and applied to the map only after the loop ends, so the map
     * being iterated is not modified mid-pass.
     */
    suspend fun scanAll(
        onProgress: ((current: Int, total: Int) -> Unit)? = null,
    ): ScanResult =
        withContext(Dispatchers.Default) {
            val nameChanges = mutableListOf<Pair<String, String>>()
            var updated = 0
            val rateLimitMs = 1200L

            val toUpdate = mutableMapOf<String, Pair<String, PlayerInfo>>()
            // Taken before the loop, so the final progress call fires when the index reaches this
            // count.
            val total = getBlacklistCount()
            var nextProgressIntervalMs = (25_000..35_000).random().toLong()
            var lastProgressTime = System.currentTimeMillis()

            for ((index, entry) in BlacklistFileManager.playersInfo.entries.withIndex()) {
                val (username, info) = entry
                if (index > 0) delay(rateLimitMs)

                try {
                    val actualName = UuidResolver.resolveUuid(info.uuid)
                    // The comparison is case-sensitive, so a change in capitalization alone counts
                    // as a rename.
                    if (actualName != null && !actualName.equals(username, ignoreCase = false)) {
                        toUpdate[username] = actualName to info
                        nameChanges.add(username to actualName)
                        updated++
                        logger.infoIf("Scanned name change: $username -> $actualName")
                    }
                } catch (e: Exception) {
                    logger.warn("Failed to scan UUID ${info.uuid}", e)
                }

                val current = index + 1
                val currentTime = System.currentTimeMillis()
                val timeSinceLastProgress = currentTime - lastProgressTime

                // Progress is reported after a random wait of 25 to 35 seconds, and always on the
                // last entry.
                if (onProgress != null && (timeSinceLastProgress >= nextProgressIntervalMs || current == total)) {
                    onProgress(current, total)
                    lastProgressTime = currentTime
                    nextProgressIntervalMs = (25_000..35_000).random().toLong()
                }
            }

            // Every old name is removed before any new one is put, so a rename to a name that
            // another renamed entry still held does not overwrite or drop that entry.
            toUpdate.keys.forEach { BlacklistFileManager.playersInfo.remove(it) }
            toUpdate.values.forEach { (newName, info) ->
                BlacklistFileManager.playersInfo[newName] = info
            }

            // The file is written only when at least one name changed.
            if (updated > 0) {
                BlacklistFileManager.save()
                logger.info("Scan complete: $updated names updated")
            }

            ScanResult(updated, nameChanges)
        }

    fun getBlacklistCount(): Int = BlacklistFileManager.playersInfo.size

    /**
     * Empties the map and then saves, so the file is left holding no entries.
     */
    fun clearAll() {
        BlacklistFileManager.playersInfo.clear()
        BlacklistFileManager.save()
        logger.info("Cleared blacklist")
    }
}
