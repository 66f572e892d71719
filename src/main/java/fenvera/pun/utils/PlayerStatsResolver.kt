/*
 * Fetches player statistics from a remote stats service over HTTP with a bearer token from
 * AuthManager, and turns the replies into PlayerStats, secret counts or chat text. resolveStats
 * normalizes the UUID and checks a shared concurrent cache of results stamped with their fetch
 * time. Only on a miss or expiry does it call fetchFromAPI, which sends the request and hands the
 * body to parseAPIResponse. resolveSecrets and fetchStatsByName make their own uncached requests,
 * and formatStatsSummary renders the raw JSON that fetchStatsByName returns. findStrictMatch is a
 * standalone case-insensitive name lookup, and most request or parse failures are logged and
 * returned as null or a failed Result.
 */
package fenvera.pun.utils

import fenvera.pun.auth.AuthManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/**
 * Resolver for player stats via UUID.
 * Handles API calls with caching and error handling.
 */
object PlayerStatsResolver {
    private val logger = PunLogger("PUN - PlayerStatsResolver")

    /**
     * One client is shared by every request here; its send calls block the calling thread, which
     * is why resolveStats and resolveSecrets switch to Dispatchers.IO.
     */
    private val httpClient = HttpClient.newHttpClient()
    private val json = Json { ignoreUnknownKeys = true }

    // Cache with 5-minute TTL
    private val statsCache = ConcurrentHashMap<String, CachedStats>()
    /**
     * 5 * 60 * 1000 = 300000 ms, so an entry stored at time t is served while now - t < 300000 and
     * refetched from exactly 300000 ms on.
     */
    private const val CACHE_DURATION_MS = 5 * 60 * 1000L // 5 minutes

    /**
     * Pairs a parsed result with System.currentTimeMillis() taken when it was stored, which the
     * expiry check in resolveStats compares against.
     */
    data class CachedStats(
        val stats: PlayerStats,
        val timestamp: Long
    )

    /**
     * Resolve player stats by UUID.
     * Returns cached data if available, otherwise fetches from API.
     */
    suspend fun resolveStats(uuid: String): PlayerStats? {
        /**
         * Removing dashes and lowercasing makes "12AB-cd" and "12abcd" share the cache key
         * "12abcd", so both spellings hit the same entry.
         */
        return withContext(Dispatchers.IO) {
            // Clean UUID (remove dashes, lowercase)
            val cleanUuid = uuid.replace("-", "").lowercase()

            // Check cache
            statsCache[cleanUuid]?.let { cached ->
                if (System.currentTimeMillis() - cached.timestamp < CACHE_DURATION_MS) {
                    logger.debugIf("Cache hit for UUID: $cleanUuid")
                    // return@withContext leaves the lambda with the cached value and skips the
                    // network call.
                    return@withContext cached.stats
                } else {
                    // Expired, remove from cache
                    statsCache.remove(cleanUuid)
                }
            }

            // Fetch from API
            val stats = fetchFromAPI(cleanUuid)
            // Only successful results are cached; since an expired entry was already removed, a
            // failed fetch returns null instead of stale data and the next call retries.
            if (stats != null) {
                statsCache[cleanUuid] = CachedStats(stats, System.currentTimeMillis())
                return@withContext stats
            }

            logger.warn("Failed to fetch stats for UUID: $cleanUuid")
            null
        }
    }

    /**
     * Returns null when no token is available, on any non-200 status, on any exception thrown by
     * the request, or when parsing yields nothing.
     */
    private suspend fun fetchFromAPI(uuid: String): PlayerStats? {
        return try {
            // Get auth token
            val token = AuthManager.getValidJwt()
            if (token == null) {
                logger.warn("No valid auth token available for API request")
                return null
            }

            // Make API request
            val request = HttpRequest.newBuilder()
                .uri(URI.create("https://stats-api.example?uuid=$uuid"))
                .GET()
                .header("User-Agent", APIData.USER_AGENT)
                .header("Authorization", "Bearer $token")
                .build()

            val response = httpClient.send(
                request,
                HttpResponse.BodyHandlers.ofString()
            )

            // Any status other than exactly 200, including other 2xx codes, counts as failure, and
            // the body is logged to help diagnose it.
            if (response.statusCode() != 200) {
                logger.warn("API returned ${response.statusCode()} for $uuid: ${response.body()}")
                return null
            }

            // Parse response
            parseAPIResponse(response.body())
        } catch (e: Exception) {
            logger.error("Error fetching from API for $uuid", e)
            null
        }
    }

    /**
     * Walks profiles, then the first profile, then data; a missing level at any step returns null,
     * while missing stat sections below data just default to zero.
     */
    private fun parseAPIResponse(body: String): PlayerStats? {
        return try {
            val jsonElement = json.parseToJsonElement(body).jsonObject

            // Check for error field
            jsonElement["error"]?.let {
                // The mere presence of an error key fails the parse, whatever its value; a
                // non-primitive value makes jsonPrimitive throw, which the catch below turns into
                // null.
                val error = it.jsonPrimitive.content
                logger.warn("API returned error: $error")
                return null
            }

            // Extract profile data (profiles -> profile id -> data)
            val profiles = jsonElement["profiles"]?.jsonObject
            if (profiles == null) {
                return null
            }

            // Get first profile
            val firstProfileId = profiles.keys.firstOrNull()
            // Only the first key the parsed profiles object yields is used, so every other profile
            // is ignored.
            if (firstProfileId == null) {
                return null
            }

            val profileData = profiles[firstProfileId]?.jsonObject
            if (profileData == null) {
                return null
            }

            val data = profileData["data"]?.jsonObject
            if (data == null) {
                return null
            }

            // Extract dungeon stats
            val dungeons = data["dungeons"]?.jsonObject
            // Both "12" and 12 give 12 through content.toIntOrNull(), but "12.5", a missing key or
            // a missing dungeons section give 0.
            val secrets = dungeons?.get("secrets_found")?.jsonPrimitive?.content?.toIntOrNull() ?: 0
            val dungeonRuns = dungeons?.get("total_runs")?.jsonPrimitive?.content?.toIntOrNull() ?: 0

            // Extract Kuudra stats
            val kuudra = data["kuudra"]?.jsonObject
            val kuudraCompletions = kuudra?.get("completions")?.jsonObject
            val kuudraRuns = mutableMapOf<String, Int>()
            // If completions is absent the map stays empty, whereas a present but partial
            // completions object yields all six keys, with 0 for each one missing.
            if (kuudraCompletions != null) {
                kuudraRuns["total"] = kuudraCompletions["total"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
                // API uses: basic=T1, hot=T2, burning=T3, fiery=T4, infernal=T5
                kuudraRuns["t1"] = kuudraCompletions["basic"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
                kuudraRuns["t2"] = kuudraCompletions["hot"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
                kuudraRuns["t3"] = kuudraCompletions["burning"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
                kuudraRuns["t4"] = kuudraCompletions["fiery"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
                kuudraRuns["t5"] = kuudraCompletions["infernal"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
            }

            logger.infoIf("Resolved stats for profile $firstProfileId: $secrets secrets, $dungeonRuns runs, Kuudra: $kuudraRuns")
            PlayerStats(secrets, dungeonRuns, kuudraRuns)
        } catch (e: Exception) {
            logger.error("Error parsing API response: $body", e)
            null
        }
    }

    /**
     * Resolve secret count by player name.
     * Returns null if API call fails or not authenticated.
     */
    suspend fun resolveSecrets(username: String): Int? {
        // Looks up by player name on a separate endpoint and never touches the cache. A name that
        // URI.create rejects, such as one with a space, throws inside the try and comes back as
        // null.
        return withContext(Dispatchers.IO) {
            try {
                // Get auth token
                val token = AuthManager.getValidJwt()
                if (token == null) {
                    logger.warn("No valid auth token available for secrets API request")
                    return@withContext null
                }

                // Make API request
                val request = HttpRequest.newBuilder()
                    .uri(URI.create("https://stats-api.example/secrets/$username"))
                    .GET()
                    .header("User-Agent", APIData.USER_AGENT)
                    .header("Authorization", "Bearer $token")
                    .build()

                val response = httpClient.send(
                    request,
                    HttpResponse.BodyHandlers.ofString()
                )

                if (response.statusCode() != 200) {
                    logger.warn("Secrets API returned ${response.statusCode()} for $username")
                    return@withContext null
                }

                // Parse response
                val jsonElement = json.parseToJsonElement(response.body()).jsonObject

                // Check for error field
                jsonElement["error"]?.let {
                    val error = it.jsonPrimitive.content
                    logger.warn("Secrets API error for $username: $error")
                    return@withContext null
                }

                // A 200 reply can still yield null here if secrets is missing or not an integer.
                val secrets = jsonElement["secrets"]?.jsonPrimitive?.content?.toIntOrNull()

                logger.debugIf("Resolved secrets for $username: $secrets")
                secrets
            } catch (e: Exception) {
                logger.error("Error fetching secrets for $username", e)
                null
            }
        }
    }

    /**
     * Clear the stats cache.
     */
    fun clearCache() {
        // After this, the next resolveStats call for any UUID goes to the network.
        statsCache.clear()
        logger.infoIf("Stats cache cleared")
    }

    /**
     * Fetch the /stats/:name response from the PUN API.
     * Returns the raw JSON object or an error.
     */
    fun fetchStatsByName(playerName: String): Result<JsonObject> {
        // The token check sits outside the try, so a missing token returns a failed Result whose
        // message is "Not authenticated".
        val token = AuthManager.getValidJwt()
            ?: return Result.failure(Exception("Not authenticated"))

        val request = HttpRequest.newBuilder()
            // The multi-part constructor quotes characters a path may not hold, such as a space.
            .uri(URI("https", "stats-api.example", "/stats/$playerName", null))
            .header("Authorization", "Bearer $token")
            .timeout(Duration.ofSeconds(5))
            .GET()
            .build()

        return try {
            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            // For a non-200 reply the failure carries only the status code as its message, for
            // example "404".
            if (response.statusCode() == 200) {
                // A 200 body that is not a JSON object makes jsonObject throw, which the catch
                // converts into a failed Result.
                Result.success(json.parseToJsonElement(response.body()).jsonObject)
            } else {
                Result.failure(Exception(response.statusCode().toString()))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Formats a /stats/:name response into a single chat-ready string.
     */
    fun formatStatsSummary(playerName: String, stats: JsonObject): String {
        // Reads a different layout from parseAPIResponse (cataLevel, secrets, secretsPerRun,
        // classes, kuudra.tiers), and any missing or non-numeric field falls back to zero.
        val dungeons = stats["dungeons"]?.jsonObject
        val cataLevel = dungeons?.get("cataLevel")?.jsonPrimitive?.intOrNull ?: 0
        val secrets = dungeons?.get("secrets")?.jsonPrimitive?.longOrNull ?: 0L
        val secretsPerRun = dungeons?.get("secretsPerRun")?.jsonPrimitive?.doubleOrNull ?: 0.0

        val classes = dungeons?.get("classes")?.jsonObject
        val classLevels = mapOf(
            "Arch" to (classes?.get("archer")?.jsonPrimitive?.intOrNull ?: 0),
            "Bers" to (classes?.get("berserk")?.jsonPrimitive?.intOrNull ?: 0),
            "Mage" to (classes?.get("mage")?.jsonPrimitive?.intOrNull ?: 0),
            "Tank" to (classes?.get("tank")?.jsonPrimitive?.intOrNull ?: 0),
            "Heal" to (classes?.get("healer")?.jsonPrimitive?.intOrNull ?: 0)
        )
        // The map is never empty, so mainClass is never null here; on ties the earlier entry wins,
        // so all-zero levels give "Arch 0".
        val mainClass = classLevels.maxByOrNull { it.value }

        val kuudra = stats["kuudra"]?.jsonObject
        val tiers = kuudra?.get("tiers")?.jsonObject
        val t5Runs = tiers?.get("infernal")?.jsonPrimitive?.intOrNull ?: 0

        // For example, 1234567 gives "1.2M", 12345 gives "12.3k" and 999 gives "999"; format uses
        // the default locale, so the decimal separator follows it.
        val secretsDisplay = when {
            secrets >= 1_000_000L -> "%.1f".format(secrets / 1_000_000.0) + "M"
            secrets >= 1_000L -> "%.1f".format(secrets / 1_000.0) + "k"
            else -> secrets.toString()
        }

        // A typical result is "[Name] Cata 42 | 12.3k secrets (8.5 S/R) | Mage 50 | T5: 10", and
        // the T5 part is dropped when there are no infernal runs.
        return buildString {
            append("[$playerName] ")
            append("Cata ${cataLevel} | ")
            append("${secretsDisplay} secrets (${("%.1f".format(secretsPerRun))} S/R) | ")
            append("${mainClass?.key} ${mainClass?.value}")
            if (t5Runs > 0) append(" | T5: $t5Runs")
        }
    }

    /**
     * Find best match from a set of candidates:
     * exact match first, then prefix match, then substring match (case-insensitive).
     */
    fun findStrictMatch(input: String, candidates: Set<String>): String? {
        // Each tier only runs if the previous one found nothing, and within a tier the first
        // candidate in the set's iteration order wins. An empty input prefix-matches every
        // candidate, so it returns the first one.
        if (candidates.isEmpty()) return null
        val lowerInput = input.lowercase()

        candidates.firstOrNull { it.lowercase() == lowerInput }?.let { return it }

        candidates.firstOrNull { it.lowercase().startsWith(lowerInput) }?.let { return it }

        candidates.firstOrNull { it.lowercase().contains(lowerInput) }?.let { return it }

        return null
    }
}
