/*
 * Sends authenticated HTTP calls to a telemetry service: a heartbeat POST carrying the mod
 * version, a GET listing online users, and a GET asking whether the current user is an admin. Each
 * method first gets a JWT from AuthManager and returns early without any network call if there is
 * none. All three share one HttpClient, a 5-second request timeout and the same Authorization and
 * User-Agent headers. Results are reported only through return values (false or null), never as
 * thrown exceptions, because each request is wrapped in a catch-all.
 */
package fenvera.pun.telemetry

import fenvera.pun.auth.AuthManager
import fenvera.pun.utils.APIData
import fenvera.pun.utils.PunLogger
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object TelemetryClient {
    private val logger = PunLogger("PUN - TelemetryClient")
    /**
     * The 5-second connect timeout only bounds opening the connection; each request also sets its
     * own 5-second timeout for the whole exchange.
     */
    private val httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Blocks the calling thread until the response arrives. It returns true only on HTTP 200; a
     * missing JWT, any other status or any exception yields false.
     */
    fun sendHeartbeat(modVersion: String): Boolean {
        val jwt = AuthManager.getValidJwt() ?: run {
            logger.debugIf("Skipping heartbeat: no valid JWT")
            return false
        }

        return try {
            // With modVersion "1.2.0" the body is {"modVersion":"1.2.0"}.
            val body = buildJsonObject {
                put("modVersion", modVersion)
            }.toString()

            val request = HttpRequest.newBuilder()
                .timeout(Duration.ofSeconds(5))
                .uri(URI.create("https://api.example/heartbeat"))
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer $jwt")
                .header("User-Agent", APIData.USER_AGENT)
                .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            // Only exactly 200 counts as success, so a 201 or 204 reply is logged as a failure.
            if (response.statusCode() == 200) {
                logger.debugIf("Heartbeat sent successfully")
                true
            } else {
                logger.warn("Heartbeat failed with status ${response.statusCode()}: ${response.body()}")
                false
            }
        } catch (e: Exception) {
            logger.error("Failed to send heartbeat", e)
            false
        }
    }

    data class OnlineUser(val username: String, val modVersion: String)
    data class OnlineUsersResult(val count: Int, val users: List<OnlineUser>)

    /**
     * Returns null when there is no JWT, the status is not 200, or the request or parsing throws.
     * A non-null result means the server answered 200.
     */
    fun fetchOnlineUsers(): OnlineUsersResult? {
        val jwt = AuthManager.getValidJwt() ?: run {
            logger.warn("Cannot fetch online users: no valid JWT")
            return null
        }

        return try {
            val request = HttpRequest.newBuilder()
                .timeout(Duration.ofSeconds(5))
                .uri(URI.create("https://api.example/online-users"))
                .GET()
                .header("Authorization", "Bearer $jwt")
                .header("User-Agent", APIData.USER_AGENT)
                .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() != 200) {
                logger.warn("Online users request failed with status ${response.statusCode()}")
                return null
            }

            val jsonObj = json.parseToJsonElement(response.body()).jsonObject
            // The count is taken from the server as is, not from the list, so it may differ from
            // users.size. A missing count becomes 0, while a non-integer count throws and makes
            // the whole call return null.
            val count = jsonObj["count"]?.jsonPrimitive?.int ?: 0
            val usersArray = jsonObj["users"]?.jsonArray

            // When the users array is missing, the result is an empty list with count forced to 0,
            // even if the server sent a count.
            if (usersArray != null) {
                val users = usersArray.map { element ->
                    val obj = element.jsonObject
                    // An entry missing username or modVersion is kept with placeholder text
                    // instead of being dropped. An element that is not an object throws, and the
                    // whole call then returns null.
                    OnlineUser(
                        username = obj["username"]?.jsonPrimitive?.content ?: "???",
                        modVersion = obj["modVersion"]?.jsonPrimitive?.content ?: "?"
                    )
                }
                OnlineUsersResult(count, users)
            } else {
                OnlineUsersResult(0, emptyList())
            }
        } catch (e: Exception) {
            logger.error("Failed to fetch online users", e)
            null
        }
    }

    fun checkAdminStatus(): Boolean {
        val jwt = AuthManager.getValidJwt()
        // Unlike the other two methods, a missing JWT here returns false without logging anything.
        if (jwt == null) return false

        return try {
            val request = HttpRequest.newBuilder()
                .timeout(Duration.ofSeconds(5))
                .uri(URI.create("https://api.example/is-admin"))
                .GET()
                .header("Authorization", "Bearer $jwt")
                .header("User-Agent", APIData.USER_AGENT)
                .build()

            val response = httpClient.send(request, HttpResponse.BodyHandlers.ofString())
            if (response.statusCode() != 200) return false

            val jsonObj = json.parseToJsonElement(response.body()).jsonObject
            // Only the exact text "true" or "false" is accepted, so a value such as "TRUE" or "1"
            // falls back to false.
            jsonObj["admin"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false
        } catch (e: Exception) {
            logger.error("Failed to check privileges", e)
            false
        }
    }
}
