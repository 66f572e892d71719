/*
 * Asks the Modrinth API whether a newer release of this mod exists for the running Minecraft
 * version and wraps the answer in an UpdateInfo. checkForUpdates first returns a cached result
 * younger than 30 minutes. Otherwise it resolves the game version on the IO dispatcher, fetches
 * the matching Fabric versions and compares the first entry's version_number with the current
 * version. If that entry is newer, it builds the download, page and chat-changelog data from it.
 * Only a found update is cached; any exception is printed and reported as null.
 */
package fenvera.pun.updater

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.fabricmc.loader.api.FabricLoader
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder

object UpdateChecker {

    private const val MODRINTH_API = "https://api.modrinth.com/v2/project/pun/version"
    private const val MODRINTH_PAGE = "https://modrinth.com/mod/pun"

        /**
         * Both fields are written only when a newer version is found, so a null result is never
         * cached and leaves lastCheckTime unchanged.
         */
        private var cachedResult: UpdateInfo? = null
        private var lastCheckTime: Long = 0

    suspend fun checkForUpdates(currentVersion: String, forceRefresh: Boolean = false): UpdateInfo? {
        val now = System.currentTimeMillis()
        val CACHE_DURATION = 30 * 60 * 1000L

        // forceRefresh skips the cache. When the last check found no update, cachedResult is null,
        // so every call goes back to the network.
        if (!forceRefresh && cachedResult != null && now - lastCheckTime < CACHE_DURATION) {
            return cachedResult
        }

        return withContext(Dispatchers.IO) {
            try {
                val mcVersion = getMcVersion()
                val versions = fetchVersions(mcVersion)

                if (versions != null && versions.size() > 0) {
                    // The first array entry is taken as the latest version; a missing
                    // version_number returns null without caching anything.
                    val latestVersionObj = versions[0].asJsonObject
                    val element = latestVersionObj["version_number"] ?: return@withContext null
                    val latestVersion = element.asString ?: return@withContext null

                    if (isNewerVersion(latestVersion, currentVersion)) {
                        val downloadUrl = findJarDownloadUrl(latestVersionObj)
                        val changelog = latestVersionObj["changelog"]?.asString ?: ""
                        // A missing id falls back to an empty string, which gives a page URL
                        // ending in /version/.
                        val versionId = latestVersionObj["id"]?.asString ?: ""

                        cachedResult = UpdateInfo(
                            currentVersion = currentVersion,
                            latestVersion = latestVersion,
                            downloadUrl = downloadUrl,
                            pageUrl = "$MODRINTH_PAGE/version/$versionId",
                            changelog = changelog,
                            chatChangelog = extractChatChangelog(changelog)
                        )
                        lastCheckTime = now
                        cachedResult
                    } else {
                        null
                    }
                } else {
                    null
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    /**
     * Falls back to the hard-coded version both when the minecraft container is absent and when
     * the lookup throws.
     */
    private fun getMcVersion(): String {
        return try {
            FabricLoader.getInstance()
                .getModContainer("minecraft")
                .map { it.metadata.version.friendlyString }
                .orElse("1.21.10")
        } catch (e: Exception) {
            "1.21.10"
        }
    }

    private fun fetchVersions(mcVersion: String): JsonArray? {
        val compatibleVersions = mapOf(
            "1.21.11" to "1.21.10"
        )

        // Maps a game version to the one used in the query, so 1.21.11 is looked up as 1.21.10;
        // unmapped versions pass through unchanged.
        val queryVersion = compatibleVersions[mcVersion] ?: mcVersion
        val loadersParam = URLEncoder.encode("[\"fabric\"]", "UTF-8")
        // Both filters are sent as URL-encoded JSON arrays, for example ["fabric"].
        val gameVersionsParam = URLEncoder.encode("[\"$queryVersion\"]", "UTF-8")

        val urlString = "$MODRINTH_API?loaders=$loadersParam&game_versions=$gameVersionsParam"
        val url = URI.create(urlString).toURL()
        val connection = url.openConnection() as HttpURLConnection

        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "PUN-Updater/1.0 (PartyUnNoobifier Mod)")
        connection.connectTimeout = 5000
        connection.readTimeout = 5000

        // Any non-200 status yields null. The connection is released either way.
        return try {
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                Gson().fromJson(response, JsonArray::class.java)
            } else {
                null
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Prefers the file flagged primary and only falls back to the first file whose name ends in
     * .jar when none is flagged. Returns null when files is absent or nothing matches. It also
     * returns null when the primary file has no url, since that early return skips the .jar pass.
     */
    private fun findJarDownloadUrl(version: JsonObject): String? {
        val files = version.getAsJsonArray("files") ?: return null
        for (file in files) {
            val fileObj = file.asJsonObject
            val element = fileObj["primary"]
            if (element?.asBoolean == true) {
                return fileObj["url"]?.asString
            }
        }
        for (file in files) {
            val fileObj = file.asJsonObject
            val element = fileObj["filename"]
            if (element != null) {
                val filename = element.asString ?: continue
                if (filename.endsWith(".jar")) {
                    return fileObj["url"]?.asString
                }
            }
        }
        return null
    }

    private fun isNewerVersion(latest: String, current: String): Boolean {
        return try {
            // Drops any suffix after the first '-' and treats non-numeric parts as 0, so
            // "1.2.0-beta" compares as 1.2.0, and a release is newer than its own pre-release.
            val latestParts = latest.split("-")[0].split(".").map { it.toIntOrNull() ?: 0 }
            val currentParts = current.split("-")[0].split(".").map { it.toIntOrNull() ?: 0 }

            // The shorter list is padded with zeros, so "1.2" and "1.2.0" compare equal. For
            // example, "1.3" against "1.2.5" returns true at index 1 because 3 > 2.
            for (i in 0 until maxOf(latestParts.size, currentParts.size)) {
                val l = latestParts.getOrElse(i) { 0 }
                val c = currentParts.getOrElse(i) { 0 }
                if (l > c) return true
                if (l < c) return false
            }
            // Reached only when every numeric part ties.
            current.contains("-") && !latest.contains("-")
        } catch (e: Exception) {
            false
        }
    }

    private fun extractChatChangelog(changelog: String): List<String> {
        // The lazy group stops at the first -->, so only the first INGAME-CHANGELOG block is used.
        // For example, "<!-- INGAME-CHANGELOG:\n- a\n\n- b -->" gives ["- a", "- b"], and a
        // changelog without the marker gives an empty list.
        val regex = Regex("""<!--\s*INGAME-CHANGELOG:\s*([\s\S]*?)-->""")
        val match = regex.find(changelog)
        return match?.groupValues?.get(1)?.trim()?.split("\n")
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?: emptyList()
    }
}
