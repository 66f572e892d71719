/*
 * Translates Minecraft usernames to dashless lowercase UUIDs and back by querying public lookup
 * services in a fixed fallback order, stopping at the first that answers. Two shared concurrent
 * maps act as a two-way cache, and every network-resolved lookup writes both directions, so a
 * later call in either direction can be answered without a request. The public resolve methods
 * switch to the IO dispatcher because the HTTP send blocks its thread. The fetch helpers turn a
 * non-200 status, a decoding failure or any exception into null, and that null is what moves
 * resolution on to the next service. Cache entries never expire; only clearCache removes them.
 */
package fenvera.pun.utils

import fenvera.pun.i18n.TranslationManager
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Resolves between UUIDs and usernames using the Mojang, PlayerDB and Ashcon APIs.
 */
object UuidResolver {
    internal val logger = PunLogger("PUN - UUIDResolver")
    private val httpClient = HttpClient.newHttpClient()
    /**
     * ignoreUnknownKeys lets the response classes declare only the fields they use, so extra
     * fields in a service's JSON do not make decoding throw.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Cache: lowercase username -> clean uuid (no dashes)
    internal val usernameCache = ConcurrentHashMap<String, String>()
    // Cache: clean uuid (no dashes) -> original username
    internal val uuidCache = ConcurrentHashMap<String, String>()

    /**
     * Resolve a username to a UUID (cleaned, no dashes).
     * Returns null if the player doesn't exist.
     */
    suspend fun resolveUsername(username: String): String? = withContext(Dispatchers.IO) {
        // Lowercasing only the cache key makes "Steve" and "steve" share one entry, while the
        // fetches below still send the caller's original casing.
        val lowerUsername = username.lowercase()

        usernameCache[lowerUsername]?.let {
            logger.debugIf("Cache hit for username: $username -> $it")
            return@withContext it
        }

        // Try Mojang official API first
        fetchMojang(username)?.let {
            // The Mojang id is only lowercased, unlike the other branches, which also strip
            // dashes, because the Mojang profile endpoint returns the id without dashes.
            val uuid = it.id.lowercase()
            usernameCache[lowerUsername] = uuid
            // The reverse cache stores the name as the service spells it, so later UUID lookups
            // return the canonical casing, not the caller's input.
            uuidCache[uuid] = it.name
            logger.infoIf("Resolved $username -> $uuid via Mojang")
            return@withContext uuid
        }

        // Fallback to PlayerDB
        fetchPlayerDB(username)?.let {
            // PlayerDB ids may contain dashes, so a made-up id "12AB-34CD" becomes "12ab34cd" to
            // match the dashless key format of both caches.
            val uuid = it.data.player.id.replace("-", "").lowercase()
            usernameCache[lowerUsername] = uuid
            uuidCache[uuid] = it.data.player.username
            logger.infoIf("Resolved $username -> $uuid via PlayerDB (fallback)")
            return@withContext uuid
        }

// Last resort: Ashcon (may be outdated)
        fetchAshcon(username)?.let {
            val uuid = it.uuid.replace("-", "").lowercase()
            usernameCache[lowerUsername] = uuid
            uuidCache[uuid] = it.username
            logger.warn("Resolved $username -> $uuid via Ashcon (LAST RESORT - may be outdated)")
            return@withContext uuid
        }

        // Reaching here means all three fetches returned null; a not-found status, a network error
        // and a parse failure all look the same to the caller.
        logger.warn("Failed to resolve username: $username")
        null
    }

    /**
     * Resolve a username to a pair of UUID (cleaned, no dashes) and correctly formatted username.
     * Returns null if the player doesn't exist.
     */
    suspend fun resolveUsernameWithFormat(username: String): Pair<String, String>? = withContext(Dispatchers.IO) {
        val lowerUsername = username.lowercase()

// Check cache first
        usernameCache[lowerUsername]?.let {
            // A cache hit needs both maps: if the username maps to a uuid with no name entry, the
            // method falls through to the network rather than returning a partial pair.
            uuidCache[it]?.let { name ->
                logger.debugIf("Cache hit for username: $username -> $it, $name")
                return@withContext Pair(it, name)
            }
        }

        // Try Mojang official API first
        fetchMojang(username)?.let {
            val uuid = it.id.lowercase()
            usernameCache[lowerUsername] = uuid
            uuidCache[uuid] = it.name
            logger.info("Resolved $username -> $uuid ("+ it.name +") via Mojang")
            // The second element is the service-spelled name, which may differ in case from the
            // requested username.
            return@withContext Pair(uuid, it.name)
        }

        // Fallback to PlayerDB
        fetchPlayerDB(username)?.let {
            val uuid = it.data.player.id.replace("-", "").lowercase()
            usernameCache[lowerUsername] = uuid
            uuidCache[uuid] = it.data.player.username
            logger.info("Resolved $username -> $uuid (${it.data.player.username}) via PlayerDB (fallback)")
            return@withContext Pair(uuid, it.data.player.username)
        }

// Last resort: Ashcon (may be outdated)
        fetchAshcon(username)?.let {
            val uuid = it.uuid.replace("-", "").lowercase()
            usernameCache[lowerUsername] = uuid
            uuidCache[uuid] = it.username
            logger.warn("Resolved $username -> $uuid (${it.username}) via Ashcon (LAST RESORT - may be outdated)")
            return@withContext Pair(uuid, it.username)
        }

        logger.warn("Failed to resolve username: $username")
        null
    }

    /**
     * Resolve a UUID to a username.
     * UUID can be provided with or without dashes.
     * Returns null if the player doesn't exist.
     */
    suspend fun resolveUuid(uuid: String): String? = withContext(Dispatchers.IO) {
        // Clean the UUID (remove dashes and lowercase)
        val cleanUuid = uuid.replace("-", "").lowercase()

        // Check cache first
        uuidCache[cleanUuid]?.let {
            logger.debugIf("Cache hit for UUID: $uuid -> $it")
            return@withContext it
        }

        // Try PlayerDB first
        fetchPlayerDBByUuid(cleanUuid)?.let {
            uuidCache[cleanUuid] = it.data.player.username
            // The forward entry is keyed by the lowercased name, so a later resolveUsername for
            // any casing of that name hits the cache.
            usernameCache[it.data.player.username.lowercase()] = cleanUuid
            logger.infoIf("Resolved $cleanUuid -> ${it.data.player.username} via PlayerDB")
            return@withContext it.data.player.username
        }

        // Fallback to Ashcon (last resort)
        fetchAshconByUuid(cleanUuid)?.let {
            uuidCache[cleanUuid] = it.username
            usernameCache[it.username.lowercase()] = cleanUuid
            logger.warn("Resolved $cleanUuid -> ${it.username} via Ashcon (LAST RESORT - may be outdated)")
            return@withContext it.username
        }

        logger.warn("Failed to resolve UUID: $uuid")
        null
    }

    /**
     * The username goes into the URL path as given; characters that URI.create rejects, such as a
     * space, throw IllegalArgumentException, which the catch below turns into null.
     */
    internal suspend fun fetchPlayerDB(username: String): PlayerDBResponse? {
        return try {
            val request = HttpRequest.newBuilder()
                .uri(URI.create("https://playerdb.co/api/player/minecraft/$username"))
                .header("User-Agent", APIData.USER_AGENT)
                .GET()
                .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() == 200) {
                val result = json.decodeFromString<PlayerDBResponse>(response.body())
                // A 200 response whose body reports success as false still yields null, so it is
                // handled like a not-found player.
                result.takeIf { it.success }
            } else {
                logger.debugIf("PlayerDB API returned ${response.statusCode()} for $username")
                null
            }
        } catch (e: Exception) {
            logger.debugIf("PlayerDB API error for $username: ${e.message}")
            null
        }
    }

    /**
     * Same endpoint as fetchPlayerDB, with the dashless uuid in the path instead of a name.
     */
    internal suspend fun fetchPlayerDBByUuid(uuid: String): PlayerDBResponse? {
        return try {
            val request = HttpRequest.newBuilder()
                .uri(URI.create("https://playerdb.co/api/player/minecraft/$uuid"))
                .header("User-Agent", APIData.USER_AGENT)
                .GET()
                .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() == 200) {
                val result = json.decodeFromString<PlayerDBResponse>(response.body())
                result.takeIf { it.success }
            } else {
                logger.debugIf("PlayerDB API returned ${response.statusCode()} for UUID $uuid")
                null
            }
        } catch (e: Exception) {
            logger.debugIf("PlayerDB API error for UUID $uuid: ${e.message}")
            null
        }
    }

    /**
     * Unlike the PlayerDB requests, no User-Agent header is set here.
     */
    internal suspend fun fetchAshcon(username: String): AshconResponse? {
        return try {
            val request = HttpRequest.newBuilder()
                .uri(URI.create("https://api.ashcon.app/mojang/v2/user/$username"))
                .GET()
                .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() == 200) {
                val result = json.decodeFromString<AshconResponse>(response.body())
                // Decoding runs before the warnings, so a body that fails to parse throws into the
                // catch and sends no chat message; each successful Ashcon fallback emits this log
                // line, a chat warning, and a further warn from the calling resolve method.
                logger.warn("⚠️ Using Ashcon's API as last resort - data may be outdated for $username")
                MessageUtils.sendMessageWithIndicator(
                    TranslationManager.tr("chat.api.ashcon_warning"),
                    Indicators.WARNING, true
                )
                result
            } else {
                logger.debugIf("Ashcon API returned ${response.statusCode()} for $username")
                null
            }
        } catch (e: Exception) {
            logger.debugIf("Ashcon API error for $username: ${e.message}")
            null
        }
    }

    /**
     * Mirrors fetchAshcon with a uuid path segment and repeats the same log and chat warning on
     * success.
     */
    internal suspend fun fetchAshconByUuid(uuid: String): AshconResponse? {
        return try {
            val request = HttpRequest.newBuilder()
                .uri(URI.create("https://api.ashcon.app/mojang/v2/user/$uuid"))
                .GET()
                .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() == 200) {
                val result = json.decodeFromString<AshconResponse>(response.body())
                logger.warn("⚠️ Using Ashcon's API as last resort - data may be outdated for UUID $uuid")
                MessageUtils.sendMessageWithIndicator(
                    TranslationManager.tr("chat.api.ashcon_warning"),
                    Indicators.WARNING, true
                )
                result
            } else {
                logger.debugIf("Ashcon API returned ${response.statusCode()} for UUID $uuid")
                null
            }
        } catch (e: Exception) {
            logger.debugIf("Ashcon API error for UUID $uuid: ${e.message}")
            null
        }
    }

    /**
     * Unlike PlayerDB, no success flag is checked: any 200 body that decodes is returned, and any
     * other status becomes null so the caller falls back to PlayerDB.
     */
    internal suspend fun fetchMojang(username: String): MojangResponse? {
        return try {
            val request = HttpRequest.newBuilder()
                .uri(URI.create("https://api.mojang.com/users/profiles/minecraft/$username"))
                .GET()
                .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() == 200) {
                json.decodeFromString<MojangResponse>(response.body())
            } else {
                logger.debugIf("Mojang API returned ${response.statusCode()} for $username")
                null
            }
        } catch (e: Exception) {
            logger.debugIf("Mojang API error for $username: ${e.message}")
            null
        }
    }

    /**
     * Clear all cached data.
     */
    fun clearCache() {
        // The two clears are separate steps, so a concurrent resolve can repopulate one map before
        // the other is cleared; resolveUsernameWithFormat then misses the cache and fetches again.
        usernameCache.clear()
        uuidCache.clear()
        logger.infoIf("UUID cache cleared")
    }
}
