/*
 * Answers whether a player, identified by UUID, owns given items by fetching a map of item IDs to
 * booleans from an authenticated HTTP endpoint and keeping it in memory for five minutes. The role
 * checks go through hasAnyItem or hasItem, which read the cache first and fetch only on a miss or
 * an expired entry. Every failure path ends in false, so a player counts as lacking an item
 * whenever the lookup fails. The cache is a concurrent map shared by all callers, and clearCache
 * empties it.
 */
package fenvera.pun.utils

import fenvera.pun.auth.AuthManager
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object EquipmentResolver {

    private val logger = PunLogger("PUN - EquipmentResolver")
    private val httpClient = HttpClient.newHttpClient()
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Keyed by the UUID with dashes removed and lowercased, so "AB-12" and "ab12" share one entry.
     */
    private val equipmentCache = ConcurrentHashMap<String, CachedEquipment>()

    /**
     * 5 × 60 × 1000 = 300,000 ms.
     */
    private const val CACHE_DURATION_MS = 5 * 60 * 1000L

    data class CachedEquipment(
        val hasItems: Map<String, Boolean>,
        val timestamp: Long
    )

    object Items {
        const val TERMINATOR = "TERMINATOR"
        const val JUJU_SHORTBOW = "JUJU_SHORTBOW"
        const val HYPERION = "HYPERION"
        const val ASTRAEA = "ASTRAEA"
        const val SCYLLA = "SCYLLA"
        const val VALKYRIE = "VALKYRIE"
        const val GIANTS_SWORD = "GIANTS_SWORD"
        const val DARK_CLAYMORE = "DARK_CLAYMORE"

        /**
         * Owning any one of these passes the mage check.
         */
        val NECRON_HANDLE_WEAPONS = listOf(HYPERION, ASTRAEA, SCYLLA, VALKYRIE)
    }

    suspend fun hasItem(uuid: String, itemId: String): Boolean {
        // This normalized form is the key that fetchEquipmentFromAPI writes, so reads and writes
        // match.
        val cleanUuid = uuid.replace("-", "").lowercase()
        val cached = equipmentCache[cleanUuid]
        if (cached != null) {
            // Strict less-than means an entry exactly 300,000 ms old is refetched. Item IDs
            // missing from the map count as not owned.
            if (System.currentTimeMillis() - cached.timestamp < CACHE_DURATION_MS) {
                return cached.hasItems[itemId] ?: false
            }
            // Expired entry: drop it before refetching
            equipmentCache.remove(cleanUuid)
        }

        val newCache = fetchEquipmentFromAPI(cleanUuid)
        if (newCache != null) {
            return newCache.hasItems[itemId] ?: false
        }

        return false
    }

    /**
     * Items are tried in order, stopping at the first owned one, and an empty list gives false.
     * Once the first call caches the player's map, the remaining items are read from it without
     * another request.
     */
    suspend fun hasAnyItem(uuid: String, itemIds: List<String>): Boolean {
        for (itemId in itemIds) {
            if (hasItem(uuid, itemId)) {
                return true
            }
        }
        return false
    }

    /**
     * Returns whether the check passed and, on failure, a label for what is missing. When the
     * requirement is off, no lookup is made.
     */
    suspend fun checkArcherRequirements(uuid: String, requireTerminator: Boolean): Pair<Boolean, String?> {
        if (!requireTerminator) {
            return Pair(true, null)
        }

        val hasTerminator = hasItem(uuid, Items.TERMINATOR)
        if (!hasTerminator) {
            return Pair(false, Items.TERMINATOR)
        }

        return Pair(true, null)
    }

    suspend fun checkMageRequirements(uuid: String, requireHyperion: Boolean): Pair<Boolean, String?> {
        if (!requireHyperion) {
            return Pair(true, null)
        }

        val hasNecronWeapon = hasAnyItem(uuid, Items.NECRON_HANDLE_WEAPONS)
        if (!hasNecronWeapon) {
            // Unlike the archer check, the label here is display text rather than an item ID.
            return Pair(false, "Hyperion/Astraea/Scylla/Valkyrie")
        }

        return Pair(true, null)
    }

    suspend fun checkBerserkerRequirements(uuid: String, requireGiantsSword: Boolean): Pair<Boolean, String?> {
        if (!requireGiantsSword) {
            return Pair(true, null)
        }

        val hasGiantsSword = hasAnyItem(uuid, listOf(Items.GIANTS_SWORD, Items.DARK_CLAYMORE))
        if (!hasGiantsSword) {
            return Pair(false, "Giant's Sword/Dark Claymore")
        }

        return Pair(true, null)
    }

    /**
     * Runs the blocking send on the IO dispatcher. It yields null on a missing token, a non-200
     * status, an "error" field, an absent "has_items" object or any exception. Only a full success
     * writes the cache.
     */
    private suspend fun fetchEquipmentFromAPI(uuid: String): CachedEquipment? = withContext(Dispatchers.IO) {
        try {
            val jwt = AuthManager.getValidJwt()
            if (jwt == null) {
                logger.warn("No valid auth token available for equipment API request")
                return@withContext null
            }

            val encodedUuid = URLEncoder.encode(uuid, StandardCharsets.UTF_8)
            val request = HttpRequest.newBuilder()
                .uri(URI.create("https://equipment-api.example/equipment?uuid=$encodedUuid"))
                .GET()
                .header("User-Agent", APIData.USER_AGENT)
                .header("Authorization", "Bearer $jwt")
                .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())

            if (response.statusCode() != 200) {
                logger.warn("Equipment API returned ${response.statusCode()}: ${response.body()}")
                return@withContext null
            }

            val responseJson = json.parseToJsonElement(response.body()).jsonObject

            // A 200 response can still carry an error field, which is treated as a failure.
            if (responseJson["error"] != null) {
                logger.warn("Equipment API error: ${responseJson["error"]?.jsonPrimitive?.content}")
                return@withContext null
            }

            val hasItemsJson = responseJson["has_items"]?.jsonObject ?: return@withContext null
            // A value that is not boolean-like throws, which the catch below turns into null for
            // the whole fetch.
            val hasItems = hasItemsJson.entries.associate { (key, value) ->
                key to value.jsonPrimitive.boolean
            }

            val cachedData = CachedEquipment(
                hasItems = hasItems,
                timestamp = System.currentTimeMillis()
            )
            equipmentCache[uuid] = cachedData

            // Only the items marked true are logged.
            logger.debugIf("Cached equipment for $uuid: ${hasItems.filter { it.value }.keys}")

            cachedData
        } catch (e: Exception) {
            logger.error("Error fetching equipment data", e)
            null
        }
    }

    /**
     * After this, every lookup triggers a fresh request.
     */
    fun clearCache() {
        equipmentCache.clear()
        logger.debugIf("Equipment cache cleared")
    }
}
